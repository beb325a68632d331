package com.alrilix.pigeon.message;

/**
 * Indicates a duplicated home record is received.
 *
 */
public class DuplicatedHomeRecordException extends Exception {
	
	/**
	 * Thrown when a pigeon already has a valid home time.
	 */
	public DuplicatedHomeRecordException(String message) {
		super(message);
	}

}
