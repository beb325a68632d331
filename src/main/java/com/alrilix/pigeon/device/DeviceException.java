package com.alrilix.pigeon.device;

/**
 * Thrown when a device (clock, card reader, antenna pad) cannot be reached or refuses a command.
 */
public class DeviceException extends Exception {

	private static final long serialVersionUID = 1L;

	public DeviceException() {
		super();
	}

	public DeviceException(String message) {
		super(message);
	}

	public DeviceException(Throwable cause) {
		super(cause);
	}

	/**
	 * Carries its own message together with the cause. The cause-only constructor takes its
	 * message from the cause's text.
	 */
	public DeviceException(String message, Throwable cause) {
		super(message, cause);
	}
}
