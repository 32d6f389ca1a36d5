/*
 * Stand-in: the Player members that the microphone and speaker stand-ins share; it only keeps
 * the player's state.
 */
package javax.microedition.media;

/**
 * None of these methods check the state: a real JSR-135 Player throws IllegalStateException once
 * CLOSED, and it ignores realize when already realized or later, whereas this sets REALIZED.
 */
abstract class StandInPlayer implements Player {
	private int state = UNREALIZED;

	public void realize() throws MediaException {
		state = REALIZED;
	}

	public void prefetch() throws MediaException {
		state = PREFETCHED;
	}

	public void start() throws MediaException {
		state = STARTED;
	}

	public void stop() throws MediaException {
		state = PREFETCHED;
	}

	public void deallocate() {
	}

	public void close() {
		state = CLOSED;
	}

	/**
	 * Ignores now and returns 0; a real Player seeks and returns the time actually set.
	 */
	public long setMediaTime(long now) throws MediaException {
		return 0;
	}

	public long getMediaTime() {
		return TIME_UNKNOWN;
	}

	public int getState() {
		return state;
	}

	public long getDuration() {
		return TIME_UNKNOWN;
	}

	public String getContentType() {
		return "audio/amr";
	}

	public void setLoopCount(int count) {
	}

	/**
	 * Listeners are dropped, so no player events are ever delivered, unlike with a real Player.
	 */
	public void addPlayerListener(PlayerListener listener) {
	}

	public void removePlayerListener(PlayerListener listener) {
	}

	public Control[] getControls() {
		return new Control[0];
	}

	public Control getControl(String type) {
		return null;
	}
}
