/*
 * Plain holder for a homing record, race number and two time values, with no checks on any of
 * them.
 */
package com.alrilix.pigeon.message;

public class PigeonClockHomeMessage extends AbstractMessage {
	
	/**
	 * LocationMsgProcessor reads characters 0-8 as the member number and 8-16 and 16-24 as hex
	 * longitude and latitude.
	 */
	private String homingRecord;
	
	private String raceNumber;
	
	private long dailTime;
	
	private long hungUpTime;

	public String getHomingRecord() {
		return homingRecord;
	}

	public void setHomingRecord(String homingRecord) {
		this.homingRecord = homingRecord;
	}

	public String getRaceNumber() {
		return raceNumber;
	}

	public void setRaceNumber(String raceNumber) {
		this.raceNumber = raceNumber;
	}

	public long getDailTime() {
		return dailTime;
	}

	public void setDailTime(long dailTime) {
		this.dailTime = dailTime;
	}

	public long getHungUpTime() {
		return hungUpTime;
	}

	public void setHungUpTime(long hungUpTime) {
		this.hungUpTime = hungUpTime;
	}
}
