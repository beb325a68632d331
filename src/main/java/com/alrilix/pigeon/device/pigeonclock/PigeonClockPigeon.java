/*
 * A plain data holder for one pigeon on the clock side: ring numbers, gender, iris and feather
 * colour, race figures such as speed, rank, distance, training count and feature, plus home time,
 * treadle id, key and a position. It only stores and returns values, with no checks or
 * conversions, so the units and meanings of the numbers are set by whoever fills it.
 */
package com.alrilix.pigeon.device.pigeonclock;

import com.alrilix.pigeon.entity.PigeonFeatherColor;
import com.alrilix.pigeon.entity.PigeonGender;
import com.alrilix.pigeon.entity.PigeonIris;

public class PigeonClockPigeon {
	private String raceRingNo;
	private int feature;
	private int totalTrainning;
	private int speed;
	private int rank;
	private int totalDistance;
	private String ringNo;
	/**
	 * Starts as an empty string, while the other String fields stay null until set.
	 */
	private String raceItems = "";
	private PigeonGender gender;
	private PigeonIris iris;
	private PigeonFeatherColor color;
	private long homeTime;
	private String treadleId;
	private String key;
	/**
	 * Both coordinates default to 0.0, so an unset position reads as 0,0; they are plain doubles
	 * here, unlike the Xtude values in PigeonClockSetting.
	 */
	private double longitude;
	private double latitude;

	public String getRaceRingNo() {
		return raceRingNo;
	}

	public void setRaceRingNo(String raceRingNo) {
		this.raceRingNo = raceRingNo;
	}

	public int getFeature() {
		return feature;
	}

	public void setFeature(int feature) {
		this.feature = feature;
	}

	public int getTotalTrainning() {
		return totalTrainning;
	}

	public void setTotalTrainning(int totalTrainning) {
		this.totalTrainning = totalTrainning;
	}

	public int getSpeed() {
		return speed;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public int getTotalDistance() {
		return totalDistance;
	}

	public void setTotalDistance(int totalDistance) {
		this.totalDistance = totalDistance;
	}

	public void setRingNo(String ringNo) {
		this.ringNo = ringNo;
	}

	public String getRingNo() {
		return ringNo;
	}

	public PigeonGender getGender() {
		return gender;
	}

	public void setGender(PigeonGender gender) {
		this.gender = gender;
	}

	public PigeonIris getIris() {
		return iris;
	}

	public void setIris(PigeonIris iris) {
		this.iris = iris;
	}

	public PigeonFeatherColor getColor() {
		return color;
	}

	public void setColor(PigeonFeatherColor color) {
		this.color = color;
	}

	public String getRaceItems() {
		return raceItems;
	}

	public void setRaceItems(String raceItems) {
		this.raceItems = raceItems;
	}

	public void setHomeTime(long value) {
		this.homeTime = value;
	}

	public long getHomeTime() {
		return this.homeTime;
	}

	public void setTreadleId(String treadleId) {
		this.treadleId = treadleId;
	}

	public String getTreadleId() {
		return this.treadleId;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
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
}
