/*
 * Card state codes sent as one byte: 0 to 10 for the named states and 0xFF for none, which getByte
 * casts to -1.
 */
package com.ixrenia.ptp.protocol.data;

public enum CardStats {

	CARD_RACING(0),

	CARD_TRAINING(1),

	CARD_HOMEFLYING(2),

	CARD_UPLOAD(3),

	CARD_UPLOADING(4),

	CARD_UPLOADED(5),

	CARD_RETURN(6),

	CARD_IDLING(7),

	CARD_TIME_OUT(8),

	CARD_WILL_RACE(9),

	CARD_WILL_TRAIN(10),

	CARD_STATE_NONE(0xFF);

	private int value;

	CardStats(int v) {
		value = v;
	}

	int getValue() {
		return value;
	};

	byte getByte() {
		return (byte) getValue();
	}

}
