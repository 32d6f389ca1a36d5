/*
 * Stand-in for the phone's JSR-135 microphone and AMR speaker, which no served package provides
 * for MicroEmulator: only the two createPlayer members that Radio calls. The microphone records
 * the AMR file named by the system property btradio.microphone; the speaker writes each clip it
 * plays as a new numbered file into the folder named by btradio.speaker.
 */
package javax.microedition.media;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public final class Manager {
	public static Player createPlayer(String locator) throws IOException, MediaException {
		String clip = System.getProperty("btradio.microphone");
		if (!locator.startsWith("capture://audio") || clip == null) {
			throw new MediaException("No microphone for " + locator);
		}
		return new MicrophonePlayer(new File(clip));
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		String folder = System.getProperty("btradio.speaker");
		if (folder == null) {
			throw new MediaException("No speaker for " + type);
		}
		return new SpeakerPlayer(stream, new File(folder));
	}
}
