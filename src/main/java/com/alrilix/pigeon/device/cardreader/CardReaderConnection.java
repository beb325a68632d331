/*
 * Reads and writes pigeon ring cards through a native card-reader library bound by JNA. The
 * constructor opens a reader handle for the port and picks the device implementation from the
 * factory by the workspace device version. The handle is then passed to every device call. A read
 * first activates the card to get its serial as the high tag, then fetches the pigeon number and
 * race info. When activation fails, the reader's last error code decides between returning null
 * and throwing. A write pads or truncates the number to 12 characters, adds four zeros, and
 * retries the format call.
 */
package com.alrilix.pigeon.device.cardreader;

import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.device.DeviceException;
import com.alrilix.pigeon.device.ICardReaderConnection;
import com.alrilix.pigeon.device.pigeonclock.FABCFactory;
import com.alrilix.pigeon.device.pigeonclock.IFABC;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;

import java.util.logging.Logger;

public class CardReaderConnection implements ICardReaderConnection {

	Logger log = Logger.getLogger(getClass().getName());
	
	/**
	 * readCard turns this SC_GetLastError value into a DeviceException.
	 */
	public static final long CARDREADER_ERROR_CODE_OFF_LINE = 2054;
	/**
	 * readCard treats this SC_GetLastError value as "no card present" and returns null.
	 */
	public static final long CARDREADER_ERROR_CODE_NULL_READ = 1023;
	private static final int MAX_FORMAT_CARD_RETRY = 5;
	private CardReader.SCREADER scReader = CardReader.SCREADER.INSTANCE;
	private IFABC device;

	private StringBuffer sb = new StringBuffer();
	/**
	 * Holds -1 until the constructor stores the handle returned by SC_OpenReader; bellRing, close
	 * and all device calls use it.
	 */
	private NativeLong hPort = new NativeLong(-1);	
	private String portName = "";
	private boolean isClosed = false;

	public CardReaderConnection(String portName) {
		
		device = FABCFactory.getInstance().getDevice(Context.getWorkspaceDeviceVersion());
		// The prefixed name is only shown by toString; SC_OpenReader receives the bare port name.
		this.portName = "\\\\.\\" + portName;

		hPort = scReader.SC_OpenReader(portName, "");
	}

	
	
	/**
	 * Returns null when no card is present: activation fails with last error 0 or NULL_READ, or
	 * the read fails after activation. Any other activation error throws.
	 */
	public RFIDCard readCard() throws DeviceException {
		RFIDCard card;

		byte[] lpPigeonNo = new byte[32];
		byte[] lpRaceInfo = new byte[32];

		// First, do active signal
		NativeLong handle = hPort;
		// Activation must succeed first; it supplies the card object carrying the high tag, which
		// the read then fills in.
		if ((card = activeRing(hPort)) != null) {
			if (device.PGR_ReadCard( handle, lpPigeonNo, lpRaceInfo)) {

				byte[] lpPigeonNoClone = lpPigeonNo.clone();
				byte[] lpRaceInfoClone = lpRaceInfo.clone();

				String elecRingNo = Native.toString(lpPigeonNoClone).trim();
				elecRingNo = formatElecringNumber(elecRingNo);

				card.setElecRingNo(Native.toString(lpPigeonNoClone).trim());
				card.setExtraInfo(Native.toString(lpRaceInfoClone).trim());
				return card;
			} else
				return null;

		} else {
			// / return null if null
			// throw error if error found
			long lastErr = scReader.SC_GetLastError();
			if (CARDREADER_ERROR_CODE_OFF_LINE == lastErr) {
				log.severe("集鸽器连接因错误 :  " + lastErr + "中断");
				throw new DeviceException("card reader reading time out");
			} else if (CARDREADER_ERROR_CODE_NULL_READ == lastErr) {
				return null;
			} else {
				if (0 == lastErr) {
					return null;
				} else {
					log.severe("集鸽器连接因错误 :  " + lastErr + "中断");
					throw new DeviceException("card reader read error : " + lastErr);
				}
			}
		}
	}

	public void bellRing() {
		scReader.SC_DoBell(this.hPort, (byte) 1, (byte) 10, (byte) 0);
	}

	public void close() {
		scReader.SC_CloseReader(this.hPort);
		this.isClosed = true;
	}

	// active the device and query if card is placed in RW area.
	private RFIDCard activeRing(NativeLong hPort2) throws DeviceException {
		byte[] lpCardSnr = new byte[16];

		NativeLong handle = hPort2;
		if (device.PGR_ActiveCard( handle, lpCardSnr)) {
			RFIDCard card = new RFIDCard();

			byte[] lpCardSnrClone = lpCardSnr.clone();
			String ringId = Native.toString(lpCardSnrClone).trim();
			if (ringId.length() > 8) {
				ringId = ringId.substring(0, 8);
			}
			card.setHighTag(ringId);
			return card;
		}
		return null;
	}

	/**
	 * Truncates to 12 characters or pads right with zeros, so "1234" becomes "123400000000". The
	 * shared field buffer is cleared before each use.
	 */
	private String formatElecringNumber(String s) {
		if (s.length() > 12) {
			s = s.substring(0, 12);
		}
		sb.delete(0, sb.length());
		sb.append(s);
		for (int i = 0; i < 12 - s.length(); i++) {
			sb.append("0");
		}
		return sb.toString();
	}

	/**
	 * "12345" is padded to "123450000000", then "0000" is appended, giving 16 characters. The
	 * format call is tried up to MAX_FORMAT_CARD_RETRY times. The method returns false if every
	 * attempt fails.
	 */
	public boolean writeCard(RFIDCard card) throws WriteCardDeviceException {
		
		String lpPigeonNo = card.getElecRingNo();
		if(lpPigeonNo.length() > 12 ) {
			lpPigeonNo = lpPigeonNo.substring(0, 12) ;
		}else if(lpPigeonNo.length() < 12  ) {
			StringBuffer sb = new StringBuffer();
			sb.append(lpPigeonNo);
			int zeors = 12 - lpPigeonNo.length();
			for(int i=0;i<zeors;i++) {
				sb.append('0');
			}
			lpPigeonNo = sb.toString();
		}
		lpPigeonNo = lpPigeonNo + "0000";
		
		
		String lpRaceInfo = card.getExtraInfo();
		boolean written = false;

		for (int i = 0; i < MAX_FORMAT_CARD_RETRY; i++) {
			if (device.PGR_FormatCard(this.hPort, lpPigeonNo, lpRaceInfo)) { // retry 5
																					// times
				written = true;
				break;
			}
		}
		return written;
	}
	


	public String toString() {
		return "[Card Reader Connection at [" + portName + "]]";
	}

	public boolean isClosed() {
		return isClosed;
	}
	
	/**
	 * Returns true without using the password or contacting the reader.
	 */
	public boolean connect(String pass ) {
		return true;
	}



	public boolean testOnline() {
		return false;
	}

}
