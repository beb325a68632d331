/*
 * Wraps the device's one-byte acknowledgement, where 0xAA means success and any other byte is
 * shown as an error code.
 */
package com.ixrenia.ptp.protocol.data;

import com.ixrenia.ptp.protocol.InvalidDataFormatException;

public class DeviceAcknowledge {

	private static final byte SUCCESS = (byte) 0xAA;
	private byte success;

	private DeviceAcknowledge(byte success) {
		this.success = success;
	}

	public static DeviceAcknowledge parseAck(byte[] ackBytes)
			throws InvalidDataFormatException {
		if (ackBytes.length != 1) {
			throw new InvalidDataFormatException("invalid acknowledge response");
		}
		return new DeviceAcknowledge(ackBytes[0]);
	}

	public boolean isSuccessed() {
		return (SUCCESS & 0x00FF) == (success & 0x00FF);
	}

	public String getDeviceErrorCode() {
		// The byte is sign-extended, so 0x05 prints as 0x5 and 0x80 as 0xffffff80.
		return "0x" + Integer.toHexString(success);
	}

	public String toString() {
		return isSuccessed() ? "OK" : "ERROR";
	}
}
