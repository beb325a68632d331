/*
 * Packs one card's event record into a 37-byte block and back, in this order: race id, card id, a
 * 3-byte PigeonFeature, then the flyTime and homeTime DeviceTime blocks. getBytes writes each
 * field at a fixed offset and leaves absent fields as 0xFF. parseEventCard reads the same offsets
 * through the BinaryUtil helpers and the nested types' parsers.
 */
package com.ixrenia.ptp.protocol.data;

import com.ixrenia.ptp.protocol.BinaryUtil;
import com.ixrenia.ptp.protocol.InvalidDataFormatException;

/**
 * 当日活动架次记录
 * 
 * 
 */
public class EventCard {
	public static final int SIZE = 37;
	private String raceId = null;
	private String cardId = null;
	private PigeonFeature feature = null;
	private DeviceTime flyTime = null;
	private DeviceTime homeTime = null;
	public EventCard(String raceId, String cardId, PigeonFeature feature, DeviceTime flyTime,
		DeviceTime homeTime) {
		super();
		this.raceId = raceId;
		this.cardId = cardId;
		this.feature = feature;
		this.flyTime = flyTime;
		this.homeTime = homeTime;
	}

	public byte[] getBytes() {
		int pointer = 0;
		byte[] b = new byte[SIZE];
		// The 0xFF prefill makes fields that are null, or shorter than their slot, read back as
		// all-ones bytes.
		for (int i = 0; i < b.length; i++) {
			b[i] = -1;
		}
		if (raceId != null) {
			// The pointer advances by as many bytes as the conversion returns, so later offsets
			// stay fixed only when that is 8.
			byte[] tmp = BinaryUtil.numericStringToBytes(raceId);
			for (int i = 0; i < tmp.length; i++) {
				b[pointer++] = tmp[i];
			}
		} else {
			// Skipping the slot width keeps later fields at their fixed offsets even when this one
			// is absent.
			pointer += 8;
		}
		if (cardId != null) {
			byte[] tmp = BinaryUtil.numericStringToBytes(cardId);
			for (int i = 0; i < tmp.length; i++) {
				b[pointer++] = tmp[i];
			}
		} else {
			pointer += 8;
		}
		if (feature != null) {
			byte[] tmp = feature.getBytes();
			for (int i = 0; i < tmp.length; i++) {
				b[pointer++] = tmp[i];
			}
		} else {
			pointer += 3;
		}
		if (flyTime != null) {
			byte[] tmp = flyTime.getBytes();
			for (int i = 0; i < tmp.length; i++) {
				b[pointer++] = tmp[i];
			}
		} else {
			pointer += DeviceTime.SIZE;
		}
		if (homeTime != null) {
			byte[] tmp = homeTime.getBytes();
			for (int i = 0; i < tmp.length; i++) {
				b[pointer++] = tmp[i];
			}
		} else {
			pointer += DeviceTime.SIZE;
		}
		return b;
	}

	public static EventCard parseEventCard(byte[] binary) {
		int pointer = 0;
		String raceId = "";
		String cardId = "";
		PigeonFeature feature = null;
		DeviceTime flyTime = null;
		DeviceTime homeTime = null;
		// Race id sits at offsets 0 to 7, card id at 8 to 15 and the feature at 16 to 18; each
		// time block then takes DeviceTime.SIZE bytes.
		int raceStart = pointer;
		pointer += 8;
		raceId = BinaryUtil.bytes2NumericString(BinaryUtil.getSubArray(binary, raceStart, pointer));
		int cardStart = pointer;
		pointer += 8;
		cardId = BinaryUtil.bytes2NumericString(BinaryUtil.getSubArray(binary, cardStart, pointer));
		int featureStart = pointer;
		pointer += 3;
		feature = PigeonFeature.parsePigeonFeature(BinaryUtil.getSubArray(binary, featureStart
			, pointer));
		// A time block that fails to parse is printed and left null, and the card is still
		// returned. If flyTime fails, homeTime is not parsed either.
		try {
			int flyStart = pointer;
			pointer += DeviceTime.SIZE;
			flyTime = DeviceTime.parseDeviceTime(BinaryUtil.getSubArray(binary, flyStart, pointer));
			int homeStart = pointer;
			pointer += DeviceTime.SIZE;
			homeTime = DeviceTime.parseDeviceTime(BinaryUtil.getSubArray(binary, homeStart
				, pointer));
		} catch (InvalidDataFormatException e) {
			e.printStackTrace();
		}
		return new EventCard(raceId, cardId, feature, flyTime, homeTime);
	}
}
