/*
 * Holds a device time as epoch milliseconds and converts it to and from the device's nine-byte
 * form through a Calendar in the default time zone. A value of 0 means unset, and both getBytes
 * and toString give empty results for it.
 */
package com.ixrenia.ptp.protocol.data;

import com.ixrenia.ptp.protocol.BinaryUtil;
import com.ixrenia.ptp.protocol.InvalidDataFormatException;

import java.util.Calendar;

public class DeviceTime {

	public static final int SIZE = 9;
	private final static int CENTURY = 21;

	private long value;

	private DeviceTime() {
	}

	public DeviceTime(Calendar tm) {
		this.value = tm.getTimeInMillis();
	}

	/**
	 * Nine bytes, BCD except milliseconds: year since 2000, month, day, hour, minute, second, two binary millisecond bytes,
	 * then weekday with Sunday as 0. A value of 0 gives an empty array.
	 */
	public byte[] getBytes() {
		if (this.value == 0) {
			return new byte[0];
		}

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(value);

		byte[] b = new byte[SIZE];
		b[0] = BinaryUtil.bcdEncode(cal.get(Calendar.YEAR) - 2000);
		b[1] = BinaryUtil.bcdEncode(cal.get(Calendar.MONTH) + 1);
		b[2] = BinaryUtil.bcdEncode(cal.get(Calendar.DAY_OF_MONTH));
		b[3] = BinaryUtil.bcdEncode(cal.get(Calendar.HOUR_OF_DAY));
		b[4] = BinaryUtil.bcdEncode(cal.get(Calendar.MINUTE));
		b[5] = BinaryUtil.bcdEncode(cal.get(Calendar.SECOND));
		// Milliseconds (0..999) are split into a low and a high byte, stored as plain binary
		// as parsing reads them back.
		b[6] = (byte) (cal.get(Calendar.MILLISECOND) & 0xFF);
		// Example: 500 ms is 0x01F4, so b[6] is 0xF4 and b[7] is 0x01.
		b[7] = (byte) (cal.get(Calendar.MILLISECOND) >>> 8);
		// Calendar numbers Sunday as 1, so subtracting 1 gives Sunday 0 through Saturday 6.
		b[8] = BinaryUtil.bcdEncode(cal.get(Calendar.DAY_OF_WEEK) - 1);

		return b;
	}

	public static DeviceTime parseDeviceTime(byte[] dataObjectBytes)
			throws InvalidDataFormatException {
		// Only null is rejected here; the array must still hold at least eight bytes, and the
		// weekday byte is ignored.
		if (dataObjectBytes == null) {
			throw new InvalidDataFormatException("invalid device time data.");
		}

		// The year byte counts from 2000, matching getBytes.
		int year = 2000 + BinaryUtil.bcdDecode(dataObjectBytes[0]);
		int month = BinaryUtil.bcdDecode(dataObjectBytes[1]);
		int day = BinaryUtil.bcdDecode(dataObjectBytes[2]);
		int hour = BinaryUtil.bcdDecode(dataObjectBytes[3]);
		int minute = BinaryUtil.bcdDecode(dataObjectBytes[4]);
		int second = BinaryUtil.bcdDecode(dataObjectBytes[5]);

		int lo = dataObjectBytes[6] & 0x00FF;
		int hi = dataObjectBytes[7] & 0x00FF;
		int ms = ((hi & 0xFF) << 8 | (lo & 0xFF));

		Calendar c = Calendar.getInstance();
		// Starting from epoch clears every field inherited from the current time before the date
		// fields and the millisecond are set.
		c.setTimeInMillis(0);
		// The device month is 1-based, while Calendar's is 0-based.
		c.set(year, month - 1, day, hour, minute, second);
		c.set(Calendar.MILLISECOND, ms);

		DeviceTime tm = new DeviceTime();
		tm.value = c.getTimeInMillis();
		return tm;
	}

	public long getValue() {
		return value;
	}

	public int size() {
		return SIZE;
	}

	@Override
	public String toString() {
		if (value == 0) {
			return "";
		}

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(value);

		StringBuffer sb = new StringBuffer();
		sb.append(cal.get(Calendar.YEAR)).append("-");
		sb.append(cal.get(Calendar.MONTH) + 1).append("-");
		sb.append(cal.get(Calendar.DAY_OF_MONTH)).append(" ");
		sb.append(cal.get(Calendar.HOUR_OF_DAY)).append(":");
		sb.append(cal.get(Calendar.MINUTE)).append(":");
		sb.append(cal.get(Calendar.SECOND)).append(".");
		sb.append(cal.get(Calendar.MILLISECOND));

		return sb.toString();
	}
}
