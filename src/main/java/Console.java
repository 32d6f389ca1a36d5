import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Debug log screen. All state is static, so trace works before any Console is created.
 */
public class Console implements CommandListener {
// класс для выведения на экран во время разработки
	private static Display theDisplay;
	private static Displayable prevDisplay;

	public static Form form = new Form("Console");

	private static Command cmdBack = new Command("Назад", Command.BACK, 0);

	public Console() {
		form.addCommand(cmdBack);
		form.setCommandListener(this);
	}

	public static void show(Display display) {
		theDisplay = display;
		prevDisplay = theDisplay.getCurrent();
		theDisplay.setCurrent(form);
//		открывает консоль вывода , форма name – это UI элемент для отображения 
//		меняем текущую форму на Console
	}

	/**
	 * Writes to standard output and to the top of the form. Trimming from index 20 keeps only the
	 * 20 newest lines.
	 */
	public static void trace(String msg) {
		System.out.println(msg);

		form.insert(0, new StringItem(null, msg+'\n'));
		// заполняем StringItem сообщением

		while (form.size() > 20) form.delete(20);
// если в консоли много то удаляем 
	}

	public static void trace(int value) {
		trace(String.valueOf(value));
// заполняем StringItem сообщением
	}

	public static void trace(String string, int value) {
		trace( string + " " + String.valueOf(value) );
// заполняем StringItem сообщением
	}

	public static void clear() {
		form.deleteAll(); // вообще не используется
	}

	/**
	 * Returns to the screen that was current when show last ran. show must run first, or
	 * theDisplay is null.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == cmdBack) {
			if(theDisplay == null) System.out.print("display");
			if(prevDisplay == null) System.out.print("prevDisplay");
			theDisplay.setCurrent(prevDisplay);
//  возврат на предыдущий экран
		}
	}
}
