/*
 * Carries a clock's owner and device settings, the type returned by getPigeonClockSettings and
 * passed to setPigeonClockSettings. The String fields start empty rather than null, except
 * callCenterNumber, and the two Xtude coordinates start null.
 */
package com.alrilix.pigeon.device.pigeonclock;

import com.alrilix.pigeon.entity.Xtude;

import java.util.HashMap;
import java.util.Map;

public class PigeonClockSetting {
	/**
	 * These fields are package-private, so code in this package can read or set them without the
	 * accessors.
	 */
	String loftNumber = "";

	Xtude longitude = null;
	Xtude latitude = null;
	String memberNo = "";// 用户编号

	String phone = "";// 固定电话
	String mobilePhone = ""; // 移动电话

	/**
	 * Created empty for each instance; getTreadles hands out this same map, so entries put through
	 * it change the setting directly.
	 */
	Map<Integer, String> treadles = new HashMap<Integer, String>();// 跳环计时器

	private String deviceNumber = "";// 时钟号码

	private String deviceAddress = "";// 时钟地址
	private String callCenterNumber;
	private String memberName = "";// 会员名称
	private String smsphoneCode = "";// SMS手机帐号，手机号码

	public String getLoftNumber() {
		return loftNumber;
	}

	public void setLoftNumber(String loftNumber) {
		this.loftNumber = loftNumber;
	}

	public Xtude getLongitude() {
		return longitude;
	}

	public void setLongitude(Xtude longitude) {
		this.longitude = longitude;
	}

	public Xtude getLatitude() {
		return latitude;
	}

	public void setLatitude(Xtude latitude) {
		this.latitude = latitude;
	}

	public String getMemberNo() {
		return memberNo;
	}

	public void setMemberNo(String memberNo) {
		this.memberNo = memberNo;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public Map<Integer, String> getTreadles() {
		return treadles;
	}

	/**
	 * Replaces the map with the one given, without copying it; passing null makes getTreadles
	 * return null.
	 */
	public void setSensors(Map<Integer, String> treadles) {
		this.treadles = treadles;
	}

	public String getDeviceNumber() {
		return deviceNumber;
	}

	public void setDeviceNumber(String deviceNumber) {
		this.deviceNumber = deviceNumber;
	}

	public String getDeviceAddress() {
		return deviceAddress;
	}

	public void setDeviceAddress(String deviceAddress) {
		this.deviceAddress = deviceAddress;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}

	public void setCallCenterNumber(String ivrNumber) {
		this.callCenterNumber = ivrNumber;
	}

	public String getCallCenterNumber() {
		return this.callCenterNumber;
	}

	public void setMemberName(String name) {
		this.memberName = name;
	}

	public String getMemberName() {
		return this.memberName;
	}

	public void setSMSPhone(String phone) {
		this.smsphoneCode = phone;
	}

	public String getSMSphoneCode() {
		return this.smsphoneCode;
	}
}
