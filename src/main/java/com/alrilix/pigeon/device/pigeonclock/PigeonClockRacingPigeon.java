/*
 * Holds one pigeon's entry in a race: identifiers, a homing time, a sensor number, home
 * coordinates and a linked pigeon record, each behind a plain getter and setter with no
 * validation.
 */
package com.alrilix.pigeon.device.pigeonclock;

import java.util.Calendar;

public class PigeonClockRacingPigeon {
	private String raceRingNumber;
	/**
	 * Kept by reference and null until set.
	 */
	private Calendar homingTime;
	private String sensorNo;
	/**
	 * Both coordinates default to 0.0, so an unset home position reads the same as latitude 0,
	 * longitude 0.
	 */
	private double homeLatitude;
	private double homeLongitude;
	/**
	 * Set independently of raceCode; nothing here keeps the two consistent.
	 */
	private String raceNumber;
	private PigeonClockPigeon pigeon;
	private String raceCode;
	public String getRaceRingNumber() {
		return raceRingNumber;
	}
	public void setRaceRingNumber(String raceRingNumber) {
		this.raceRingNumber = raceRingNumber;
	}
	public Calendar getHomingTime() {
		return homingTime;
	}
	public void setHomingTime(Calendar homingTime) {
		this.homingTime = homingTime;
	}
	public String getSensorNo() {
		return sensorNo;
	}
	public void setSensorNo(String sensorNo) {
		this.sensorNo = sensorNo;
	}
	public double getHomeLatitude() {
		return homeLatitude;
	}
	public void setHomeLatitude(double homeLatitude) {
		this.homeLatitude = homeLatitude;
	}
	public double getHomeLongitude() {
		return homeLongitude;
	}
	public void setHomeLongitude(double homeLongitude) {
		this.homeLongitude = homeLongitude;
	}
	public String getRaceNumber() {
		return raceNumber;
	}
	public void setRaceNumber(String raceNumber) {
		this.raceNumber = raceNumber;
	}
	public PigeonClockPigeon getPigeon() {
		return pigeon;
	}
	/**
	 * Stores the given object itself, so changes made through the caller's reference show up here.
	 */
	public void setPigeon(PigeonClockPigeon pigeonClockPigeon) {
		this.pigeon = pigeonClockPigeon;
	}
	public String getRaceCode() {
		return raceCode;
	}
	public void setRaceCode(String raceCode) {
		this.raceCode = raceCode;
	}
}
