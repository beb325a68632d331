package com.alrilix.pigeon.action;

/**
 * Thrown by IAction.perform when an action cannot be completed; wraps whatever stopped it, errors included.
 */
public class ActionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ActionException() {
		super();
	}

	public ActionException(String message) {
		super(message);
	}

	/**
	 * Per Throwable, the message becomes the cause's toString.
	 */
	public ActionException(Throwable cause) {
		super(cause);
	}
}
