/*
 * Wraps a card block with a state byte and a UID. The layout is the state byte, a 4-byte UID shown
 * as 8 uppercase hex chars, then the 13-byte HighTagCard, 18 bytes in all. Parsing slices the card
 * part out and hands it to HighTagCard's parser. getBytes re-embeds the card's own bytes at offset
 * 5.
 */
package com.ixrenia.ptp.protocol.data;

import com.ixrenia.ptp.protocol.BinaryUtil;

public class HighTagCardInfo {
	public static final int SIZE = 18;
	int state;
	String uid;
	HighTagCard card;

	public HighTagCardInfo(int state, String uid, HighTagCard card) {
		super();
		this.state = state;
		this.uid = uid;
		this.card = card;
	}

	public static HighTagCardInfo parseHighTagCardInfo(byte[] data) {
		int p = 0;
		// Masking keeps state in 0 to 255, so isValid can compare it with 0xAA directly.
		int state = 0xFF & data[p++];
		int uidStart = p;
		p += 4;
		byte[] tmp = BinaryUtil.getSubArray(data, uidStart, p);
		StringBuffer sb = new StringBuffer();
		for (int j = 0; j < tmp.length; j++) {
			String temp = Integer.toHexString(tmp[j] & 0xFF).toUpperCase();
			if (temp.length() < 2) {
				sb.append('0');
			}
			sb.append(temp);
		}
		String uid = sb.toString();
		// parse the embedded nfc card
		int cardStart = p;
		p += HighTagCard.SIZE;
		tmp = BinaryUtil.getSubArray(data, cardStart, p);
		HighTagCard card = HighTagCard.parseHighTagCard(tmp);
		return new HighTagCardInfo(state, uid, card);
	}

	public byte[] getBytes() {
		int p = 0;
		byte[] b = BinaryUtil.createBlankArray(SIZE);
		b[p++] = (byte) state;
		if (this.uid == null) {
			p += 4;
		} else {
			// uid needs at least 8 hex digits, whose pairs are parsed base 16 into bytes 1 to 4.
			for (int i = 0; i < 8; i += 2) {
				b[p++] = (byte) (Integer.valueOf(this.uid.substring(i, i + 2), 16).intValue());
			}
		}
		if (this.card == null) {
			p += HighTagCard.SIZE;
		} else {
			byte[] temp = this.card.getBytes();
			for (int i = 0; i < temp.length; i++) {
				b[p++] = temp[i];
			}
		}
		return b;
	}

	public boolean isValid() {
		return this.state == 0xAA;
	}

	public String getUid() {
		return uid;
	}

	/**
	 * Both card accessors need a non-null card.
	 */
	public String getCardNo() {
		return card.getCardNo();
	}

	public String getRaceCode() {
		return card.getRaceInfo();
	}
}
