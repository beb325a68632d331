package com.alrilix.pigeon.service.local;

/**
 * Thrown by the data service when the remote service or the database fails or refuses a call.
 */
public class DataAccessException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataAccessException() {
		super();
	}

	public DataAccessException(String message) {
		super(message);
	}

	/**
	 * The underlying failure becomes the cause, so its stack trace is kept.
	 */
	public DataAccessException(Throwable cause) {
		super(cause);
	}
}
