import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.L2CAPConnection;

public class Misc {
	//принимаем массив
	public static byte[] receiveArray(L2CAPConnection conn) throws IOException {

		// Reassembles one message from packets. The first packet starts with a command int and a
		// payload length int. The total is payload plus 12 header bytes: for a payload of 1000
		// with MTU 672, packets of 672 and 340 give 1012 bytes.
		Vector arrays = new Vector();
		//читаем массив
		byte[] inArray = new byte[conn.getReceiveMTU()];

		// читаем
		int ticker = conn.receive(inArray);

		// если первая порция не полная то обрезаем массив до полученного размера
		if(ticker != inArray.length) {
			byte[] formArray = inArray;
			inArray = new byte[ticker];
			System.arraycopy(formArray, 0, inArray, 0, ticker);
		}

		arrays.addElement(inArray);

		// читаем из заголовка длину данных
		ByteArrayInputStream biStream = new ByteArrayInputStream(inArray);

		// упаковываем массив
		DataInputStream iStream = new DataInputStream(biStream);

		//пропускаем команду
		iStream.readInt();

		// читаем длину
		int dataLength = iStream.readInt();
		// The upper bound keeps dataLength + 12 from overflowing int.
		if(dataLength < 0 || dataLength > Integer.MAX_VALUE - 12) {
			throw new IOException("Invalid data length: " + dataLength);
		}
		int overallLength = dataLength + 12;

		//закрываем
		iStream.close();
		biStream.close();

		// принимаем остальные порции
		while(ticker < overallLength) {
			// Reads until at least overallLength bytes have arrived. Every packet is kept whole,
			// so extra bytes in the last one stay in the result.
			int MTU = conn.getReceiveMTU();
			//узнаем порцию = байты 
			inArray = new byte[MTU];

			//читаем
			int receivedBytes = conn.receive(inArray);

			ticker += receivedBytes;
			// если не полный массив байтов то обрезаем массив до полученного размера
			if(receivedBytes != MTU) {
				byte[] formArray = inArray;
				inArray = new byte[receivedBytes];
				System.arraycopy(formArray, 0, inArray, 0, receivedBytes);
			}
			arrays.addElement(inArray);
		}

		inArray = new byte[ticker];

		// Запаковка в один массив
		ticker = 0;
		for(int i = 0; i < arrays.size(); ++i) {
			byte[] vectorArray = (byte[]) arrays.elementAt(i);
			System.arraycopy(vectorArray, 0, inArray, ticker, vectorArray.length);
			ticker += vectorArray.length;
		}

		return inArray;
	}


/**
 * Splits the array into packets of at most the transmit MTU. An empty array sends nothing. For
 * 1500 bytes and MTU 672 it sends 672, 672 and 156.
 */
public static void sendArray(byte[] array, L2CAPConnection conn) throws IOException {
// мы получаем массив заполненый байтами и L2CAPConnection соединение

	int MTU = conn.getTransmitMTU();

	int ticker = 0;

	// отправка кусочками размером не больше MTU
	while(ticker < array.length) {
		int size = 0;
		if (array.length - ticker > MTU) {
			size = MTU;
		} else {
			size = array.length - ticker;
		}	

		byte[] tArray = new byte[size];

		System.arraycopy(array, ticker, tArray, 0, size);

		conn.send(tArray);

		ticker += MTU;
	}
}
}
