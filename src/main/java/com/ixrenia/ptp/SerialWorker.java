/*
 * Sends one byte array over a serial port and gathers the reply that arrives within a time limit.
 * sendData opens the port's streams, starts a ReceiveDataThread as a timer, registers it as the
 * port's event listener and writes the data. It then waits up to ms plus 100 milliseconds for the
 * thread to end. The thread ends when its timer runs out or once the listener has handled an
 * event; sendData then joins the stored chunks into one array and removes the listener. Because
 * sendData is synchronized, calls on one worker run one at a time.
 */
package com.ixrenia.ptp;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.TooManyListenersException;
import java.util.Vector;

import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;

/**
 * usbserial协议理解起来有点复杂,不懂得先去看看协议,这里是协议的入口,但是请总是保留<br>
 * <br>data -> sendData --> [of the device]
 * <br>data <- sendData <-- [of the device]
 */
public class SerialWorker {



	public synchronized byte[] sendData(SerialPort port,byte[] data, int ms) {
		
		byte[] r = null;

		PrintStream os = null;
		DataInputStream is = null;

		try {
			is = new DataInputStream(port.getInputStream());
			os = new PrintStream(port.getOutputStream());
			
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		ReceiveDataThread rdt = new ReceiveDataThread(is,ms);
		rdt.start();
		port.notifyOnDataAvailable(true);
		

		try {
			port.addEventListener(rdt);
		} catch (TooManyListenersException e) {
			e.printStackTrace();
		}

		
		
		try{
			os.write(data);
			os.flush();
		}
		catch(IOException e){
			e.printStackTrace();
			port.removeEventListener();
			return null;
		}
		
		try {
			// Example: with ms = 1000, the join waits up to 1100 ms. The thread stops after 10
			// sleeps of 100 ms, or sooner once an event arrives.
			rdt.join(ms+100);
		} catch (InterruptedException e) {
			e.printStackTrace();
			port.removeEventListener();
			return null;
		}
		
		//合并更改后的返回值
		synchronized (rdt.buffer) {
		r = new byte[rdt.totalLength];
		
		int now = 0;
		
		Enumeration<byte[]> elements = rdt.buffer.elements();
		
		// Chunks are copied in arrival order. totalLength is the sum of their lengths, so r is
		// filled exactly.
		while(elements.hasMoreElements()){
			byte[] tmp = elements.nextElement();
			for(int i=0; i<tmp.length; i++){
				r[now+i] = tmp[i];
			}
			now += tmp.length;
			tmp = null;
		}
		}

		
		port.removeEventListener();
		port.notifyOnDataAvailable(false);
		
		
		
		
		return r;
	}




	class ReceiveDataThread extends Thread implements SerialPortEventListener {

		private DataInputStream inStream = null;
		private boolean sleepWell = false;
		private volatile boolean alreadyDone = false; 
		private int waitMS = 0;
		
		public int totalLength = 0;
		public Vector<byte[]> buffer = new Vector<byte[]>();

		public ReceiveDataThread(DataInputStream dataInputStream, int waitMS) {
			this.inStream = dataInputStream;
			this.waitMS = waitMS;
		}


		@Override
		public void serialEvent(SerialPortEvent event) {

			int length = 0;
			
			switch (event.getEventType()) {
			case SerialPortEvent.DATA_AVAILABLE:
				try {

					synchronized (buffer) {
					while ((length = inStream.available()) > 0) {
						if(length == 0) continue;
						
						byte[] temp = new byte[length];
						inStream.read(temp, 0, length);
						totalLength += length;
						buffer.add(temp);
					}
					}

				}
				catch (IOException e) {
					if (inStream != null) {
						try {
							inStream.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
					return;
				}

				break;
			}
			
			// Reached after any event type, not only DATA_AVAILABLE, so the first event of any
			// kind ends the wait. The IOException path returns before reaching this line.
			this.alreadyDone = true;
			
		}

		public void run() {
			int count = 0;
			while(!alreadyDone && !sleepWell){
				try{
					
					count++;
					Thread.sleep(100);
					
					// waitMS/100 uses integer division: 250 ms gives 2 sleeps, and any value under
					// 100 stops after the first sleep.
					if(count >= waitMS/100){
						sleepWell = true;
					}
				}
				catch (Exception e) {
					break;
				}
			}
		}

	}




}
