/*
 * Maps a 13-byte card block to strings and back. Six bytes of card number and four bytes of race
 * info are shown as uppercase hex, followed by single bytes for reserved, CRCA and CRCB. Parsing
 * and getBytes use the same fixed order, so a parsed card re-encodes byte for byte when its hex
 * strings are left unchanged.
 */
package com.ixrenia.ptp.protocol.data;

import com.ixrenia.ptp.protocol.BinaryUtil;

/**
 * NFC变种卡
 * 
 * 
 */
public class HighTagCard {
	public static final int SIZE = 13;

	public String cardNo;
	public String raceInfo;
	public int reserved;
	public int CRCA;
	public int CRCB;

	public HighTagCard(String cardNo, String raceInfo, int reserved, int cRCA, int cRCB) {
		super();
		this.cardNo = cardNo;
		this.raceInfo = raceInfo;
		this.reserved = reserved;
		CRCA = cRCA;
		CRCB = cRCB;
	}

	public static HighTagCard parseHighTagCard(byte[] data) {
		int p = 0;
		int cardStart = p;
		p += 6;
		byte[] tmp = BinaryUtil.getSubArray(data, cardStart, p);
		StringBuffer sb = new StringBuffer();
		for (int j = 0; j < tmp.length; j++) {
			// Each byte is masked to 0 to 255 and padded to two hex digits, so 0x0A becomes "0A"
			// and the 6 bytes always give 12 chars.
			String tempString = Integer.toHexString(tmp[j] & 0xFF).toUpperCase();
			if (tempString.length() < 2) {
				sb.append('0');
			}
			sb.append(tempString);
		}
		String cardNo = sb.toString();
		sb.delete(0, sb.length());
		int raceStart = p;
		p += 4;
		tmp = BinaryUtil.getSubArray(data, raceStart, p);
		for (int k = 0; k < tmp.length; k++) {
			String tempString = Integer.toHexString(tmp[k] & 0xFF).toUpperCase();
			if (tempString.length() < 2) {
				sb.append('0');
			}
			sb.append(tempString);
		}
		String raceInfo = sb.toString();
		// The last three fields are read as unsigned bytes at offsets 10, 11 and 12.
		int reserved = 0xFF & data[p++];
		int cRCA = 0xFF & data[p++];
		int cRDB = 0xFF & data[p++];
		return new HighTagCard(cardNo, raceInfo, reserved, cRCA, cRDB);
	}

	public byte[] getBytes() {
		int p = 0;
		byte[] b = BinaryUtil.createBlankArray(SIZE);
		if (this.cardNo == null) {
			p += 6;// cardNo's length 6 bytes
		} else {
			// cardNo must hold at least 12 hex digits, and each pair is parsed base 16, so "0A"
			// becomes byte 10. A null field leaves its bytes as createBlankArray made them.
			for (int i = 0; i < 12; i += 2) {
				b[p++] = (byte) (Integer.valueOf(this.cardNo.substring(i, i + 2), 16).intValue());
			}
		}
		if (this.raceInfo == null) {
			p += 4;
		} else {
			for (int i = 0; i < 8; i += 2) {
				b[p++] = (byte) (Integer.valueOf(this.raceInfo.substring(i, i + 2), 16).intValue());
			}
		}
		// These ints are narrowed to their low 8 bits.
		b[p++] = (byte) this.reserved;
		b[p++] = (byte) this.CRCA;
		b[p++] = (byte) this.CRCB;
		return b;
	}

	protected String getCardNo() {
		return cardNo;
	}

	protected String getRaceInfo() {
		return raceInfo;
	}

}
