/*
 * Reads a device id reply whose first byte is a state flag and whose remaining bytes BinaryUtil
 * turns into a hex string; isValid requires the flag to be 0xAA.
 */
package com.ixrenia.ptp.protocol.data;

import com.ixrenia.ptp.protocol.BinaryUtil;

public class DeviceId {

	public static final int SIZE = 13;

	private int state;

	private String deviceId;

	public DeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public boolean isValid() {
		return state == 0xAA;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public static DeviceId parseDeviceId(byte[] binary) {
		byte[] devIdbytes = BinaryUtil.getSubArray(binary, 1, binary.length);
		DeviceId id = new DeviceId(BinaryUtil.bytes2HexString(devIdbytes));
		// the first byte is the state flag
		id.state = binary[0] & 0xFF;
		return id;
	}

	public String toString() {
		return "[device id:" + deviceId + "]";
	}

}
