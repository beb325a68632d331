/*
 * Upload channels, each carrying a numeric code.
 */
package com.ixrenia.ptp.protocol.data;

public enum UploadType {
	UPLOAD_TEL(0),
	UPLOAD_CDMA(1),
	UPLOAD_GSM(2),
	UPLOAD_NET(3),
	UPLOAD_NONE(255);
	
	private int value;
	private UploadType(int value) {
		this.value = value;
	}
	
	int getValue() {
		return value;
	}
	
	byte getByte() {
		// UPLOAD_NONE's 255 casts to byte -1.
		return (byte) getValue();
	}
}
