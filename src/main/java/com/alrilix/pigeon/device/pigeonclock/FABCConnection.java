/*
 * Drives one pigeon clock, reached through a port named at construction, via an IFABC device
 * object picked by the workspace device version. The constructor opens the port, and that handle,
 * cast to int, is passed to every native call until close(). Settings, time, logs, sensor
 * channels, races and pigeon cards are read or written through thin wrappers. Most wrappers repeat
 * a failing native call up to MAX_RETRY times, then report failure as false, -1, an empty string
 * or a DeviceException. Helpers pad or cut ring, staff and coordinate strings to the fixed widths
 * sent to the device.
 */
package com.alrilix.pigeon.device.pigeonclock;

import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.device.DeviceException;
import com.alrilix.pigeon.entity.Pigeon;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.Xtude;
import com.alrilix.pigeon.util.PigeonFeatureCompiler;
import com.alrilix.pigeon.util.Util;
import com.sun.jna.Native;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FABCConnection implements IPigeonClockConnection {

	/**
	 * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
	 */
	public static final long	VALID_TIME_DELTA	= 5 * 60 * 1000;
	private boolean				isClosed			= false;
	private static Logger		log					= Logger.getLogger(FABCConnection.class.getName());
	/**
	 * Upper bound on the sensor channel slots read by getPigeonClockSettings, so slots 0 to 15 are
	 * probed.
	 */
	private static final int	MAX_TREADLE_NUMBER	= 16;

	// connect to the device
	public FABCConnection(String portName) {
		log.setLevel(Level.FINE);
		// The same workspace version string is read again later by syncTime and unformatRingNo, so
		// those choices follow the current workspace value rather than the one seen here.
		device = FABCFactory.getInstance().getDevice(Context.getWorkspaceDeviceVersion());
		hPort = -1;
		// The "\\.\" prefix puts the name in the Windows device namespace, so "COM12" is opened as
		// \\.\COM12; the option string passes timeout=3000 to the native open.
		hPort = device.IFD_OpenPort("\\\\.\\" + portName, "timeout=3000");
		isClosed = false;
	}

	@Override
	public void close() {
		// The native close result is not checked; isClosed becomes true whatever happened.
		device.IFD_ClosePort((int) hPort);
		isClosed = true;
	}

	@Override
	public boolean isClosed() {
		return isClosed;
	}

	@Override
	public Calendar getPigeonClockTime() throws DeviceException {
		// failureCount is local and starts at zero on every call; the read is retried and a
		// DeviceException is thrown once the retries are used up.
		int failureCount = 0;
		double tm = 0;
		DoubleByReference pCurTime = new DoubleByReference();
		while (!device.PG_GetTime((int) hPort, pCurTime)) {
			// The throw needs four failed reads in a row: failureCount is 1, 2 and 3 after the
			// first three failures, and the check trips on the fourth.
			if (failureCount >= 3) {
				throw new DeviceException("Cannot get time from pigeon clock");
			}
			failureCount++;
		}
		tm = pCurTime.getValue();
		// The clock reports time as a double that Util.DoubleToCalendar converts; syncTime and
		// createRace send times back in the same form through Util.CalendarToDouble.
		return Util.DoubleToCalendar(tm);
	}

	@Override
	public int getPigeonClockLogCount() throws DeviceException {
		IntByReference pLogNo = new IntByReference(0);
		// One attempt only, unlike the retrying wrappers; pLogNo starts at 0 and is read only when
		// the native call succeeds.
		if (device.PGM_GetMaxLogNo((int) hPort, pLogNo)) {
			return pLogNo.getValue();
		}
		throw new DeviceException("fail to get max log of pigeon clock");
	}

	@Override
	public String getPigeonClockLogs(int i) throws DeviceException {
		ByteByReference pLogType = new ByteByReference((byte) 0);
		// The current time is only a seed; on success the native call overwrites it with the log's
		// own time.
		DoubleByReference pLogTime = new DoubleByReference(System.currentTimeMillis());
		byte[] lpInfo = new byte[32];

		// if the information cannot be retrieved, try up to 2 times
		for (int j = 0; j < 2; j++) {
			// Device log numbers start at 1 while callers pass a 0-based index, so i = 0 reads log
			// 1.
			if (device.PGM_GetLogInfo((int) hPort, i + 1, pLogType, pLogTime, lpInfo)) {
				Calendar logTime = Util.DoubleToCalendar(pLogTime.getValue());
				String logCategory = getCatgory(pLogType.getValue());
				// The whole 32-byte buffer is decoded with the platform charset, so any NUL
				// padding stays in the text, unlike the Native.toString reads elsewhere. This
				// local String named log shadows the static logger only inside this branch; the
				// else branch still reaches the Logger.
				String log = new String(lpInfo);

				// %1$tT and %1$tD both format the same Calendar, as HH:MM:SS and MM/DD/YY,
				// followed by the category and the raw info text.
				return String.format("[%1$tT %1$tD] %2$s %3$s", logTime, logCategory, log);
			} else {
				log.log(Level.WARNING, "Cannot read log from pigeon clock");
			}
		}
		// After both attempts fail, the caller gets an empty string rather than an exception.
		return "";
	}

	/**
	 * Maps device log type codes 0 to 8 to localized message keys. Because byte is signed, a raw
	 * value above 127 arrives negative and falls to the untranslated "UNKNOWN".
	 */
	private String getCatgory(byte value) {
		String cat;
		switch (value) {
			case 0 :
				cat = Messages.getString("pigeonclock.log.upload_by_phone");
				break;
			case 1 :
				cat = Messages.getString("pigeonclock.log.score_download");
				break;
			case 2 :
				cat = Messages.getString("pigeonclock.log.time_syn");
				break;
			case 3 :
				cat = Messages.getString("pigeonclock.log.append_antina_pad");
				break;
			case 4 :
				cat = Messages.getString("pigeonclock.log.delete_antina_pad");
				break;
			case 5 :
				cat = Messages.getString("pigeonclock.log.add_race");
				break;
			case 6 :
				cat = Messages.getString("pigeonclock.log.terminal_race");
				break;
			case 7 :
				cat = Messages.getString("pigeonclock.log.clear_race");
				break;
			case 8 :
				cat = Messages.getString("pigeonclock.log.antina_pad_syn");
				break;
			default :
				cat = "UNKNOWN";
				break;
		}
		return cat;
	}

	@Override
	public PigeonClockSetting getPigeonClockSettings() throws DeviceException {
		// Each call builds a new object in the settings field and returns that same object. The
		// reads run in a fixed order: channel address, staff number, phone code, site info. The
		// first failure throws, so nothing is returned for a half-filled read.
		settings = new PigeonClockSetting();

		// get device address info
		byte[] lpDevNo = new byte[16];
		byte[] lpAddr = new byte[8];
		boolean getChannelAddr = device.IFD_GetChannelAddr((int) hPort, lpDevNo, lpAddr);
		if (getChannelAddr) {
			// Native.toString stops at the first NUL byte, and trim drops the device's space
			// padding around the text.
			settings.setDeviceNumber(Native.toString(lpDevNo.clone()).trim());
			settings.setDeviceAddress(Native.toString(lpAddr.clone()).trim());
		} else {
			throw new DeviceException("fail to get channel info");
		}

		// get member (staff) number
		byte[] lpStaffNo = new byte[32];
		boolean getStaffNo = device.PGM_GetStaffNo((int) hPort, lpStaffNo);
		if (getStaffNo) {
			String memberNo = Native.toString(lpStaffNo.clone()).trim();
			settings.setMemberNo(memberNo);
		} else {
			throw new DeviceException("fail to get staff number");
		}

		byte[] lpPhoneCode = new byte[34];
		boolean getPhoneCode = device.PGM_GetPhoneCode((int) hPort, lpPhoneCode);
		if (getPhoneCode) {
			settings.setCallCenterNumber(Native.toString(lpPhoneCode.clone()).trim());
		} else {
			throw new DeviceException("fail to get phone code");
		}

		byte[] lpSiteNo = new byte[10];
		byte[] lpLongitude = new byte[24];
		byte[] lpLatitude = new byte[24];
		boolean getSiteInfo = device.PGM_GetSiteInfo((int) hPort, lpSiteNo, lpLongitude, lpLatitude);
		if (getSiteInfo) {
			String loftNumber = Native.toString(lpSiteNo.clone()).trim();
			settings.setLoftNumber(loftNumber);
			String longitudeString = Native.toString(lpLongitude.clone()).trim();
			Xtude longitude;
			try {
				// The longitude is taken as decimal degrees with a fixed 'E' hemisphere.
				// Unparsable text only prints a stack trace and leaves the longitude unset,
				// without failing the whole read.
				longitude = new Xtude(Double.parseDouble(longitudeString), 'E');
				settings.setLongitude(longitude);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

			String latitudeString = Native.toString(lpLatitude.clone()).trim();
			Xtude latitude;
			try {
				// Same handling as the longitude, with a fixed 'N' hemisphere.
				latitude = new Xtude(Double.parseDouble(latitudeString), 'N');
				settings.setLatitude(latitude);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		} else {
			throw new DeviceException("fail to get site info");
		}

		settings.getTreadles().clear();

		// Channels are read upward from slot 0 and the first failure stops the scan, so keys in
		// the treadle map are always contiguous from 0. For example, a failure at slot 3 leaves
		// keys 0, 1 and 2 and never probes 4 to 15.
		for (int i = 0; i < MAX_TREADLE_NUMBER; i++) {
			byte[] lpChannelNo = new byte[16];
			boolean getChannelNo = device.PGM_GetChannelNo((int) hPort, i, lpChannelNo);
			if (getChannelNo) {
				settings.getTreadles().put(i, Native.toString(lpChannelNo).trim());
			} else {
				break;
			}
		}
		return settings;
	}

	/**
	 * Holds the object built by the most recent getPigeonClockSettings call.
	 */
	private PigeonClockSetting	settings;

	@Override
	public void syncTime(Calendar currentTime) throws DeviceException {
		// Each firmware version sets the time through a different native entry point. V15 uses
		// PG_SetPigeontime; V16 uses PG_GetTrainStem, with the time first and the port second; V7,
		// V8 and V11 use PG_SetPigeon; every other version, V13 among them, uses PG_SetTime.
		if ("V15".equalsIgnoreCase(Context.getWorkspaceDeviceVersion())) {
			if (!device.PG_SetPigeontime((int) hPort, Util.CalendarToDouble(currentTime))) {
				throw new DeviceException("fail to set device time");
			}
		} else if ("V16".equalsIgnoreCase(Context.getWorkspaceDeviceVersion())) {
			if (!device.PG_GetTrainStem(Util.CalendarToDouble(currentTime), (int) hPort)) {
				throw new DeviceException("fail to set device time");
			}
		} else if ("V7".equalsIgnoreCase(Context.getWorkspaceDeviceVersion())
				|| "V8".equalsIgnoreCase(Context.getWorkspaceDeviceVersion())
				|| "V11".equalsIgnoreCase(Context.getWorkspaceDeviceVersion())) {
			if (!device.PG_SetPigeon((int) hPort, Util.CalendarToDouble(currentTime))) {
				throw new DeviceException("fail to set device time");
			}
		} else {
			if (!device.PG_SetTime((int) hPort, Util.CalendarToDouble(currentTime))) {
				throw new DeviceException("fail to set device time");
			}
		}

	}

	/**
	 * Turns a hex slot mask into a string with one character per slot, lowest slot first, where a
	 * cleared input bit shows as '1'. Example: "FFFD" is 0xFFFD, inverted and masked to 0x0002,
	 * giving "10", then reversed to "01", so slot 1 is marked. Integer.toBinaryString drops
	 * leading zeros, so the string ends at the highest marked slot, and "FFFF" yields "0".
	 */
	public static String getBinaryString(String racItemsHex) {
		Integer items = Integer.valueOf(racItemsHex, 16);

		// invert the bits and keep the low 16 (one per slot, 0-15)
		items = ((~items) & 0x0000FFFF);
		String binaryString = Integer.toBinaryString(items);
		// reverse so that the lowest bit comes first
		binaryString = new StringBuffer(binaryString).reverse().toString();

		return binaryString;
	}

	@Override
	public void setPigeonClockSettings(PigeonClockSetting setting) throws DeviceException {
		// The pattern always gives eight fraction digits. For example, 116.4 becomes
		// "116.40000000", already 12 characters, while 39.9 becomes "39.90000000" and is padded to
		// "039.90000000".
		NumberFormat nf = new DecimalFormat("###.00000000");

		// TODO: Is there any validation for LoftNumber/MemberNo
		String lpSiteNo = reformLoftMember(setting.getMemberNo());
		String lpLongitude = reformXtudeString(nf.format(setting.getLongitude().getValue()));
		String lpLatitude = reformXtudeString(nf.format(setting.getLatitude().getValue()));

		// TODO: Is there any validation for CallCenterNumber
		String lpPhoneCode = setting.getCallCenterNumber();
		String lpStaffNo = setting.getMemberNo();

		// The staff number is forced to exactly eight characters: "1234" becomes "00001234" and
		// "123456789" is cut to "12345678".
		int idLen = lpStaffNo.length();
		if (idLen > 8) {
			lpStaffNo = lpStaffNo.substring(0, 8);
		} else {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < 8 - idLen; i++) {
				sb.append('0');
			}
			sb.append(lpStaffNo);
			lpStaffNo = sb.toString();
		}

		int errorCount = 0;

		// if the information cannot be set, try up to 2 times
		for (errorCount = 0; errorCount < MAX_RETRY; errorCount++) {
			boolean setSiteInfo = device.PGM_SetSiteInfo((int) hPort, lpSiteNo, lpLongitude, lpLatitude);
			if (setSiteInfo) {
				errorCount = 0;
				break;
			}
		}

		if (errorCount != 0) {
			throw new DeviceException("fail to set site info");
		}

		// if the information cannot be set, try up to 2 times
		for (errorCount = 0; errorCount < MAX_RETRY; errorCount++) {
			boolean setPhoneCode = device.PGM_SetPhoneCode((int) hPort, lpPhoneCode);
			if (setPhoneCode) {
				errorCount = 0;
				break;
			}
		}
		if (errorCount != 0) {
			throw new DeviceException("fail to set 168 phone");
		}

		// if the information cannot be set, try up to 2 times
		for (errorCount = 0; errorCount < MAX_RETRY; errorCount++) {
			boolean setStaffNo = device.PGM_SetStaffNo((int) hPort, lpStaffNo);
			if (setStaffNo) {
				errorCount = 0;
				break;
			}
		}
		if (errorCount != 0) {
			throw new DeviceException("fail to set member number");
		}
	}

	/**
	 * Left-pads with '0' to at least 12 characters; longer strings pass through uncut.
	 */
	private String reformXtudeString(String xtudeString) {
		StringBuffer sb = new StringBuffer();
		int len = xtudeString.length();
		if (len < 12) {
			for (int i = 0; i < 12 - len; i++) {
				sb.append('0');
			}
		}
		sb.append(xtudeString);
		return sb.toString();
	}

	/**
	 * Left-pads with '0' to at least eight characters; unlike the staff number in
	 * setPigeonClockSettings, longer input is not cut.
	 */
	private String reformLoftMember(String loftNumber) {
		StringBuffer sb = new StringBuffer();
		int len = loftNumber.length();
		if (len < 8) {
			for (int i = 0; i < 8 - len; i++) {
				sb.append('0');
			}
		}
		sb.append(loftNumber);
		return sb.toString();
	}

	/**
	 * Strips dashes and pads a 12- or 13-character ring to 24 characters with a fixed suffix:
	 * "AB-1234567890" becomes "AB1234567890" plus "FFFFFFFFAA00". Any other stripped length
	 * returns the input unchanged, dashes included.
	 */
	private String formatRingNo(String s) {
		String ss = s.replaceAll("-", "");
		StringBuffer sb = new StringBuffer();
		sb.append(ss);
		if (ss.length() == 12) {
			sb.append("FFFFFFFFAA00");
			return sb.toString();
		} else if (ss.length() == 13) {
			sb.append("FFFFFFFAA00");
			return sb.toString();
		}
		return s;
	}

	/**
	 * Reverses formatRingNo by finding where the 'F' filler starts: at index 12 it keeps 12
	 * characters, at index 13 it keeps 13. With no filler found, it cuts to 13 only on V11 and
	 * otherwise returns s whole. The input needs at least 13 characters for the first check and 14
	 * for the second, or charAt throws.
	 */
	public static String unformatRingNo(String s) {
		if (s.charAt(12) == 'F') {
			return s.substring(0, 12);
		} else if (s.charAt(13) == 'F') {
			return s.substring(0, 13);
		} else {
			if ("V11".equals(Context.getWorkspaceDeviceVersion())) {
				return s.substring(0, 13);
			}
		}
		return s;
	}

	/**
	 * Right-pads with '0' to 16 characters, so "ABC12345" becomes "ABC1234500000000"; a string of
	 * 16 or more characters comes back whole.
	 */
	private String formatRaceRingNo(String s) {
		int LEN = 16;
		if (s.length() < LEN) {
			StringBuffer sb = new StringBuffer();
			sb.append(s);
			for (int i = 0; i < LEN - s.length(); i++) {
				sb.append("0");
			}
			return sb.toString();
		}
		return s.substring(0, s.length());
	}

	/**
	 * Keeps the first eight characters; a shorter input makes substring throw.
	 */
	public String unformatRaceRingNo(String s) {
		return s.substring(0, 8);
	}

	/**
	 * Create the coded race number from a race: race number, club number and
	 * the first 3 characters of the race code.
	 * 
	 * @return coded race number
	 */
	private String getCodedRaceNumber(Race race) {
		// Race number 5, club "123" and race code "ABCDEF" give "5123ABC". createRace,
		// deletePigeonClockRace and confirmRace all build the key here, so they name the same race
		// on the device. The race code needs at least three characters.
		StringBuffer sb = new StringBuffer();
		sb.append(race.getNumber()).append(Context.getWorkspaceClubNumber())
				.append(race.getRaceCode().substring(0, 3));
		return sb.toString();
	}

	/**
	 * The device number.
	 */
	@Override
	public String getTreadle() throws DeviceException {
		// Same native read as the start of getPigeonClockSettings, but the address is discarded
		// and only the device number is returned.
		byte[] lpDevNo = new byte[16];
		byte[] lpAddr = new byte[8];
		boolean getChannelAddr = device.IFD_GetChannelAddr((int) hPort, lpDevNo, lpAddr);
		if (getChannelAddr) {
			return Native.toString(lpDevNo.clone()).trim();
		}
		throw new DeviceException("fail to get channel info");
	}

	/** Format & reset device */
	@Override
	public void formatPigeonClock(String deviceCode) throws DeviceException {
		// The deviceCode argument is not passed on; the workspace device code is sent instead. The
		// native result is not checked, so no DeviceException arises here.
		device.PG_InitDevEx((int) hPort, Context.getWorkspaceDevCode());
	}

	@Override
	public void setTreadle(int index, String devNumber) throws DeviceException {
		// On failure the exception carries the device number that was rejected; success is only
		// logged.
		if (device.PGM_SetChannelNo((int) hPort, index, devNumber)) {
			log.info("sensor " + devNumber + " set success.");
		} else {
			throw new DeviceException("cannot set sensor " + devNumber);
		}
	}

	@Override
	public String toString() {
		return "[F-A/B/C Pigeon Clock Connection: [" + (isClosed ? "CLOSED" : "OPENED") + "]]";
	}

	/**
	 * Authenticate the connection with the given password.
	 */
	@Override
	public boolean connect(String orgPass) {
		// One attempt, no retry; the native result is returned as is.
		boolean connected = device.PG_ConnectEx((int) hPort, orgPass);
		return connected;
	}

	@Override
	public void setEthernetServerAddress() throws DeviceException {
	}

	/**
	 * test if it is a pigeon clock.
	 * 
	 * @return true if the pigeon clock is tested as a valid device.
	 */
	@Override
	public boolean testOnline() {
		log.info("FABC testing online ...");
		byte[] lpDevNo = new byte[16];
		byte[] lpAddr = new byte[8];
		if (device.IFD_GetChannelAddr((int) hPort, lpDevNo, lpAddr)) {
			String devNo = Native.toString(lpDevNo.clone()).trim();
			String devAddr = Native.toString(lpAddr.clone()).trim();
			log.info("[FABC device: [dev no:" + devNo + "][dev address: " + devAddr + "]]");
			// The clock is accepted only when its trimmed reported address is exactly "0080"; a
			// failed read and any other address both give false.
			if ("0080".equals(devAddr)) {
				log.info("devaddr matches 0080");
				return true;
			}
		}
		log.info("devaddr does not matches 0080");
		return false;
	}

	/**
	 * Holds -1 until the native open returns; stored as long but cast to int on every native call.
	 */
	private long					hPort;
	private IFABC					device;
	/**
	 * Counts total attempts rather than extra retries: 2 means a first try plus one retry in every
	 * loop that uses it.
	 */
	public static final int	MAX_RETRY	= 2;

	public boolean deletePigeonClockRace(Race race) {
		// if the operation fails, try up to 2 times
		for (int i = 0; i < MAX_RETRY; i++) {
			// The coded race number is rebuilt on each attempt from the same race, so both
			// attempts send the same key.
			if (device.PGM_DeposeRaces((int) hPort, getCodedRaceNumber(race))) {
				return true;
			} else {
				log.info("remove race : " + (race == null ? "" : race.getNumber() + " failed, retry : " + i));
			}
		}
		return false;
	}

	public boolean createRace(Race race) {
		// if the operation fails, try up to 2 times
		for (int i = 0; i < MAX_RETRY; i++) {
			// Start and end times go through the same double conversion as syncTime; the distance
			// is passed unchanged.
			if (device.PGM_CreateRace((int) hPort, getCodedRaceNumber(race),
					Util.CalendarToDouble(race.getStart()), Util.CalendarToDouble(race.getEnd()), race.getDistance())) {
				return true;
			} else {
				log.info("create race : " + (race == null ? "" : race.getNumber() + " failed, retry : " + i));
			}
		}
		return false;
	}

	public boolean addRaceCard(String raceRingNumber) {
		// if the operation fails, try up to 2 times
		for (int i = 0; i < MAX_RETRY; i++) {
			// The number is sent exactly as given, whereas removePigeon and getCardIndex first pad
			// theirs to 16 characters.
			if (device.PGM_AddRaceCard((int) hPort, raceRingNumber)) {
				return true;
			} else {
				log.info("add race card : " + (raceRingNumber == null ? "" : raceRingNumber + " failed, retry : " + i));
			}
		}
		return false;
	}

	public boolean confirmRace(Race race, int dwCardCount) {
		String lpRaceNo = getCodedRaceNumber(race);
		// The race key is the first eight characters of the race code, so the code needs at least
		// eight characters; the race number itself uses only the first three.
		String lpRaceKey = race.getRaceCode().substring(0, 8);
		// if the operation fails, try up to 2 times
		for (int i = 0; i < MAX_RETRY; i++) {
			if (device.PGM_ConfirmRace((int) hPort, lpRaceNo, dwCardCount, lpRaceKey)) {
				return true;
			} else {
				log.info("add race card : " + (race == null ? "" : race.getNumber() + " failed, retry : " + i));
			}
		}
		return false;
	}

	public boolean removePigeon(Pigeon pigeon) {
		// Padding to 16 characters matches the chip number that addPigeon sends on V11 and V13.
		String raceRingNo = formatRaceRingNo(pigeon.getRaceRingNumber());
		// if the operation fails, try up to 2 times
		for (int i = 0; i < MAX_RETRY; i++) {
			if (device.PGM_RemoveCard((int) hPort, raceRingNo)) {
				return true;
			} else {
				log.info("remove pigeon : "
						+ (pigeon == null ? "" : pigeon.getRingNumber() + " failed"));
			}
		}
		return false;
	}

	public boolean addPigeon(Pigeon pigeon) {
		String chipringNumber = formatRaceRingNo(pigeon.getRaceRingNumber());
		String ringNumber = formatRingNo(pigeon.getRingNumber());
		// The compiled feature value is narrowed to a byte, keeping only its low eight bits.
		byte bPigeonState = (byte) PigeonFeatureCompiler.compilePigeonFeature(pigeon);

		// V11 and V13 take the padded chip number plus the 24-character ring from formatRingNo.
		// Other versions get a single number: the ring converted by Util with "0000" appended.
		if ((device instanceof V11) || (device instanceof V13)) {
			// if the operation fails, try up to 2 times
			for (int i = 0; i < MAX_RETRY; i++) {
				if (device.PGM_AppendCard((int) hPort, chipringNumber,
						bPigeonState, 0, 0, 0, 0, ringNumber)) {
					return true;
				} else {
					log.info("add pigeon : "
							+ pigeon.getRingNumber() + " failed, retry : " + i);
				}
			}
		} else {
			String ringNo = Util.covertRingNumberToRaceringNumber(pigeon
					.getRingNumber()) + "0000";
			// if the operation fails, try up to 2 times
			for (int i = 0; i < MAX_RETRY; i++) {
				if (device.PGM_AppendCard((int) hPort, ringNo, bPigeonState, 0, 0, 0, 0)) {
					return true;
				} else {
					log.info("add pigeon : " + pigeon.getRingNumber() + " failed, retry : " + i);
				}
			}
		}
		return false;
	}

	public boolean ModifyCard(Pigeon pigeon) {
		// The card is identified by the 24-character formatRingNo form, not by the 16-character
		// chip number used by removePigeon.
		String ringNo = formatRingNo(pigeon.getRingNumber());
		byte bPigeonState = (byte) PigeonFeatureCompiler.compilePigeonFeature(pigeon);
		// if the operation fails, try up to 2 times
		for (int i = 0; i < MAX_RETRY; i++) {
			if (device.PGM_ModifyCard((int) hPort, ringNo, bPigeonState,
					0, 0, 0, 0)) {
				return true;
			} else {
				log.info("add pigeon : " + (pigeon == null ? "" : pigeon.getRingNumber()
						+ " failed, retry : " + i));
			}
		}
		return false;
	}

	/*************************************************************************************************************
	* 功 能 :读取设备中最大比赛数目 参数说明 : pRaceCount:输出参数,最大比赛数目 返回值 :False - 无数据
	 * *************************************************************************************************************/
	public boolean getRaceCount(IntByReference raceCount) {
		// if the operation fails, try up to 2 times
		for (int i = 0; i < MAX_RETRY; i++) {
			// The count is written into the caller's raceCount only through the native call; it is
			// meaningful only when this returns true.
			if (device.PGM_GetRaceCount((int) hPort, raceCount)) {
				return true;
			} else {
				log.info("get race count  failed, retry : " + i);
			}
		}
		return false;
	}

	/*****************************************************************************************************************************
	 * 功 能 :读取比赛信息 参数说明 : dwStep:输入参数,比赛索引,其值等于已经成功调用PGM_GetRaceIndex所得的返回值,且比赛还 未删除 lpRaceNo:输出参数
	 * 比赛号,数组指针 pStartTime:输出参数,比赛开始时间,从1899年12月30日到赛鸽
	 * 钟当前时间的天数 pCloseTime:输出参数,截报时间,从1899年12月30日到赛鸽钟当前时间的天数 pCardCount:输出参数,指定比赛中赛鸽数目 返回值 :False-无数据
	 * * ****************************
	 */
	public boolean getRaceInfo(int index, byte[] lpRaceNo, DoubleByReference pStartTime,
			DoubleByReference pCloseTime, IntByReference pCardCount) {
		// if the operation fails, try up to 2 times
		for (int i = 0; i < MAX_RETRY; i++) {
			// lpRaceNo must be allocated by the caller; the native call fills it together with the
			// start, close and card count outputs.
			if (device.PGM_GetRaceInfo((int) hPort, index, lpRaceNo, pStartTime, pCloseTime, pCardCount)) {
				return true;
			} else {
				log.info("get race info at index : " + index + "  failed, retry : " + i);
			}
		}
		return false;
	}

	/***********************************************************************************************************************************
	 * 功 能 :读取比赛索引 参数说明 : lpRaceNo:输入参数,比赛号,长度限制1到12个字节,如果比赛号为空,那么则是读取最后增加的比赛的
	 * 索引 pStep:返回参数,大于0 比赛索引,等于0 已全部读取,小于0 为错误码,表示读取失败 返回值 :True-操作成功 / False-操作失败 函数说明
	 * :注意,PGM_GetRaceInfo和PGM_GetRaceRecord返回不同的参数
	 * ***********************************
	 */
	public boolean getRaceIndex(String raceNumber, IntByReference pRaceIndex) {
		// if the operation fails, try up to 2 times
		for (int i = 0; i < MAX_RETRY; i++) {
			// A null raceNumber goes straight to the native call; only the log message guards
			// against null.
			if (device.PGM_GetRaceIndex((int) hPort, raceNumber, pRaceIndex)) {
				return true;
			} else {
				log.info("get race  index of race : " + (raceNumber == null ? "" : raceNumber
						+ "  failed, retry : " + i));
			}
		}
		return false;
	}

	/******************************************************************************************************************************************
	 * 功 能 :读取比赛记录 参数说明 : nRaceIndex:输入参数,比赛索引,其值等于已经成功调用PGM_GetRaceIndex或
	 * PGM_SetRace 所得的返回值,且停留归巢不未删除 dwStep:输入参数,卡片索引,等于已经成功调用PGM_GetRaceInfo所得的返回值
	 * lpCardInfo:输出参数,卡片图纸号 dwTime:输出参数,参赛鸽钟到达归巢时间,表示参赛鸽钟到达归巢占时间 lpChannelNo:输出参数,卡片所
	 * 在地址,返回该参赛鸽钟索引从1开始的地址信息
	 * ***************************************
	 */
	public boolean getRaceRecord(int raceIndex, int index,
			byte[] lpCardInfo, DoubleByReference pTime, byte[] lpChannelNo) {
		// if the operation fails, try up to 2 times
		for (int i = 0; i < MAX_RETRY; i++) {
			// Needs both a race index and a card index within that race; the arrival time comes
			// back in the same double form that Util.DoubleToCalendar reads.
			if (device.PGM_GetRaceRecord((int) hPort, raceIndex, index, lpCardInfo, pTime, lpChannelNo)) {
				return true;
			} else {
				log.info("get race  record at index : " + index + "  failed, retry : " + i);
			}
		}
		return false;
	}

	/** 读取卡的总数 */
	public boolean getCardCount(IntByReference cardCount) {
		// if the operation fails, try up to 2 times
		for (int i = 0; i < MAX_RETRY; i++) {
			if (device.PGM_GetCardCount((int) hPort, cardCount)) {
				return true;
			} else {
				log.info("get card count  failed, retry : " + i);
			}
		}
		return false;
	}

	/**
	 * @return true if get ok.
	 */
	public boolean getCardInfo(int index, byte[] lpCardNo, ByteByReference pPigeonState,
			IntByReference pTrainCount, IntByReference pSpeed, IntByReference pOrder,
			IntByReference pToTalDistace, byte[] lpCardId) {
		// if the operation fails, try up to 2 times
		for (int i = 0; i < MAX_RETRY; i++) {
			// Same query as the seven-argument overload, but it also fills lpCardId.
			if (device.PGM_GetCardInfo((int) hPort, index, lpCardNo, pPigeonState, pTrainCount, pSpeed, pOrder, pToTalDistace, lpCardId)) {
				return true;
			} else {
				log.info("get card info at index : " + index + "  failed, retry : " + i);
			}
		}
		return false;
	}

	/**
	 * @return true if get ok.
	 */
	public boolean getCardInfo(int index, byte[] lpCardNo, ByteByReference pPigeonState,
			IntByReference pTrainCount, IntByReference pSpeed, IntByReference pOrder,
			IntByReference pToTalDistace) {
		// if the operation fails, try up to 2 times
		for (int i = 0; i < MAX_RETRY; i++) {
			if (device.PGM_GetCardInfo((int) hPort, index, lpCardNo, pPigeonState, pTrainCount, pSpeed, pOrder, pToTalDistace)) {
				return true;
			} else {
				log.info("get card info at index : " + index + "  failed, retry : " + i);
			}
		}
		return false;
	}

	/**
	 * <p>
	 * 读取卡的索引
	 * 
	 * @param lpCardNo
	 *            : 卡号
	 * @return -1: device error.
	 */
	public int getCardIndex(String lpCardNo) {
		IntByReference pCardIndex = new IntByReference(0);

		// The card number is padded to 16 characters, the same form removePigeon sends.
		String cardNo = formatRaceRingNo(lpCardNo);

		// if the operation fails, try up to 2 times
		for (int i = 0; i < MAX_RETRY; i++) {
			if (device.PGM_GetCardIndex((int) hPort, cardNo, pCardIndex)) {
				return pCardIndex.getValue();
			} else {
				log.info("get card index of " + cardNo + " failed, retry : " + i);
			}
		}
		// -1 means both attempts failed; a successful lookup returns whatever index the device
		// wrote.
		return -1;
	}

}
