package com.ixrenia.ptp.protocol;

/**
 * Byte, hex and BCD conversions shared by the packets and data objects of the device protocol.
 */
public class BinaryUtil {

	/**
	 * Fill value of unused bytes. Inferred from the data classes: the enums mark "none" with
	 * 0xFF (CardType.CARD_NONE, CardStats.CARD_STATE_NONE, ...), FreeCardPositions and
	 * RaceCardQuery pre-fill with 0xFF, and device codes are padded with 'F' digits.
	 */
	private static final byte BLANK = (byte) 0xFF;

	/** numeric and hex ids always take 8 bytes on the wire (RaceId, Tag, TagKey, card RFID) */
	private static final int ID_SIZE = 8;

	/**
	 * copy of src from start (inclusive) to end (exclusive)
	 */
	public static byte[] getSubArray(byte[] src, int start, int end) {
		// end below start gives a negative size and NegativeArraySizeException; end past
		// src.length makes arraycopy throw.
		byte[] b = new byte[end - start];
		System.arraycopy(src, start, b, 0, b.length);
		return b;
	}

	/**
	 * array of the given size, every byte blank (0xFF)
	 */
	public static byte[] createBlankArray(int size) {
		byte[] b = new byte[size];
		java.util.Arrays.fill(b, BLANK);
		return b;
	}

	/**
	 * true when every byte is blank (0xFF), i.e. the field was never written
	 */
	public static boolean isBlankArray(byte[] b) {
		for (int i = 0; i < b.length; i++) {
			if (b[i] != BLANK)
				return false;
		}
		return true;
	}

	/**
	 * readable dump for logs: uppercase hex pairs separated by spaces, e.g. "01 FE". Inferred:
	 * every caller prints binary data (keys, random values, whole frames).
	 */
	public static String bytes2String(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			if (i > 0)
				sb.append(' ');
			// The mask turns the byte into 0..255, so each prints as exactly two digits.
			sb.append(String.format("%02X", b[i] & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * packed BCD, e.g. 42 gives 0x42
	 */
	public static byte bcdEncode(int value) {
		// Only 0..99 packs correctly: 100 gives 0xA0, and negative values give meaningless bytes.
		return (byte) (((value / 10) << 4) | (value % 10));
	}

	/**
	 * packed BCD, e.g. 0x42 gives 42; nibbles above 9 are not rejected (same as
	 * com.alrilix.pigeon.util.Util.bcdDecode)
	 */
	public static int bcdDecode(byte bcdByte) {
		int l = bcdByte & 0xF;
		// The byte is sign-extended to int before the shift, so the & 0xF is what keeps the high
		// nibble alone; 0x98 gives 9.
		int h = (bcdByte >>> 4) & 0xF;
		return h * 10 + l;
	}

	/**
	 * compact uppercase hex, two digits per byte, e.g. {0x0A, 0x1B} gives "0A1B"
	 */
	public static String bytes2HexString(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			sb.append(String.format("%02X", b[i] & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * BCD digits, two per byte, high nibble first; the trailing F nibbles that pad a short
	 * number are dropped, so {0x12, 0x34, 0xFF} gives "1234". (RaceCardResponse expects the
	 * result to be shorter than 16 digits at times.)
	 */
	public static String bytes2NumericString(byte[] b) {
		String s = bytes2HexString(b);
		int end = s.length();
		// Every trailing 'F' is removed, even one that belongs to the value; an all-blank array
		// gives "".
		while (end > 0 && s.charAt(end - 1) == 'F')
			end--;
		return s.substring(0, end);
	}

	/**
	 * 8 bytes, two digits per byte, high nibble first, unused nibbles F; e.g. "12345678" gives
	 * 12 34 56 78 FF FF FF FF. Digits above 9 are packed as hex: the device code "1234FFFF..."
	 * is set as a TagKey (hex) and then used here as the connect key, so both conversions must
	 * give the same bytes.
	 */
	public static byte[] numericStringToBytes(String s) {
		return pack(s);
	}

	/**
	 * 8 bytes from up to 16 hex digits, two per byte, high nibble first; bytes without digits
	 * stay blank (0xFF)
	 */
	public static byte[] hexStringToEightBytes(String s) {
		return pack(s);
	}

	/**
	 * one byte check value of a data frame: XOR of all bytes. Inferred: the tree holds no sample
	 * frame; PGPacket/PGPacket2 append it after the frame and compare it on receipt.
	 */
	public static byte calculateCRC(byte[] b) {
		byte crc = 0;
		for (int i = 0; i < b.length; i++) {
			// An empty array gives 0.
			crc ^= b[i];
		}
		return crc;
	}

	/**
	 * packs hex digits into ID_SIZE bytes, two per byte; characters that are not hex digits
	 * (e.g. '-') are skipped, digits beyond 16 are dropped
	 */
	private static byte[] pack(String s) {
		byte[] b = new byte[ID_SIZE];
		int n = 0;
		// The n limit stops at 16 digits, so longer input is cut rather than rejected.
		for (int i = 0; i < s.length() && n < ID_SIZE * 2; i++) {
			int d = Character.digit(s.charAt(i), 16);
			if (d < 0)
				continue;
			// An even n fills the high nibble. OR works only because a new array starts zeroed.
			b[n / 2] |= (n % 2 == 0) ? d << 4 : d;
			n++;
		}
		for (; n < ID_SIZE * 2; n++) {
			// Pads the unused nibbles with F, e.g. "123" gives 12 3F FF FF FF FF FF FF.
			b[n / 2] |= (n % 2 == 0) ? 0xF0 : 0x0F;
		}
		return b;
	}
}
