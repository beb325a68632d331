/*
 * Checked exception raised by assembly when the clock is not adjusted and time synchronization is
 * forced.
 */
package com.alrilix.pigeon;

public class ClockSyncException extends Exception {

	private static final long serialVersionUID = 1L;

	public ClockSyncException() {
		super();
	}

	public ClockSyncException(String message, Throwable cause) {
		super(message, cause);
	}

	public ClockSyncException(String message) {
		super(message);
	}

	public ClockSyncException(Throwable cause) {
		super(cause);
	}
	
}
