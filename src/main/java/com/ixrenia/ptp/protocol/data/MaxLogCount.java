/*
 * Holds a 16-bit count and converts it to and from two little-endian bytes.
 */
package com.ixrenia.ptp.protocol.data;

import com.ixrenia.ptp.protocol.InvalidDataFormatException;

public class MaxLogCount {
	private int value;
	public MaxLogCount(int value) {
		super();
		this.value = value;
	}

	private MaxLogCount(){}

	public int getValue() {
		return value;
	}

	/**
	 * Only exactly 2 bytes are accepted. The private constructor lets the parsed value be set
	 * directly.
	 */
	public static MaxLogCount parseMaxLogCount(byte[] valueBytes) throws InvalidDataFormatException {
		if (valueBytes.length != 2) {
			throw new InvalidDataFormatException("invalid data length, valid length is 2, but"
				+ valueBytes.length + " found.");
		}
		int lo = valueBytes[0] & 0xFF;
		int hi = valueBytes[1] & 0xFF;
		MaxLogCount cc = new MaxLogCount();
		// Example: bytes 0x00, 0x01 give (1 << 8) + 0 = 256.
		cc.value = (hi << 8) + lo;
		return cc;
	}

	/**
	 * Values above 0xFFFF lose their upper bits.
	 */
	public byte[] getBytes() {
		byte[] tmp = new byte[2];
		tmp[0] = (byte) (this.value & 0xFF);
		tmp[1] = (byte) (this.value >>> 8 & 0xFF);
		return tmp;
	}

	public String toString() {
		return "[max card count: " + value + "]";
	}

	/**
	 * Encodes 256 as bytes 0x00, 0x01 and runs them back through the parser.
	 */
	public static void main(String[] args) {
		MaxLogCount cc = new MaxLogCount(256);
		System.out.println(cc.getValue());
		byte[] b = cc.getBytes();
		for (int i = 0; i < b.length; i++) {
			System.out.printf("%X ", b[i]);
		}
		try {
			MaxLogCount.parseMaxLogCount(b);
			System.out.println(cc.getValue());
		} catch (InvalidDataFormatException e) {
			e.printStackTrace();
		}
	}
}
