import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Finds nearby devices, searches each one for the voice service, and saves the chosen record's URL
 * as the connection target.
 */
public class BTInquiry implements DiscoveryListener, CommandListener {

    private DiscoveryAgent  discoveryAgent;
						//используется для запросов устройств
    public Vector devices = new Vector();
    public Vector records = new Vector();

    private Displayable prevScreen; // переменная предыдущего окна

    private List devicesList = new List(null, List.IMPLICIT);

    //Кнопки
    Command cmdSelect = new Command("Select", Command.OK, 1);
    Command cmdBack = new Command("Back", Command.BACK, 2);
    private Display display;
		UUID[] uuidSet;	// uuidSet – это массив, в нем хранится UUID
		int[] attrSet; 	// attrSet – это массив, в нем хранится AttributeID
    private boolean BTReady;
    private int searched; // service searches completed

    BTInquiry(Display display) {
		this.display = display;
    }

	//========================================================

	public void startInquiry() 	{
		prevScreen = display.getCurrent();
		display.setCurrent(devicesList);
		(new Thread () {
		public void run() {
		inquiryDevices();
		}
		}).start();
	}

	//Сообщение об ошибке
	private void informError(String msg) {
		informError(msg, display.getCurrent());
	}

	private void informError(String msg, Displayable next) {
		Alert al = new Alert("Error", msg, null, AlertType.ERROR);
		al.setTimeout(1000);
		display.setCurrent(al, next);
	}

	/**
	 * Runs on its own thread. It ends in wait() on this object until inquiryCompleted notifies it.
	 */
	private synchronized void inquiryDevices() {
		BTReady = false;
		try {
			// Получение локального устройства и discovery agent
			LocalDevice localDevice = LocalDevice.getLocalDevice();
			discoveryAgent = localDevice.getDiscoveryAgent();
			BTReady = true;
		} catch (Exception e) {
			informError("Can't initialize bluetooth: " + e, prevScreen);
		}
		if (BTReady) {
			// Удаление всех устройств из списка
			devicesList.deleteAll();
			devicesList.setTitle("Searching...");
			devicesList.setCommandListener(this);
			// Очищение вектора
			devices.removeAllElements();
			// Начало запроса и ожидание complete
			try {
				// GIAC asks for every discoverable device. Results come back through
				// deviceDiscovered and inquiryCompleted.
				discoveryAgent.startInquiry(
					DiscoveryAgent.GIAC, this
				);
			} catch (BluetoothStateException e) {
				informError("Can't start inquiry", prevScreen);
				return;
			}
			// ждем завершения запроса
			try { wait(); }
			catch(InterruptedException ie) {
				informError("Unknown error");
			}
		}
	}

	// discoveryListener тут
	public void deviceDiscovered(
			RemoteDevice btDevice, DeviceClass cod) {
		// Добавление в вектор если он не был добавлен ранее
		if ( devices.indexOf(btDevice) == -1)
			devices.addElement(btDevice);
		devicesList.append(btDevice.getBluetoothAddress(), null);
	}

	private void backToMScreen() {
		display.setCurrent(prevScreen);
	}

	private void noDevices() {
		informError("No devices have been found :(", prevScreen);
	}

	/**
	 * Ends the inquiry thread's wait. With no devices it returns to the previous screen. Otherwise
	 * the service search runs on a new thread so this callback returns at once.
	 */
	public void inquiryCompleted(int discType) {
		synchronized (this) { notify(); }
		if(devices.size() == 0) {
			noDevices();
		} else {
			(new Thread() {
				public void run() {
					searchServices();
				}
			}).start();
		}
	}

	public void commandAction(Command c, Displayable d) {
		if (c == cmdSelect) {
			if (records.size() != 0){
				// Получение выбранной записи сервиса
				int index = devicesList.getSelectedIndex();
				// The list's selected index is used directly as an index into records, so list
				// rows must stay in the same order as records.
				String url = ((ServiceRecord)records.elementAt(index)).getConnectionURL(0, false);
				// Сохраняем адрес сервиса
				BTRadio.bturl = url;
				Settings.setParam("bturl", url);
				devicesList.append("fuck", null);
				devicesList.append(url, null);
				this.backToMScreen();
			}
		} else {
			if (c == cmdBack ) this.backToMScreen();
		}

	}

	//==========================================
	//
	//	Данные методы запускают поиск сервиса
	//
	//==========================================
	public synchronized void searchServices() {
		// Удаление всех устройств из списка
		devicesList.deleteAll();
		// Очищение вектора
		records.removeAllElements();
		// This is the same UUID that BTServer publishes, so only peers running that server match.
		uuidSet = new UUID[1];	// Установка UUID
		uuidSet[0]=BTServer.VOICE_SERVICE_UUID;
		attrSet=new int[1];
		attrSet[0]=BTServer.VOICE_SERVICE_ATTRIBUTE_ID;
		devicesList.setTitle("Searching services...");
		for (int i=0; i<devices.size(); i++) {
			RemoteDevice RD=(RemoteDevice)devices.elementAt(i);
			try { 
				discoveryAgent.searchServices(
					null, uuidSet, RD, this 
				);
				// Searches one device at a time: serviceSearchCompleted notifies while devices
				// remain, and after the last one the list stays for Select or Back.
				wait();
			} catch(BluetoothStateException bsee) {	
			} catch(InterruptedException ie) {
			}
		}
		try {
			// Fixed pause before leaving the list screen.
			Thread.sleep(2000); // ждем окончания поиска
		} catch(InterruptedException ie) {
		}

		backToMScreen();
	}

	public void servicesDiscovered(int transID,ServiceRecord[] servRecord) {
		for (int i=0;i<servRecord.length;i++){
			records.addElement(servRecord[i]);
			devicesList.append(servRecord[i].getHostDevice().getBluetoothAddress(), null);
		}
	}

	public void serviceSearchCompleted(int transID, int respCode) {
		devicesList.setTitle("Search completed.");
		devicesList.addCommand(cmdBack);
		devicesList.addCommand(cmdSelect);
		// Replaces each row with the connection URL of the record at the same index, keeping rows
		// aligned with records.
		for (int i=0;i<records.size();i++) {
			devicesList.set(i, ((ServiceRecord)records.elementAt(i)).getConnectionURL(0, false), null);
		}
		if (++searched < devices.size()) synchronized (this) { notify(); }
	}
}
