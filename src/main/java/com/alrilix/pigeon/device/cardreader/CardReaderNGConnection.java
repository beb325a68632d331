/*
 * Drives a serial-attached card reader through the ScannerNG protocol library. The constructor
 * opens the serial port at 256000 baud, 8 data bits, 1 stop bit, no parity and no flow control,
 * and wraps it in a ScannerNG that carries every later call. connect runs a key handshake: it
 * shapes the club code into a 16-character tag key, starts the connection, derives keys with
 * FVCodec from the device's reply, and confirms. The remaining methods read and write cards, read
 * race info and stored collection entries, set the time zone, mark entries imported and erase
 * flash. Most methods wrap PigeonClockException in DeviceException, though some only log it.
 */
package com.alrilix.pigeon.device.cardreader;

import com.alrilix.pigeon.device.DeviceException;
import com.alrilix.pigeon.device.ICardReaderConnection;
import com.alrilix.pigeon.device.pigeonclock.FVConnectionException;
import com.ixrenia.ptp.PigeonClockException;
import com.ixrenia.ptp.ScannerNG;
import com.ixrenia.ptp.protocol.BinaryUtil;
import com.ixrenia.ptp.protocol.FVCodec;
import com.ixrenia.ptp.protocol.data.CardCount;
import com.ixrenia.ptp.protocol.data.CardEnable;
import com.ixrenia.ptp.protocol.data.ConnectConfirmRequest;
import com.ixrenia.ptp.protocol.data.ConnectResponse;
import com.ixrenia.ptp.protocol.data.DeviceTime;
import com.ixrenia.ptp.protocol.data.HighTagCard;
import com.ixrenia.ptp.protocol.data.HighTagCardInfo;
import com.ixrenia.ptp.protocol.data.RaceEventInfo;
import com.ixrenia.ptp.protocol.data.RaceEventInfoHead;
import com.ixrenia.ptp.protocol.data.ReaderCardInfo;
import com.ixrenia.ptp.protocol.data.ReaderEventPigeonInfo;
import com.ixrenia.ptp.protocol.data.TagKey;
import com.ixrenia.ptp.protocol.data.TimeZoneOffset;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.comm.CommDriver;
import javax.comm.CommPort;
import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

public class CardReaderNGConnection implements ICardReaderConnection {

	/**
	 * The constructor sets this shared static logger to FINE, which affects every instance.
	 */
	private static Logger log = Logger.getLogger(CardReaderNGConnection.class.getName());
	private String portName = "";
	private boolean isClosed = false;
	
	 
	
	private SerialPort port = null;
	private ScannerNG scanner ;
 

	/**
	 * The port is opened with a 2000 ms timeout and must exist before ScannerNG is built on it. A
	 * null port makes the constructor throw FVConnectionException.
	 */
	public CardReaderNGConnection( String portName ) throws FVConnectionException {
		log.setLevel(Level.FINE);		
		this.portName = portName;
		port = (SerialPort) openCommPort(2000);
		if (port == null)
			throw new FVConnectionException("cannot open port");
		
		scanner = new ScannerNG(port, true);
		isClosed  = false;
	}
	
 


	/**
	 * Returns null for an invalid card. Otherwise the UID becomes the high tag, the card number
	 * the ring number, and the race code the extra info.
	 */
	public RFIDCard readCard() throws DeviceException {
		RFIDCard card  = null;
		try {
			HighTagCardInfo info = scanner.readCard();
			if(!info.isValid())
				return null;  
			card = new RFIDCard();
			card.setHighTag(info.getUid());
			card.setElecRingNo( info.getCardNo() );
			card.setExtraInfo(info.getRaceCode());
			return card ;
		} catch (PigeonClockException e) {
			e.printStackTrace();
			throw new DeviceException(e);
		}
	}
	
	/**
	 * Joins race number and organisation id with a comma, so race "12" and org "A01" give
	 * "12,A01".
	 */
	public String getReaderRace() throws PigeonClockException {
		String  raceInfo = null;
		try {
			RaceEventInfo info =  scanner.getReaderRaceInfo();
			RaceEventInfoHead event = info.getEventHead();
			String raceNo = event.getRaceNumber();
			String orgId = event.getOrgId();
			raceInfo = raceNo + ","+orgId  ;
			return raceInfo;
		} catch (PigeonClockException e) {
			e.printStackTrace();
			throw new PigeonClockException(e);
		}
	}

	/**
	 * Failures are only printed; callers never see an exception.
	 */
	public void bellRing() {
		try {
			scanner.beep(); 
		} catch (PigeonClockException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * isClosed becomes true only when a port was open to close.
	 */
	public void close() {
		if(port != null) {
			port.close();
			isClosed = true;
		}
	}
 
	public int getCollectionTotal() throws PigeonClockException {
		CardCount count = scanner.getCollectionCount();
		return count.getValue();
	}
	
	
	public void setTimeZone(TimeZoneOffset tzOffset) throws PigeonClockException {
		scanner.setDeviceTimeZone(tzOffset);
	}
	
	/**
	 * Sends the index inside a ReaderCardInfo and uses the filled-in object the scanner returns.
	 * Only enabled entries are returned. Missing or disabled entries, and any exception, give
	 * null.
	 */
	public ReaderCardInfo getCollectionItem(int index) throws PigeonClockException  
	{
		try {
			ReaderCardInfo cardInfo = new ReaderCardInfo(index);
			cardInfo = scanner.getCollectionItem(cardInfo);
			if(cardInfo!=null) {
				log.info("Card info read success" + cardInfo);
				ReaderEventPigeonInfo info = cardInfo.getInfo();
				log.info("Read Evet Info read success"+ info);
				if(CardEnable.CARD_EN.equals(info.getEnablement())) {
					log.info("card is enabled");
					return cardInfo;
				}
			}
			log.info("Card info read failed");
			return null;
		}catch(Exception e) {
			e.printStackTrace();
			log.info("error:"+e.getMessage());
			return null;
		}
	}
	
	/**
	 * Pads right with zeros up to 12 characters, so "123" becomes "123000000000". Longer strings
	 * pass through unchanged.
	 */
	private String formatRingId(String s ) {
		StringBuffer sb = new StringBuffer();
		sb.append(s);
		for(int i=0;i< 12 - s.length();i++) {
			sb.append("0");
		}
		return sb.toString();
	} 


	public void markImported() throws DeviceException {
		try {
			scanner.markImported();
		}catch(PigeonClockException e) {
			e.printStackTrace();
			throw new DeviceException(e);
		}
		
	}

	/**
	 * Either returns true or throws WriteCardDeviceException; it never returns false. The card's
	 * existing high tag is kept as the target.
	 */
	public boolean writeCard(RFIDCard card) throws WriteCardDeviceException {
		boolean written = false;;
		HighTagCard c = new HighTagCard(formatRingId(card.getElecRingNo()), 
										card.getExtraInfo(), 
										255,255,255);
		HighTagCardInfo info = new HighTagCardInfo(170, card.getHighTag(), c);
		try {
			scanner.writeCard(info);
			written = true;
		} catch (PigeonClockException e) {
			e.printStackTrace();
			throw new WriteCardDeviceException(e);
		}
		return written;
	}



	/**
	 * Erases the reader's flash, then beeps. A failure in either step becomes a DeviceException.
	 */
	public void formatCardReader(String orgPass) throws DeviceException {
	 
		try {
			log.info("Formating Flash ...");
			scanner.formatFlash();
			log.info("Beeping ...");
			scanner.beep();
			return ;
		} catch (PigeonClockException e) {
			log.info("format card reader failed: "+e.getMessage());
			e.printStackTrace();
			throw new DeviceException(e);
		}
	}
	


	public String toString() {
		return "[Card Reader NG Connection at [" + portName + "]]";
	}

	public boolean isClosed() {
		return isClosed;
	}

	/**
	 * Every occurrence of the text "null" is removed from the code. It is then cut to 16
	 * characters or padded with 'F', so "AB12" becomes "AB12FFFFFFFFFFFF". Failure while setting
	 * the tag key or during the handshake returns false.
	 */
	public boolean connect(String orgPass) {
		String deviceCode  = orgPass.replaceAll("null",""); 
		
		try {
			int len = deviceCode.length();
			if(len> 16) {
				  deviceCode = deviceCode.substring(0,16);
			}else {
				StringBuffer sb = new StringBuffer();
				sb.append(deviceCode);
				for(int i=0;i< 16 - len;i++) {
					sb.append("F");
				}
				deviceCode = sb.toString();
			}
				
			log.info("DEVICE CODE OF CLUB prepared");
			log.info("setTagkey");
			
			// The scanner is disconnected before the new tag key is set, and both happen before
			// initConnect uses the same code.
			scanner.disconnect();
			scanner.setTagKey(new TagKey(deviceCode));
		}catch (PigeonClockException e1) {
			e1.printStackTrace();
			log.info("set Device TagKey failed" );;
			return false;
		}
		
		log.info("Tagkey set successed");
		try {
			
			log.info("init connection with devicecode" );
			ConnectResponse resp = scanner.initConnect(deviceCode);
			System.out.println("CPU:\t"+BinaryUtil.bytes2String(resp.getCpuId()));
			System.out.println("RND:\t"+BinaryUtil.bytes2String(resp.getRnd()));
			System.out.println("BUF:\t"+BinaryUtil.bytes2String(resp.getTmpBuff()));
			byte[] privKeys = new byte[8];
			// func3 fills the 8-byte key from the CPU id, random value and temp buffer in the
			// response; setKey installs it before the confirm step.
			FVCodec.FVCODEC.INSTANCE.func3(privKeys, resp.getCpuId(), resp.getCpuId().length, resp.getRnd(), resp.getRnd().length, resp.getTmpBuff(), resp.getTmpBuff().length);
			
			scanner.setKey(privKeys);
			
			byte[] pubKey = new byte[8];
			FVCodec.FVCODEC.INSTANCE.func4(pubKey);
			System.out.println("PRI:\t"+BinaryUtil.bytes2String(pubKey));
			byte[] content = new byte[8];
			// func1 fills the confirm content from the device's random value and the key produced
			// by func4. A device time in the reply marks success.
			FVCodec.FVCODEC.INSTANCE.func1(content, resp.getRnd(), resp.getRnd().length, pubKey,pubKey.length);
			//connectConfirm
			log.info("content: " + new String(content));
			DeviceTime dt = scanner.connectConfirm(new ConnectConfirmRequest(content));
			log.info("connect reader NG, devie time:"+dt);
			return true;
		}catch(PigeonClockException e) {
			log.info("connect failed with device code" );
			e.printStackTrace();
			return false;
		}
	 
	}
	
	public boolean testOnline() {
		return false;
	}
	
	/**
	 * If javax.comm does not know the port name, the name is registered with the Win32 driver and
	 * looked up again; null comes back if it is still unknown. A PortInUseException leaves cp
	 * null, so null is returned and the constructor throws.
	 */
	private CommPort openCommPort(int timeout) {
		CommPort cp = null;
		CommPortIdentifier commpid = null;
		try {
			commpid = CommPortIdentifier.getPortIdentifier(portName);
		} catch (NoSuchPortException e) {
			// port unknown to javax.comm: register it with the Win32 driver
			try {
				String driverName = "com.sun.comm.Win32Driver";
				CommDriver commDriver = (CommDriver) Class.forName(driverName).newInstance();
				commDriver.initialize();
				CommPortIdentifier.addPortName(portName, CommPortIdentifier.PORT_SERIAL, commDriver);
				commpid = CommPortIdentifier.getPortIdentifier(portName);
			} catch (InstantiationException e1) {
				e1.printStackTrace();
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
			} catch (ClassNotFoundException e1) {
				e1.printStackTrace();
			} catch (NoSuchPortException e1) {
				e1.printStackTrace();
			}
			if (commpid == null) {
				return null;
			}
		}
		try {
			cp = commpid.open("SCANNER NG", timeout);
		} catch (PortInUseException e) {
			e.printStackTrace();
		}
		initCommPort(cp, 256000, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE,
				SerialPort.FLOWCONTROL_NONE);
		return cp;
	}

	/**
	 * Returns false for a null port or when the driver rejects the settings.
	 */
	private boolean initCommPort(CommPort cp, int rate, int bits, int stop, int parity, int flow) {
		SerialPort sp = (SerialPort) cp;
		if (sp == null) {
			return false;
		}
		try {
			sp.setSerialPortParams(rate, bits, stop, parity);
			sp.setFlowControlMode(flow);
			return true;
		} catch (UnsupportedCommOperationException e) {
			return false;
		}
	}

}
