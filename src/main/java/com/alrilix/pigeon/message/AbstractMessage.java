package com.alrilix.pigeon.message;

/**
 * Envelope fields shared by the JSON messages that arrive from the message server. The messages
 * are fastjson beans, so every field has a getter and a setter.
 */
public abstract class AbstractMessage {

	/**
	 * Id given by the sender; the receiver stores the message under it and uses it to drop
	 * duplicates.
	 */
	private String originalId;

	/**
	 * The sender, such as the caller's phone number or the uploading device's IP address.
	 */
	private String source;

	/**
	 * The receiving club number.
	 */
	private String target;

	/**
	 * Sending time in epoch milliseconds.
	 */
	private long timeStamp;

	/**
	 * reserv is mapped like the other fields, under the JSON key "reserv".
	 */
	private String reserv;

	/**
	 * fastjson matches JSON keys to these bean property names, so renaming getOriginalId or
	 * setOriginalId renames the key "originalId".
	 */
	public String getOriginalId() {
		return originalId;
	}

	public void setOriginalId(String originalId) {
		this.originalId = originalId;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getReserv() {
		return reserv;
	}

	public void setReserv(String reserv) {
		this.reserv = reserv;
	}
}
