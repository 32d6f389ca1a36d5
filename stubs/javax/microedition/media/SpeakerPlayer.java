/*
 * Stand-in for the phone's AMR speaker: when started it writes the whole clip from its stream as
 * the next numbered file (1.amr, 2.amr, ...) in the speaker folder and prints that file's name
 * and size.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

class SpeakerPlayer extends StandInPlayer {
	private final InputStream stream;
	private final File folder;

	SpeakerPlayer(InputStream stream, File folder) {
		this.stream = stream;
		this.folder = folder;
	}

	public void start() throws MediaException {
		try {
			ByteArrayOutputStream clip = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = stream.read(buffer)) > 0; ) {
				clip.write(buffer, 0, n);
			}
			folder.mkdirs();
			File file;
			for (int i = 1; (file = new File(folder, i + ".amr")).exists(); i++) {
			}
			Files.write(file.toPath(), clip.toByteArray());
			System.out.println("Speaker played " + file + " (" + clip.size() + " bytes)");
		} catch (IOException e) {
			throw new MediaException(e.toString());
		}
		super.start();
	}
}
