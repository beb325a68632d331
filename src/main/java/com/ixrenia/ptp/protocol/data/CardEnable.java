/*
 * Card enable codes in one byte: enabled is 0, disabled is 0xFF.
 */
package com.ixrenia.ptp.protocol.data;

public enum CardEnable {

	CARD_EN(0),

	CARD_DIS(0xFF);

	private int value;

	CardEnable(int v) {
		value = v;
	}

	int getValue() {
		return value;
	};

	byte getByte() {
		return (byte) getValue();
	}
}
