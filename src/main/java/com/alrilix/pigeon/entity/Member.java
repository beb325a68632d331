/*
 * Represents a club member as a table row, with loft details, two coordinate pairs, contact and
 * device numbers, remarks and a time adjustment. Most text fields start as empty strings, so their
 * getters return "" rather than null; id, registerPhone, callCenterPhone and pigeonClockNumber
 * start as null. The treadle list is the only instance field without a column annotation.
 * Instances can be copied with clone and printed as a compact summary.
 */
package com.alrilix.pigeon.entity;

import com.alrilix.simpleorm.Table;
import com.alrilix.simpleorm.TableColumn;
import com.alrilix.simpleorm.TableKeyColumn;

import java.io.Serializable;
import java.util.List;

@Table(name = "T_MEMBER")
public class Member implements Serializable, Cloneable {

	private static final long	serialVersionUID	= 1L;

	@TableKeyColumn(name = "ID")
	private String				id;

	@TableColumn(name = "NUMBER", length = 10)
	private String				number				= "";

	@TableColumn(name = "NAME", length = 20)
	private String				name				= "";

	@TableColumn(name = "ADDRESS", length = 200)
	private String				address				= "";

	@TableColumn(name = "PHONE", length = 50)
	private String				phone				= "";

	@TableColumn(name = "MOBILE", length = 50)
	private String				mobilePhone			= "";

	@TableColumn(name = "EMAIL", length = 50)
	private String				email				= "";

	@TableColumn(name = "LOFT_NO", length = 20)
	private String				loftNumber			= "";

	@TableColumn(name = "IS_SHARED")
	private boolean				shared				= false;

	@TableColumn(name = "LOFT_NAME", length = 50)
	private String				loftName			= "";

	@TableColumn(name = "LOFT_ADDR", length = 200)
	private String				loftAddress			= "";

	/**
	 * Coordinates are primitives that default to 0.0, so a position of 0,0 cannot be told apart
	 * from one never set.
	 */
	@TableColumn(name = "LONGITUDE")
	private double				longitude			= 0;

	@TableColumn(name = "LATITUDE")
	private double				latitude			= 0;

	@TableColumn(name = "REG_PHONE", length = 30)
	private String				registerPhone;

	@TableColumn(name = "CALL_CENTER", length = 30)
	private String				callCenterPhone;

	@TableColumn(name = "TIMER_NO", length = 30)
	private String				pigeonClockNumber;

	/**
	 * A second coordinate pair with its own columns, also starting at 0.0 and kept separate from
	 * the loft longitude and latitude.
	 */
	@TableColumn(name = "V_LONGITUDE")
	private double				currentValidateLongitude				= 0;

	@TableColumn(name = "V_LATITUDE")
	private double				currentValidateLatitude			= 0;

	@TableColumn(name = "REMARKS", length = 200)
	private String 				remarks = "";
	
	@TableColumn(name = "TM_ADJMT")
	private int 				timeAdjustment = 0;
	
	/**
	 * Read and written only through its accessors. The setter stores the given list object as it
	 * is, so later changes to that list show through getTreadles.
	 */
	private List<Treadle>		treadles;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public String getPigeonClockNumber() {
		return pigeonClockNumber;
	}

	public void setPigeonClockNumber(String pigeonClockNumber) {
		this.pigeonClockNumber = pigeonClockNumber;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getLoftNumber() {
		return loftNumber;
	}

	public void setLoftNumber(String loftNumber) {
		this.loftNumber = loftNumber;
	}

	public String getLoftName() {
		return loftName;
	}

	public void setLoftName(String loftName) {
		this.loftName = loftName;
	}

	public boolean getShared() {
		return shared;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}

	public String getLoftAddress() {
		return loftAddress;
	}

	public void setLoftAddress(String loftAddress) {
		this.loftAddress = loftAddress;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public String getRegisterPhone() {
		return registerPhone;
	}

	public void setRegisterPhone(String registerPhone) {
		this.registerPhone = registerPhone;
	}

	public String getCallCenterPhone() {
		return callCenterPhone;
	}

	public void setCallCenterPhone(String callCenterPhone) {
		this.callCenterPhone = callCenterPhone;
	}

	public double getCurrentValidateLongitude() {
		return currentValidateLongitude;
	}

	public void setCurrentValidateLongitude(double currentValidateLongitude) {
		this.currentValidateLongitude = currentValidateLongitude;
	}

	public double getCurrentValidateLatitude() {
		return currentValidateLatitude;
	}

	public void setCurrentValidateLatitude(double currentValidateLatitude) {
		this.currentValidateLatitude = currentValidateLatitude;
	}

	public List<Treadle> getTreadles() {
		return treadles;
	}

	public void setTreadles(List<Treadle> treadles) {
		this.treadles = treadles;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		// A null argument is ignored, so remarks keeps its previous value (at first the empty
		// string) and never becomes null through this setter.
		if (remarks == null) {
			return;
		}
		this.remarks = remarks;
	}

	public void setTimeAdjustment(int timeAdjustment) {
		this.timeAdjustment = timeAdjustment;
	}

	public int getTimeAdjustment() {
		return timeAdjustment;
	}

	public String toString() {
		// Coordinates print with six decimals in a field at least nine characters wide: longitude
		// 121.5 gives "121.500000" and latitude 0 gives " 0.000000". A null registerPhone prints
		// as null.
		return String.format("[%s][%s][%s][Long. %9.6f Lat. %9.6f]", number, name, registerPhone, longitude, latitude);
	}
	
	/**
	 * Object.clone makes a shallow copy, which is allowed because the class implements Cloneable.
	 * Primitives and string references are copied, but the clone shares the same treadles list
	 * object with the original.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
