package com.alrilix.pigeon.device;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import com.ixrenia.ptp.protocol.FrameType;
import com.ixrenia.ptp.protocol.PGDataFrame;
import com.ixrenia.ptp.protocol.PGPacket2;

/**
 * A serial line to a device: a socat pseudo-terminal pair. The program opens one end under a
 * Windows port name (mapped by the javax.comm property), the test plays the device on the other.
 */
public final class SerialLine implements AutoCloseable {

	private final Process socat;
	private final String name;
	public final InputStream in;
	public final OutputStream out;
	/** Frame types of the requests served, in order. */
	public final List<Integer> requests = new ArrayList<Integer>();

	public SerialLine(String portName) throws IOException {
		name = portName;
		socat = new ProcessBuilder("socat", "-d", "-d", "pty,raw,echo=0", "pty,raw,echo=0").redirectErrorStream(true)
				.start();
		BufferedReader r = new BufferedReader(new InputStreamReader(socat.getInputStream()));
		List<String> paths = new ArrayList<String>();
		while (paths.size() < 2) {
			String line = r.readLine();
			if (line == null) {
				throw new IOException("socat gave no pty");
			}
			if (line.contains("PTY is ")) {
				paths.add(line.substring(line.indexOf("PTY is ") + 7).trim());
			}
		}
		Thread drain = new Thread(() -> {
			try {
				while (r.readLine() != null) {
				}
			} catch (IOException e) {
			}
		});
		drain.setDaemon(true);
		drain.start();
		System.setProperty("javax.comm." + portName, paths.get(0));
		in = new FileInputStream(paths.get(1));
		out = new FileOutputStream(paths.get(1));
	}

	/**
	 * Plays a device that speaks the packets of com.ixrenia.ptp (0xFA, encode flag, escaped frame
	 * and check byte, 0xF5; the codec stand-in keeps bytes as they are): for each request the
	 * answer gives the payload of the acknowledging frame (type + 1; a connect confirm or a time
	 * set is answered by a time confirm), or null for no answer.
	 */
	public void serveFrames(BiFunction<Integer, byte[], byte[]> answer) {
		Thread t = new Thread(() -> {
			try {
				while (true) {
					byte[] data = readPacket();
					int type = data[9] & 0xFF;
					int len = (data[10] & 0xFF) | (data[11] & 0xFF) << 8;
					byte[] payload = java.util.Arrays.copyOfRange(data, 12, 12 + len);
					synchronized (requests) {
						requests.add(type);
					}
					byte[] reply = answer.apply(type, payload);
					if (reply != null) {
						int ack = type == FrameType.CMD_USB_CONNECT_CONFIRM.getValue() || type == FrameType.CMD_USB_TIME_SET.getValue()
								? FrameType.CMD_USB_TIME_CONFIRM.getValue() : type + 1;
						out.write(packet(ack, reply));
						out.flush();
					}
				}
			} catch (IOException e) {
				// line closed
			}
		}, "device on " + name);
		t.setDaemon(true);
		t.start();
	}

	/** The unescaped frame of the next packet. */
	private byte[] readPacket() throws IOException {
		int b;
		while ((b = in.read()) != 0xFA) {
			if (b < 0) {
				throw new IOException("closed");
			}
		}
		in.read(); // encode flag
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		while ((b = in.read()) != 0xF5) {
			if (b < 0) {
				throw new IOException("closed");
			}
			data.write(b == 0xFC ? in.read() ^ 0x20 : b);
		}
		return data.toByteArray();
	}

	public static byte[] packet(int frameType, byte[] payload) {
		PGDataFrame df = new PGDataFrame(PGDataFrame.DEVICE, PGDataFrame.HOST, 0, 0, 0);
		for (FrameType t : FrameType.values()) {
			if (t.getValue() == frameType) {
				df.setFrameType(t);
			}
		}
		df.setDataLength(payload.length);
		df.setFrameData(payload);
		return new PGPacket2(df, false).getBytes(new byte[8]);
	}

	public int count(int frameType) {
		synchronized (requests) {
			return (int) requests.stream().filter(t -> t == frameType).count();
		}
	}

	@Override
	public void close() throws IOException {
		System.clearProperty("javax.comm." + name);
		socat.destroy();
		in.close();
		out.close();
	}
}
