/*
 * Encodes a host and port as a 32-byte block: a length byte of 4, four port digits, a length byte,
 * then the host bytes. Unused bytes are left as 0xFF.
 */
package com.ixrenia.ptp.protocol.data;

public class LocalServerAddress implements IServerAddress {
	public static final int SIZE = 32;
	private final int portLength = 4;// byte
	private String port = "8383";
	private String serverAddress;

	public LocalServerAddress(String serverAddress, int port) {
		super();
		this.serverAddress = serverAddress;
		// The port is stored as its decimal text. getBytes copies exactly 4 chars of it, so the
		// port needs at least four digits, such as 8383.
		this.port=port+"";
	}

	public byte[] getBytes() {
		byte[] b = new byte[SIZE];
		for (int i = 0; i < b.length; i++) {
			b[i] = -1;
		}
		int index = 0;
		b[index++] = (byte) portLength;
		byte[] tmp = port.getBytes();
		for (int i = 0; i < portLength; i++) {
			b[index++] = tmp[i];
		}
		// String.getBytes uses the platform default charset.
		tmp = serverAddress.getBytes();
		int len = tmp.length;
		b[index++] = (byte) (len & 0xFF);
		// An address longer than 26 bytes overflows the 32-byte buffer. The length byte counts
		// encoded bytes, not chars.
		for (int i = 0; i < len; i++) {
			b[index++] = tmp[i];
		}
		return b;
	}

	/**
	 * Example: "server.example" is 14 bytes, so byte 5 is 0x0E, bytes 6 to 19 hold the host and
	 * bytes 20 to 31 stay 0xFF.
	 */
	public static void main(String[] args) {
		LocalServerAddress address=new LocalServerAddress("server.example",8383);
		byte[] b=address.getBytes();
		for (int i = 0; i < b.length; i++) {
			System.out.printf("%X ", b[i]);
		}
		System.out.printf("\n%d ", b.length);
	}
	@Override
	public int getSize() {
		return SIZE;
	}
}
