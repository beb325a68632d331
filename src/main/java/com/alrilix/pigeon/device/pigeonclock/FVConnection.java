/*
 * Drives one pigeon clock over a serial port. The constructor opens and configures the port, wraps
 * it in a PigeonClock protocol object, and reads the device version to pick a card-store capacity.
 * Every later call goes through that PigeonClock instance. The interface methods turn protocol
 * failures into DeviceException, while the public helpers retry each device call up to MAX_RETRY
 * times and rethrow the last PigeonClockException. connect runs the key handshake that
 * formatPigeonClock relies on, and setPigeonClockSettings pushes member, phone, time-zone, site
 * and upload-server data taken from the setting, Config and Context.
 */
package com.alrilix.pigeon.device.pigeonclock;

import com.alrilix.pigeon.Config;
import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.device.DeviceException;
import com.alrilix.pigeon.entity.Xtude;
import com.ixrenia.ptp.PigeonClock;
import com.ixrenia.ptp.PigeonClockException;
import com.ixrenia.ptp.protocol.FVCodec;
import com.ixrenia.ptp.protocol.data.AddRaceCardPosponse;
import com.ixrenia.ptp.protocol.data.CardCount;
import com.ixrenia.ptp.protocol.data.CardInfo;
import com.ixrenia.ptp.protocol.data.CardPositions;
import com.ixrenia.ptp.protocol.data.CardRFID;
import com.ixrenia.ptp.protocol.data.ChineseName;
import com.ixrenia.ptp.protocol.data.ConnectConfirmRequest;
import com.ixrenia.ptp.protocol.data.ConnectResponse;
import com.ixrenia.ptp.protocol.data.DeviceTime;
import com.ixrenia.ptp.protocol.data.DeviceVersion;
import com.ixrenia.ptp.protocol.data.FreeCardPositions;
import com.ixrenia.ptp.protocol.data.IServerAddress;
import com.ixrenia.ptp.protocol.data.LocalEthernetServerAddress;
import com.ixrenia.ptp.protocol.data.LocalServerAddress;
import com.ixrenia.ptp.protocol.data.LogInfo;
import com.ixrenia.ptp.protocol.data.MemberCode;
import com.ixrenia.ptp.protocol.data.PhoneCode;
import com.ixrenia.ptp.protocol.data.Position;
import com.ixrenia.ptp.protocol.data.RaceCard;
import com.ixrenia.ptp.protocol.data.RaceCardQuery;
import com.ixrenia.ptp.protocol.data.RaceCardResponse;
import com.ixrenia.ptp.protocol.data.RaceCount;
import com.ixrenia.ptp.protocol.data.RaceCreateInfo;
import com.ixrenia.ptp.protocol.data.RaceEventInfo;
import com.ixrenia.ptp.protocol.data.RaceId;
import com.ixrenia.ptp.protocol.data.ServerAddress;
import com.ixrenia.ptp.protocol.data.SiteInfo;
import com.ixrenia.ptp.protocol.data.TagKey;
import com.ixrenia.ptp.protocol.data.TimeZoneOffset;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.comm.CommDriver;
import javax.comm.CommPort;
import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

public class FVConnection implements IPigeonClockConnection {

	private static Logger log = Logger.getLogger(FVConnection.class
			.getName());

	public static final int BATCH_WRITE_SIZE = 80;
	public static final int FV1_CAPACITY = 50;
	public static final int FV2_CAPACITY = 2300;
	public static final int FV3_CAPACITY = 4000;
	/**
	 * Static, so it is shared by every connection in the process. Each constructor whose version
	 * read succeeds and names a known model rewrites it; otherwise the previous value (initially
	 * FV2_CAPACITY) stays.
	 */
	public static int cardStoreCapacity = FV2_CAPACITY;

	/**
	 * This is the number of attempts, not extra retries: each wrapper below calls the device at
	 * most twice and, if both calls fail, rethrows the second failure.
	 */
	public static final int MAX_RETRY = 2;

	private String portName;
	private CommPort port;
	private PigeonClock pgclk;
	private PigeonClockSetting settings;
	private boolean isClosed;
	private String ver;

	public FVConnection(String portName) throws FVConnectionException {
		// The logger is static, so raising it to FINE here affects every instance.
		this.log.setLevel(Level.FINE);
		this.port = null;
		this.settings = new PigeonClockSetting();
		this.isClosed = false;

		// The Windows device-namespace prefix is kept in the stored name, which is used for the
		// identifier lookup, for registering with the fallback driver, and in toString.
		this.portName = ("\\\\.\\" + portName);
		// Waits up to 2000 ms for ownership. A null result covers a missing port, a failed driver
		// load and a port already in use.
		this.port = openCommPort(2000);

		if (this.port == null) {
			throw new FVConnectionException("cannot open port");
		}

		this.pgclk = new PigeonClock((SerialPort) this.port, true);
		this.isClosed = false;

		

		// A failed version read is only printed: ver stays null and the capacity keeps its
		// previous value, so construction still succeeds.
		try {
			DeviceVersion version = this.pgclk.getDeviceVersion();
			ver = version.getVersion();
			// The checks run in order, so a version string containing both FV1 and FV2 selects the
			// FV1 capacity.
			if(ver.contains("FV1")){
				cardStoreCapacity = FV1_CAPACITY;
			}else if(ver.contains("FV2")){
				cardStoreCapacity = FV2_CAPACITY;
			}else if(ver.contains("FV3")){
				cardStoreCapacity = FV3_CAPACITY;
			}
		}catch (PigeonClockException e) {
			e.printStackTrace();
		}
	}

	public String getVersion(){
		return ver;
	}
	
	
	
	/**
	 * Looks the port up by name. If the identifier is unknown, it loads the Win32 comm driver
	 * reflectively, initializes it, registers the name as a serial port (type 1) and looks it up
	 * again. Returns null when no identifier can be obtained or the port cannot be opened.
	 */
	private CommPort openCommPort(int timeout) {
		CommPort cp = null;

		CommPortIdentifier cpi = null;
		try {
			cpi = CommPortIdentifier.getPortIdentifier(this.portName);
		} catch (NoSuchPortException e) {
			String driverName = "com.sun.comm.Win32Driver";
			try {
				CommDriver commDriver = (CommDriver) Class.forName(driverName)
						.newInstance();

				commDriver.initialize();

				CommPortIdentifier.addPortName(this.portName, 1, commDriver);
				cpi = CommPortIdentifier.getPortIdentifier(this.portName);
			} catch (NoSuchPortException e1) {
				e1.printStackTrace();
				return null;
			} catch (InstantiationException e1) {
				e1.printStackTrace();
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
			} catch (ClassNotFoundException e1) {
				e1.printStackTrace();
			}
		}

		// cpi is still null here when loading or instantiating the driver failed, because those
		// catch blocks do not return.
		if (cpi == null) {
			return null;
		}

		try {
			cp = cpi.open("PIGEON CLOCK FV", timeout);
		} catch (PortInUseException e) {

			e.printStackTrace();
		}

		// Sets 256000 baud, 8 data bits, 1 stop bit, no parity and no flow control, using
		// javax.comm constant values. A null cp from a port-in-use failure is rejected inside
		// initCommPort and returned as null.
		initCommPort(cp, 256000, 8, 1, 0, 0);

		return cp;
	}

	/**
	 * Returns false for a null port, or when the driver rejects the line parameters or the flow
	 * mode.
	 */
	private boolean initCommPort(CommPort cp, int rate, int bits, int stop,
			int parity, int flow) {
		SerialPort sp = (SerialPort) cp;

		if (sp == null) {
			return false;
		}

		try {
			sp.setSerialPortParams(rate, bits, stop, parity);

			sp.setFlowControlMode(flow);

		} catch (UnsupportedCommOperationException e) {
			return false;
		}

		return true;
	}

	/**
	 * isClosed changes only when a port was open. This closes the serial port but does not call
	 * disconnect on the clock.
	 */
	private void closeCommPort() {
		if (this.port != null) {
			this.port.close();
			this.isClosed = true;
		}
	}

	@Override
	public void close() {
		closeCommPort();
	}

	@Override
	public Calendar getPigeonClockTime() throws DeviceException {
		try {
			DeviceTime dt = this.pgclk.getDeviceTime();
			Calendar cal = Calendar.getInstance();
			// The device value is read as epoch milliseconds, and the Calendar uses the host's
			// default time zone.
			cal.setTimeInMillis(dt.getValue());
			return cal;
		} catch (PigeonClockException e) {

			throw new DeviceException(e);
		}
	}

	@Override
	public PigeonClockSetting getPigeonClockSettings() throws DeviceException {
		// All six reads finish before any field is written, so a failure part-way through leaves
		// the cached settings unchanged.
		try {
			SiteInfo si = this.pgclk.getSiteInfo();
			MemberCode mc = this.pgclk.getMemberCode();
			ChineseName memberName = this.pgclk.getMemberChineseName();
			PhoneCode pc = this.pgclk.getPhoneCode();
			PhoneCode smspc = this.pgclk.getSMSPhoneCode();
			PhoneCode apc = this.pgclk.getAudioPhoneCode();

			// Fills and returns the same settings object on every call, so earlier callers holding
			// it see the new values too.
			this.settings.setLoftNumber(si.getId());
			this.settings.setMemberNo(mc.getMemberNo());
			this.settings.setLongitude(new Xtude(si.getLongitude().getValue(),
					si.getLongitude().getArea()));
			this.settings.setLatitude(new Xtude(si.getLatitude().getValue(),
					si.getLatitude().getArea()));
			this.settings.setPhone(pc.getPhoneCode());
			this.settings.setMemberName(memberName.getChineseString());
			this.settings.setSMSPhone(smspc.getPhoneCode());
			this.settings.setCallCenterNumber(apc.getPhoneCode());
		} catch (PigeonClockException e) {

			throw new DeviceException(e);
		}

		return this.settings;
	}

	@Override
	public void setPigeonClockSettings(PigeonClockSetting setting)
			throws DeviceException {
		// With no PigeonClock the call does nothing and reports no error.
		if (this.pgclk == null) {
			return;
		}
		try {
			// The club number comes from the workspace Context, not from the passed setting.
			this.pgclk.setMemberCode(new MemberCode(setting.getMemberNo(),
					Context.getWorkspaceClubNumber()));
			// Any failure writing the name, including runtime errors, is only logged, so the
			// remaining settings are still written.
			try {
				this.pgclk.setMemberName(new ChineseName(setting
						.getMemberName()));
			} catch (Exception e) {
				
				log.info("fail to write member Chinese name.");
			}
			this.pgclk.setPhoneCode(new PhoneCode(setting.getPhone()));
			this.pgclk.setAudioPhoneCode(new PhoneCode(setting
					.getCallCenterNumber()));

			// Both offsets are in milliseconds from the default calendar, and the DST part
			// reflects the current moment.
			int zoneOffset = Calendar.getInstance().get(Calendar.ZONE_OFFSET);
			int dstOffset = Calendar.getInstance().get(Calendar.DST_OFFSET);

			Locale locale = Locale.getDefault();

			// For a China locale the raw offset is forced to GMT+8 (28800000 ms) whatever the host
			// zone is; the host DST offset is still added afterwards.
			if ("CN".equals(locale.getCountry())) {
				TimeZone tz = TimeZone.getTimeZone("GMT+8");
				zoneOffset = tz.getRawOffset();
			}

			// The flag is 0 for zones at or east of GMT and 1 for zones west of it.
			int plusOrMinus = 0;
			if (zoneOffset >= 0) {
				plusOrMinus = 0;
			} else {
				plusOrMinus = 1;
			}

			// Minutes are (zone + DST) ms / 60000. For example, GMT+8 without DST gives 480 with
			// flag 0, and GMT-5 gives -300 with flag 1, so the sign appears in both fields.
			TimeZoneOffset tzoffset = new TimeZoneOffset(plusOrMinus,
					(zoneOffset + dstOffset) / 1000 / 60);
			this.pgclk.setDeviceTimeZone(tzoffset);

			// Romanian clients whose firmware version contains 1.0B02 get the upload server as a
			// four-part numeric address.
			if ("RO".equals(Context.getClientCountry())) {
				DeviceVersion dv = this.pgclk.getDeviceVersion();
				log.info("PG Clock Version: " + dv.getVersion() + " Model"
						+ dv.getModule());
				if (dv.getVersion().contains("1.0B02")) {
					String ip = Config.getInstance()
							.getPigeonClockUploadServerAddress("RO");
					String[] iparr = ip.split("\\.");
					int[] sections = new int[4];
					for (int i = 0; i < sections.length; i++) {
						sections[i] = Integer.parseInt(iparr[i]);
					}

					int port = Config.getInstance()
							.getPigeonClockUploadServerPort("RO");
					IServerAddress address = new ServerAddress(sections, port);
					this.pgclk.setServerIP(address);
				} else {
					String address = Config.getInstance()
							.getPigeonClockUploadServerAddress("RO");
					int port = Config.getInstance()
							.getPigeonClockUploadServerPort("RO");
					IServerAddress addr = new LocalServerAddress(address, port);

					IServerAddress sa = addr;
					log.info("RO version local server address to be set into device"
							+ sa);
				}
			} else {
				// Every other country uses the CN configuration: a named upload server first, then
				// the Ethernet server with its two ports.
				String address = Config.getInstance()
						.getPigeonClockUploadServerAddress("CN");
				int port = Config.getInstance()
						.getPigeonClockUploadServerPort("CN");
				IServerAddress addr = new LocalServerAddress(address, port);
				this.pgclk.setServerIP(addr);
				
				// Parses the address the same way as setEthernetServerAddress, with the same
				// four-part requirement.
				String[] etherSvrAddr = Config.getInstance()
				.getPigeonClockEthernetUploadServerAddress("CN").split("\\.");
		
				int[] sections = new int[4];
				for (int i = 0; i < sections.length; i++) {
					sections[i] = Integer.parseInt(etherSvrAddr[i]);
				}
				int port1 = Config.getInstance().
						getPigeonClockEthernetUploadServerPortA("CN");
				int port2 = Config.getInstance().
						getPigeonClockEthernetUploadServerPortB("CN");
				
				addr = new LocalEthernetServerAddress(port1, sections, port2);
				this.pgclk.setEtherServerIP(addr);
				
			}

			// ID: member number cut or zero-padded to 8 characters
			String id = setting.getMemberNo();
			// For example, "1234" becomes "00001234", "123456789" becomes "12345678", and an empty
			// number gives eight zeros.
			int idLen = id.length();
			if (idLen > 8) {
				id = id.substring(0, 8);
			} else {
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < 8 - idLen; i++) {
					sb.append('0');
				}
				sb.append(id);
				id = sb.toString();
			}

			// The entity Xtude values are copied into the protocol's own Xtude type before the
			// site record is built.
			com.ixrenia.ptp.protocol.data.Xtude longitude = new com.ixrenia.ptp.protocol.data.Xtude(
					setting.getLongitude().getValue(), setting.getLongitude()
							.getArea());
			com.ixrenia.ptp.protocol.data.Xtude latitude = new com.ixrenia.ptp.protocol.data.Xtude(
					setting.getLatitude().getValue(), setting.getLatitude()
							.getArea());

			// Site info is written last, so a device failure in any earlier step leaves it
			// unwritten.
			this.pgclk.setSiteInfo(new SiteInfo(id, longitude, latitude));
		} catch (PigeonClockException e) {

			// Device errors here are reported to the caller as a DeviceException.
			throw new DeviceException(e);
		}

		return;
	}

	/**
	 * Config parsing and port lookups happen outside the try, so a malformed address surfaces as a
	 * runtime exception rather than a DeviceException.
	 */
	@Override
	public void setEthernetServerAddress() throws DeviceException{

		String[] etherSvrAddr = Config.getInstance()
				.getPigeonClockEthernetUploadServerAddress("CN").split("\\.");
		
		int[] sections = new int[4];
		for (int i = 0; i < sections.length; i++) {
			sections[i] = Integer.parseInt(etherSvrAddr[i]);
		}
		int port1 = Config.getInstance().
				getPigeonClockEthernetUploadServerPortA("CN");
		int port2 = Config.getInstance().
				getPigeonClockEthernetUploadServerPortB("CN");
		
		IServerAddress addr = new LocalEthernetServerAddress(port1, sections, port2);
		try{
			this.pgclk.setEtherServerIP(addr);
		}catch (PigeonClockException e) {

			throw new DeviceException(e);
		}

	}

	@Override
	public String getTreadle() throws DeviceException {
		return "";
	}

	/**
	 * Drops the current session, stores the tag key, and reruns the connect handshake with the
	 * same code. Only if the handshake succeeds does it format the device and write the tag key
	 * again. A failed handshake becomes a DeviceException wrapping an empty PigeonClockException.
	 */
	@Override
	public void formatPigeonClock(String devCode) throws DeviceException {
		if (this.pgclk == null) {
			return;
		}
		try {
			// Calls the clock directly, so unlike disconnect() this is tried only once.
			this.pgclk.disconnect();
			this.pgclk.setTagKey(new TagKey(devCode));
			if (connect(devCode)) {
				this.pgclk.formatDevice();
				this.pgclk.setTagKey(new TagKey(devCode));
			} else {
				throw new DeviceException(new PigeonClockException());
			}
		} catch (PigeonClockException e) {
			throw new DeviceException(e);
		}

	}

	@Override
	public void setTreadle(int index, String devNumber) throws DeviceException {

	}

	@Override
	public boolean isClosed() {
		return this.isClosed;
	}

	@Override
	public String toString() {
		return "[" + this.portName + "][F-V Pigeon Clock Connection]";
	}

	/**
	 * Returns false instead of throwing when any step of the handshake fails; the failure is only
	 * printed.
	 */
	@Override
	public boolean connect(String orgPass) {
		String devCode = orgPass;
		int len = devCode.length();
		// Normalizes the code to 16 characters: longer codes are cut, and shorter ones are
		// right-padded with 'F', so "1234" becomes "1234" followed by twelve F.
		if (len > 16) {
			devCode = devCode.substring(0, 16);
		} else {
			StringBuffer sb = new StringBuffer();
			sb.append(devCode);

			for (int i = 0; i < 16 - len; i++) {
				sb.append("F");
			}

			devCode = sb.toString();
		}

		try {

			ConnectResponse resp = this.pgclk.initConnect(devCode);

			// The codec fills this 8-byte buffer from the CPU id, random bytes and temp buffer in
			// the device's reply. It is installed as the clock's key before the confirm exchange.
			byte[] privKey = new byte[8];

			FVCodec.FVCODEC.INSTANCE.func3(privKey, resp.getCpuId(), resp
					.getCpuId().length, resp.getRnd(), resp.getRnd().length,
					resp.getTmpBuff(), resp.getTmpBuff().length);

			this.pgclk.setKey(privKey);

			byte[] pubKey = new byte[8];

			// A second 8-byte buffer from the codec is combined with the same random bytes to form
			// the confirm payload.
			FVCodec.FVCODEC.INSTANCE.func4(pubKey);

			byte[] content = new byte[8];

			FVCodec.FVCODEC.INSTANCE.func1(content, resp.getRnd(), resp
					.getRnd().length, pubKey, pubKey.length);

			// The reply to the confirmation carries the device time, which is logged once the
			// handshake completes.
			DeviceTime dt = this.pgclk.connectConfirm(new ConnectConfirmRequest(
					content));
			log.info("device connected, device time: " + dt);
		} catch (PigeonClockException e) {

			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * The clock counts as online only when the version read succeeds and its module string starts
	 * with FF. A null or empty module, or any device error, counts as offline.
	 */
	@Override
	public boolean testOnline() {
		try {
			DeviceVersion dv = this.pgclk.getDeviceVersion();
			String module = dv.getModule();
			Logger.getLogger(FVConnection.class.getName()).log(
					Level.INFO,
					"testOnline module = " + module);
			if (module == null || "".equals(module)) {
				return false;
			}

			if (!module.startsWith("FF")) {
				return false;
			}

		} catch (PigeonClockException e) {
			return false;
		}
		return true;
	}

	/**
	 * The same pattern repeats in every wrapper below. The preset exception would be thrown only
	 * if MAX_RETRY were zero or less; otherwise the last caught failure is rethrown. A warning is
	 * logged for each failed attempt with its zero-based attempt index.
	 */
	public void disconnect() throws PigeonClockException{
		PigeonClockException ex = new PigeonClockException();
		for(int i = 0 ; i < MAX_RETRY ; i++){
			try{
				this.pgclk.disconnect();
				return;
			}catch(PigeonClockException e){
				ex = e;
				log.warning( "failed to disconnect pigeon clock, retry : " + i );
			}
		}
		throw ex;
	}
	
	public Position getCardPositionById(CardRFID cardRFID) throws PigeonClockException{
		PigeonClockException ex = new PigeonClockException();
		for(int i = 0 ; i < MAX_RETRY ; i++){
			try{
				return this.pgclk.getCardPositionById(cardRFID);
			}catch(PigeonClockException e){
				ex = e;
				log.warning( "failed to get card positon by RFID : " + cardRFID + " , retry : " + i );
			}
		}
		throw ex;
		
	}
	
	public CardInfo getCardInfo(CardInfo cardInfo) throws PigeonClockException{
		PigeonClockException ex = new PigeonClockException();
		for(int i = 0 ; i < MAX_RETRY ; i++){
			try{
				return this.pgclk.getCardInfo(cardInfo);
			}catch(PigeonClockException e){
				ex = e;
				log.warning( "failed to read card info, retry : " + i );
			}
		}
		throw ex;
	}
	
	/**
	 * A failed modify is simply repeated; the wrapper does not check whether the first attempt
	 * took effect on the device.
	 */
	public void modifyRaceCard(CardInfo cardInfo) throws PigeonClockException{
		PigeonClockException ex = new PigeonClockException();
		for(int i = 0 ; i < MAX_RETRY ; i++){
			try{
				this.pgclk.modifyRaceCard(cardInfo);
				return;
			}catch(PigeonClockException e){
				ex = e;
				log.warning( "failed to modify card info, retry : " + i );
			}
		}
		throw ex;
	}
	
	public CardCount getMaxCardCount() throws PigeonClockException{
		PigeonClockException ex = new PigeonClockException();
		for(int i = 0 ; i < MAX_RETRY ; i++){
			try{
				return this.pgclk.getMaxCardCount();
			}catch(PigeonClockException e){
				ex = e;
				log.warning( "failed to get max card count, retry : " + i );
			}
		}
		throw ex;
	}
	
	public CardPositions getCardPositions(CardPositions cardPostions) throws PigeonClockException{
		PigeonClockException ex = new PigeonClockException();
		for(int i = 0 ; i < MAX_RETRY ; i++){
			try{
				return this.pgclk.getCardPositions(cardPostions);
			}catch(PigeonClockException e){
				ex = e;
				log.warning( "failed to get free card positions, retry : " + i );
			}
		}
		throw ex;
	}
	
	/**
	 * The query object is passed through unchanged on each attempt, and the device's result object
	 * is returned.
	 */
	public FreeCardPositions getFreeCardPositions(FreeCardPositions freeCardPositions) throws PigeonClockException{
		PigeonClockException ex = new PigeonClockException();
		for(int i = 0 ; i < MAX_RETRY ; i++){
			try{
				return this.pgclk.getFreeCardPositions(freeCardPositions);
			}catch(PigeonClockException e){
				ex = e;
				log.warning( "failed to get free card positions, retry : " + i );
			}
		}
		throw ex;
	}
	
	/**
	 * This overload takes a CardInfo and returns nothing; the RaceCard overload further down
	 * returns the device response.
	 */
	public void addRaceCard(CardInfo ci) throws PigeonClockException{
		PigeonClockException ex = new PigeonClockException();
		for(int i = 0 ; i < MAX_RETRY ; i++){
			try{
				 this.pgclk.addRaceCard(ci);
				 return;
			}catch(PigeonClockException e){
				ex = e;
				log.warning( "failed to add race card , retry : " + i );
			}
		}
		throw ex;
	}
	
	public RaceCount getMaxRaceCount() throws PigeonClockException{
		PigeonClockException ex = new PigeonClockException();
		for(int i = 0 ; i < MAX_RETRY ; i++){
			try{
				return this.pgclk.getMaxRaceCount();
			}catch(PigeonClockException e){
				ex = e;
				log.warning( "failed to get max race count, retry : " + i );
			}
		}
		throw ex;
	}
	
	
	
	public RaceEventInfo getRaceInfoByIndex(int index) throws PigeonClockException{
		PigeonClockException ex = new PigeonClockException();
		for(int i = 0 ; i < MAX_RETRY ; i++){
			try{
				return this.pgclk.getRaceInfoByIndex(index);
			}catch(PigeonClockException e){
				ex = e;
				log.warning( "failed to get race info by index, retry : " + i );
			}
		}
		throw ex;
	}
	
	public RaceCardResponse queryRaceCard(RaceCardQuery raceCardQuery) throws PigeonClockException{
		PigeonClockException ex = new PigeonClockException();
		for(int i = 0 ; i < MAX_RETRY ; i++){
			try{
				return this.pgclk.queryRaceCard(raceCardQuery);
			}catch(PigeonClockException e){
				ex = e;
				log.warning( "failed to query race card, retry : " + i );
			}
		}
		throw ex;
	}
	
	public DeviceTime getDeviceTime() throws PigeonClockException{
		PigeonClockException ex = new PigeonClockException();
		for(int i = 0 ; i < MAX_RETRY ; i++){
			try{
				return this.pgclk.getDeviceTime();
			}catch(PigeonClockException e){
				ex = e;
				log.warning( "failed to get device time, retry : " + i );
			}
		}
		throw ex;
	}
	
	public RaceEventInfo getRaceInfoById(String composedRaceId) throws PigeonClockException{
		PigeonClockException ex = new PigeonClockException();
		for(int i = 0 ; i < MAX_RETRY ; i++){
			try{
				return this.pgclk.getRaceInfoById(composedRaceId);
			}catch(PigeonClockException e){
				ex = e;
				log.warning( "failed to get race info by id, retry : " + i );
			}
		}
		throw ex;
	}
	
	public void deleteRaceInfo(RaceId raceId) throws PigeonClockException{
		PigeonClockException ex = new PigeonClockException();
		for(int i = 0 ; i < MAX_RETRY ; i++){
			try{
				this.pgclk.deleteRaceInfo(raceId);
				return;
			}catch(PigeonClockException e){
				ex = e;
				log.warning( "failed to delete race info, retry : " + i );
			}
		}
		throw ex;
	}
	
	
	/**
	 * Create, confirm and finalize are separate device calls. Each wrapper retries its own call
	 * alone and does not enforce their order.
	 */
	public void createRaceInfo(RaceCreateInfo rci) throws PigeonClockException{
		PigeonClockException ex = new PigeonClockException();
		for(int i = 0 ; i < MAX_RETRY ; i++){
			try{
				this.pgclk.createRaceInfo(rci);
				return;
			}catch(PigeonClockException e){
				ex = e;
				log.warning( "failed to create race info, retry : " + i );
			}
		}
		throw ex;
	}
	
	
	public void confirmRaceInfo(RaceCreateInfo rci) throws PigeonClockException{
		PigeonClockException ex = new PigeonClockException();
		for(int i = 0 ; i < MAX_RETRY ; i++){
			try{
				this.pgclk.confirmRaceInfo(rci);
				return;
			}catch(PigeonClockException e){
				ex = e;
				log.warning( "failed to confirm race info, retry : " + i );
			}
		}
		throw ex;
	}
	
	
	public void finalizeRaceInfo() throws PigeonClockException{
		PigeonClockException ex = new PigeonClockException();
		for(int i = 0 ; i < MAX_RETRY ; i++){
			try{
				this.pgclk.finalizeRaceInfo();
				return;
			}catch(PigeonClockException e){
				ex = e;
				log.warning( "failed to finalize race info, retry : " + i );
			}
		}
		throw ex;
	}

	/**
	 * After the last failed attempt, the failure is wrapped in a DeviceException as the interface
	 * requires.
	 */
	@Override
	public void syncTime(Calendar currentTime) throws DeviceException{
		PigeonClockException ex = new PigeonClockException();
		for(int i = 0 ; i < MAX_RETRY ; i++){
			try{
				this.pgclk.setDeviceTime(new DeviceTime(currentTime));
				return;
			}catch(PigeonClockException e){
				ex = e;
				log.warning( "failed to finalize race info, retry : " + i );
			}
		}
		throw new DeviceException(ex);
	}
	
	public AddRaceCardPosponse addRaceCard(RaceCard raceCard) throws PigeonClockException{
		PigeonClockException ex = new PigeonClockException();
		for(int i = 0 ; i < MAX_RETRY ; i++){
			try{
				return this.pgclk.addRaceCard(raceCard);
			}catch(PigeonClockException e){
				ex = e;
				log.warning( "failed to add race card, retry : " + i );
			}
		}
		throw ex;
	}
	
	
	@Override
	public int getPigeonClockLogCount() throws DeviceException{
		PigeonClockException ex = new PigeonClockException();
		for(int i = 0 ; i < MAX_RETRY ; i++){
			try{
				return this.pgclk.getMaxLogCount();
			}catch(PigeonClockException e){
				ex = e;
				log.warning( "failed to get max log count, retry : " + i );
			}
		}
		throw new DeviceException(ex);
	}
	
	/**
	 * The index is wrapped in a Position once and reused for both attempts; the log entry is
	 * returned as its toString text.
	 */
	@Override
	public String getPigeonClockLogs(int index) throws DeviceException{
		Position pos = new Position(index);
		PigeonClockException ex = new PigeonClockException();
		for(int i = 0 ; i < MAX_RETRY ; i++){
			try{
				LogInfo logMsg = this.pgclk.getLogAtIndex(pos);
				return logMsg.toString();
			}catch(PigeonClockException e){
				ex = e;
				log.warning( "failed to get  log at " + pos.getValue() + ", retry : " + i );
			}
		}
		throw new DeviceException(ex);
	}
}
