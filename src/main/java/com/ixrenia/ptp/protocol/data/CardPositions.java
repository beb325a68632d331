/*
 * Carries a batch of card positions exchanged with the device: a flag byte, a state byte, a start
 * and end index, then up to 80 little-endian 16-bit positions in a 166-byte frame. getBytes builds
 * a request holding only the header, and parseCardPositions reads a full reply. isValid is true
 * only when the flag is 0xAA, so an object built here with the default 0xFF flag reports invalid.
 */
package com.ixrenia.ptp.protocol.data;

public class CardPositions {

	public static final int BATCH_SIZE = 80;
	public static final int SIZE = 166;

	private int flag = 0xFF;

	private boolean state = true;

	private int startIndex = 0;

	private int endIndex = 0;

	private int[] positionBuffer = null;

	public CardPositions(int startPos, int endPos) {
		this.startIndex = startPos;
		this.endIndex = endPos;
	}

	/**
	 * Covers indexes 0 to count, with the default flag and state.
	 */
	public CardPositions(int count) {
		this.endIndex = count;
	}

	public CardPositions(int flag, boolean state, int startIndex,
			int endIndex, int[] posBuf) {
		this.flag = flag;
		this.state = state;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.positionBuffer = posBuf;
	}

	public boolean isValid() {
		return (flag & 0x0FF) == 0xAA;
	}

	public int getStartIndex() {
		return this.startIndex;
	}

	public int getEndIndex() {
		return this.endIndex;
	}

	public int[] getCardPositions() {
		return positionBuffer;
	}

	public byte[] getBytes() {

		int lo = 0;
		int hi = 0;

		byte[] b = new byte[SIZE];

		// Every byte past the six header bytes stays 0xFF, since no positions are written.
		for (int i = 0; i < SIZE; i++) {
			b[i] = (byte) 0xFF;
		}
		b[0] = (byte) flag;
		b[1] = (byte) (state ? 1 : 0);

		lo = startIndex & 0x00FF;
		hi = (startIndex >>> 8) & 0x00FF;
		b[2] = (byte) lo;
		b[3] = (byte) hi;

		lo = endIndex & 0x00FF;
		hi = (endIndex >>> 8) & 0x00FF;
		b[4] = (byte) lo;
		b[5] = (byte) hi;

		return b;
	}

	public static CardPositions parseCardPositions(byte[] binary) {

		int lo = 0;
		int hi = 0;

		int[] pos = new int[160];

		int flag = binary[0] & 0x00FF;
		boolean state = (binary[1] | 0) != 0;

		lo = binary[2] & 0x00FF;
		hi = binary[3] & 0x00FF;
		int startIndex = (hi << 8) | lo;

		lo = binary[4] & 0x00FF;
		hi = binary[5] & 0x00FF;
		int endIndex = (hi << 8) | lo;

		// Each byte pair from offset 6 to 165 becomes one position, so entries 0 to 79 of pos are
		// filled; for example, bytes 34 12 give 0x1234.
		for (int i = 6; i < SIZE; i += 2) {
			lo = binary[i] & 0x00FF;
			hi = binary[i + 1] & 0x00FF;
			pos[(i - 6) / 2] = (hi << 8) | lo;
		}

		return new CardPositions(flag, state, startIndex, endIndex, pos);
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("CardPostions:[flag: " + flag + "]" + "[state: " + state
				+ "]" + "[start: " + startIndex + "]" + "[end: " + endIndex
				+ "]" + "[positions:");
		if (positionBuffer == null) {
			sb.append("(blank)]");
			return sb.toString();
		}

		for (int i = 0; i < positionBuffer.length; i++) {
			sb.append(positionBuffer[i]);
			sb.append("\t");
			if (i % 10 == 0) {
				sb.append("\n");
			}
		}
		sb.append("]");
		return sb.toString();
	}
}
