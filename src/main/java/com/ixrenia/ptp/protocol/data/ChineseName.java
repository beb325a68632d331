/*
 * Encodes a name of up to four Chinese characters as a 138-byte block: the length, the dot size,
 * each character's two GB2312 bytes, then each character's 32-byte 16x16 glyph read from the HZK16
 * resource. getBytes drives getAreaCode, and getBitmap, which uses getCharBytes to locate the
 * glyph. parseChineseName reads back only the length and the GB2312 bytes and ignores the glyphs.
 */
package com.ixrenia.ptp.protocol.data;

import com.ixrenia.ptp.protocol.BinaryUtil;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/***
 * 中文显示：
 * 1字节 句子长度 + 1字节 打点 + 每字2字节区位码 + 每个字符16*16的点阵数据
*/
public class ChineseName {

	public static final int SIZE = 138;
	private int length = 0;
	private int dots = 0x10;

	private String chineseString = null;

	public ChineseName(String chineseString) {
		// 最多4个中文
		this.length = chineseString.length() > 4 ? 4 : chineseString.length();
		// The full string is kept, so getChineseString and toString still show characters beyond
		// the fourth that getBytes drops.
		this.chineseString = chineseString;
	}

	public String getChineseString() {
		return chineseString;
	}

	public byte[] getBytes() {

		int p = 0;
		// 138 = 1+1+2*4+32*4
		byte[] b = BinaryUtil.createBlankArray(SIZE);
		b[p++] = (byte) length;
		b[p++] = (byte) dots;

		for (int i = 0; i < length; i++) {
			String c = chineseString.substring(i, i + 1);
			try {
				int[] tmp = getAreaCode(c);
				b[p++] = (byte) tmp[0];
				b[p++] = (byte) tmp[1];
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		// Resetting p matters when the name is shorter than four characters, because the codes
		// then fill fewer than eight bytes and the unused code bytes stay as createBlankArray left
		// them.
		p = 10;// 点阵数据从第11个字节开始
		for (int i = 0; i < length; i++) {
			byte[] bitmap = getBitmap(chineseString.substring(i, i + 1));
			for (int j = 0; j < bitmap.length; j++) {
				b[p++] = bitmap[j];
			}
		}

		return b;
	}

	public static ChineseName parseChineseName(byte[] binary) {

		int p = 0;
		int len = (binary[p++]) & 0x00FF;

		// A length byte over 4 cannot fit the layout, so an empty name is returned instead.
		if (len > 4) {
			return new ChineseName("");
		}

		int dots = binary[p++] & 0x00FF;

		byte[] tmp = new byte[len * 2];

		for (int i = 0; i < tmp.length; i++) {
			tmp[i] = (byte) (binary[p++] & 0x00FF);
		}

		try {
			String c = new String(tmp, "GB2312");
			return new ChineseName(c);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return new ChineseName("");
		}
	}

	// get the 16*16 bitmap (32 bytes) of a GB2312 character
	private byte[] getBitmap(String character) {

		byte[] bitmap = null;
		try {
			int[] areaCode = getAreaCode(character);

			bitmap = getCharBytes(areaCode[0], areaCode[1]);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	// 获取汉字的区位码
	/**
	 * Get the 0-th area code and 1-th area code from GB2312 character.
	 * 
	 * @param character
	 *            GB2312 character
	 * @return an array of area index
	 * @throws UnsupportedEncodingException
	 *             when the GB2312 encoding is not supported
	 */
	private int[] getAreaCode(String character)
			throws UnsupportedEncodingException {

		int[] areaCode = new int[2];

		byte[] data = character.getBytes("GB2312");
		// Converts signed Java bytes to 0..255, so a byte of -80 becomes 176 (0xB0).
		areaCode[0] = (data[0] < 0) ? (256 + data[0]) : data[0];
		areaCode[1] = (data[1] < 0) ? (256 + data[1]) : data[1];

		return areaCode;
	}

	private byte[] getCharBytes(int areaCode, int posCode) {

		byte[] data = null;
		try {
			int area = areaCode - 160;
			int pos = posCode - 160;
			// GB2312 bytes start at 0xA1, so subtracting 160 gives a 1-based zone and position;
			// each zone holds 94 glyphs of 32 bytes. For example, bytes 0xB0 0xA1 give zone 16 and
			// position 1, so the offset is 32*(15*94) = 45120.
			long offset = (32 * ((area - 1) * 94 + pos - 1));
			InputStream in = getClass().getResourceAsStream("HZK16");
			in.skip(offset);
			data = new byte[32];
			in.read(data, 0, 32);
			in.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return data;
	}

	@Override
	public String toString() {
		return "[ChineseString : " + "[length: " + length + "]" + "[dots: "
				+ dots + "]" + "[string: " + chineseString + "]]";
	}

	public static void main(String[] args) {

		ChineseName s = new ChineseName("张三李四");
		byte[] b = s.getBytes();
		print(b);
		String c = parseChineseName(b).getChineseString();
		System.out.println(c);
	}

	private static void print(byte[] b) {
		// skip the length and dots bytes
		for (int i = 2; i < b.length; i++) {
			for (int j = 0; j < 8; j++) {
				System.out.printf("%s", ((b[i] & (0x80 >>> j)) >>> (7 - j)));
			}
			// Two bytes make one 16-pixel row, so a newline follows each odd index.
			if (i % 2 == 1) {
				System.out.println();
			}
		}
	}

}
