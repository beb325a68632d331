package com.alrilix.pigeon;

/**
 * Invalid race ring:<br/>
 * 
 * This exception gets thrown when a wrong race ring is detected.
 *
 */
public class InvalidRaceRingException extends Exception {
	/**
	 * Checked exception for a race ring that fails validation.
	 */
	private static final long serialVersionUID = 1L;

	public InvalidRaceRingException() {
		super();
	}

	public InvalidRaceRingException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidRaceRingException(String message) {
		super(message);
	}

	public InvalidRaceRingException(Throwable cause) {
		super(cause);
	}

}
