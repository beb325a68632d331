/*
 * Decodes one 34-byte log record made of a little-endian position, a LogType ordinal, a DeviceTime
 * block and the 22-byte LogEntry text. Each part is sliced out in turn and handed to its own
 * type's parser. toString joins the parts as "[time] [type] message".
 */
package com.ixrenia.ptp.protocol.data;

import com.ixrenia.ptp.protocol.BinaryUtil;
import com.ixrenia.ptp.protocol.InvalidDataFormatException;

/**
 * 日志信息
 * 
 * 
 */
public class LogInfo {
	public static final int SIZE = 34;
	private Position pos;
	private LogType logType;
	private DeviceTime logTime;
	private LogEntry logEntry;

	public LogInfo(Position pos, LogType logType, DeviceTime logTime, LogEntry logEntry) {
		super();
		this.pos = pos;
		this.logType = logType;
		this.logTime = logTime;
		this.logEntry = logEntry;
	}

	public static LogInfo parseLogInfo(byte[] binary) throws InvalidDataFormatException {
		if (binary.length != SIZE) {
			throw new InvalidDataFormatException("length of log info bytes should be " + " " + SIZE);
		}
		int i = 0;
		// The low byte comes first, so bytes 0x05, 0x01 give position 0x0105 = 261.
		int lo = binary[i++] & 0xFF;
		int hi = binary[i++] & 0xFF;
		Position pos = new Position((hi << 8) + lo);
		int ordinal = binary[i++] & 0xFF;
		LogType logType = null;
		// An ordinal with no matching LogType leaves logType null, which toString prints as empty.
		for (LogType type : LogType.values()) {
			if (type.ordinal() == ordinal) {
				logType = type;
				break;
			}
		}
		int timeStart = i;
		i += DeviceTime.SIZE;
		DeviceTime deviceTime = DeviceTime.parseDeviceTime(BinaryUtil.getSubArray(binary
			, timeStart, i));
		int entryStart = i;
		i += LogEntry.SIZE;
		LogEntry entry = LogEntry.parseLogEntry(BinaryUtil.getSubArray(binary, entryStart, i));
		return new LogInfo(pos, logType, deviceTime, entry);
	}

	@Override
	public String toString() {
		// A null part prints as an empty string instead of failing.
		String tm = this.logTime == null ? "" : this.logTime.toString();
		String type = this.logType == null ? "" : this.logType.toString();
		String entry = this.logEntry == null ? "" : this.logEntry.getLogMessage();
		return String.format("[%1$s] [%2$s] %3$s", tm, type, entry);
	}
}
