/*
 * Decodes an 8-byte identifier into a member number and a code, each taken from 4 bytes and
 * written as 8 uppercase hex chars. getCode exposes only the code's first five chars.
 */
package com.ixrenia.ptp.protocol.data;

import com.ixrenia.ptp.protocol.BinaryUtil;

/**
 * 信鸽会员标识：会员号及防伪码
 * 
 * 
 */
public class MemberIdentifier {
	public static final int SIZE = 8;
	private String memberNo;
	private String code;

	public MemberIdentifier(String memberNo, String code) {
		this.memberNo = memberNo;
		this.code = code;
	}

	public String getMemberNo() {
		return memberNo;
	}

	public String getCode() {
		// Example: code bytes 0x12 0x34 0xAB 0x0C give "1234AB0C", returned as "1234A". Null or
		// shorter text yields "".
		if (code == null || code.length() < 5)
			return "";
		return code.substring(0, 5);
	}

	public static MemberIdentifier parseMemberIdentifier(byte[] data) {
		int p = 0;
		
		int memberStart = p;
		p += 4;
		byte[] tmp = BinaryUtil.getSubArray(data, memberStart, p);
		StringBuffer sb = new StringBuffer();
		for (int j = 0; j < tmp.length; j++) {
			// Masking and zero padding keep two chars per byte, so 0x05 becomes "05".
			String tempString = Integer.toHexString(tmp[j] & 0xFF).toUpperCase();
			if (tempString.length() < 2) {
				sb.append('0');
			}
			sb.append(tempString);
		}
		String memberNo = sb.toString();
		sb.delete(0, sb.length());
		int codeStart = p;
		p += 4;
		tmp = BinaryUtil.getSubArray(data, codeStart, p);
		for (int k = 0; k < tmp.length; k++) {
			String tempString = Integer.toHexString(tmp[k] & 0xFF).toUpperCase();
			if (tempString.length() < 2) {
				sb.append('0');
			}
			sb.append(tempString);
		}
		String code = sb.toString();
		return new MemberIdentifier(memberNo, code);
	}

}
