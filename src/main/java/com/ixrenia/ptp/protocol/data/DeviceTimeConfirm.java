/*
 * Pairs a validity byte with a device time in a 10-byte block, and parses the time only when that
 * byte is 0xAA.
 */
package com.ixrenia.ptp.protocol.data;

import com.ixrenia.ptp.protocol.BinaryUtil;
import com.ixrenia.ptp.protocol.InvalidDataFormatException;

public class DeviceTimeConfirm {
	
	public static final int SIZE = 10;	
	public static final int TIME_VALID =0xAA;
	
	private int isValid;
	private DeviceTime deviceTime;
	
	public DeviceTimeConfirm(int isValid, DeviceTime deviceTime){
		this.isValid = isValid;
		this.deviceTime = deviceTime;
	}

	public DeviceTime getDeviceTime() {
		return deviceTime;
	}
	
	public boolean isValid(){
		return (isValid&0x00FF) == TIME_VALID;
	}
	
	public byte[] getBytes(){
		byte[] b = new byte[SIZE];
		b[0] = (byte) isValid;
		// An unset time returns an empty array, which leaves bytes 1 to 9 at zero.
		byte[] tmp = deviceTime.getBytes();
		for (int i = 0; i < tmp.length; i++) {
			b[i+1] = tmp[i];
		}		
		return b;
	}
	
	public static DeviceTimeConfirm parseDeviceTimeConfirm(byte[] binary)
			throws InvalidDataFormatException {

		// The byte is sign-extended here, so the comparisons mask it back to 0..255; toString
		// prints 0xAA as ffffffaa.
		int isValid = binary[0];
		DeviceTime deviceTime = null;
		if ((isValid & 0x00FF) == TIME_VALID) {
			// Bytes 1 to 9 hold the time; otherwise deviceTime stays null.
			deviceTime = DeviceTime.parseDeviceTime(BinaryUtil.getSubArray(
					binary, 1, 10));
		}
		return new DeviceTimeConfirm(isValid, deviceTime);
	}
	
	@Override
	public String toString(){
		return "[DeviceTimeConfirm ["
		+ "is valid: " + Integer.toHexString(isValid) 
		+ "][device time: " + deviceTime + "]]";
	}
}
