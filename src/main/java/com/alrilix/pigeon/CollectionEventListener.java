/*
 * Listens for UDP datagrams on a fixed port in its own thread and, when one names the race
 * currently being collected, refreshes the title board's collected-pigeon total from the data
 * service. Each datagram is decoded to text and dropped if the same text was already seen in the
 * current burst; otherwise its race id is parsed out. The seen-set is emptied whenever more than
 * 30 seconds pass between two datagrams. close sets a flag that the loop checks only after each
 * datagram is received.
 */
package com.alrilix.pigeon;

import com.alrilix.pigeon.control.TitleCounter;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.service.local.ServiceFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

public class CollectionEventListener extends Thread {
	public static final int COLLECTION_LISTENER_PORT = 30000;
	/**
	 * Receive buffer size: longer datagrams are cut to this many bytes, and the race id is read
	 * from characters 1 to 36.
	 */
	public static final int PACKET_LEN = 73;
	
	private boolean stop = false;
	/**
	 * Text of datagrams already handled in the current burst, used to skip repeats.
	 */
	private Set<String> messages;
	private long lastMessageTime = 0;
	
	
	public CollectionEventListener(String label)
	{
		super(label);
		messages = new HashSet<String>();
	}
	
	public void close() {
		this.stop = true;
	}
	
	public void run() {

		try {
			long messageTime = 0;
			DatagramSocket server = new DatagramSocket(new InetSocketAddress(COLLECTION_LISTENER_PORT));
			byte[] bs = new byte[PACKET_LEN];
			DatagramPacket data = new DatagramPacket(bs, bs.length);
			String content = "";
			String operand = "";
		    String raceId = "";
			while (!stop) {
				// Reset the length on every pass, since receive shrinks it to the size of the
				// previous datagram.
				data.setLength(bs.length);
				server.receive(data);
				content = new String(data.getData(), data.getOffset(), data.getLength());
				messageTime = System.currentTimeMillis();
				// The gap is measured from the previous datagram, not the first. Datagrams at 0 s,
				// 20 s and 45 s never clear the set, while one at 80 s (35 s after 45 s) does.
				if(messageTime - lastMessageTime > 1000 * 30) {
					if(messages.size() > 0) {
						messages.clear();					
					}
				}
				lastMessageTime = messageTime;
				System.out.println(content);
				// Matching is on the exact text, so "+" and "-" messages for the same ids are
				// tracked separately.
				if(messages.contains(content))
					continue;
				messages.add(content);

				operand = content.substring(0, 1);
				raceId = new String(content.substring(1, 37));
				
			    Race race = ServiceFactory.getService().getRace(raceId);
			    
			    // Only a race matching the one in collection updates the counter. The total is
			    // recounted from storage rather than adjusted by the message.
			    if(race != null && Context.getCollectionRace().getId().equals(race.getId())){
			    	TitleCounter titleCounter = Application.getTitleBoard().getTitleCounter();
			    	if(titleCounter != null && !titleCounter.isDisposed()){
			    		long collectionTotal = ServiceFactory.getService().countTotalCollectedPigeonsOfRace(race.getId());
			    		titleCounter.updateTotal(collectionTotal);
			    	}
			    }
				
				
			}
			server.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) {
		new CollectionEventListener("server").start();
	}
}
