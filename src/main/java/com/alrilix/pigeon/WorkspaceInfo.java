package com.alrilix.pigeon;

import java.util.Date;

/**
 * Plain holder of per-workspace settings; every field may be null until set.
 */
public class WorkspaceInfo {
	private String clubName;
	private String clubNumber;
	private String deviceCode;
	/**
	 * Holds the database password in plain memory.
	 */
	private String dbPass;
	private String deviceVersion;
	private Date cardStoreTimestamp;
	private String callCenterPhone;
	
	public String getClubName() {
		return clubName;
	}
	public void setClubName(String clubName) {
		this.clubName = clubName;
	}
	public String getClubNumber() {
		return clubNumber;
	}
	public void setClubNumber(String clubNumber) {
		this.clubNumber = clubNumber;
	}
	public String getDeviceCode() {
		return deviceCode;
	}
	public void setDeviceVersion(String deviceVersion) {
		this.deviceVersion = deviceVersion;
	}
	public String getDeviceVersion() {
		return this.deviceVersion;
	}
	public void setDeviceCode(String deviceCode) {
		this.deviceCode = deviceCode;
	}
	public String getDbPass() {
		return dbPass;
	}
	public void setDbPass(String dbPass) {
		this.dbPass = dbPass;
	}

	public Date getCardStoreTimestamp() {
		return cardStoreTimestamp;
	}

	public void setCardStoreTimestamp(Date cardStoreTimestamp) {
		this.cardStoreTimestamp = cardStoreTimestamp;
	}
	
	public String getCallCenterPhone() {
		return this.callCenterPhone;
	}
	
	public void setCallCenterPhone(String callCenterPhone) {
		this.callCenterPhone = callCenterPhone;
	}
}
