/*
 * Pairs each constant with a flag of 0 or 0xFF, and getBytes narrows it to one byte, so 0xFF is
 * sent as -1.
 */
package com.ixrenia.ptp.protocol.data;

public enum NFCCardUploadType {
	UPLOAD_DIS(0), UPLOAD_EN(0xFF);
	private int value;

	private NFCCardUploadType(int value) {
		this.value = value;
	}

	int getValue() {
		return this.value;
	}

	byte getBytes() {
		return (byte) this.getValue();
	}
}
