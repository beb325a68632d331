/*
 * Checked exception with no message or cause, since only the implicit no-argument constructor
 * exists.
 */
package com.alrilix.pigeon.device.cardreader;

public class DuplicateWriteCardException extends Exception {
	
	/**
	 * 串号
	 */
	private static final long serialVersionUID = 1L;

}
