package com.ixrenia.ptp.protocol.data;

import com.ixrenia.ptp.protocol.InvalidDataFormatException;

public class CardCount {
	private int value;

	public CardCount(int value) {
		this.value = value;
	}

	private CardCount() {
	}

	public int getValue() {
		return this.value;
	}

	/**
	 * parse card count from a byte array which length should be <strong>2</strong>
	 * @param valueBytes little-endian 16 bit value
	 * @return an instance of card count object
	 * @throws InvalidDataFormatException when invalid input is given
	 */
	public static CardCount parseCardCount(byte[] valueBytes)
			throws InvalidDataFormatException {
		if (valueBytes.length != 2) {
			throw new InvalidDataFormatException(
					"invalid data length, valid length is 2, but"
							+ valueBytes.length + " found.");
		}
		int lo = (valueBytes[0]) & 0x00FF;
		int hi = (valueBytes[1]) & 0x00FF;
		CardCount cc = new CardCount();
		cc.value = (hi << 8) + lo;
		return cc;
	}
	
	/**
	 * Writes the low 16 bits little-endian; higher bits of the value are dropped.
	 */
	public byte[] getBytes(){
		byte[] tmp = new byte[2];
		tmp[0] = (byte) (value&0xff);
		tmp[1] = (byte) ((value>>>8)&0xff);
		return tmp;		
	}

	public String toString() {
		return "[max card count: " + value + "]";
	}
	
	public static void main(String[] args) {
		CardCount cc = new CardCount(256);
		System.out.println(cc.getValue());
		byte[] b = cc.getBytes();
		for (int i = 0; i < b.length; i++) {
			System.out.printf("%X ", b[i]);
		}
		try {
			// The parsed result is discarded, so the second print shows the original object's
			// value.
			parseCardCount(b);
			System.out.println(cc.getValue());
		} catch (InvalidDataFormatException e) {
			e.printStackTrace();
		}
	}
}
