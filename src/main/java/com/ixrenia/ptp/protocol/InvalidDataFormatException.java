package com.ixrenia.ptp.protocol;

/**
 * Thrown by the parseXxx(byte[]) methods when bytes received from a device do not form the
 * expected packet, frame or data object.
 */
public class InvalidDataFormatException extends Exception {
	/**
	 * Fixed id; the exception holds no state beyond its message.
	 */
	private static final long serialVersionUID = 1L;

	public InvalidDataFormatException(String message) {
		super(message);
	}
}
