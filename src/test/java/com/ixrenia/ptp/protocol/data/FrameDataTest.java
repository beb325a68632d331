package com.ixrenia.ptp.protocol.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import com.alrilix.pigeon.util.Util;
import com.ixrenia.ptp.protocol.InvalidDataFormatException;

/** Device records decode from their bytes into data classes and encode back to the same bytes. */
class FrameDataTest {

	private static byte[] bytes(int... v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++) {
			b[i] = (byte) v[i];
		}
		return b;
	}

	@Test
	void pigeonRecordDecodesAndEncodesBack() throws Exception {
		// card number 20260001 (BCD, F-padded), chip ring 0A1B2C3D4E5F, female, iris 2, colour 5
		byte[] record = bytes(0x20, 0x26, 0x00, 0x01, 0xFF, 0xFF, 0xFF, 0xFF,
				0x0A, 0x1B, 0x2C, 0x3D, 0x4E, 0x5F, 0xFF, 0xFF, 0x01, 0x02, 0x05);
		PigeonBaseInfo info = PigeonBaseInfo.parsePigeonBaseInfo(record);
		assertEquals("20260001", info.getCardNumber());
		assertEquals("0A1B2C3D4E5F", info.getRFID());
		assertEquals(PigeonGender.FEMALE, info.getFeature().getGender());
		assertEquals(5, info.getFeature().getColor());
		assertArrayEquals(record, info.getBytes());
	}

	@Test
	void deviceTimeIsBcd() throws Exception {
		DeviceTime t = DeviceTime.parseDeviceTime(bytes(0x26, 0x05, 0x17, 0x08, 0x30, 0x15, 0x07, 0x00, 0x00));
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(t.getValue());
		assertEquals(2026, c.get(Calendar.YEAR));
		assertEquals(Calendar.MAY, c.get(Calendar.MONTH));
		assertEquals(17, c.get(Calendar.DAY_OF_MONTH));
		assertEquals(8, c.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, c.get(Calendar.MINUTE));
		assertEquals(15, c.get(Calendar.SECOND));
		assertEquals(7, c.get(Calendar.MILLISECOND));
		assertArrayEquals(bytes(0x26, 0x05, 0x17, 0x08, 0x30, 0x15, 0x07, 0x00),
				java.util.Arrays.copyOf(t.getBytes(), 8));
	}

	/** What the program writes to a clock reads back whole: milliseconds, the full version, a race header with unset times. */
	@Test
	void writtenRecordsReadBackWhole() throws Exception {
		Calendar c = Calendar.getInstance();
		c.set(2026, Calendar.MAY, 17, 8, 30, 15);
		c.set(Calendar.MILLISECOND, 500);
		assertEquals(c.getTimeInMillis(), DeviceTime.parseDeviceTime(new DeviceTime(c).getBytes()).getValue());

		assertEquals("FV2 1.0B02", DeviceVersion.parseVersion(new DeviceVersion("FF2  ", "FV2 1.0B02").getbytes()).getVersion());

		Calendar zero = Calendar.getInstance();
		zero.setTimeInMillis(0);
		RaceEventInfoHead head = new RaceEventInfoHead("202600151010", "0102030405060708", EventEnable.EVENT_EN,
				new DeviceTime(zero), new DeviceTime(zero), 0, 5, SMSState.SMS_EN, new byte[2]);
		assertEquals(5, RaceEventInfoHead.parseRaceEventInfoHead(head.getBytes()).getTotalCards());
	}

	/** The time an FABC clock is set to counts the days of the wall clock, in summer time too. */
	@Test
	void clockDaySerialFollowsTheWallClock() {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Bucharest"));
		try {
			Calendar c = Calendar.getInstance();
			c.clear();
			c.set(2026, Calendar.JULY, 1, 0, 30, 0);
			assertEquals(46204 + 0.5 / 24, Util.CalendarToDouble(c), 1e-6);
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	void recordWithoutCardNumberIsRejected() {
		byte[] record = bytes(0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
				0x0A, 0x1B, 0x2C, 0x3D, 0x4E, 0x5F, 0xFF, 0xFF, 0x00, 0x00, 0x00);
		assertThrows(InvalidDataFormatException.class, () -> PigeonBaseInfo.parsePigeonBaseInfo(record));
	}
}
