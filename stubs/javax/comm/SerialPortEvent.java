/*
 * Stand-in for the javax.comm API (Java Communications API), which no package registry serves:
 * only the members this project calls, handing each call on to jSerialComm.
 */
package javax.comm;

import java.util.EventObject;

/**
 * An event of a serial port. The types are compile-time constants because callers use them as case
 * labels.
 */
public class SerialPortEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public static final int DATA_AVAILABLE = 1;
	public static final int OUTPUT_BUFFER_EMPTY = 2;
	public static final int CTS = 3;
	public static final int DSR = 4;
	public static final int RI = 5;
	public static final int CD = 6;
	public static final int OE = 7;
	public static final int PE = 8;
	public static final int FE = 9;
	public static final int BI = 10;

	private final int eventType;

	public SerialPortEvent(SerialPort source, int eventType) {
		super(source);
		this.eventType = eventType;
	}

	public int getEventType() {
		return eventType;
	}
}
