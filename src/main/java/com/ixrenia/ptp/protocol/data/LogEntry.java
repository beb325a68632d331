/*
 * Wraps the 22-byte text part of a log record, decoded by BinaryUtil.bytes2String, and reports a
 * null message as an empty string.
 */
package com.ixrenia.ptp.protocol.data;

import com.ixrenia.ptp.protocol.BinaryUtil;

/**
 * 日志记录
 * 
 * 
 */
public class LogEntry {
	public static final int SIZE = 22;
	private String log;

	public LogEntry(String log) {
		super();
		this.log = log;
	}

	public static LogEntry parseLogEntry(byte[] binary) {
		return new LogEntry(BinaryUtil.bytes2String(binary));
	}

	public String getLogMessage() {
		return log == null ? "" : log;
	}
}
