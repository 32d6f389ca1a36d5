/*
 * Exchanges voice messages over the shared BTConnection.conn. The constructor starts a receive
 * thread that turns P_MESSAGE frames (command, byte count, duration, AMR bytes) into TMsg entries
 * in messages and redraws the list. It also starts a playback thread that plays queued entries one
 * at a time. The Rec command toggles recording: the first press starts a capture thread that
 * records until state leaves ST_RECORDING, then frames and sends the sound. The state field is
 * shared by these threads, and any receive or send error closes both links through onDisconnect.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.L2CAPConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;

public class Radio implements CommandListener {

	//Информация для экрана
	private String recString = "Rec";

	//Кнопки
	private Command cmdRec = new Command("Rec",Command.CANCEL,2);
	private Command cmdConsole = new Command("Console", Command.OK, 1);

//Состояние процесса
	final int ST_IDLE = 0;
	final int ST_RECORDING = 1;
	final int ST_PLAYING = 2;

//Список голосовых сообщений
	private Vector messages = new Vector();

	private List soundsList = new List("null",List.IMPLICIT);
	DataInputStream  iStream;
	DataOutputStream oStream;
	Display display;
	Displayable prevDisplay; // основные окна

	private int state = ST_IDLE;
	/**
	 * True means the next Rec press starts recording. False means the next press calls setIdle,
	 * which ends the capture loop in recordAndSend.
	 */
	private boolean recOrSend = true;

	private Player player;
	private RecordControl rc;

	/**
	 * Command code written first in every voice frame by sendSound and matched by processStream.
	 */
	final int P_MESSAGE = 50000;

	public Radio(Display display) {
		this.display = display;
		soundsList.addCommand(cmdRec); // тут добавляются команды радио в форму звука
		soundsList.addCommand(cmdConsole);
		soundsList.setCommandListener(this); // ответ на команды 

		(new Thread () {
		public void run () {
		processStream();
		}
		}).start();

		// тут запускается воспроизведение полученных сообщений
		listen();
	} // закрылся для Radio

    /**
     * Saves the screen that was current before the list so onDisconnect can return to it.
     */
    public void show() {
		prevDisplay = display.getCurrent();
		display.setCurrent(soundsList);
	}

	/**
	 * Clears the static links in both BTConnection and BTServer, so their loops reopen by the
	 * saved address or accept a new peer.
	 */
	private void onDisconnect() {
		//Close connections for reconnection
		BTConnection.onBTDisconnect();
		BTServer.onDisconnect();
		display.setCurrent(prevDisplay);
	}

	// обрабатывает тип принятых данных
	private void processStream(){
		while(true){
			// Polls for a link; the inner loop below runs until a receive or parse step throws.
			if (BTConnection.conn != null) {
				soundsList.setTitle(BTConnection.conn.toString());

				try{
					while(true) {
						// receiveArray returns a whole frame, a 12-byte header plus the second
						// header int in bytes. For example, a 300-byte sound arrives as a 312-byte
						// frame.
						byte[] iArray = Misc.receiveArray(BTConnection.conn);

						ByteArrayInputStream biStream = new ByteArrayInputStream(iArray);
						iStream = new DataInputStream(biStream);

						int command = iStream.readInt();

						// конструирование принимаемых данных и определение их типа
						switch(command) {
							case P_MESSAGE : {
								int length = iStream.readInt(); // колличество байтов
								int duration = iStream.readInt(); // Длина сообщения 
								// The count must fit in the bytes left after the three header
								// ints, so the readByte loop cannot run past the frame.
								if (length < 0 || length > iStream.available()) {
									throw new IOException("Invalid message length: " + length);
								}
								TMsg msg = new TMsg();
								msg.msg = new byte[length];
								msg.duration = duration;
								for (int i = 0; i < length; ++i) {
									msg.msg[i] = iStream.readByte();
								}
								messages.addElement(msg);

// вызов функции обновления списка
							    onMessages();
								iStream.close();
								biStream.close();
							}
							// Frames with any other command code are read and ignored.
							break;
						}
						try{ Thread.sleep(50); }
						catch(InterruptedException ie){}
					}
				} catch (Exception e) {
					Console.trace("at procStream" + e.toString());
					onDisconnect();
				}
			}
			try{ Thread.sleep(50); }
			catch(InterruptedException ie){}
		}
	}

	// вывод на экран
	private void onMessages(){
		soundsList.deleteAll();
		for(int i = 0; i < messages.size(); ++i) {
			// Shows each message's duration in whole seconds, so 2700 ms is listed as "2".
			soundsList.append(String.valueOf(((TMsg)messages.elementAt(i)).duration/1000), null);
		}
	}

	private void informError(String msg){
		Alert al=new Alert("Error",msg,null,AlertType.ERROR);
		al.setTimeout(1000);
		display.setCurrent(al,display.getCurrent());
	}

	//Переключение состояния в Recording
	private void setRecording(){
		state = ST_RECORDING;
		soundsList.setTitle("recording");
	}

	// вывод на экран
	private void setPlaying(){
		state = ST_PLAYING;
		soundsList.setTitle("playing");
	}

	// вывод на экран
	private void setIdle(){
		state = ST_IDLE;
		soundsList.setTitle("idle");
	}

	// запускаем новый поток воспроизведения голосовых сообщений
	private void listen() {
		(new Thread() {
			public void run(){
				ByteArrayInputStream in;
				while(true){
					for(int i = 0; i < messages.size(); ++i){
						// Waits while a recording is in progress, so playback never overlaps
						// capture.
						while(state != ST_IDLE) {
							try{ Thread.sleep(100); }
							catch(InterruptedException ie){}
						}
						setPlaying();

						TMsg lMsg = (TMsg)messages.elementAt(i);
						in = new ByteArrayInputStream(lMsg.msg);

						try {
							player = Manager.createPlayer(in, "audio/amr");
						} catch (Exception e) {
							informError("createPlayer " + e.toString());
						}

						if (player != null) {
							try {
                                player.realize();
								player.prefetch();
								player.start();
								// Plays for the sender's measured duration, then stops.
								Thread.sleep(lMsg.duration);
								player.stop();
								player.close();
								// Only a message that played without an exception is removed;
								// otherwise it stays queued for a later pass.
								messages.removeElementAt(i);
								onMessages();
							} catch(Exception e) {
								informError("player " + e.toString());
								player.close();
							}
						}
						try { in.close(); }
						catch(IOException ioe) {}
						setIdle();
					}
					try { Thread.sleep(50); }
					catch(InterruptedException ie) {}
				}
			} // end Run
		}).start(); // end Поточный Блок воспроизведения голосовых сообщений ПРИНЯТЫХ
	}

	/**
	 * Sums the signed byte values, so {1, -1, 5} gives 5.
	 */
	long calculateHash(byte[] byteArray){
		long hash=0;
			for (int i = 0; i < byteArray.length; i++) {
			hash += byteArray[i];
			}
	 return hash;
	}


///////////////////////////////////////
////                                 ///
////       recordAndSend             ///
///                                  ///
//////////////////////////////////////
	// record, compress and send data to the bluetooth
	private void recordAndSend(){
// тут запускается создание потока для двух функций записи и отправки голосовых сообщений
		(new Thread() {
		public void run() {
			long duration=0;
			// Its own player: the playback thread uses the field once this recording is stopped.
			Player player = null;
			setRecording();
			ByteArrayOutputStream output = new ByteArrayOutputStream();

			try{
				//соединение с микрофоном и запись голоса
				player = Manager.createPlayer("capture://audio?encoding=amr");
				player.realize();
				// Get the RecordControl, set the record stream
				rc = (RecordControl)player.getControl("RecordControl");
				// The output stream must be set before startRecord.
				rc.setRecordStream(output);
				rc.startRecord();
				player.start();
				duration=System.currentTimeMillis();
				//Ждем указания пользователя о прекращении записи
				while(state == ST_RECORDING)
					Thread.sleep(100);
				// The elapsed recording time plus 500 ms: a 3000 ms recording is sent with
				// duration 3500.
				duration = System.currentTimeMillis()-duration+500;
				rc.stopRecord();
				player.stop();

				// commit writes the recorded data into output; only after this does toByteArray
				// hold the sound.
				rc.commit();
				player.close();

				} catch (Exception e) {
					Console.trace("at record " + e.toString());
					if (player != null) player.close();
				}

                // If capture failed before any data, the array is empty and nothing is sent.
                byte [] recordedSoundArray = output.toByteArray();
				try { output.close(); }
				catch(IOException ioe) {}

				//Отправка записанного звука

				if(recordedSoundArray.length != 0)
					sendSound(recordedSoundArray,duration,BTConnection.conn);

			} // end Run
		}).start();
	}

	// tBTSend
	private void sendSound(final byte[] sound, final long duration, final L2CAPConnection conn) {
		(new Thread() {
			public void run() {
				ByteArrayOutputStream boStream = new ByteArrayOutputStream();
				oStream = new DataOutputStream(boStream);
				if(oStream != null) {
					try	{
						// запись голосового сообщения
						oStream.writeInt(P_MESSAGE);
						// Header layout: command, sound byte count, then the duration cast from
						// long to int. The receiver's length check relies on this order.
						oStream.writeInt(sound.length);
						oStream.writeInt((int)duration);

						for(int ii=0; ii < sound.length; ++ii)
							oStream.writeByte(sound[ii]);

						byte[] btOutput = boStream.toByteArray();

						oStream.close();
						boStream.close();

						// sendArray splits the frame into packets no larger than the link's
						// transmit MTU, using the current BTConnection.conn.
						Misc.sendArray(btOutput, BTConnection.conn);

					} catch(Exception e) {
						Console.trace("on data send "+e.toString());
						onDisconnect();
					}
				}
			}
		}).start();
	}
// метод для выполнения комманд
	public void commandAction(Command c, Displayable d) {
		if (c == cmdRec ) {
			// Recording starts only from ST_IDLE, so a press during playback is ignored.
			if(this.recOrSend) {
				if (state == ST_IDLE) {

					this.recordAndSend();
					soundsList.setTitle("recording");
					this.recOrSend = false;
				}
			}
			else{
				// Leaving ST_RECORDING ends the capture thread's wait loop; it then stops, commits
				// and sends the sound.
				setIdle();
				this.recOrSend = true;
				}
		} else if( c == cmdConsole) {
			Console.show(display);
		}
	}

}
