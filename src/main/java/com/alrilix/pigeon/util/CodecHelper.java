package com.alrilix.pigeon.util;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.win32.StdCallLibrary;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CodecHelper {
	public interface PIGEONZHZC extends StdCallLibrary {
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
	public static String encode(String ringId) {
		if (ringId == null || ringId.length() != 8) {
			return "";
		}
		byte[] bytes = ringId.getBytes();
		Pointer pointer = pigeonZHZC.EncrypStrRas(bytes, "123");
		return pointer.getString(0);
	}

	/**
	 * 解码发送过来的环号消息
	 * 
	 * @param encodedRingId
	 *            加密的环号字符串
	 * @return 原始的数文字节
	 */
	public static String decode(String encodedRingId) {
		byte[] bytes = encodedRingId.getBytes();
		Pointer pointer = pigeonZHZC.UncrypStrRas(bytes, "123");
		byte[] b = pointer.getByteArray(0, 8);
		return Native.toString(b);
	}

	public static String decodeRaceRingNumber(String encryptedId) {
		int encryptKey = 0x58;
		byte[] encrypt = encryptedId.trim().getBytes();

		byte[] origin = new byte[encrypt.length];

		for (int i = 0; i < encrypt.length; i++) {
			byte e = encrypt[i];
			origin[i] = (byte) (e ^ 0x63);
			origin[i] = (byte) (origin[i] ^ (encryptKey >>> 8));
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
		for (int i = 0; i < timestr.length(); i = i + 2) {
			String pare = timestr.substring(i, i + 2);
			asc = Integer.valueOf(pare, 16);
			System.out.printf("%s = %d \n", pare, asc);
			if (i > 1) {
				temp = asc ^ keyBytes[keyIndex];
				if (keyIndex < (key.length() - 1)) {
					keyIndex++;
				} else {
					keyIndex = 0;
				}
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

		String HH = timeStr.substring(9, 11);
		int hour = Integer.parseInt(HH);
		hour = hour - 8;
		String newHH = nf.format(hour);

		String dateStr = timeStr.substring(0, 8);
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

		if (sb.lastIndexOf(",") != -1) {
			sb.deleteCharAt(sb.lastIndexOf(","));
		} else {
			sb.append("1");
		}
		return sb.toString();

	}

	public static void main(String[] args) {
	}
}
