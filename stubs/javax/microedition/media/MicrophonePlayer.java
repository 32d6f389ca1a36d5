/*
 * Stand-in for the phone's microphone: a capture player whose RecordControl records the bytes of
 * the user's AMR file into the record stream on commit.
 */
package javax.microedition.media;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.microedition.media.control.RecordControl;

class MicrophonePlayer extends StandInPlayer implements RecordControl {
	private final File clip;
	private OutputStream stream;
	private boolean recorded;

	MicrophonePlayer(File clip) {
		this.clip = clip;
	}

	public Control getControl(String type) {
		return "RecordControl".equals(type) ? this : null;
	}

	public void setRecordStream(OutputStream stream) {
		this.stream = stream;
	}

	public void startRecord() {
		recorded = true;
	}

	public void stopRecord() {
	}

	public void commit() throws IOException {
		if (!recorded) {
			return;
		}
		stream.write(Files.readAllBytes(clip.toPath()));
		recorded = false;
	}
}
