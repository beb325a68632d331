/*
 * Plain holder for a home message's loft, club and ring numbers, home time, code and two more time
 * values, with a summary string.
 */
package com.alrilix.pigeon.message;

import java.util.Calendar;

public class MenualHomeMessage extends AbstractMessage {
	
  private String loftNumber;
  
  private String clubNumber;
  
  private String ringNumber;
  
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

@Override
public String toString() {
	// The summary leaves out the club number and both extra times; home time is read as epoch
	// milliseconds and shown as date then time in the default time zone.
	Calendar home  = Calendar.getInstance();
	home.setTimeInMillis(homeTime);
	// Argument 3 feeds both the date and time fields; unset strings print as null.
	return String.format("[Loft: %s][Ring: %s][Home Time: %3$tD %3$tT][Code: %4$s]", loftNumber,ringNumber,home,encryptCode);
}

public static void main(String[] args){
	// Fields are unset here, so this prints nulls and time zero.
	MenualHomeMessage m = new MenualHomeMessage();
	System.out.println(m);
}
  
  
  
}
