/**
 * Pairs a message's bytes with an integer duration.
 */
class TMsg {
	byte[] msg;
	int duration;
}
