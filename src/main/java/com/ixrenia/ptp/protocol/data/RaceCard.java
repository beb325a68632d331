/*
 * Packs a card RFID and a race code, each cut to 16 characters, into a 16-byte block. The RFID
 * goes in bytes 0–7 and the race code in bytes 8–15, both converted as hex strings.
 */
package com.ixrenia.ptp.protocol.data;

import com.ixrenia.ptp.protocol.BinaryUtil;

/**
 * Race card with RFID
 * 
 * Race code
 * 
 */
public class RaceCard {
    public static final int SIZE = 16;
	private String cardRFID;

	private String raceCode;

	/**
	 * Both arguments must be non-null, because the length checks call length() on them.
	 */
	public RaceCard(String cardRFID, String raceCode) {
		this.cardRFID = cardRFID;
		this.raceCode = raceCode;
		if (cardRFID.length() > 16) {
			this.cardRFID = cardRFID.substring(0, 16);

		}

		if (raceCode.length() > 16) {
			this.raceCode = raceCode.substring(0, 16);
		}
	}

	public String getCardId() {

		return this.cardRFID;
	}

	public String getRaceCode() {

		return this.raceCode;
	}

	public byte[] getBytes() {
        byte[] bytes = BinaryUtil.createBlankArray(16);
        int p = 0;
		byte[] tmp = BinaryUtil.hexStringToEightBytes(cardRFID);
		for (int i = 0; i < tmp.length; i++)
			bytes[p++] = tmp[i];

		// p carries over between the two loops, so the race code starts right after the RFID
		// bytes.
		tmp = BinaryUtil.hexStringToEightBytes(raceCode);
		for (int i = 0; i < tmp.length; i++)
			bytes[p++] = tmp[i];

		return bytes;
	}

	public String toString() {
		return "[RaceCard:" + "[RFID:" + this.cardRFID + "][raceCode:" + this.raceCode + "]]";
	}
}
