/*
 * Stand-in for JSR-135's RecordControl, which no served package holds: only the members that
 * Radio calls.
 */
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;

public interface RecordControl extends Control {
	void setRecordStream(OutputStream stream);

	void startRecord();

	void stopRecord();

	void commit() throws IOException;
}
