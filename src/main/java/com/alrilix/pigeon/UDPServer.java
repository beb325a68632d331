/*
 * Listens for UDP datagrams on port 9876 and, for each one, asks the user in a modal OK/Cancel box
 * whether to go ahead with an update, showing the received text. The receive loop runs on this
 * thread and hands each packet to a five-thread pool. Each task decodes the text and posts the
 * dialog to the SWT display with asyncExec. On OK the reply "OK" is sent back through the same
 * socket to the packet's source address and port.
 */
package com.alrilix.pigeon;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class UDPServer extends Thread {
	DatagramSocket serverSocket;
	ExecutorService exec = Executors.newFixedThreadPool(5);

	private Shell shell;

	public UDPServer(Shell shell) {
		this.shell = shell;
	}

	@Override
	public void run() {
		// Opened lazily on the first pass and reopened after a failure; the null check decides
		// which.
		DatagramSocket serverSocket = null;
		byte[] receiveData = new byte[1024];

		while (true) {
			try {
				if (serverSocket == null) {
					serverSocket = new DatagramSocket(9876);
				}
				DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
				serverSocket.receive(receivePacket);
				if (receivePacket.getData().length > 0) {
					exec.execute(new ShowUpdatePromptTask(serverSocket, receivePacket));
				}
			} catch (IOException e) {
				// drop the broken socket so it is recreated on the next round
				if (serverSocket != null) {
					serverSocket.close();
					serverSocket = null;
				}
				try {
					// The five-second pause keeps a socket that keeps failing to open or receive
					// from spinning the loop.
					Thread.sleep(5000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}

		}
	}

	class ShowUpdatePromptTask implements Runnable {
		private DatagramPacket packet;
		private DatagramSocket serverSocket;

		public ShowUpdatePromptTask(DatagramSocket serverSocket, DatagramPacket receivePacket) {
			this.serverSocket = serverSocket;
			this.packet = receivePacket;
		}

		@Override
		public void run() {
			// Only the first getLength() bytes belong to this datagram; they are decoded with the
			// platform default charset.
			String sentence = new String(packet.getData(), 0, packet.getLength());
			Display display = shell.getDisplay();
			System.out.println("received form client: " + sentence);
			display.asyncExec(new Runnable() {

				@Override
				public void run() {
					MessageBox m = new MessageBox(shell, SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL | SWT.APPLICATION_MODAL);
					m.setMessage(Messages.getString("msg_update_prompt") + "\n" + sentence);
					int result = m.open();
					if (result == SWT.OK) {
						byte[] sendData = new byte[1024];
						InetAddress IPAddress = packet.getAddress();
						int port = packet.getPort();
						// Replaces the 1024-byte buffer, so only the bytes of "OK" are sent.
						sendData = "OK".getBytes();
						DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, IPAddress, port);

						try {
							serverSocket.send(sendPacket);
						} catch (IOException e) {
							e.printStackTrace();
						}

					}

				}

			});
		}

	}

}
