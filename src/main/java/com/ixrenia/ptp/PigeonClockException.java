/*
 * Checked exception whose four constructors hand an optional message and cause straight to
 * Exception.
 */
package com.ixrenia.ptp;

public class PigeonClockException extends Exception {
	/**
	 * Fixed serialization version, so Java serialization does not compute one from the class
	 * structure.
	 */
	private static final long serialVersionUID = 1L;

	public PigeonClockException() {
	}

	public PigeonClockException(String message) {
		super(message);
	}

	public PigeonClockException(Throwable cause) {
		super(cause);
	}

	public PigeonClockException(String message, Throwable cause) {
		super(message, cause);
	}

}
