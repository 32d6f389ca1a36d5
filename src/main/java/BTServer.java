import java.io.DataInputStream;
import java.io.IOException;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Publishes an L2CAP service and accepts incoming links. An accepted link is stored in
 * BTConnection.conn, so Radio sends and receives over it like an outgoing one.
 */
public class BTServer implements Runnable, PlayerListener{
// UUID для запроса
// VOICE_SERVICE_UUID – это уникальный идентификатор, используемый 
// для распознавания  service
// описывает 128-битовый уникальный идентификатор

static final UUID VOICE_SERVICE_UUID = new UUID("F0E0D0C0B0A000908070605040302010",false);

//VOICE_SERVICE_ATTRIBUTE_ID  - идентификатор атрибута сервиса
static final int VOICE_SERVICE_ATTRIBUTE_ID = 0x4321;

private LocalDevice localDevice;
private L2CAPConnectionNotifier notifier;
private ServiceRecord record;

private boolean isClosed = false;
private boolean isBTReady = false;
private static L2CAPConnection conn = null;
public static int intCount = 0;
public static DataInputStream inSr = null;

/**
 * Uses the UUID that BTInquiry searches for. authorize=false accepts peers without per-connection
 * authorization. TransmitMTU caps the accepted link's packets at L2CAP's default MTU: BlueCove's
 * emulated stack gives an accepted link the notifier's TransmitMTU, -1 when the URL names none.
 */
String url =
	"btl2cap://localhost:" + VOICE_SERVICE_UUID.toString() +
	";" +
	"name=Picture Server" +
	";" +
	"authorize=false" +
	";TransmitMTU=" + L2CAPConnection.DEFAULT_MTU;

private Display display;

	public BTServer(Display display) {
		this.display = display;
		(new Thread(this)).start(); // запускаем сервер для создания соединения со вторым клиентом
	}

	/**
	 * Closes and always clears the accepted link, so the accept loop waits for a new peer. Close
	 * errors are ignored.
	 */
	public static void onDisconnect() {
		if (conn != null) {
			try {
				conn.close();
			} catch(IOException ioe) {
			}
		}
		conn = null;
	}

	//сообщение об ошибке
	private void informError(String msg) {
		Alert al = new Alert("Error", msg, null, AlertType.ERROR);
		al.setTimeout(1000);
		display.setCurrent(al, display.getCurrent());
	}

	public void run() {
		/*notifier = notifier связи, ожидающий соединения от удаленных
		устройств. и предоставление к ним доступ.
		conn = соединение которое используется для обмена данными с удаленным устройством .
		*/
		try {
			localDevice = LocalDevice.getLocalDevice(); // получение локального bluetooth
			// Makes this device visible to general inquiry so a peer's BTInquiry can find it.
			localDevice.setDiscoverable(DiscoveryAgent.GIAC);
				// Тут открывается notifier связи
			notifier = (L2CAPConnectionNotifier) Connector.open(url);
				//  Дополнительно записываются атрибуты сервиса  
			record = localDevice.getRecord(notifier);

			isBTReady = true;
		} catch (Exception e) {
			informError("Can't initialize bluetooth: " + e);
			Console.trace("Can't initialize bluetooth: " + e);
		}

		while (!isClosed) {
			if (this.conn == null) {
				try {
					// Blocks until a peer connects. On IOException the loop retries at once,
					// without the 50 ms pause.
					conn = notifier.acceptAndOpen();// вот тут создается L2CAP соединение
					// While this is non-null, the BTConnection thread does not dial out.
					BTConnection.conn = conn;
					// переход в окно звука
					BTRadio.ref.radio.show();
				} catch(IOException e) {
					continue;
				}
			}
			// Polls every 50 ms for onDisconnect clearing the link.
			try { Thread.sleep(50); }
			catch(InterruptedException ie) {
			}
		}
	}

	public void playerUpdate(Player player, String event, Object data) {
		informError(event+'\n');
	}
}
