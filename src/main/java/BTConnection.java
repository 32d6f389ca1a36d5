/*
 * Keeps one outgoing L2CAP link to the saved service: the thread started by the constructor checks
 * about once a second whether BTRadio.bturl is set and no link exists, opens the link and shows
 * the radio screen. onBTDisconnect closes and clears the shared static link, so the loop
 * reconnects.
 */
import java.io.IOException;

import javax.bluetooth.L2CAPConnection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;

public class BTConnection implements Runnable {
// статические содержат в классе соединение и интервал
	public static L2CAPConnection conn = null;
	public static int interval;
	Display display;

	public BTConnection(Display display) {
		this.display = display;
		(new Thread(this)).start();
	}

	public static void onBTDisconnect() {
		if(conn != null) {
			try {
				conn.close();
			} catch(IOException ioe) {
			}
			conn = null;
		}
	}

	public void run() {
		while(true) {
// если соединения нет то оно создается по сохраненному адресу
			if(BTRadio.bturl != null && this.conn == null) {
				try {
					conn = (L2CAPConnection)
						Connector.open(BTRadio.bturl, Connector.READ_WRITE, true);
					BTRadio.ref.radio.show();
				} catch (IOException e) {
					Console.trace(e.toString());
					this.onBTDisconnect();
				}
			}
			try {
				// A failed open is retried on the next pass.
				Thread.sleep(1000);
			}
			catch(InterruptedException ie) {
			}
		}
	}
}
