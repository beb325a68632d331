/*
 * Splits a 24-byte connect reply into a 12-byte CPU id, an 8-byte random value and a 4-byte
 * trailing buffer, and prints each as spaced upper-case hex.
 */
package com.ixrenia.ptp.protocol.data;

import com.ixrenia.ptp.protocol.BinaryUtil;

public class ConnectResponse {

	public static final int SIZE= 24;

	private byte[] cpuId = null;
	private byte[] rnd = null;
	private byte[] tmpBuff = null;

	public ConnectResponse(byte[] cpuId, byte[] rnd, byte[] tmpBuff){
		this.cpuId = cpuId;
		this.rnd = rnd;
		this.tmpBuff = tmpBuff;
	}

	public byte[] getCpuId() {
		return cpuId;
	}

	public byte[] getRnd() {
		return rnd;
	}

	public byte[] getTmpBuff() {
		return tmpBuff;
	}

	public static ConnectResponse parseConnectResponse(byte[] binary){

		int p=0;
		int cpuStart = p ;
		p+=12;
		// p advances before each slice, so the offsets passed are 0 to 12, 12 to 20 and 20 to 24.
		byte[] cpuId =  BinaryUtil.getSubArray(binary, cpuStart, p);

		int rndStart = p;
		p+=8;
		byte[] rnd = BinaryUtil.getSubArray(binary, rndStart, p);

		int tmpStart =  p;
		p+=4;
		byte[] tmpBuff = BinaryUtil.getSubArray(binary, tmpStart, p);

		return new ConnectResponse(cpuId, rnd, tmpBuff);
	}

	@Override
	public String toString(){
		return "[ConnectResponse: " 
				+ "[CPU: " + byteArray2String(cpuId) + "]"
				+ "[rnd: " + byteArray2String(rnd) +"]" 
				+ "[tmpBuff: " + byteArray2String(tmpBuff) + "]]";
	}

	private String byteArray2String(byte[] bytes){
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			// OR-ing with 0xFFFFFF00 forces eight hex digits, so substring(6) keeps a zero-padded
			// pair: 0x05 gives ffffff05, then 05.
			sb.append(Integer.toHexString(bytes[i]&0x000000FF|0xFFFFFF00).substring(6));
			sb.append(" ");
		}
		return sb.toString().toUpperCase();
	}
}
