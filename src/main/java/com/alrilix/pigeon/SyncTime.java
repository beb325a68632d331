package com.alrilix.pigeon;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.logging.Logger;

/**
 * Reads how far the local clock is off from a network time server, with one SNTP (RFC 4330)
 * query over UDP. The server is the setting "time_server": a host name or address, optionally
 * followed by ":port" (default pool.ntp.org, port 123). Every address of the host is asked in
 * turn until one answers.
 */
public class SyncTime {

	private static final Logger log = Logger.getLogger(SyncTime.class.getName());

	private static final int NTP_PORT = 123;
	private static final int TIMEOUT = 3000;
	private static final int PACKET_SIZE = 48;
	/** Offsets of the timestamps in an NTP packet. */
	private static final int ORIGINATE = 24;
	private static final int RECEIVE = 32;
	private static final int TRANSMIT = 40;
	/** Seconds from 1900-01-01, where NTP time starts, to 1970-01-01. */
	private static final long SECONDS_1900_TO_1970 = 2208988800L;

	/**
	 * Network time minus local time in milliseconds, or Long.MAX_VALUE when no server answered.
	 */
	public Long getNetTimeDrift() {
		String server = Config.getInstance().getProperty("time_server", "pool.ntp.org").trim();
		String host = server;
		int port = NTP_PORT;
		// Only a single colon splits off a port, so an IPv6 literal such as "::1" is taken whole
		// as the host. A non-numeric port throws NumberFormatException out of this method.
		int colon = server.lastIndexOf(':');
		if (colon > 0 && server.indexOf(':') == colon) {
			host = server.substring(0, colon);
			port = Integer.parseInt(server.substring(colon + 1));
		}
		try {
			// An unknown host raises UnknownHostException, which is an IOException and is logged
			// below.
			for (InetAddress address : InetAddress.getAllByName(host)) {
				Long drift = query(address, port);
				if (drift != null) {
					return drift;
				}
			}
		} catch (IOException e) {
			log.info("time server " + server + " unknown: " + e);
		}
		// This is a sentinel rather than null, so callers must test for Long.MAX_VALUE before
		// using the drift.
		return Long.MAX_VALUE;
	}

	/**
	 * Null when the server does not answer in time or answers with no usable time.
	 */
	private Long query(InetAddress address, int port) {
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			socket.setSoTimeout(TIMEOUT);
			byte[] request = new byte[PACKET_SIZE];
			// leap indicator 0, version 3, mode 3 (client)
			request[0] = 0x1B;
			long t1 = System.currentTimeMillis();
			// The server copies this transmit timestamp into its originate field, and the reply
			// check below compares the two byte for byte.
			writeTimestamp(request, TRANSMIT, t1);
			socket.send(new DatagramPacket(request, PACKET_SIZE, address, port));

			byte[] reply = new byte[PACKET_SIZE];
			DatagramPacket packet = new DatagramPacket(reply, PACKET_SIZE);
			socket.receive(packet);
			long t4 = System.currentTimeMillis();

			int mode = reply[0] & 0x7;
			int stratum = reply[1] & 0xFF;
			// a server reply (mode 4) that answers our request; stratum 0 is a refusal
			if (packet.getLength() < PACKET_SIZE || mode != 4 || stratum == 0
					|| !Arrays.equals(Arrays.copyOfRange(reply, ORIGINATE, ORIGINATE + 8),
							Arrays.copyOfRange(request, TRANSMIT, TRANSMIT + 8))) {
				log.info("unusable answer from time server " + address);
				return null;
			}
			long t2 = readTimestamp(reply, RECEIVE);
			long t3 = readTimestamp(reply, TRANSMIT);
			// SNTP offset: with t1 = 1000, t2 = 1600, t3 = 1610 and t4 = 1020, the offset is (600
			// + 590) / 2 = 595 ms.
			return Long.valueOf(((t2 - t1) + (t3 - t4)) / 2);
		} catch (IOException e) {
			log.info("no answer from time server " + address + ": " + e);
			return null;
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
	}

	/** Java milliseconds to a 64-bit NTP timestamp (seconds, then 32 bits of fraction). */
	private static void writeTimestamp(byte[] buf, int offset, long millis) {
		long seconds = millis / 1000 + SECONDS_1900_TO_1970;
		// Scales milliseconds to 2^32 units per second, so 500 ms gives 0x80000000.
		long fraction = (millis % 1000) * 0x100000000L / 1000;
		for (int i = 0; i < 4; i++) {
			// Big-endian, top byte first.
			buf[offset + i] = (byte) (seconds >>> (24 - 8 * i));
			buf[offset + 4 + i] = (byte) (fraction >>> (24 - 8 * i));
		}
	}

	/** A 64-bit NTP timestamp to Java milliseconds. */
	private static long readTimestamp(byte[] buf, int offset) {
		long seconds = 0;
		long fraction = 0;
		for (int i = 0; i < 4; i++) {
			seconds = (seconds << 8) | (buf[offset + i] & 0xFF);
			fraction = (fraction << 8) | (buf[offset + 4 + i] & 0xFF);
		}
		// RFC 4330: with the top bit clear the time is in era 1, from 2036 on
		if ((seconds & 0x80000000L) == 0) {
			seconds += 0x100000000L;
		}
		// The reverse of writeTimestamp: a fraction of 0x80000000 gives 500 ms.
		return (seconds - SECONDS_1900_TO_1970) * 1000 + fraction * 1000 / 0x100000000L;
	}
}
