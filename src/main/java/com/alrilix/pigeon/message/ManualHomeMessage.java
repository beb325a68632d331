/*
 * Carries the fields of a manually entered home report through plain getters and setters, with no
 * checks on the values. toString shows only the loft, ring, home time and code. The club number,
 * dial time and hang-up time are left out of it.
 */
package com.alrilix.pigeon.message;

import java.util.Calendar;

public class ManualHomeMessage extends AbstractMessage {

	private String loftNumber;
	private String clubNumber;
	private String ringNumber;
	/**
	 * Epoch milliseconds; toString loads it into a Calendar to format it.
	 */
	private long homeTime;
	private String encryptCode;
	private long dailTime;
	private long hungUpTime;

	public String getLoftNumber() {
		return loftNumber;
	}

	public void setLoftNumber(String loftNumber) {
		this.loftNumber = loftNumber;
	}

	public String getClubNumber() {
		return clubNumber;
	}

	public void setClubNumber(String clubNumber) {
		this.clubNumber = clubNumber;
	}

	public String getRingNumber() {
		return ringNumber;
	}

	public void setRingNumber(String ringNumber) {
		this.ringNumber = ringNumber;
	}

	public long getHomeTime() {
		return homeTime;
	}

	public void setHomeTime(long homeTime) {
		this.homeTime = homeTime;
	}

	public String getEncryptCode() {
		return encryptCode;
	}

	public void setEncryptCode(String encryptCode) {
		this.encryptCode = encryptCode;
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

	public String toString() {
		Calendar home = Calendar.getInstance();
		home.setTimeInMillis(homeTime);
		// %3$tD prints the date as month/day/two-digit year and %3$tT as hours:minutes:seconds,
		// both from the same Calendar argument.
		return String.format("[Loft: %s][Ring: %s][Home Time: %3$tD %3$tT][Code: %4$s]", loftNumber, ringNumber, home, encryptCode); //$NON-NLS-1$
	}

}
