package com.ixrenia.ptp.protocol.data;

/**
 * Upload server given as a numeric IPv4 address. It is sent with the same
 * CMD_USB_SYS_NET_SERVER_IP_SET request as LocalServerAddress, so it keeps that 32-byte layout
 * (port length, port digits, address length, address text) with the address written as
 * "a.b.c.d" (inferred: the device's layout for this request is only known from
 * LocalServerAddress).
 */
public class ServerAddress extends LocalServerAddress implements IServerAddress {

	public ServerAddress(int[] ip, int port) {
		// Needs at least four elements. Values are written as they are, and no 0..255 range is
		// checked.
		super(ip[0] + "." + ip[1] + "." + ip[2] + "." + ip[3], port);
	}
}
