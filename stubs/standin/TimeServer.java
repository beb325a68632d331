/*
 * Stand-in for the network time server that the clock asks (setting "time_server", host:port):
 * an SNTP server (RFC 4330) on loopback. It answers each request with its own clock, which runs a
 * set offset ahead of this machine's clock.
 */
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class TimeServer extends Thread {

	private static final long SECONDS_1900_TO_1970 = 2208988800L;

	private final DatagramSocket socket;
	private volatile long offset;

	public TimeServer(long offsetMillis) throws SocketException {
		super("SNTP time server");
		setDaemon(true);
		socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		offset = offsetMillis;
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	/** How far this server's clock runs ahead of the machine's, in milliseconds. */
	public void setOffset(long offsetMillis) {
		offset = offsetMillis;
	}

	@Override
	public void run() {
		byte[] buf = new byte[48];
		while (!socket.isClosed()) {
			try {
				DatagramPacket request = new DatagramPacket(buf, buf.length);
				socket.receive(request);
				long received = System.currentTimeMillis() + offset;
				if (request.getLength() < 48 || (buf[0] & 7) != 3) {
					continue; // not a client request
				}
				byte[] reply = new byte[48];
				reply[0] = (byte) ((buf[0] & 0x38) | 4); // leap 0, the client's version, mode 4 (server)
				reply[1] = 1; // stratum 1: a primary reference
				reply[2] = buf[2];
				reply[3] = (byte) -10;
				System.arraycopy("LOCL".getBytes("US-ASCII"), 0, reply, 12, 4);
				// The reference timestamp here is the receive time, unlike a real SNTP server,
				// which gives the time its clock was last set.
				timestamp(reply, 16, received);
				System.arraycopy(buf, 40, reply, 24, 8); // originate: the client's transmit time
				timestamp(reply, 32, received);
				timestamp(reply, 40, System.currentTimeMillis() + offset);
				socket.send(new DatagramPacket(reply, 48, request.getSocketAddress()));
			} catch (IOException e) {
				// closed, or a lost datagram: the client asks again
			}
		}
	}

	public void close() {
		socket.close();
	}

	/** Java milliseconds as an NTP timestamp: seconds since 1900, then 32 bits of fraction. */
	private static void timestamp(byte[] b, int at, long millis) {
		long seconds = millis / 1000 + SECONDS_1900_TO_1970;
		long fraction = (millis % 1000) * 0x100000000L / 1000;
		for (int i = 0; i < 4; i++) {
			b[at + i] = (byte) (seconds >>> (24 - 8 * i));
			b[at + 4 + i] = (byte) (fraction >>> (24 - 8 * i));
		}
	}
}
