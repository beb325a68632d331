/*
 * Holds the free card slot list, exchanged as a 166-byte block. The block holds a flag, a state
 * byte, little-endian start and end indices, then 16-bit little-endian slot numbers.
 * parseFreeCardPositions decodes every field. getBytes writes only the header with the end index
 * and leaves the rest as 0xFF.
 */
package com.ixrenia.ptp.protocol.data;

/**
 * 空卡位置信息
 * 
 * 
 */
public class FreeCardPositions {
	/**
	 * With the default 0xFF, an instance built from a count reports isValid false.
	 */
	private int flag = 0xFF;
	private boolean state = false;
	private int startIndex = 0;
	private int endIndex = 0;
	private int[] positionBuffer = null;
	public static final int SIZE = 166;// bytes

	/**
	 * count becomes the end index sent in bytes 4 and 5.
	 */
	public FreeCardPositions(int count) {
		this.endIndex = count;
	}
	public FreeCardPositions(int flag, boolean state, int startIndex, int endIndex,
		int[] positionBuffer) {
		super();
		this.flag = flag;
		this.state = state;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.positionBuffer = positionBuffer;
	}

	/** 标志位。 0xAA 有效; 0xFF 对非法 */
	public boolean isValid() {
		return (flag & 0xFF) == 0xAA;
	}

	/** 返回空位 */
	public int[] getFreeCardPositions() {
		return positionBuffer;
	}

	/**
	 * about length, suppose that arr full of 0xFF. 0xAA is for synchronization check
	 * */
	public byte[] getBytes() {
		int lo = 0;
		int hi = 0;
		byte[] b = new byte[FreeCardPositions.SIZE];
		for (int i = 0; i < SIZE; i++) {
			b[i] = -1;
		}
		b[0] = (byte) flag;
		b[1] = (byte) (state ? 1 : 0);
		b[2] = 0;
		b[3] = 0;
		lo = endIndex & 0xFF;
		// Example: endIndex 300 = 0x012C gives b[4] = 0x2C and b[5] = 0x01.
		hi = endIndex >>> 8 & 0xFF;
		b[4] = (byte) lo;
		b[5] = (byte) hi;
		return b;
	}

	public static FreeCardPositions parseFreeCardPositions(byte[] binary) {
		int lo = 0;
		int hi = 0;
		int[] pos = new int[SIZE - 6];
		int flag = binary[0] & 0xFF;
		// Any nonzero byte counts as true.
		boolean state = (binary[1] | 0) != 0;
		lo = binary[2] & 0xFF;
		hi = binary[3] & 0xFF;
		int startIndex = hi << 8 | lo;
		lo = binary[4] & 0xFF;
		hi = binary[5] & 0xFF;
		int endIndex = hi << 8 | lo;
		// The loop's ++ plus the i += 1 at its end step two bytes per pass, so i runs 6, 8, ...,
		// 164 and i + 1 never passes index 165. Example: bytes 0x34, 0x12 decode to 0x1234 = 4660.
		for (int i = 6; i < SIZE; i++) {
			lo = binary[i] & 0xFF;
			hi = binary[i + 1] & 0xFF;
			pos[(i - 6) / 2] = hi << 8 | lo;
			i += 1;// 跳过一个位置
		}
		return new FreeCardPositions(flag, state, startIndex, endIndex, pos);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("FreeCardPostions:[flag: " + this.flag + "][state: " + this.state + "][start: "
			+ this.startIndex + "][end: " + this.endIndex + "][positions:");
		if (positionBuffer == null) {
			sb.append("(blank)]");
			return sb.toString();
		}
		for (int i = 0; i < positionBuffer.length; i++) {
			sb.append(positionBuffer[i]).append("\t");
			// Breaks the line after the entries at index 0, 10, 20 and so on.
			if (i % 10 == 0) {
				sb.append("\n");
			}
		}
		sb.append("]");
		return sb.toString();
	}
}
