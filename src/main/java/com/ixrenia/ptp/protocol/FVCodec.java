/*
 * Loads the native library "fv" through JNA and exposes four of its functions, each writing its
 * result into a caller-allocated out array. PGPacket passes outgoing frame bytes with a key to
 * func1 and incoming bytes with a key to func2. main runs func3 on three fixed arrays and prints
 * eight bytes in hex.
 */
package com.ixrenia.ptp.protocol;

import com.sun.jna.Library;
import com.sun.jna.Native;

public class FVCodec {
	
	public interface FVCODEC extends Library
	{
		/**
		 * JNA loads the library once, when the interface is first used; an UnsatisfiedLinkError is
		 * thrown if it cannot be found.
		 */
		FVCODEC INSTANCE = (FVCODEC) Native.loadLibrary("fv", FVCODEC.class);
		
		void func1(byte[] out, byte[] input, int length, byte[] key, int keyLength);
		void func2(byte[] out, byte[] input, int length, byte[] key, int keyLength);
		void func3(byte[] out, byte[] in1, int inLen1, byte[] in2, int inLen2, byte[] in3, int inLen3);
		void func4(byte[] out);
	}
	
	public static void main(String[] args) {
		byte[] in1 = new byte[]{0x34, (byte) 0xff, (byte) 0xdb, 0x05, 0x34, 0x57, 0x33, 0x35, 0x27, 0x54, 0x19, 0x43};
		byte[] in2 = new byte[]{(byte) 0xb7, (byte) 0x3f, (byte) 0xa3, 0x11, (byte) 0xd4, (byte) 0x92, 0x03, 0x25};
		byte[] in3 = new byte[]{(byte) 0x00, (byte) 0x81, (byte) 0xff, (byte) 0xff};
		byte[] out = new byte[8];
		FVCODEC.INSTANCE.func3(out, in1, in1.length, in2, in2.length, in3, in3.length);
		for (int i = 0; i < out.length; i++) {
			System.out.printf("%s ", Integer.toHexString(out[i] & 0xff));
		}
		out = new byte[8];
	}

}
