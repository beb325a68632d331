package com.alrilix.pigeon.util;

import java.io.File;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Identifiers of this machine as Linux reports them. Values that cannot be read are returned as
 * an empty string, never made up.
 */
public class HardWareUtils {

	/**
	 * The machine id of the systemd/D-Bus installation, which stays the same across runs; when
	 * there is none, the MAC address of the first non-loopback interface in upper-case hex.
	 */
	public static String getHostId() {
		// The sources are tried in this order; on a machine with several of them, changing the
		// order changes the returned id.
		String id = readFirstLine("/etc/machine-id");
		if (id.length() == 0) {
			id = readFirstLine("/var/lib/dbus/machine-id");
		}
		if (id.length() == 0) {
			id = getFirstMac();
		}
		return id;
	}

	/**
	 * The "Serial" line of /proc/cpuinfo (ARM boards have one), otherwise its first "model name".
	 */
	public static String getCPUSerial() {
		String model = "";
		try {
			// A Serial line wins even when it comes after the model name lines.
			for (String line : Files.readAllLines(new File("/proc/cpuinfo").toPath(), StandardCharsets.UTF_8)) {
				int colon = line.indexOf(':');
				if (colon < 0) {
					continue;
				}
				String key = line.substring(0, colon).trim();
				if ("Serial".equals(key)) {
					return line.substring(colon + 1).trim();
				}
				// Only the first model name is kept, because the file lists one per core.
				if ("model name".equals(key) && model.length() == 0) {
					model = line.substring(colon + 1).trim();
				}
			}
		} catch (IOException e) {
			// no /proc: not Linux
		}
		// The result is empty when neither a Serial nor a model name line is found.
		return model;
	}

	/**
	 * The board serial from DMI; readable by root only on most systems.
	 */
	public static String getMotherboardSN() {
		return readFirstLine("/sys/class/dmi/id/board_serial");
	}

	/**
	 * The serial (or world-wide id) of the first disk in /sys/block. Linux has no drive letters,
	 * so the drive argument (the Windows system drive "c") is not used.
	 */
	public static String getHardDiskSN(String drive) {
		// list returns null when /sys/block is missing or unreadable.
		String[] disks = new File("/sys/block").list();
		if (disks == null) {
			return "";
		}
		// Sorted so the same disk is chosen on every run; "nvme0n1" sorts before "sda".
		Arrays.sort(disks);
		for (String disk : disks) {
			// Loop, RAM, device-mapper, optical, md RAID, floppy and network block devices are
			// skipped.
			if (disk.matches("(loop|ram|zram|dm-|sr|md|fd|nbd).*")) {
				continue;
			}
			for (String attr : new String[] { "device/serial", "serial", "wwid", "device/wwid" }) {
				String sn = readFirstLine("/sys/block/" + disk + "/" + attr);
				if (sn.length() > 0) {
					return sn;
				}
			}
			// Only the first real disk is tried; when it has no serial, the result is empty and
			// later disks are never read.
			return "";
		}
		return "";
	}

	private static String readFirstLine(String path) {
		try {
			List<String> lines = Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8);
			// An empty file gives an empty string; trim drops stray spaces.
			return lines.isEmpty() ? "" : lines.get(0).trim();
		} catch (IOException e) {
			return "";
		}
	}

	private static String getFirstMac() {
		try {
			List<NetworkInterface> nics = Collections.list(NetworkInterface.getNetworkInterfaces());
			// by interface index, so the same interface is picked on every run
			nics.sort(Comparator.comparingInt(NetworkInterface::getIndex));
			for (NetworkInterface nic : nics) {
				byte[] mac = nic.getHardwareAddress();
				// Interfaces without a hardware address, such as tunnels, are skipped.
				if (nic.isLoopback() || mac == null || mac.length == 0) {
					continue;
				}
				StringBuilder sb = new StringBuilder();
				for (byte b : mac) {
					// The mask gives 0..255, so every byte is exactly two digits and 0x0A prints
					// as "0A"; a 6-byte MAC gives 12 characters with no separators.
					sb.append(String.format("%02X", b & 0xFF));
				}
				return sb.toString();
			}
		} catch (SocketException e) {
			// no interfaces readable
		}
		return "";
	}
}
