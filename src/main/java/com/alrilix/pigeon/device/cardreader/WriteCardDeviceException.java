package com.alrilix.pigeon.device.cardreader;

import com.alrilix.pigeon.device.DeviceException;

/**
 * 写卡设备异常
 */
public class WriteCardDeviceException extends DeviceException {

	/**
	 * 串号
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 构造函数
	 */
	public WriteCardDeviceException() {
		// The run loop treats this exception as non-fatal: it shows a write-failure message and
		// keeps reading.
		super();
	}

	/**
	 * 构造函数
	 * 
	 * @param message
	 *            简述
	 * @param cause
	 *            原因
	 */
	public WriteCardDeviceException(String message, Throwable cause) {
		// Each constructor passes straight to the matching DeviceException constructor.
		super(message, cause);
	}

	/**
	 * 构造函数
	 * 
	 * @param message
	 *            简述
	 */
	public WriteCardDeviceException(String message) {
		super(message);
	}

	/**
	 * 构造函数
	 * 
	 * @param cause
	 *            原因
	 */
	public WriteCardDeviceException(Throwable cause) {
		super(cause);
	}

}
