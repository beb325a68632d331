package com.alrilix.codemanage;

import java.io.Serializable;

/**
 * 设置验证码解码参数类
 */
public class Matching implements Serializable{
	/**
	 * The serial version is fixed at 1, so adding, removing or retyping fields changes the
	 * serialized form while old streams still claim to be compatible.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 主机类型
	 */
	public final static String MASTER_TYPE = "M";
	/**
	 * 从机类型
	 */
	public final static String SLAVE_TYPE = "S";
	/**
	 * 是否启用
	 */
	private String isEnabled;
	/**
	 * 设备硬件的唯一标示
	 */
	private String machineid;
	/**
	 * 到期日期
	 */
	private String dueDate;
	/**
	 * 可用通道
	 */
	private String clubNumber;
	/**
	 * 设备密码
	 */
	private String devPaswd;
	/**
	 * 钥匙类型
	 */
	private String  keyType;
	/**
	 * 数据库名称
	 */
	private String dbName;
	/**
	 * 数据库密码
	 */
	private String dbPaswd;
	/**
	 * 是否支持广播
	 */
	private String isBroadcasetSupport;
	/**
	 * 是否进行强制时间同步
	 */
	private String isForcedTimeSyn;
	/**
	 * 设备管理版本
	 */
	private String deviceVersion;
	/**
	 * 国家代码
	 */
	private String country = "CN"; 
	/**
	 * 版本号 
	 */
	private String version = "";
	/**
	 * @return 钥匙类型
	 */
	public String getKeyType() {
		return keyType;
	}
	/**
	 * @param keyType 钥匙类型
	 */
	public void setKeyType(String keyType) {
		this.keyType = keyType;
	}
	/**
	 * @return 数据库名称
	 */
	public String getDbName() {
		return dbName;
	}
	/**
	 * @param dbName 数据库名称
	 */
	public void setDbName(String dbName) {
		this.dbName = dbName;
	}
	/**
	 * @return 数据库密码
	 */
	public String getDbPaswd() {
		return dbPaswd;
	}
	/**
	 * @param dbPaswd 数据库密码
	 */
	public void setDbPaswd(String dbPaswd) {
		this.dbPaswd = dbPaswd;
	}
	/**
	 * 俱乐部名称
	 */
	private String clubName;
	/**
	 * @return 俱乐部名称
	 */
	public String getClubName() {
		return clubName;
	}
	/**
	 *  @param clubName 俱乐部名称
	 */
	public void setClubName(String clubName) {
		this.clubName = clubName;
	}
	/**
	 * @param isEnabled 设置设备可用与不可用
	 * @param machineid 设备硬件的唯一标示
	 * @param dueDate 到期日期
	 * @param clubNumber 可用通道
	 * @param keyType 钥匙类型
	 * @param devPaswd 设备密码
	 * @param dbName 数据库名称
	 * @param dbPaswd 数据库密码
	 * @param isBroadcasetSupport 是否支持广播
	 * @param isForcedTimeSyn 是否进行强制校时
	 * @param deviceVersion 设备管理版本
	 * @param version 版本号 
	 * @param countryCode 国家代码
	 * @param clubName 俱乐部名称
	 */
	public Matching(String isEnabled, String machineid, String dueDate,
			String clubNumber, String devPaswd,String keyType,String dbName,String dbPaswd, String isBroadcasetSupport,
			String isForcedTimeSyn, String deviceVersion,String version,String countryCode,String clubName) {
		// Every flag, date and count is kept as a String with no parsing or checking, so callers
		// must agree on the format of isEnabled, dueDate and clubNumber.
		this.isEnabled = isEnabled;
		this.machineid = machineid;
		this.dueDate = dueDate;
		this.clubNumber = clubNumber;
		this.devPaswd = devPaswd;
		this.keyType = keyType;
		this.dbName = dbName;
		this.dbPaswd = dbPaswd;
		this.isBroadcasetSupport = isBroadcasetSupport;
		this.isForcedTimeSyn = isForcedTimeSyn;
		this.deviceVersion = deviceVersion;
		// Passing null here replaces the "" default, so getVersion can return null even though the
		// field starts as an empty string.
		this.version = version;
		// The constructor stores countryCode as given, so null or "" replaces the "CN" default
		// here, unlike setCountry, which keeps the old value for null or empty input.
		this.country = countryCode;
		this.clubName = clubName;
	}
	/**
	 * @return 是否启用
	 */
	public String getIsEnabled() {
		return isEnabled;
	}
	/**
	 * @param isEnabled 是否启用
	 */
	public void setIsEnabled(String isEnabled) {
		this.isEnabled = isEnabled;
	}
	/**
	 * @return 设备硬件的唯一标示
	 */
	public String getMachineid() {
		return machineid;
	}
	/**
	 * @param machineid 设备硬件的唯一标示
	 */
	public void setMachineid(String machineid) {
		this.machineid = machineid;
	}
	/**
	 * @return 到期日期
	 */
	public String getDueDate() {
		return dueDate;
	}
	/**
	 * @param dueDate 到期日期
	 */
	public void setDueDate(String dueDate) {
		this.dueDate = dueDate;
	}
	/**
	 * @return 可用通道 
	 */
	public String getClubNumber() {
		return clubNumber;
	}
	/**
	 * @param clubNumber 可用通道
	 */
	public void setClubNumber(String clubNumber) {
		this.clubNumber = clubNumber;
	}
	/**
	 * @return 设备密码
	 */
	public String getDevPaswd() {
		return devPaswd;
	}
	/**
	 * @param devPaswd 设备密码
	 */
	public void setDevPaswd(String devPaswd) {
		this.devPaswd = devPaswd;
	}
	/**
	 * @return 是否支持广播
	 */
	public String getIsBroadcasetSupport() {
		return isBroadcasetSupport;
	}
	/**
	 * @param isBroadcasetSupport 是否支持广播
	 */
	public void setIsBroadcasetSupport(String isBroadcasetSupport) {
		this.isBroadcasetSupport = isBroadcasetSupport;
	}
	/**
	 * @return 是否进行强制时间同步
	 */
	public String getIsForcedTimeSyn() {
		return isForcedTimeSyn;
	}
	/**
	 * @param isForcedTimeSyn 是否进行强制时间同步
	 */
	public void setIsForcedTimeSyn(String isForcedTimeSyn) {
		this.isForcedTimeSyn = isForcedTimeSyn;
	}
	/**
	 * @return 设备管理工具版本号
	 */
	public String getDeviceVersion() {
		return deviceVersion;
	}
	/**
	 * @param deviceVersion 设备管理工具版本号
	 */
	public void setDeviceVersion(String deviceVersion) {
		this.deviceVersion = deviceVersion;
	}
	/**
	 * @return 国家代码
	 */
	public String getCountry() {
		return country;
	}
	/**
	 * @param country 国家代码，为空时保留原值
	 */
	public void setCountry(String country) {
		// Null and "" are both ignored, so once set, the country can never be cleared through this
		// setter; it starts as "CN" when the field initializer is not overridden.
		if(country != null && !"".equals(country))
		{
			this.country = country;
		}
	}
	/**
	 * @return 版本号
	 */
	public String getVersion() {
		return version;
	}
	/**
	 * @param version 版本号
	 */
	public void setVersion(String version) {
		this.version = version;
	}
	
	
}
