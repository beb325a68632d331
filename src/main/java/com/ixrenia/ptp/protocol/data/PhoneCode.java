/*
 * Converts a phone code string to and from a 16-byte length-prefixed block. Byte 0 holds the
 * character count, and each following byte holds the low 8 bits of one character, so "123" becomes
 * 3, '1', '2', '3' followed by blank bytes.
 */
package com.ixrenia.ptp.protocol.data;

import com.ixrenia.ptp.protocol.BinaryUtil;

/**
 * phone code.
 * 
 */
public class PhoneCode {
    public static final int SIZE = 16;
	private String phoneCode = "";

	public PhoneCode(String phoneCode) {
		if (phoneCode == null)
			this.phoneCode = "";
		else
			this.phoneCode = phoneCode;
	}

	public String getPhoneCode() {
		return this.phoneCode;
	}

	public static PhoneCode parsePhoneCode(byte[] phoneCodeBytes) {

		StringBuffer sb = new StringBuffer();
		// The count is read as a signed byte, and a zero count yields an empty code.
		int len = phoneCodeBytes[0];
		if (len == 0)
			return new PhoneCode(sb.toString());

		for (int i = 0; i < len; i++) {
			sb.append((char) phoneCodeBytes[i + 1]);
		}

		return new PhoneCode(sb.toString());

	}

	public byte[] getBytes() {
        byte[] b = BinaryUtil.createBlankArray(SIZE);
		int len = phoneCode.trim().length();

		b[0] = (byte) len;

		for (int i = 0; i < len; i++) {
			b[i + 1] = (byte) this.phoneCode.charAt(i);
		}

		return b;
	}

	public String toString(){
        return "[phone code: " + this.phoneCode + "]";
    }
}
