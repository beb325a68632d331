/*
 * Extends the generic device connection with what the application reads from and writes to a
 * pigeon clock: its time, its settings, treadles, formatting, log entries and time sync. Every
 * clock operation declared here throws DeviceException on failure, whereas connect and testOnline
 * report their outcome as a boolean.
 */
package com.alrilix.pigeon.device.pigeonclock;

import com.alrilix.pigeon.device.DeviceException;
import com.alrilix.pigeon.device.IDeviceConnection;

import java.util.Calendar;

public interface IPigeonClockConnection extends IDeviceConnection {
	Calendar getPigeonClockTime() throws DeviceException;

	PigeonClockSetting getPigeonClockSettings() throws DeviceException;

	void setPigeonClockSettings(PigeonClockSetting setting) throws DeviceException;

	String getTreadle() throws DeviceException;

	void formatPigeonClock(String seed) throws DeviceException;

	void setTreadle(int color, String treadle) throws DeviceException;

	int getPigeonClockLogCount() throws DeviceException;

	String getPigeonClockLogs(int index) throws DeviceException;

	@Override
	boolean connect(String port);

	@Override
	boolean testOnline();

	public static class InvalidTimeDeltaException extends Exception {
		private static final long serialVersionUID = 1L;

		public InvalidTimeDeltaException(String text) {
			super(text);
		}
	}

	public void syncTime(Calendar calendar) throws DeviceException;
}
