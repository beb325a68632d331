/*
 * Holds one received home message as a table row. It records identifiers for the origin, club,
 * loft, race and ring, the message and home times, the encrypted text, where and when the message
 * arrived, and whether it was accepted. Each field is mapped to a column through the ORM
 * annotations and has a plain getter and setter. The exception is getCause, which builds its text
 * from the failure count.
 */
package com.alrilix.pigeon.entity;

import com.alrilix.simpleorm.Table;
import com.alrilix.simpleorm.TableColumn;
import com.alrilix.simpleorm.TableKeyColumn;

import java.io.Serializable;
import java.util.Calendar;

@Table(name = "T_HOME_MESSAGE")
public class HomeMessage implements Serializable {

	private static final long	serialVersionUID	= 1L;

	public static final String	UNKNOWN_RACE		= "unknown";

	public static final String MESSAGE_V = "V";
	public static final String MESSAGE_II = "II";
	public static final String MESSAGE_III = "III";
	
	/**
	 * The key stays null until set, for instance by EntityFactory.getNewObject, which assigns an
	 * upper-case random UUID of 36 characters.
	 */
	@TableKeyColumn(name = "ID")
	private String				id;

	@TableColumn(name = "ORI_ID", length = 64)
	private String				originId;

	/**
	 * Set to the current time when the object is constructed, so it is null only if a caller later
	 * sets null.
	 */
	@TableColumn(name = "MSG_TM")
	private Calendar			msgTime				= Calendar.getInstance();

	@TableColumn(name = "ORG_NO", length = 10)
	private String				clubNumber;

	@TableColumn(name = "LOFT_NO", length = 15)
	private String				loftNo;

	@TableColumn(name = "RACE_NO", length = 15)
	private String				raceNumber;

	@TableColumn(name = "RACE_CODE", length = 16)
	private String				raceCode;

	@TableColumn(name = "CARD_ID", length = 36)
	private String				raceRingId;

	/**
	 * Stays null until set, because EntityFactory gives this class no time defaults.
	 */
	@TableColumn(name = "HOME_TM")
	private Calendar			homeTime;

	@TableColumn(name = "ENC_MSG", length = 255)
	private String				encryptMessage;

	@TableColumn(name = "SRC", length = 50)
	private String				source;

	/**
	 * Kept as text of at most 10 characters, not as a Calendar like the other times.
	 */
	@TableColumn(name = "RECV_DATE", length = 10)
	private String				receiveDate;

	/**
	 * New messages start as not accepted, with zero failed runs and an empty message type rather
	 * than null.
	 */
	@TableColumn(name = "IS_ACCEPTED")
	private boolean				accepted			= false;

	@TableColumn(name = "MSG_TYPE", length = 10)
	private String				messageType			= "";

	@TableColumn(name = "FAILED")
	private int 				failed = 0;

	@TableColumn(name = "RING_NO", length = 20)
	private String				ringNumber;
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getOriginId() {
		return originId;
	}

	public void setOriginId(String originId) {
		this.originId = originId;
	}

	public Calendar getMsgTime() {
		return msgTime;
	}

	public void setMsgTime(Calendar msgTime) {
		this.msgTime = msgTime;
	}

	public String getClubNumber() {
		return clubNumber;
	}

	public void setClubNumber(String clubNumber) {
		this.clubNumber = clubNumber;
	}

	public String getLoftNo() {
		return loftNo;
	}

	public void setLoftNo(String loftNo) {
		this.loftNo = loftNo;
	}

	public String getRaceNumber() {
		return raceNumber;
	}

	public void setRaceNumber(String raceNumber) {
		this.raceNumber = raceNumber;
	}

	public String getRaceCode() {
		return raceCode;
	}

	public void setRaceCode(String raceCode) {
		this.raceCode = raceCode;
	}

	public String getRaceRingId() {
		return raceRingId;
	}

	public void setRaceRingId(String raceRingId) {
		this.raceRingId = raceRingId;
	}

	public Calendar getHomeTime() {
		return homeTime;
	}

	public void setHomeTime(Calendar homeTime) {
		this.homeTime = homeTime;
	}

	/**
	 * Returns the same field as getEncryptMessage.
	 */
	public String get() {
		return encryptMessage;
	}

	public void setEncryptMessage(String encryptMessage) {
		this.encryptMessage = encryptMessage;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getReceiveDate() {
		return receiveDate;
	}

	public void setReceiveDate(String receiveDate) {
		this.receiveDate = receiveDate;
	}

	public void setAccepted(boolean accepted) {
		this.accepted = accepted;
	}

	public boolean getAccepted() {
		return accepted;
	}

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public String getEncryptMessage() {
		return encryptMessage;
	}

	public int getFailed() {
		return failed;
	}

	public void setFailed(int failed) {
		this.failed = failed;
	}

	public String getRingNumber() {
		return ringNumber;
	}

	public void setRingNumber(String ringNumber) {
		this.ringNumber = ringNumber;
	}

	/**
	 * Why the message gave no score: the number of failed decoding runs, or null when none
	 * failed.
	 */
	public String getCause() {
		// For example, failed = 2 gives "decoding failed 2 time(s)", while zero or a negative
		// count gives null.
		return failed > 0 ? "decoding failed " + failed + " time(s)" : null;
	}
	
}
