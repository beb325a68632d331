/*
 * Wraps a race id string and converts it to and from its binary form through BinaryUtil's
 * numeric-string helpers; SIZE is the 8-byte width an id takes in the other records.
 */
package com.ixrenia.ptp.protocol.data;

import com.ixrenia.ptp.protocol.BinaryUtil;

/**
 * 赛事ID
 */
public class RaceId {
	public static final int SIZE = 8;

	private String raceId;

	public RaceId(String raceId) {
		this.raceId = raceId;
	}

	public String getRaceId() {
		return raceId;
	}
	public byte[] getBytes(){
		return BinaryUtil.numericStringToBytes(raceId);
	}

	@Override
	public String toString() {
		return "[race id: " + raceId + " ]";
	}

	public static RaceId parseRaceCard(byte[] binary) {
		return new RaceId(BinaryUtil.bytes2NumericString(binary));
	}

}
