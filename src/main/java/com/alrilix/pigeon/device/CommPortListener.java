/*
 * Runs a background thread that polls serial ports and opens connections to the card reader and
 * pigeon clock ports named in Config. Each unpaused pass gets the port numbers from native code
 * and hands them to the status line. It then probes the card reader port and, in order, the clock
 * port and the older clock port. When a device answers, it stores the new connection in a static
 * field and fires a property change event. A port is probed again only while its field is null or
 * reports isClosed(), so an open connection is kept until it closes itself.
 */
package com.alrilix.pigeon.device;

import com.alrilix.pigeon.Application;
import com.alrilix.pigeon.Config;
import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.device.antinapad.AntinaPadConnection;
import com.alrilix.pigeon.device.cardreader.CardReader;
import com.alrilix.pigeon.device.cardreader.CardReaderConnection;
import com.alrilix.pigeon.device.cardreader.CardReaderNGConnection;
import com.alrilix.pigeon.device.pigeonclock.FABCConnection;
import com.alrilix.pigeon.device.pigeonclock.FABCFactory;
import com.alrilix.pigeon.device.pigeonclock.FVConnection;
import com.alrilix.pigeon.device.pigeonclock.IFABC;
import com.alrilix.pigeon.device.timesynchronizer.TimeSynchronizerReader;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.logging.Logger;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

public class CommPortListener extends Thread implements PropertyChangeListener {
	public static final String PROP_DEVICE_PORTS = "ports_N_device";
	public static final String PROP_PIGEON_CLOCK_CONNECTION = "pg_conn";
	public static final String PROP_CARD_READER_CONNECTION = "card_reader_conn";
	public static final String PROP_ANTINAPAD_CONNECTION = "treadle_conn";
	/**
	 * probeCARD_READER still reports a reader as found when card activation fails and the last
	 * reader error equals this value or 0x0101.
	 */
	public static final long ASSEMBER_ERROR_CODE_NULL_READ = 0x3FF;
	
    Logger log = Logger.getLogger(this.getClass().getName());
	public CommPortListener(String name) {
		super(name);
	}
	//native methods
	private static native synchronized int[] enumrateSerials();
	/**
	 * Callers pass 0 here when the configured port name could not be parsed into a number.
	 */
	private native boolean isFV(int portNumber);
	private native boolean isCardReaderNG(int portNumber);
	private native boolean isPrinter(int portNumber);
	private native long getimeSynchronizerTime(int portNumber);
	/**
	 * main treats -1 as no reading, and any other value as seconds, which it multiplies by 1000 to
	 * get milliseconds.
	 */
	public native long getCDMATime(int portNumber);
	
	static {
		
		File libPath = new File(System.getenv().get("ALLUSERSPROFILE")+ File.separator + ".pigeon" + File.separator + "lib");
		String lib = libPath.getAbsolutePath() + File.separator + "serial.dll";
		// The native methods resolve against this library, so it must load before they are called;
		// if the load fails, class initialization fails.
		System.load(lib);
	}		
	enum DheviceEnum {
		CARD_READER_DXQ1,//Card Reader with model DXQ-1
		PIGEON_CLOCK_FV,//Pigeon Clock with fv
		PIGEON_CLOCK_FABC,//Pigeon Clock with a/b/c
		PIGEON_TREADLE,// Treadle
		TIME_SYN//Time Synchronizer
	}
	/**
	 * Listeners are called synchronously on the polling thread, so a slow listener delays the next
	 * probe.
	 */
	private PropertyChangeSupport changes = new PropertyChangeSupport(this);
	private volatile java.util.Map<Integer, IDeviceConnection> connectionMap = new java.util.HashMap<Integer, IDeviceConnection>();
	private volatile int  numOfTasks = 0;
	private TimeSynchronizerReader timeSyn = new TimeSynchronizerReader();
	/**
	 * Static, so every instance shares this connection; FV, FABC and AntinaPad connections all
	 * land in this one field.
	 */
	static IDeviceConnection pigeonClockConnection = null;
	static ICardReaderConnection cardReaderConnection = null;
	
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		changes.addPropertyChangeListener(listener);
	}
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		changes.removePropertyChangeListener(listener);
	}
	
	
	/**
	 * Volatile so that setPaused from another thread is seen by the loop; while true, the loop
	 * checks again every second without probing.
	 */
	private static volatile boolean paused = false;
	/**
	 * Replaced on each unpaused pass; null until the first enumeration finishes.
	 */
	private static int[] avaliablePortNumbers;
	
	public static void setPaused(boolean paused) {
		CommPortListener.paused = paused;
	}
	
	public static int[] getAvaliablePortNumbers() {
		return avaliablePortNumbers;
	}
	/**
	 * Never returns. An exception anywhere in a pass skips the rest of the pass and its 200 ms
	 * sleep, so the next pass starts at once.
	 */
	public void run() {
		while(true) {
			if(paused) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			try {
				avaliablePortNumbers = enumrateSerials();	
				
				Application.getStatusLine().getCommPortMonitor().setPorts(avaliablePortNumbers);
				{//probe card reader
					// The card reader is probed only when a scanner port is set; the scanner model
					// then picks the probe path.
					if(Config.getInstance().getScannerPort() != null && !"".equals(Config.getInstance().getScannerPort())) {
						if (Config.getInstance().getScannerModel().equals("DXQ-1")) {
							if (cardReaderConnection == null || cardReaderConnection.isClosed()) {
								// For DXQ-1 the probe opens and closes the reader itself, and the
								// connection is built after a successful probe with no connect
								// call.
								if (probeCARD_READER(Config.getInstance().getScannerPort())) {
									String portName = Config.getInstance().getScannerPort();
									cardReaderConnection = new CardReaderConnection(portName);
									
									log.info("Connected to old card reader "+ " at" + portName);
									//notify ui update
									changes.firePropertyChange(new  PropertyChangeEvent(this,PROP_CARD_READER_CONNECTION ,null,cardReaderConnection));
								}
							}
						} else if (Config.getInstance().getScannerModel().equals("DXQ-LCD")) {
							{
								if (cardReaderConnection == null || cardReaderConnection.isClosed()) {
									String portName = Config.getInstance().getScannerPort();
									
									int portNumber = 0;
									
									try {
										// For example, "COM7" gives 7; a name that is too short or
										// not numeric leaves 0.
										portNumber = Integer.parseInt(portName.substring(3));
									} catch (Exception e) {
										
									}
									
									// The NG connection is stored before connect is tried, and the
									// event fires only when connect returns true. A later pass
									// probes again only if isClosed() reports true.
									if (this.isCardReaderNG(portNumber)) {
										cardReaderConnection =  new CardReaderNGConnection(portName);
										if (cardReaderConnection.connect(Context.getWorkspaceDevCode())) {
											log.info("Connected to card reader NG"+ " at" + portNumber);
											changes.firePropertyChange(new  PropertyChangeEvent(this,PROP_CARD_READER_CONNECTION ,null,cardReaderConnection));
										}
										
									}
								}
								
							}							
						}			        	
					}

				}
				
				{//probe pigeon clock
					// The FV probe runs first; if it succeeds, the old-model block below is
					// skipped on the same pass because the field is no longer closed.
					if(Config.getInstance().getPigeonClockPort() != null && !"".equals(Config.getInstance().getPigeonClockPort())) {
						if (pigeonClockConnection == null || pigeonClockConnection.isClosed()) {
							String portName = Config.getInstance().getPigeonClockPort();
							int portNumber = 0;
							try {portNumber = Integer.parseInt(portName.substring(3));} catch(Exception e){}
							// The FV connection is built directly, with no connect call.
							if(isFV(portNumber)) {
								log.info("Connected to Model FV at port: "+ portNumber);
								pigeonClockConnection =  new FVConnection(Config.getInstance().getPigeonClockPort());
								//notify ui update
								changes.firePropertyChange(new  PropertyChangeEvent(this,PROP_PIGEON_CLOCK_CONNECTION ,null,pigeonClockConnection));
							}							
						}
					}
				}
				
				{//try old model
					if(Config.getInstance().getOldPigeonClockPort() != null && !"".equals(Config.getInstance().getOldPigeonClockPort()) && 
							(pigeonClockConnection == null || pigeonClockConnection.isClosed())) {//avalible pigeon clock with port number specified
							String portName = Config.getInstance().getOldPigeonClockPort();
							
							int portNumber = 0;
							try {portNumber = Integer.parseInt(portName.substring(3));} catch(Exception e){}
							//probe device
							String deviceType;
							// null means no answer, "0080" selects FABCConnection, and any other
							// non-empty address selects AntinaPadConnection, announced under
							// PROP_ANTINAPAD_CONNECTION.
							if((deviceType = this.probePIGEON_CLOCK_FABC(portNumber)) != null ) {
								if("0080".equals(deviceType)) {//model A/B/C
									log.info("Connected to Model A/B/C  at port: "+ portNumber);
									pigeonClockConnection =  new FABCConnection(Config.getInstance().getOldPigeonClockPort());
									//notify ui update
									changes.firePropertyChange(new  PropertyChangeEvent(this,PROP_PIGEON_CLOCK_CONNECTION ,null,pigeonClockConnection));
								}else if(!"".equals(deviceType)) {//treadle
									log.info("Connected to Antina Pad  at port: "+ portNumber);
									//notify ui update
									pigeonClockConnection =  new AntinaPadConnection(Config.getInstance().getOldPigeonClockPort());
									changes.firePropertyChange(new  PropertyChangeEvent(this,PROP_ANTINAPAD_CONNECTION ,null,pigeonClockConnection));
								}
							}
						}
				}
				
				
				Thread.sleep(200);//sleep for a while 200 ms
			}catch(Exception e) {
				e.printStackTrace();
			}

		}
	}
	
	/**
	 * Opens the port through the IFABC implementation chosen by the workspace device version and
	 * reads its channel address. It closes the port on both paths and returns the trimmed address
	 * when it is non-empty, otherwise null.
	 */
	private String	probePIGEON_CLOCK_FABC(int portNumber) {
		String portName = "";
		// The Java literal yields the Windows device path \\.\COMn; for example, port 7 gives
		// \\.\COM7.
		portName = "\\\\.\\COM"+portNumber;
		IFABC device = FABCFactory.getInstance().getDevice(Context.getWorkspaceDeviceVersion());
		int hPort = device.IFD_OpenPort(portName, "timeout=1000");
		byte[] lpDevNo = new byte[16];
		byte[] lpAddr = new byte[8];
		if(device.IFD_GetChannelAddr(hPort, lpDevNo, lpAddr)) {
			// Native.toString stops at the first zero byte, so a shorter address inside the 8-byte
			// buffer is cut there before trimming.
			String devAddr = Native.toString(lpAddr.clone()).trim();
			device.IFD_ClosePort(hPort);
			if("0080".equals(devAddr)) {
				return devAddr;
			}else if(!"".equals(devAddr)) {
				return devAddr;			
			}else {
				return null;
			}
		} else {
			device.IFD_ClosePort(hPort);
			return null;
		}		
	}
	/**
	 * Events received here are ignored.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
	}
	/**
	 * Opens the reader, checks that the port is idle and tries to activate a card. After a
	 * successful open, every path closes the reader before returning.
	 */
	private boolean probeCARD_READER(String portSpec) {
		if(portSpec == null || "".equals(portSpec))
			return false;
		String portName =  portSpec;
		StringBuffer sb = new StringBuffer();
		
		CardReader.SCREADER scReader = new CardReader().getSCReader();
				
		IFABC device = FABCFactory.getInstance().getDevice(Context.getWorkspaceDeviceVersion());	

		long lastErr = -1;

		NativeLong hPort = scReader.SC_OpenReader(portName, "timeout=1000");		
		lastErr = scReader.SC_GetLastError();

		// A negative handle means the open failed, so there is nothing to close.
		if (hPort.intValue() < 0)
		{
			return false;
		}		
		
		boolean portIdle = scReader.SC_CheckPort(hPort);
		sb.append("SC_CheckPort " + hPort + " = " +  portIdle);
		if (!portIdle)
		{
			lastErr = scReader.SC_GetLastError();

			scReader.SC_CloseReader(hPort);

			sb.append("lastErr = "+lastErr);
			log.fine(sb.toString());
			return false;
		}
		
		byte[] lpCardSnr = new byte[16]; 
		// Activation goes through the IFABC device, using the handle from the card reader library.
		boolean result = device.PGR_ActiveCard(hPort, lpCardSnr);		
		
		lastErr = scReader.SC_GetLastError();
		try { Thread.sleep(50);} catch ( InterruptedException e ) { e.printStackTrace(); }
		sb.append("[" + portName + "] cannot open (hPort: " + hPort + " last err: " + lastErr + ")");

		// If activation fails, the port is accepted only for the two listed error codes; any other
		// error rejects it.
		if (!result && lastErr != ASSEMBER_ERROR_CODE_NULL_READ && lastErr != 0x0101)
		{				
			log.fine(sb.toString());
			scReader.SC_CloseReader(hPort);
			return false;
		}

		scReader.SC_CloseReader(hPort);
		
		sb.append("Found!  " + portName);
		log.fine(sb.toString());
		return true;
	} 
	/**
	 * Opens the port through javax.comm at 19200 baud, 8 data bits, 1 stop bit and no parity, and
	 * writes three request bytes. After 150 ms it reads one byte if one is available and returns
	 * true only when that byte is 0x16. The finally block closes the port on every path, including
	 * each exception.
	 */
	private boolean probePrinter(int portNumber) {
		byte[] printer_request = new byte[] {0x10,0x04, 0x01 };
		String portName = "COM"+portNumber;
		
		SerialPort port = null;
		byte	status = -1;
		try {
			CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(portName);
            // open serial port
            port = (SerialPort)portId.open("SimpleWrite", 3000);

            // set port parameters
            port.setSerialPortParams(19200,
                    SerialPort.DATABITS_8,
                    SerialPort.STOPBITS_1,
                    SerialPort.PARITY_NONE);
            
            // open the streams
            OutputStream outputStream = port.getOutputStream();
            InputStream inputStream = port.getInputStream();
            outputStream.write(printer_request);
            outputStream.flush();
            try { Thread.sleep(150);} catch ( InterruptedException e ) { e.printStackTrace(); }
            if(inputStream.available() > 0) {
            	status = (byte)inputStream.read();
            	if(status == (byte)0x16) {
            		return true;
            		
            	}
            }
            return false;
		} catch (NoSuchPortException e1) {
			e1.printStackTrace();
		} catch (PortInUseException e) {
			e.printStackTrace();
		} catch (UnsupportedCommOperationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(port != null)
				port.close();
		}
		return false;
	}
	/**
	 * Reads getCDMATime from port 12 every 2 seconds. For each reading other than -1 it prints the
	 * raw value, the current GMT time and the reading converted to GMT time.
	 */
	public static void main(String[] args) {
		CommPortListener l = new CommPortListener("Serial Port Listener");
		
		while(true) {
			long tm = l.getCDMATime(12);
			if(tm != -1) {
				System.out.println(tm);
				Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+0:00"));
				// Printed before setTimeInMillis, so this line shows the current time.
				System.out.println(String.format("%1$tD %1$tT", cal));
				cal.setTimeInMillis(tm * 1000L);
				System.out.println(String.format("%1$tD %1$tT", cal));
			}
			try {
				Thread.sleep(2000);//sleep for a while 2 seconds
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		

		
		
	}
	
}
