import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * Entry point. Starts the outgoing reconnect thread, the incoming accept thread and the voice
 * screen, then loads the saved service URL.
 */
public class BTRadio extends MIDlet implements CommandListener {
	public static BTRadio ref;

	// Ссылка на классы для взаимодействия с bluetooth
	BTServer btServer;
	BTConnection btConnection;

	Settings settings = new Settings();
	Radio radio;
	Console console = new Console();

	// initializing of commands
	private Command cmdFind = new Command("Inquiry", Command.OK, 1);

	// initializing of form
	static Form form = new Form(null);

    // initializing of display
	Display display;
	public static String bturl = null;

	public void startApp() {
		// A resume finds the threads and screens of the first start still running.
		if (radio != null) return;
		// Set first because the BTConnection and BTServer threads call BTRadio.ref.radio.show()
		// once a link opens.
		ref = this;
		display = Display.getDisplay(this);
		btConnection = new BTConnection(display);
		btServer = new BTServer(display);
		radio = new Radio(display);

		// A non-null value makes the BTConnection thread start dialing.
		bturl = Settings.getParam("bturl");

		form.addCommand(cmdFind);
		form.setCommandListener(this);

		display.setCurrent(form);
	}

	protected void destroyApp(boolean unconditional) {
	}

	protected void pauseApp() {
	}

	public void commandAction(Command c, Displayable d) {
		if (c == cmdFind) {
			BTInquiry btInq = new BTInquiry(display);
			btInq.startInquiry();
		}
	}
}
