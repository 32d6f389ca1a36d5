/*
 * Stores named settings in a record store, one record per name. Each record begins with the name
 * as a UTF string, followed by either a second UTF string or a 4-byte length and raw bytes. The
 * getters and setters all find the record through getParamRID, which must match exactly one
 * record. The shared store is opened by the constructor, so one instance must exist before any
 * static method is called.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Settings {
	
	private static RecordStore rs;
	
	public final static String IMEI_PARAM = "bambucha!";
	public final static String SERVER_IP_PARAM = "liveIsGreat!";
	public final static String USER_TYPE = "whoAreYou?";
	
	
	public Settings() {
		try {
			// Creates the "settings" store if it does not exist yet.
			rs = RecordStore.openRecordStore("settings", true);
		}
		catch (RecordStoreException e) {
		}
	}

	public static String getParam(String param) {
		try {
		    int rid = getParamRID(param);
			if(rid == -1) {
				return null;
			}
			byte[] byteParam = rs.getRecord(rid);
			ByteArrayInputStream bais = new ByteArrayInputStream(byteParam);
			DataInputStream dis = new DataInputStream(bais);
			// Skips the stored name. For name "a" and value "b", the record holds 0,1,'a',0,1,'b'.
			dis.readUTF();
			return dis.readUTF();
		}
		catch (Exception e) {
			return null;
		}
	}
	
	public static void setParam(String param, String value) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeUTF(param);
			dos.writeUTF(value);
			byte[] byteParam = baos.toByteArray();
			// A result of -1 adds a new record. Any other id is overwritten in place, so the
			// record keeps its id.
			int rid = getParamRID(param);
			if(rid == -1) {
				rs.addRecord(byteParam, 0, byteParam.length);
			} else {
				rs.setRecord(rid, byteParam, 0, byteParam.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static byte[] getParamBytes(String param) {
		try {
			int rid = getParamRID(param);
			if(rid == -1) {
				return null;
			}
			byte[] byteParam = rs.getRecord(rid);
			ByteArrayInputStream bais = new ByteArrayInputStream(byteParam);
			DataInputStream dis = new DataInputStream(bais);
			dis.readUTF();
			// The length is the int written by setParamBytes, directly after the name.
			int length = dis.readInt();
			byte[] result = new byte[length];
			dis.read(result, 0, length);
			return result;
		}
		catch (Exception e) {
			return null;
		}
	}
	
	public static void setParamBytes(String param, byte[] value) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeUTF(param);
			dos.writeInt(value.length);
			dos.write(value, 0, value.length);
			byte[] byteParam = baos.toByteArray();
			int rid = getParamRID(param);
			if(rid == -1) {
				rs.addRecord(byteParam, 0, byteParam.length);
			} else {
				rs.setRecord(rid, byteParam, 0, byteParam.length);
			}
		} catch (Exception e) {
		}
	}
	
	private static int getParamRID(String paramName)
	{
		int ret;
		RecordEnumeration rEnum = null;
		
		try {
		    rEnum = rs.enumerateRecords(new ParamFilter(paramName), null, false);
		    
		    // Zero matches and more than one match both give -1.
		    if(rEnum.numRecords() != 1)
		    	ret = -1;
		    else
		    	ret = rEnum.nextRecordId();
		} catch (Exception e) {
			ret = -1;
		}

		// The enumeration is released on both success and failure.
		if(rEnum != null)
			rEnum.destroy();
		
		return ret;
	}
	
}
