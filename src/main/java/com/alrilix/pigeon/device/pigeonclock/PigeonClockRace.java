/*
 * Holds one race's data as plain mutable fields, each with a getter and setter, with no checks or
 * derived values.
 */
package com.alrilix.pigeon.device.pigeonclock;

import java.util.Calendar;
import java.util.List;

public class PigeonClockRace {
	private String raceNo;
	private String orgId;//此场赛绳对应的信鸽队ID
	/**
	 * Start and end keep the Calendar objects passed in, so a caller that later changes one also
	 * changes this race's time.
	 */
	private Calendar start;
	private Calendar end;
	/**
	 * Set on its own and never computed from the pigeon list, so it can differ from that list's
	 * size.
	 */
	private int totalPigeons;
	private List<PigeonClockRacingPigeon> pigeonClockRacingPigeons;
	public String getRaceNo() {
		return raceNo;
	}
	public void setRaceNo(String raceNo) {
		this.raceNo = raceNo;
	}
	public String getOrgId() {
		return orgId;
	}
	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}
	public Calendar getStart() {
		return start;
	}
	public void setStart(Calendar start) {
		this.start = start;
	}
	public Calendar getEnd() {
		return end;
	}
	public void setEnd(Calendar end) {
		this.end = end;
	}
	public int getTotalPigeons() {
		return totalPigeons;
	}
	public void setTotalPigeons(int totalPigeons) {
		this.totalPigeons = totalPigeons;
	}
	public List<PigeonClockRacingPigeon> getPigeonClockRacingPigeons() {
		return pigeonClockRacingPigeons;
	}
	/**
	 * Stores the list reference as given, so later adds or removals on the caller's list change
	 * this race's entries too.
	 */
	public void setRacingPigeons(List<PigeonClockRacingPigeon> pigeonClockRacingPigeons) {
		this.pigeonClockRacingPigeons = pigeonClockRacingPigeons;
	}

}
