import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordFilter;

/**
 * Matches the Settings record whose leading UTF name, as setParam and setParamBytes write it,
 * equals the name given.
 */
public class ParamFilter implements RecordFilter {
	private String paramName;

	public ParamFilter(String paramName) {
		this.paramName = paramName;
	}

	public boolean matches(byte[] candidate) {
		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(candidate));
			return paramName.equals(dis.readUTF());
		} catch (IOException e) {
			return false;
		}
	}
}
