/*
 * Converts a member number and an organisation number to and from an 8-byte block, 4 bytes each,
 * using BinaryUtil's numeric-string conversions. parseMemberCode rejects any other length, and
 * getBytes reverses it.
 */
package com.ixrenia.ptp.protocol.data;

import com.ixrenia.ptp.protocol.BinaryUtil;
import com.ixrenia.ptp.protocol.InvalidDataFormatException;

/**
 * 会员号及组织号
 * 
 * 
 */
public class MemberCode {
	public static final int SIZE = 8;
	private String memberNo;
	private String orgNo;

	/**
	 * Lets parseMemberCode fill the fields after building an empty instance.
	 */
	private MemberCode() {
	};

	public MemberCode(String memberNo, String orgNo) {
		this.memberNo = memberNo;
		this.orgNo = orgNo;
	}

	public String getMemberNo() {
		return memberNo;
	}

	public String getOrgNo() {
		return orgNo;
	}

	public static MemberCode parseMemberCode(byte[] memberCode) throws InvalidDataFormatException {
		if (memberCode.length != SIZE) {
			throw new InvalidDataFormatException("length of memberCode bytes should be " + SIZE);
		}
		MemberCode mc = new MemberCode();
		// Member bytes are 0 to 3 and organisation bytes are 4 to 7.
		mc.memberNo = BinaryUtil.bytes2NumericString(BinaryUtil.getSubArray(memberCode, 0, 4));
		mc.orgNo = BinaryUtil.bytes2NumericString(BinaryUtil.getSubArray(memberCode, 4, 8));
		return mc;
	}

	public byte[] getBytes() {
		byte[] tmp = BinaryUtil.createBlankArray(SIZE);
		// Both numbers must be non-null and convert to at least 4 bytes. Only the first 4 of each
		// are copied, so all 8 bytes of the blank array are overwritten.
		byte[] mn = BinaryUtil.numericStringToBytes(this.memberNo);
		byte[] on = BinaryUtil.numericStringToBytes(orgNo);
		for (int i = 0; i < 4; i++) {
			tmp[i] = mn[i];
		}
		for (int i = 0; i < 4; i++) {
			tmp[i + 4] = on[i];
		}
		return tmp;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		return sb.append("[MemberCode:[Member Id: ").append(this.memberNo).append("] [Org Id: ")
			.append(this.orgNo).append("]]").toString();
	}

	/**
	 * Prints the encoded bytes of a sample code, then parses them back and prints the result.
	 */
	public static void main(String[] args) {
		MemberCode mc = new MemberCode("12345678", "87654321");
		for (int i = 0; i < 8; i++) {
			System.out.printf("%x ", mc.getBytes()[i]);
		}
		try {
			mc = MemberCode.parseMemberCode(mc.getBytes());
			System.out.println(mc);
		} catch (InvalidDataFormatException e) {
			e.printStackTrace();
		}
	}
}
