/*
 * Collects the host's non-loopback IPv4 addresses. It walks every network interface and each of
 * that interface's addresses, and keeps those that are neither Inet6Address instances nor
 * loopback. If the interface query throws, the error is printed and the list comes back empty. The
 * main method prints each address it finds.
 */
package com.alrilix.pigeon;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class IPEnumerator {

	public List<InetAddress> enumerate() {
		List<InetAddress> addresses = new ArrayList<InetAddress>();

		try {
			Enumeration<NetworkInterface> interfaceList = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces can return null when the machine has no interfaces. In that
			// case a notice is printed and an empty list is returned.
			if (interfaceList == null) {
				System.out.println("--No interface found--");
			} else {
				while (interfaceList.hasMoreElements()) {
					NetworkInterface iface = interfaceList.nextElement();

					Enumeration<InetAddress> addrList = iface.getInetAddresses();
					while (addrList.hasMoreElements()) {
						InetAddress address = addrList.nextElement();
						// only non-loopback IPv4 addresses
						if (address instanceof InetAddress && !(address instanceof Inet6Address)
								&& !address.isLoopbackAddress()) {
							addresses.add(address);
						}
					}
				}
			}
		} catch (SocketException se) {
			System.out.println("Error getting network interfaces:" + se.getMessage());
			se.printStackTrace();
		}

		return addresses;
	}

	public static void main(String[] args) {
		IPEnumerator e = new IPEnumerator();
		List<InetAddress> adds = e.enumerate();
		for (InetAddress inetAddress : adds) {
			System.out.println(inetAddress);
		}
	}
}
