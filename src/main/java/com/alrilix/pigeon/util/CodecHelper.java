/*
 * Converts race data between encoded and Java forms. Eight-character ring ids are encrypted and
 * decrypted through the native pigeonzhzc library via JNA, while race ring numbers and time
 * strings are decoded with pure-Java XOR schemes. Race-item flag strings such as "0110" become
 * item numbers. The static field below reads the nested interface's INSTANCE, so initializing
 * CodecHelper loads the native library, and every static method here, even the pure-Java ones,
 * needs that library to be loadable.
 */
package com.alrilix.pigeon.util;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Library;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CodecHelper {
	/**
	 * Both native functions take the input bytes and a key string and return a pointer into native
	 * memory; the Java side always reads a fixed 8 bytes from it.
	 */
	public interface PIGEONZHZC extends Library {
		// 加载库
		PIGEONZHZC INSTANCE = (PIGEONZHZC) Native.loadLibrary("pigeonzhzc",
				PIGEONZHZC.class);

		// 定义方法
		Pointer UncrypStrRas(byte[] str, String key);

		Pointer EncrypStrRas(byte[] str, String key);
		
		
	}

	private static PIGEONZHZC pigeonZHZC = PIGEONZHZC.INSTANCE;

	/**
	 * 编码新旧8位数量
	 * 
	 * @param ringId
	 * @return
	 */
	public static byte[] encode(String ringId) {
		// Only exactly 8 characters are encoded; null or any other length yields an empty array
		// rather than an exception, so callers must check the result's length.
		if (ringId == null || ringId.length() != 8) {
			return new byte[0];
		}
		byte[] bytes = ringId.getBytes();
		Pointer pointer = pigeonZHZC.EncrypStrRas(bytes, "123");
		// Exactly 8 bytes are copied out of the native buffer, whatever the library wrote.
		return pointer.getByteArray(0, 8);
	}

	/**
	 * 解码发送过来的环号消息
	 * 
	 * @param bytes
	 *            加密的环号字节
	 * @return 原始的数文字节
	 */
	public static String decode(byte[] bytes) {
		Pointer pointer = pigeonZHZC.UncrypStrRas(bytes, "123");
		// Native.toString stops at the first zero byte, so a decoded id shorter than 8 bytes comes
		// back without trailing NULs.
		byte[] b = pointer.getByteArray(0, 8);
		return Native.toString(b);
	}

	public static String decodeRaceRingNumber(String encryptedId) {
		// The running key starts at 0x58, and its >>> 8 stays 0 until the key reaches 256, so
		// early bytes are only XORed with 0x63. Example: 'A' (0x41) gives 0x41 ^ 0x63 = 0x22, and
		// the key becomes 0x58 + 0x22 = 0x7A.
		int encryptKey = 0x58;
		byte[] encrypt = encryptedId.trim().getBytes();

		byte[] origin = new byte[encrypt.length];

		for (int i = 0; i < encrypt.length; i++) {
			byte e = encrypt[i];
			origin[i] = (byte) (e ^ 0x63);
			origin[i] = (byte) (origin[i] ^ (encryptKey >>> 8));
			// The key grows by each decoded byte, which is signed, so a byte of 0x80 or above
			// lowers it. Each output byte therefore depends on all earlier ones, and input must be
			// decoded from its start.
			encryptKey = encryptKey + origin[i];
		}

		return Native.toString(origin);
	}

	public static Calendar decodeTime(String timestr) {
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
		NumberFormat nf = new DecimalFormat("00");
		StringBuilder sb = new StringBuilder();
		String key = "KH_feixun";
		byte[] keyBytes = key.getBytes();
		int keyIndex = 0;
		int temp = 0;
		int asc = 0;
		int offset = 0;
		// Input is hex pairs, so its length must be even or substring throws. The first pair
		// produces no output; it only seeds offset for the second pair.
		for (int i = 0; i < timestr.length(); i = i + 2) {
			String pare = timestr.substring(i, i + 2);
			asc = Integer.valueOf(pare, 16);
			System.out.printf("%s = %d \n", pare, asc);
			if (i > 1) {
				// Each later value is XORed with the next byte of the key string, cycling back to
				// its first byte after the last.
				temp = asc ^ keyBytes[keyIndex];
				if (keyIndex < (key.length() - 1)) {
					keyIndex++;
				} else {
					keyIndex = 0;
				}
				// The previous raw pair value is then subtracted with wrap-around: for temp 0x10
				// and offset 0x20 the result is 256 + 16 - 32 = 240.
				if (temp <= offset) {
					temp = (256 + temp) - offset;
				} else {
					temp = temp - offset;
				}
				sb.append((char) temp);

				System.out.printf("%c \n", temp);
			}
			offset = asc;
		}

		String timeStr = sb.toString();

		// The decoded text must be at least 17 characters in the form yyyyMMdd HH:mm:ss. Its hour
		// (zero-based characters 9 and 10) is lowered by 8 here, and 8 hours are added back after
		// parsing.
		String HH = timeStr.substring(9, 11);
		int hour = Integer.parseInt(HH);
		hour = hour - 8;
		String newHH = nf.format(hour);

		String dateStr = timeStr.substring(0, 8);
		// This slice keeps the leading colon (":mm:ss"), so appending it straight after the new
		// hour restores the HH:mm:ss layout.
		String mmss = timeStr.substring(11, 17);

		timeStr = dateStr + " " + newHH + mmss;

		Calendar cal = Calendar.getInstance();

		try {
			Date date = df.parse(timeStr);
			cal.setTimeInMillis(date.getTime());
			cal.add(Calendar.HOUR, 8);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return cal;
	}

	public static int[] decodeRaceItems(String raceItems) {

		List<Integer> ritems = new ArrayList<Integer>();

		// Positions are 1-based: "0110" gives {2, 3}. Any character other than '1' counts as off,
		// and raceItems must not be null.
		for (int i = 0; i < raceItems.length(); i++) {
			if (raceItems.charAt(i) == '1')
				ritems.add(i + 1);
		}

		int[] result = new int[ritems.size()];

		for (int i = 0; i < result.length; i++) {
			result[i] = ritems.get(i);
		}

		return result;

	}

	public static String createRaceItemString(String raceItems) {
		if (raceItems == null || "".equals(raceItems))
			return "";

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < raceItems.length(); i++) {
			if (raceItems.charAt(i) == '1')
				sb.append(i + 1 + "").append(',');
		}

		// With no '1' there is no comma, and "1" is returned, so "000" gives "1"; otherwise the
		// trailing comma is removed, "0110" giving "2,3".
		if (sb.lastIndexOf(",") != -1) {
			sb.deleteCharAt(sb.lastIndexOf(","));
		} else {
			sb.append("1");
		}
		return sb.toString();

	}

	/**
	 * Returns the bytes in reverse order, for example {1, 2, 3} gives {3, 2, 1}; the card archive
	 * stores each encoded ring id this way round.
	 */
	public static byte[] flip(byte[] bytes) {
		byte[] flipped = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			flipped[i] = bytes[bytes.length - 1 - i];
		}
		return flipped;
	}

	/**
	 * Like createRaceItemString, with a comma after every item: "0110" gives "2,3,". Null or empty
	 * gives "".
	 */
	public static String createRaceItemStringWithAdditionalComma(String raceItems) {
		// An all-off string such as "000" gives "1,", since createRaceItemString falls back to
		// "1".
		String items = createRaceItemString(raceItems);
		return "".equals(items) ? items : items + ",";
	}

	public static void main(String[] args) {
	}
}
