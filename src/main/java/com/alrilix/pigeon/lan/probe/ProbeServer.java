/*
 * Listens for UDP datagrams on the port given as the first argument, or 8888 by default, and
 * prints each one's sender address and text, looping until a socket error ends it.
 */
package com.alrilix.pigeon.lan.probe;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class ProbeServer {

	private static final int DEFAULT_PORT = 8888;

	private static final int BUFFER_LENGTH = 2048;

	public static void main(String args[]) {
		int port = DEFAULT_PORT;

		if (args.length > 0) {
			port = Integer.parseInt(args[0]);
		}

		byte[] buffer = new byte[BUFFER_LENGTH];

		DatagramSocket aSocket = null;
		String ip = "";
		try {
			aSocket = new DatagramSocket(port);
			System.out.printf("CollectPipe listening on port %d...\n", port);
			while (true) {
				// A fresh packet each pass allows the full 2048 bytes again; longer datagrams are
				// cut to that size.
				DatagramPacket request = new DatagramPacket(buffer, buffer.length);
				aSocket.receive(request);

				InetAddress address = request.getAddress();
				try {
					ip = address.getHostAddress();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				// Decodes only the bytes received this time, so leftovers from a longer earlier
				// datagram are not shown.
				String message = new String(buffer, 0, request.getLength());
				System.out.println(ip + ": " + message);
			}
		}
		catch (SocketException e) {
			System.out.println("Socket: " + e.getMessage());
		}
		catch (IOException e) {
			System.out.println("IO: " + e.getMessage());
		}
		finally {
			if (aSocket != null) {
				aSocket.close();
			}
		}
	}
}
