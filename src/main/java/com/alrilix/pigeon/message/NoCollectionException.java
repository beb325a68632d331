package com.alrilix.pigeon.message;

/**
 * Indicates no match record is found for the service message. 
 *
 */
public class NoCollectionException extends Exception {
	
	/**
	 * Thrown when no score or racing pigeon matches the message's chip ring.
	 */
	public NoCollectionException(String message) {
		super(message);
	}
}
