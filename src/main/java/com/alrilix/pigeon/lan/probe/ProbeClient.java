/*
 * Sends each line read from standard input as one UDP datagram to the host in the first argument,
 * on the port in the second argument or 8888 by default, until input ends.
 */
package com.alrilix.pigeon.lan.probe;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class ProbeClient {

	private static final int DEFAULT_PORT = 8888;

	private static final int BUFFER_LENGTH = 2048;

	public static void main(String args[]) throws Exception {

		if(args.length < 1) {
			System.out.printf("Usage: java %s host [port]\n", ProbeClient.class.getCanonicalName());
			System.exit(0);
		}

		int port = DEFAULT_PORT;
		if (args.length > 1) {
			port = Integer.parseInt(args[1]);
		}

		DatagramSocket aSocket = null;

		try {
			aSocket = new DatagramSocket();
			InetAddress serverAddress = InetAddress.getByName(args[0]);
			
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			String line = "";
			while(line != null) {
				line = in.readLine();
				
				// A return on end of input still runs the finally block, which closes the socket.
				if(line == null) return;
				
				// Encoded with the platform default charset; an empty line sends a zero-length
				// datagram.
				byte [] buffer = line.getBytes();
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length, serverAddress, port);
				aSocket.send(packet);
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
