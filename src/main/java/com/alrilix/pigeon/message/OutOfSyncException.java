package com.alrilix.pigeon.message;

/**
 * Indicates out of sync exception, e.g. the race has not been released or
 * the pad reports a home time later than the current time.
 *
 */
public class OutOfSyncException extends Exception {	
	
	/**
	 * The message text names the cause, such as an unreleased race or a future home time.
	 */
	public OutOfSyncException(String message) {
		super(message);
	}

}
