/*
 * Encodes a server endpoint as 8 bytes: portA big-endian, four address octets, then portB, also
 * big-endian. getPort and setPort act on portB only, and portA is set only through the
 * constructor.
 */
package com.ixrenia.ptp.protocol.data;

public class LocalEthernetServerAddress implements IServerAddress {
	public static final int SIZE = 8; // bytes
	private int portA;
	private int[] ip = new int[4];
	private int portB;

	public LocalEthernetServerAddress(int portA, int[] ip, int portB) {
		super();
		this.portA = portA;
		this.ip = ip;
		this.portB = portB;
	}

	public int[] getIp() {
		return ip;
	}

	public void setIp(int[] ip) {
		this.ip = ip;
	}

	public int getPort() {
		return portB;
	}

	public void setPort(int port) {
		this.portB = port;
	}

	public byte[] getBytes() {
		int p = 0;
		byte[] b = new byte[SIZE]; // bytes
		// Example: port 8383 = 0x20BF is written as 0x20 then 0xBF.
		int lo = portA & 255;// Low Bit
		int hi = (portA & 65280) >>> 8;// High Bit
		b[p++] = (byte) hi;
		b[p++] = (byte) lo;
		// ip must have exactly 4 entries for the block to fill exactly 8 bytes, and each entry is
		// cut to its low 8 bits.
		for (int i = 0; i < this.ip.length; i++) {
			b[p++] = (byte) (ip[i] & 0xFF);
		}
		// portA goes before the address, portB after it.
		lo = portB & 255;// Low Bit
		hi = (portB & 65280) >>> 8;// High Bit
		b[p++] = (byte) hi;
		b[p++] = (byte) lo;
		return b;
	}

	@Override
	public int getSize() {
		return SIZE;
	}
}
