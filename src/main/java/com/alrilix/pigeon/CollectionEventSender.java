/*
 * Announces that a pigeon was added to or removed from a race's collection by broadcasting a UDP
 * datagram to the port the listener binds. The payload is "+" or "-" followed by the race id and
 * the pigeon id, encoded with the platform default charset. A fresh socket is opened and closed
 * for each message, and send failures are printed, not rethrown.
 */
package com.alrilix.pigeon;

import com.alrilix.pigeon.entity.EntityFactory;
import com.alrilix.pigeon.entity.RacingPigeon;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.UUID;

public class CollectionEventSender {
	/**
	 * Must equal the listener's port for broadcasts to be received.
	 */
	public static final int COLLECTION_LISTENER_PORT = 30000;
	
	public void add(RacingPigeon p) {
		try {
			// The listener reads characters 1 to 36 of this text as the race id and keeps at most
			// 73 bytes.
			String raceId = "+" + p.getRaceId() + p.getId();
			byte[] buf = raceId.getBytes();
			// The limited broadcast address reaches listeners on the local network segment only.
			InetAddress address = InetAddress.getByName("255.255.255.255");
			int port = COLLECTION_LISTENER_PORT;
			DatagramPacket dataGramPacket = new DatagramPacket(buf, buf.length,
					address, port);
			DatagramSocket socket = new DatagramSocket();
			socket.send(dataGramPacket);
			socket.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	public void remove(RacingPigeon p) {
		try {
			String raceId = "-" + p.getRaceId() + p.getId();
			byte[] buf = raceId.getBytes();
			InetAddress address = InetAddress.getByName("255.255.255.255");
			int port = COLLECTION_LISTENER_PORT;
			DatagramPacket dataGramPacket = new DatagramPacket(buf, buf.length,
					address, port);
			DatagramSocket socket = new DatagramSocket();
			socket.send(dataGramPacket);
			socket.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	public static void main(String[] args) {
		CollectionEventSender sender = new CollectionEventSender();
		
		for(int i=0; i<10; i++) {
			RacingPigeon p = (RacingPigeon) EntityFactory.getNewObject(RacingPigeon.class);
			p.setRaceId(UUID.randomUUID().toString().toUpperCase());
			// This second call replaces the random id, so the ten packets carry race ids 14080600
			// through 14080609.
			p.setRaceId("1408060" + i);
			sender.add(p);
		}
	}
	
}
