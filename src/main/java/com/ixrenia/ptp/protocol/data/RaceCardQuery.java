/*
 * Builds a 10-byte race card query: the race id packed by BinaryUtil from the first byte, the card
 * index right after it, and 0xFF in every byte left over.
 */
package com.ixrenia.ptp.protocol.data;

import com.ixrenia.ptp.protocol.BinaryUtil;

public class RaceCardQuery {
	public static final int SIZE = 10;
	
	private String raceId = "";
	private int cardIndex = 0;
	
	public RaceCardQuery(String raceId, int cardIndex) {
		super();
		this.raceId = raceId;
		this.cardIndex = cardIndex;
	}

	public String getRaceId() {
		return raceId;
	}

	public int getCardIndex() {
		return cardIndex;
	}
	
	public byte[] getBytes() {
		byte[] b = new byte[SIZE];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte)0xFF;
		}
		
		byte[] tmp = BinaryUtil.numericStringToBytes(raceId);
		int p = 0;
		for (int i = 0; i < tmp.length; i++) {
			b[p++] = tmp[i];
		}
		
		// The index goes low byte first and only its low 16 bits are kept, so 300 (0x012C) is
		// written as 0x2C then 0x01.
		int lo = (cardIndex & 0x000000FF);
		int hi = ((cardIndex & 0x0000FF00) >>> 8);
		
		b[p++] = (byte) lo;
		b[p++] = (byte) hi;
		
		return b;
	}
}
