/*
 * Drives the BTRadio MIDlet end to end against a second, emulated phone in the same JVM.
 * startPhone writes a seeded random clip as the microphone's file, points the speaker at a
 * temporary folder, starts the emulated air and boots the MIDlet headless on the test thread's
 * stack. The peer's stack has one thread that runs whatever peer() queues, so each peer-side
 * Bluetooth call is wrapped in a Callable and awaited with get. Tests act through press and watch
 * the phone's current screen by polling with await. After each test the phone must be back on its
 * main form with no link, so every test closes its links before it ends.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * One phone, BTRadio in MicroEmulator's headless device, on an emulated air in this JVM. The test
 * is the other phone: a second Bluetooth stack that only the peer thread uses.
 */
public class BTRadioTest {
	/**
	 * Tasks queued by peer() run here one at a time and in order, so a blocking task such as an
	 * accept holds up every task queued after it.
	 */
	static final BlockingQueue<Runnable> peerTasks = new LinkedBlockingQueue<Runnable>();
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	/** What the phone's microphone records. */
	static byte[] clip = new byte[3000];
	static File speaker;

	@BeforeClass
	public static void startPhone() throws Exception {
		// Seed 1 gives the same clip on every run.
		new Random(1).nextBytes(clip);
		File microphone = folder.newFile("microphone.amr");
		Files.write(microphone.toPath(), clip);
		System.setProperty("btradio.microphone", microphone.getPath());
		speaker = folder.newFolder("speaker");
		System.setProperty("btradio.speaker", speaker.getPath());
		EmulatorTestsHelper.startInProcessServer();
		// The phone's stack: this thread's, and that of every thread without its own.
		EmulatorTestsHelper.useThreadLocalEmulator();
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
		// The peer's stack is a new emulated device whose only thread takes and runs peerTasks
		// until it is interrupted.
		EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
			public void run() {
				try {
					while (true) peerTasks.take().run();
				} catch (InterruptedException e) {
				}
			}
		});
		// The system class loader loads BTRadio from the test's own class path, so the test reads
		// and writes its static fields directly.
		Headless.main(new String[] {"--appclassloader", "system", "BTRadio"});
		// Tests start only once ref is set and the main form is shown, because press and current
		// read BTRadio.ref.
		await(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return BTRadio.ref != null && BTRadio.form.isShown();
			}
		});
	}

	/**
	 * Runs after every test, so a test that leaves a link open or another screen showing fails
	 * here and the next test still starts from the main form.
	 */
	@After
	public void linkClosedPhoneOnItsMainScreen() throws Exception {
		awaitCurrent(BTRadio.form);
		assertNull(BTConnection.conn);
	}

	/** Runs the task on the peer's Bluetooth stack. */
	static <T> Future<T> peer(Callable<T> task) throws InterruptedException {
		// A FutureTask carries the task's result, or its exception, from the peer thread back to
		// whoever calls get.
		FutureTask<T> future = new FutureTask<T>(task);
		peerTasks.put(future);
		return future;
	}

	static <T> T get(Future<T> future) throws Exception {
		// A task that never finishes gives a TimeoutException after 30 seconds instead of hanging
		// the run.
		return future.get(30, TimeUnit.SECONDS);
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 300 times, 100 ms apart (about 30 seconds), and stops as soon as the
		// condition holds; the assert checks it once more, so a timeout fails the test.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	static void awaitCurrent(final Displayable d) throws InterruptedException {
		await(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return current() == d;
			}
		});
	}

	static Displayable current() {
		return BTRadio.ref.display.getCurrent();
	}

	static Vector commands(Displayable d) throws Exception {
		// The screen's command Vector is read through reflection with access checks turned off.
		Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		return (Vector) getCommands.invoke(d);
	}

	/** Presses the soft key labelled label on the current screen, as the phone's user does. */
	static void press(String label) throws Exception {
		Displayable d = null;
		// The current screen is read again on each try, since the wanted command may only appear
		// after a screen change; the loop gives up after 300 tries, 100 ms apart.
		for (int tries = 0; tries < 300; tries++, Thread.sleep(100)) {
			d = current();
			Vector commands = commands(d);
			for (int i = 0; i < commands.size(); i++) {
				Command c = (Command) commands.elementAt(i);
				if (c.getLabel().equals(label)) {
					// Fires the command through the display's commandAction, with the screen it
					// was found on, as a soft-key press would.
					MIDletBridge.getMIDletAccess(BTRadio.ref).getDisplayAccess().commandAction(c, d);
					return;
				}
			}
		}
		// d is the last screen seen, so the message names the screen that lacked the label.
		fail("no " + label + " on " + d);
	}

	static Future<L2CAPConnection> peerDials(final String url) throws InterruptedException {
		return peer(new Callable<L2CAPConnection>() {
			public L2CAPConnection call() throws IOException {
				return (L2CAPConnection) Connector.open(url);
			}
		});
	}

	static Future<L2CAPConnection> peerAccepts(final L2CAPConnectionNotifier notifier) throws InterruptedException {
		return peer(new Callable<L2CAPConnection>() {
			public L2CAPConnection call() throws IOException {
				return notifier.acceptAndOpen();
			}
		});
	}

	/** The peer dials the phone's voice service; the phone shows its voice screen. */
	static L2CAPConnection dialPhone() throws Exception {
		// The radio's sound list is the screen the phone shows while a link is up.
		L2CAPConnection link = get(peerDials(phoneServiceUrl()));
		awaitCurrent(radioList());
		return link;
	}

	/** The voice service's URL on the phone, as a peer's service search finds it. */
	static String phoneServiceUrl() throws Exception {
		// This is read on the test thread, so it is the phone's address, which the peer's search
		// then targets.
		final String phone = LocalDevice.getLocalDevice().getBluetoothAddress();
		return get(peer(new Callable<String>() {
			public String call() throws Exception {
				final String[] url = new String[1];
				DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
				DiscoveryListener listener = new DiscoveryListener() {
					public void deviceDiscovered(RemoteDevice d, DeviceClass c) {
					}
					public void inquiryCompleted(int discType) {
					}
					public void servicesDiscovered(int transID, ServiceRecord[] records) {
						// Keeps the first record's URL; 0 is NOAUTHENTICATE_NOENCRYPT, and false
						// means the phone need not be master.
						url[0] = records[0].getConnectionURL(0, false);
					}
					// Synchronized because notify needs the listener's monitor; the call wakes the
					// wait below.
					public synchronized void serviceSearchCompleted(int transID, int respCode) {
						notify();
					}
				};
				// The search starts while the monitor is held, so its completion cannot call
				// notify before the wait begins, which would lose the notify.
				synchronized (listener) {
					agent.searchServices(null, new UUID[] {BTServer.VOICE_SERVICE_UUID},
						new RemoteDevice(phone) {}, listener);
					// Waits at most 20 seconds; if no record arrives, the method returns null.
					listener.wait(20000);
				}
				return url[0];
			}
		}));
	}

	@Test
	public void startPublishesTheVoiceServiceAndAcceptsLinksAgainAfterLoss() throws Exception {
		assertEquals("Inquiry", ((Command) commands(BTRadio.form).elementAt(0)).getLabel());
		String url = phoneServiceUrl();
		assertTrue(url, url.startsWith("btl2cap://"));

		L2CAPConnection link = get(peerDials(url));
		awaitCurrent(radioList());
		// Closing from the peer side is a link loss: the phone must drop back to its form and
		// clear BTConnection.conn.
		link.close();
		awaitCurrent(BTRadio.form);
		assertNull(BTConnection.conn);

		// A second dial to the same URL shows the phone accepts links again after a loss.
		link = get(peerDials(url));
		awaitCurrent(radioList());
		link.close();
	}

	@Test
	public void inquiryListsThePeerAndSelectSavesAndDialsIt() throws Exception {
		// The peer publishes its own voice service, so the phone's inquiry has a service to list.
		final L2CAPConnectionNotifier notifier = peerPublishes();
		try {
			press("Inquiry");
			String url = awaitServiceList().getString(0);
			// The URL's host part is the peer's address, so the listed service belongs to the
			// peer.
			assertTrue(url, url.startsWith("btl2cap://" + get(peerAddress()) + ":"));
			press("Back");
			awaitCurrent(BTRadio.form);
			// Leaving the list with Back saves no URL.
			assertNull(BTRadio.bturl);

			// The accept is queued before Select, so the peer is already waiting when the phone
			// dials.
			Future<L2CAPConnection> accepted = peerAccepts(notifier);
			press("Inquiry");
			awaitServiceList();
			press("Select");
			assertEquals(url, BTRadio.bturl);
			// Select both sets bturl and stores it in Settings under "bturl".
			assertEquals(url, Settings.getParam("bturl"));
			L2CAPConnection link = get(accepted);
			awaitCurrent(radioList());
			assertSame(BTRadio.form, field(Radio.class, "prevDisplay", BTRadio.ref.radio));

			// Link loss: the phone dials the saved URL again.
			accepted = peerAccepts(notifier);
			link.close();
			link = get(accepted);
			awaitCurrent(radioList());
			// Clearing bturl before this close keeps the phone from dialing again, so the link
			// stays closed and the @After check holds.
			BTRadio.bturl = null;
			link.close();
		} finally {
			// Repeated here so that a failed assertion does not leave bturl set, which would make
			// later link losses redial.
			BTRadio.bturl = null;
			notifier.close();
		}
	}

	@Test
	public void inquiryWithNoPeerShowsTheAlertThenTheMainScreen() throws Exception {
		// Hides the peer so the inquiry finds no device.
		peerDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
		press("Inquiry");
		await(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return current() instanceof Alert;
			}
		});
		assertEquals("No devices have been found :(", ((Alert) current()).getString());
		awaitCurrent(BTRadio.form);
		// The inquiry's thread ends once the inquiry completes.
		await(new BooleanSupplier() {
			public boolean getAsBoolean() {
				// Scans the stack of every live thread; the check passes once no thread is inside
				// BTInquiry.inquiryDevices.
				for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
					for (StackTraceElement e : stack)
						if ((e.getClassName() + "." + e.getMethodName()).equals("BTInquiry.inquiryDevices")) return false;
				return true;
			}
		});
	}

	@Test
	public void inquiryListsTheServiceOfEveryPeer() throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		// A third stack, on its own thread, publishes the service too and keeps it up until done
		// counts down; it then hides itself so later inquiries see only the peer.
		EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
			public void run() {
				try {
					L2CAPConnectionNotifier notifier = publish();
					done.await();
					notifier.close();
					LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
				} catch (Exception e) {
				}
			}
		});
		L2CAPConnectionNotifier notifier = peerPublishes();
		try {
			press("Inquiry");
			await(new BooleanSupplier() {
				public boolean getAsBoolean() {
					// Two entries, the second a btl2cap URL, mean the services of both peers are
					// listed.
					return current() instanceof List && ((List) current()).size() == 2
						&& ((List) current()).getString(1).startsWith("btl2cap://");
				}
			});
			press("Back");
		} finally {
			// Counted down in finally so the third stack shuts down even when the wait fails.
			done.countDown();
			notifier.close();
		}
	}

	@Test
	public void selectWhenNoPeerOffersTheServiceStaysOnTheList() throws Exception {
		// The peer is discoverable but no longer publishes the voice service, so Select has no URL
		// to save.
		peerDiscoverable(DiscoveryAgent.GIAC);
		press("Inquiry");
		// press polls until Select is on the current screen, which makes it wait for the list.
		press("Select");
		assertNull(BTRadio.bturl);
		press("Back");
	}

	@Test
	public void consoleShowsTheNewestTwentyLinesAndBackReturns() throws Exception {
		for (int i = 0; i < 25; i++) Console.trace("line", i);
		assertEquals(20, Console.form.size());
		assertEquals("line 24\n", ((StringItem) Console.form.get(0)).getText());

		L2CAPConnection link = dialPhone();
		press("Console");
		awaitCurrent(Console.form);
		// The console's back command returns to the screen shown before it, here the radio list.
		press("Назад");
		awaitCurrent(radioList());
		link.close();
	}

	@Test
	public void settingsStoreNamedStringsAndBytes() {
		Settings.setParam("name", "first");
		Settings.setParam("name", "second");
		Settings.setParamBytes("bytes", new byte[] {1, -2, 3});
		assertEquals("second", Settings.getParam("name"));
		assertArrayEquals(new byte[] {1, -2, 3}, Settings.getParamBytes("bytes"));
		assertNull(Settings.getParam("never set"));
		assertNull(Settings.getParamBytes("never set"));
	}

	@Test
	public void recRecSendsTheMicrophoneClipFramedWithItsDuration() throws Exception {
		L2CAPConnection link = dialPhone();
		// The two Rec presses bracket a recording at least 1.5 seconds long.
		press("Rec");
		Thread.sleep(1500);
		press("Rec");
		// receiveArray joins the message's packets into one array. The frame is command 50000, the
		// clip's length, a duration, then the clip, with nothing after it.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Misc.receiveArray(link)));
		assertEquals(50000, in.readInt());
		assertEquals(clip.length, in.readInt());
		assertTrue(in.readInt() >= 2000);
		byte[] sent = new byte[clip.length];
		in.readFully(sent);
		assertArrayEquals(clip, sent);
		assertEquals(0, in.available());
		link.close();
	}

	@Test
	public void aReceivedMessageIsListedPlayedAndRemoved() throws Exception {
		L2CAPConnection link = dialPhone();
		// Misc splits the message into packets of the link's MTU, and joins them on the phone.
		assertTrue(clip.length > 2 * link.getTransmitMTU());
		// The same frame layout that the phone sends, here with a fixed duration of 2600.
		Misc.sendArray(frame(50000, clip), link);
		final List list = (List) radioList();
		await(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return list.size() == 1 && list.getString(0).equals("2");
			}
		});
		// The entry leaves the list once the message has been played.
		await(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return list.size() == 0;
			}
		});
		// The speaker writes its first clip as 1.amr, so this holds only while no other test plays
		// a message into this folder.
		assertArrayEquals(clip, Files.readAllBytes(new File(speaker, "1.amr").toPath()));
		link.close();
	}

	@Test
	public void aMessageWithANegativeLengthDropsTheLink() throws Exception {
		L2CAPConnection link = dialPhone();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(50000);
		// A negative payload length right after the command.
		out.writeInt(-1);
		link.send(bytes.toByteArray());
		// The phone drops the link: it is back on its main form with no connection.
		awaitCurrent(BTRadio.form);
		assertNull(BTConnection.conn);
		link.close();
	}

	static L2CAPConnectionNotifier peerPublishes() throws Exception {
		return get(peer(new Callable<L2CAPConnectionNotifier>() {
			public L2CAPConnectionNotifier call() throws IOException {
				return publish();
			}
		}));
	}

	static void peerDiscoverable(final int mode) throws Exception {
		get(peer(new Callable<Boolean>() {
			public Boolean call() throws IOException {
				return LocalDevice.getLocalDevice().setDiscoverable(mode);
			}
		}));
	}

	/** Makes this stack's device discoverable and publishes the voice service on it. */
	static L2CAPConnectionNotifier publish() throws IOException {
		// GIAC makes the device answer general inquiries, so the phone's inquiry finds it.
		LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
		// "localhost" in a btl2cap URL opens a server; the notifier accepts links to the voice
		// service's UUID.
		return (L2CAPConnectionNotifier) Connector.open("btl2cap://localhost:" + BTServer.VOICE_SERVICE_UUID);
	}

	/** A P_MESSAGE-style frame: command, payload length, a duration, then the payload. */
	static byte[] frame(int command, byte[] payload) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(command);
		out.writeInt(payload.length);
		out.writeInt(2600);
		out.write(payload);
		return bytes.toByteArray();
	}

	static Future<String> peerAddress() throws InterruptedException {
		return peer(new Callable<String>() {
			public String call() throws IOException {
				return LocalDevice.getLocalDevice().getBluetoothAddress();
			}
		});
	}

	/** Waits for the list of service URLs that ends a search. */
	static List awaitServiceList() throws InterruptedException {
		await(new BooleanSupplier() {
			public boolean getAsBoolean() {
				// The list counts as the service list once it has an entry and its first entry is
				// a btl2cap URL.
				return current() instanceof List && ((List) current()).size() > 0
					&& ((List) current()).getString(0).startsWith("btl2cap://");
			}
		});
		return (List) current();
	}

	static Displayable radioList() throws Exception {
		// Reads the private soundsList field of the MIDlet's radio.
		return (Displayable) field(Radio.class, "soundsList", BTRadio.ref.radio);
	}

	static Object field(Class type, String name, Object target) throws Exception {
		// getDeclaredField finds only fields declared in type itself, not inherited ones.
		java.lang.reflect.Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}
}
