/*
 * A DeviceException subtype whose four constructors only pass any message and cause up to the
 * parent, so callers can catch it separately.
 */
package com.alrilix.pigeon.device;

public class WriteCardDeviceException extends DeviceException {
	private static final long serialVersionUID = 1L;

	public WriteCardDeviceException() {
		super();
	}

	public WriteCardDeviceException(String message, Throwable cause) {
		super(message, cause);
	}

	public WriteCardDeviceException(String message) {
		super(message);
	}

	public WriteCardDeviceException(Throwable cause) {
		super(cause);
	}
}
