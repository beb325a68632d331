/*
 * Keeps the application's settings in one shared Properties object that is backed by a
 * config.properties file in a folder under the all-users profile directory. The private
 * constructor, reached only through getInstance, creates the folder and an empty file on first
 * run, or else calls load, which parses each stored key into a typed field. Callers read and
 * change settings through the getters and setters, then call save, which copies every field back
 * into the property map as text and rewrites the file. Service addresses are not held in fields;
 * they are read from the map when asked for, with built-in defaults, and some of them choose
 * between two keys by country code.
 */
package com.alrilix.pigeon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Properties;

public class Config extends Properties {

	public static final String  SCANNER_OLD = "DXQ-1";
	public static final String  SCANNER_NG = "DXQ-LCD";
	
	private static final long serialVersionUID = 1L;

	/**
	 * Built from the ALLUSERSPROFILE environment variable; if it is unset, the map returns null
	 * and string concatenation puts the literal text null at the front of the path.
	 */
	public static final String  CONFIG_FILE_PATH = System.getenv().get("ALLUSERSPROFILE") + File.separator + ".pigeon";
	public static final String  CONFIG_FILE_NAME = "config.properties";

	private static Config instance = null;
	/**
	 * Used as the scanner latency both before any file is read and when the scannerLatency key is
	 * absent, so the default is 2000 in either case.
	 */
	private static final int MIN_SCANNER_LATENDY = 2000;
	
	static final String APPLY_FILE = "apply";
	
	/**
	 * Holds 200 only until load runs; a file that exists but lacks DISTANCE_DELTA sets it to 100.
	 */
	private int distanceDelta = 200;
	
	/**
	 * These initializers call getInstance while the class is still being initialized, so the file
	 * is created or read on first use of the class. The instance field is declared above them; if
	 * its null initializer ran after this point, it would discard the object built here. Each URL
	 * is read once, so later changes to these keys do not reach these fields.
	 */
	public static String RO_AUTH_SERVICE_URL = getInstance().getProperty("ro_auth_service_url", "http://203.0.113.10:8080/register/retrieve_auth_code");
	public static String RO_REGISTER_SERVICE_URL = getInstance().getProperty("ro_register_service_url", "http://203.0.113.10:8080/register/auth_apply");
	
	public static String CN_AUTH_SERVICE_URL = getInstance().getProperty("cn_auth_service_url", "http://register.example:8080/register/retrieve_auth_code");
	public static String CN_REGISTER_SERVICE_URL = getInstance().getProperty("cn_register_service_url", "http://register.example:8080/register/auth_apply");
	
	public static String[] SCANNER_MODELS = {SCANNER_OLD, SCANNER_NG};
	
	/**
	 * Codes stored in seriesRaceScoreType, whose default of 0 is the total type.
	 */
	public static int SERIES_RACE_SCORE_TYPE_TOTAL = 0;
	public static int SERIES_RACE_SCORE_TYPE_AVERAGE = 1;
	
	/**
	 * Stays 100 on first run, when there is no file to load; a loaded file without annualFee sets
	 * it to 0.
	 */
	private int	annualFee = 100;
	/**
	 * Only ever set here, and neither load nor save touches it, so the getter always returns FFFF.
	 */
	private String defaultDeviceAddress = "FFFF";
	private String callCenterNumber = "";
	private int lenOfMemberNo = 6;
	/**
	 * Not loaded or saved, so it is null until setSiteMode is called in this run.
	 */
	private SiteMode siteMode;
	/**
	 * 默认50
	 */
	private int cardReaderSpeed = 50;
	private int preferedGEOFormat = 0;
	private String lastHostAddress = "";
	private String printerPort;
	private String scannerPort;
	private String pigeonClockPort;
	private String oldPigeonClockPort;
	private int scannerLatency = MIN_SCANNER_LATENDY;
	private long lastTimeSyn = 0;
	private Locale locale = Locale.getDefault();
	/**
	 * 上次使用的用户
	 */
	private String lastLoginUser;
	/**
	 * 上次使用的工作空间
	 */
	private String lastWorkspace;
	/**
	 * 是否隐藏工作空间选择框
	 */
	private boolean hideWorkspaceSelector;

	private String scannerModel = SCANNER_OLD;
	private boolean upgrade = false;
	
	private boolean isTimebasedScoreSupported = false;
	
	private int seriesRaceScoreType = 0;
	
	private boolean scoreBroadcast = false;
	
	private boolean matchChipringOnsite;
	
	/**
	 * Left at 0 on first run; load sets 5 when the collectionGroupSize key is missing.
	 */
	private int collectionGroupSize;

	private Config() {

		File path = new File(CONFIG_FILE_PATH);
		if (!path.exists())
			path.mkdirs();

		// Concatenating a File gives its path text, so this is the folder, a separator and
		// config.properties, the same path that save writes.
		File file = new File(CONFIG_FILE_PATH + File.separator
				+ new File(CONFIG_FILE_NAME));
		if (!file.exists()) {
			try {
				file.createNewFile();

			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// Only an existing file is loaded; a newly created empty file leaves every field at
			// its initializer value.
			load();
		}

	}

	/**
	 * Creates the instance on first call; because the static URL fields call this during class
	 * setup, the instance normally exists already.
	 */
	public static Config getInstance() {

		if (instance == null)
			instance = new Config();

		return instance;
	}

	public String getCallCenterNumber() {
		return callCenterNumber;
	}

	public void setCallCenterNumber(String callCenterNumber) {
		this.callCenterNumber = callCenterNumber;
	}

	public int getLenOfMemberNo() {
		return lenOfMemberNo;
	}

	public void setLenOfMemberNo(int lenOfMemberNo) {
		this.lenOfMemberNo = lenOfMemberNo;
	}

	public int getAnnualFee() {
		return annualFee;
	}

	public void setAnnualFee(int annualFee) {
		this.annualFee = annualFee;
	}

	public String getDefaultDeviceAddress() {
		return defaultDeviceAddress;
	}

	public void setSiteMode(SiteMode mode){
		this.siteMode = mode;
	}
	
	public SiteMode getSiteMode(){
		return siteMode;
	}
	
	public int getCardReaderSpeed() {
		return cardReaderSpeed;
	}

	public void setCardReaderSpeed(int cardReaderSpeed) {
		this.cardReaderSpeed = cardReaderSpeed;
	}
	
	public int getPreferedGEOFormat() {
		return preferedGEOFormat;
	}

	public void setPreferedGEOFormat(int preferedGEOFormat) {
		this.preferedGEOFormat = preferedGEOFormat;
	}

	/**
	 * Fills the property map from the file and then converts each key into its field. Flags count
	 * as true only for the text 1; a missing key or any other value gives false, except upgrade,
	 * which needs the text true. Missing text keys become empty strings rather than null. A
	 * non-numeric value in a number key throws NumberFormatException, which the IOException
	 * handler below does not catch, so it passes out to the caller.
	 */
	private void load() {

		FileInputStream in = null;
		File file = new File(CONFIG_FILE_PATH + File.separator
				+ new File(CONFIG_FILE_NAME));
		try {
			in = new FileInputStream(file);
			load(in);

			setMatchChipringOnsite(getProperty("matchChipringOnsite") == null ? false : getProperty("matchChipringOnsite").equals("1"));
			setTimebasedScoreSupported(getProperty("timebasedScoreSupported") == null ? false : getProperty("timebasedScoreSupported").equals("1"));
			setScoreBroadcastSupported(getProperty("scoreBroadcast") == null ? false : getProperty("scoreBroadcast").equals("1"));
			setMatchChipringOnsite(getProperty("matchChipringOnsite") == null ? false:getProperty("matchChipringOnsite").equals("1"));
			setHideWorkspaceSelector(getProperty("hideWorkspaceSelector") == null ? false:getProperty("hideWorkspaceSelector").equals("1"));
			setLastWorkspace(getProperty("lastWorkspace") == null? "" : getProperty("lastWorkspace"));
			setLastLoginUser(getProperty("lastLoginUser") == null? "" : getProperty("lastLoginUser"));
			setAnnualFee(getProperty("annualFee") == null? 0 : Integer.parseInt(getProperty("annualFee")));
			setCallCenterNumber(getProperty("phone168") == null? "" : getProperty("phone168"));
			setLenOfMemberNo(getProperty("lenOfMemberNo") == null? 6 : Integer.parseInt(getProperty("lenOfMemberNo")));
			distanceDelta = getProperty("DISTANCE_DELTA") == null ? 100 : Integer.parseInt(getProperty("DISTANCE_DELTA"));
			setCardReaderSpeed(getProperty("cardReaderSpeed") == null? 50 : Integer.parseInt(getProperty("cardReaderSpeed")));
			setPreferedGEOFormat(getProperty("preferedGEOFormat") == null? 0 : Integer.parseInt(getProperty("preferedGEOFormat")));
			setLastHostAddress(getProperty("lastHostAddress") == null ? "" : getProperty("lastHostAddress"));
			setPrinterPort(getProperty("printer") == null? "" : getProperty("printer"));
			setScannerPort(getProperty("scanner") == null? "" : getProperty("scanner"));
			setPigeonClockPort(getProperty("pigeon_clock") == null ? "" : getProperty("pigeon_clock"));
			setOldPigeonClockPort(getProperty("old_pigeon_clock") == null ? "" : getProperty("old_pigeon_clock"));
			setScannerLatency(getProperty("scannerLatency") == null ? MIN_SCANNER_LATENDY : Integer.valueOf(getProperty("scannerLatency")).intValue());
			setLastTimeSyn(getProperty("time_syn") == null ? 0 : Long.valueOf(getProperty("time_syn")).longValue());
			// Parses a tag such as zh-CN, the same form that save writes with toLanguageTag.
			setLocale(getProperty("language") == null ? Locale.getDefault() : Locale.forLanguageTag(getProperty("language")));
			setUpgrade(getProperty("upgrade") == null ? false : "true".equals(getProperty("upgrade")));
			setScannerModel(getProperty("scannerModel") == null ? SCANNER_OLD: getProperty("scannerModel"));
			setSeriesRaceScoreType(getProperty("seriesRaceScoreType") == null ? 0 : Integer.parseInt(getProperty("seriesRaceScoreType")));
			setCollectionGroupSize(getProperty("collectionGroupSize") == null ? 5 : Integer.parseInt(getProperty("collectionGroupSize")));
			
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Writes each field under the key and in the encoding that load reads back (1 or 0 for flags,
	 * true or false for upgrade), so saving and then loading gives the same values. Null strings
	 * are written as empty text. Keys that have no field, such as the service URLs, stay in the
	 * map as loaded and are written out again.
	 */
	public void save() throws IOException {

		setProperty("matchChipringOnsite", isMatchChipringOnsite() ? "1" : "0");
		setProperty("timebasedScoreSupported", isTimebasedScoreSupported() ? "1" : "0");
		setProperty("scoreBroadcast", isScoreBroadcast() ? "1" : "0");
		
		setProperty("hideWorkspaceSelector", isHideWorkspaceSelector()? "1" : "0");
		setProperty("lastWorkspace", getLastWorkspace() == null? "" : getLastWorkspace());
		setProperty("lastLoginUser", getLastLoginUser() == null? "" :getLastLoginUser());
		setProperty("annualFee", new Integer(annualFee).toString());
		setProperty("phone168", getCallCenterNumber() == null? "" : getCallCenterNumber());
		setProperty("lenOfMemberNo", "" + getLenOfMemberNo());
		setProperty("DISTANCE_DELTA", distanceDelta + "");
		setProperty("cardReaderSpeed", getCardReaderSpeed() + "");
		setProperty("preferedGEOFormat", getPreferedGEOFormat() + "");
		setProperty("lastHostAddress", getLastHostAddress() == null? "" : getLastHostAddress());
		setProperty("printer", getPrinterPort() == null ? "" : getPrinterPort());
		setProperty("scanner", getScannerPort() == null ? "" : getScannerPort());
		setProperty("pigeon_clock", getPigeonClockPort() == null ? "" : getPigeonClockPort());
		setProperty("old_pigeon_clock", getOldPigeonClockPort() == null ? "" : getOldPigeonClockPort());
		setProperty("scannerLatency", getScannerLatency() + "");
		setProperty("time_syn", getLastTimeSyn() + "");
		setProperty("language", getLocale().toLanguageTag());
		setProperty("upgrade", getUpgrade()? "true" : "false");
		setProperty("scannerModel", getScannerModel() == null ? SCANNER_OLD : getScannerModel());
		setProperty("seriesRaceScoreType", getSeriesRaceScoreType() + "");
		setProperty("collectionGroupSize", getCollectionGroupSize() + "");

		// Makes the folder again in case it was removed after startup, since the output stream
		// cannot create missing directories.
		File path = new File(CONFIG_FILE_PATH);
		if (!path.exists()) {
			path.mkdirs();
		}

		FileOutputStream out = new FileOutputStream(new File(CONFIG_FILE_PATH
				+ File.separator + CONFIG_FILE_NAME));
		// The Properties format puts a comment line and a timestamp line before the entries and
		// escapes special characters in keys and values.
		store(out, "");
		out.close();

	}

	/**
	 * @return the lastHostAddress
	 */
	public String getLastHostAddress() {
		return lastHostAddress;
	}

	/**
	 * @param lastHostAddress
	 *            the lastHostAddress to set
	 */
	public void setLastHostAddress(String lastHostAddress) {
		this.lastHostAddress = lastHostAddress;
	}

	public void setPrinterPort(String port) {
		this.printerPort = port;
	}

	public String getPrinterPort() {
		return this.printerPort;
	}

	public void setScannerPort(String port) {
		this.scannerPort = port;
	}

	public String getScannerPort() {
		return this.scannerPort;
	}

	/**
	 * @param pigeonClockPort
	 *            the pigeonClockPort to set
	 */
	public void setPigeonClockPort(String pigeonClockPort) {
		this.pigeonClockPort = pigeonClockPort;
	}

	/**
	 * @return the pigeonClockPort
	 */
	public String getPigeonClockPort() {
		return pigeonClockPort;
	}

	/**
	 * @param oldPigeonClockPort the oldPigeonClockPort to set
	 */
	public void setOldPigeonClockPort(String oldPigeonClockPort) {
		this.oldPigeonClockPort = oldPigeonClockPort;
	}

	/**
	 * @return the oldPigeonClockPort
	 */
	public String getOldPigeonClockPort() {
		return oldPigeonClockPort;
	}

	/**
	 * @return the scannerLatency
	 */
	public int getScannerLatency() {
		return scannerLatency;
	}

	/**
	 * @param scannerLatency the scannerLatency to set
	 */
	public void setScannerLatency(int scannerLatency) {
		this.scannerLatency = scannerLatency;
	}
	
	public void setLastTimeSyn(long time) {
		this.lastTimeSyn = time;
	}
	
	public long getLastTimeSyn() {
		return this.lastTimeSyn;
	}

	/**
	 * @return the locale
	 */
	public Locale getLocale() {
		return locale;
	}

	/**
	 * @param locale the locale to set
	 */
	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	
	public int getDistanceDelta() {
		return distanceDelta;
	}

	public void setDistanceDelta(int distanceDelta) {
		this.distanceDelta = distanceDelta;
	}

	/**
	 * The match is exact and case-sensitive, so a null country, or ro in lower case, falls through
	 * to the general key.
	 */
	public String getCollectionPublishServiceURL(String country) {
		if("RO".equals(country))
			return getProperty("ro_collection_publish_url", "http://203.0.113.11:9994/pigeon/services/RaceUpdate");
		else
			return getProperty("collection_publish_url", "http://collection.example:9994/pigeon/services/RaceUpdate");
	}
	
	public String getCardArchiveCountURL(){
		return getProperty("card_archive_count_url", "http://register.example:8080/register/getCardCount.jsp");
	}
	
	public String getCardArchiveURL(){
		return getProperty("card_archive_url", "http://register.example:8080/register/getCards.jsp");
	}

	/**
	 * Uses the same country rule as the publish URL: only exactly RO selects the ro_ key.
	 */
	public String getMessageQueueServerAddress(String country) {
		if("RO".equals(country))
			return getProperty("ro_message_queue_server", "203.0.113.11");
		else
			return getProperty("message_queue_server", "register.example");
	}
	
	public String getMessageTopicServerAddress() {
		return getProperty("message_topic_server", "register.example");
	}
	
	/**
	 * Only exactly RO selects ro_clock_upload_server; any other code uses clock_upload_server.
	 */
	public String getPigeonClockUploadServerAddress(String country) {
		if("RO".equals(country))
			return getProperty("ro_clock_upload_server", "203.0.113.12");
		else
			return getProperty("clock_upload_server", "clock-upload.example");
	}
	
	public int getPigeonClockUploadServerPort(String country) {
		if("RO".equals(country))
			return 8383;
		else
			return 8383;
	}
	
	public String getLastLoginUser() {
		return lastLoginUser;
	}

	public void setLastLoginUser(String lastLoginUser) {
		this.lastLoginUser = lastLoginUser;
	}

	public String getLastWorkspace() {
		return lastWorkspace;
	}

	public void setLastWorkspace(String lastWorkspace) {
		this.lastWorkspace = lastWorkspace;
	}

	public boolean isHideWorkspaceSelector() {
		return hideWorkspaceSelector;
	}

	public void setHideWorkspaceSelector(boolean hideWorkspaceSelector) {
		this.hideWorkspaceSelector = hideWorkspaceSelector;
	}

	/**
	 * Saved as the text true or false, unlike the other flags, which use 1 or 0.
	 */
	public boolean getUpgrade() {
		return upgrade;
	}

	public void setUpgrade(boolean upgrade) {
		this.upgrade = upgrade;
	}

	public String getScannerModel() {
		return scannerModel;
	}

	/**
	 * Any text is accepted; load fills this from the file without checking it against
	 * SCANNER_MODELS.
	 */
	public void setScannerModel(String model) {
		this.scannerModel = model;
	}
	
	/**
	 * 返回是否支持时间计时比赛
	 *
	 */
	public boolean isTimebasedScoreSupported() {
		return isTimebasedScoreSupported; 
	}
	
	/**
	 * 设置时间计时比赛是否支持
	 * 
	 * @param isTimebasedScoreSupported
	 */
	public void setTimebasedScoreSupported(boolean isTimebasedScoreSupported) {
		this.isTimebasedScoreSupported = isTimebasedScoreSupported;
	}
	
	public String getPigeonClockEthernetUploadServerAddress(String country) {
		return getProperty("clock_ethernet_upload_server", "203.0.113.13");
	}
	
	public int getPigeonClockEthernetUploadServerPortA(String country) {
		return 5000;
	}
	
	public int getPigeonClockEthernetUploadServerPortB(String country) {
		return 8383;
	}
	
	/**
	 * Holds one of the SERIES_RACE_SCORE_TYPE codes, but the setter stores any int it is given.
	 */
	public int getSeriesRaceScoreType() {
		return seriesRaceScoreType;
	}

	public void setSeriesRaceScoreType(int seriesRaceScoreType) {
		this.seriesRaceScoreType = seriesRaceScoreType;
	}
	
	/**
	 * Pairs with isScoreBroadcast below; both use the scoreBroadcast key in load and save.
	 */
	public void setScoreBroadcastSupported(boolean scoreBroadcast) {
		this.scoreBroadcast = scoreBroadcast;
	}
	
	public boolean isScoreBroadcast() {
		return scoreBroadcast;
	}

	public boolean isMatchChipringOnsite() {
		return matchChipringOnsite;
	}

	public void setMatchChipringOnsite(boolean matchChipringOnsite) {
		this.matchChipringOnsite = matchChipringOnsite;
	}

	public int getCollectionGroupSize() {
		return collectionGroupSize;
	}

	/**
	 * Saved as text and parsed back by load, where a missing key gives 5.
	 */
	public void setCollectionGroupSize(int collectionGroupSize) {
		this.collectionGroupSize = collectionGroupSize;
	}
}
