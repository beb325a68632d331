/*
 * Stand-in for the javax.comm API (Java Communications API), which no package registry serves:
 * only the members this project calls, handing each call on to jSerialComm.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

import com.fazecast.jSerialComm.SerialPortDataListener;

/**
 * An open serial port over a jSerialComm port. The constants keep the javax.comm values, which
 * callers also pass as literals.
 */
public class SerialPort extends CommPort {
	public static final int DATABITS_8 = 8;
	public static final int STOPBITS_1 = 1;
	public static final int STOPBITS_2 = 2;
	public static final int STOPBITS_1_5 = 3;
	public static final int PARITY_NONE = 0;
	public static final int FLOWCONTROL_NONE = 0;

	private final CommPortIdentifier identifier;
	private final com.fazecast.jSerialComm.SerialPort device;
	private volatile SerialPortEventListener listener;
	private volatile boolean notifyData;
	private boolean closed;

	SerialPort(CommPortIdentifier identifier, com.fazecast.jSerialComm.SerialPort device) {
		this.identifier = identifier;
		this.device = device;
		// Reads wait for at least one byte and writes wait until done, as javax.comm streams do
		// without a receive timeout.
		device.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING
				| com.fazecast.jSerialComm.SerialPort.TIMEOUT_WRITE_BLOCKING, 0, 0);
	}

	public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity)
			throws UnsupportedCommOperationException {
		// jSerialComm numbers 1.5 and 2 stop bits the other way round; data bits and the parity
		// codes (none, odd, even, mark, space) are the same numbers in both.
		int stop;
		switch (stopBits) {
		case STOPBITS_1:
			stop = com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT;
			break;
		case STOPBITS_2:
			stop = com.fazecast.jSerialComm.SerialPort.TWO_STOP_BITS;
			break;
		case STOPBITS_1_5:
			stop = com.fazecast.jSerialComm.SerialPort.ONE_POINT_FIVE_STOP_BITS;
			break;
		default:
			throw new UnsupportedCommOperationException("stop bits " + stopBits);
		}
		if (dataBits < 5 || dataBits > 8 || parity < 0 || parity > 4
				|| !device.setComPortParameters(baudRate, dataBits, stop, parity)) {
			throw new UnsupportedCommOperationException(
					"cannot set " + baudRate + "/" + dataBits + "/" + stopBits + "/" + parity + " on " + device.getSystemPortPath());
		}
	}

	public void setFlowControlMode(int flowcontrol) throws UnsupportedCommOperationException {
		// javax.comm bits: 1 RTS/CTS in, 2 RTS/CTS out, 4 XON/XOFF in, 8 XON/XOFF out.
		int flow = com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_DISABLED;
		if ((flowcontrol & 1) != 0)
			flow |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_RTS_ENABLED;
		if ((flowcontrol & 2) != 0)
			flow |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_CTS_ENABLED;
		if ((flowcontrol & 4) != 0)
			flow |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED;
		if ((flowcontrol & 8) != 0)
			flow |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED;
		if ((flowcontrol & ~15) != 0 || !device.setFlowControl(flow)) {
			throw new UnsupportedCommOperationException("flow control " + flowcontrol);
		}
	}

	public InputStream getInputStream() throws IOException {
		if (!device.isOpen())
			throw new IOException("port closed");
		return device.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		if (!device.isOpen())
			throw new IOException("port closed");
		return device.getOutputStream();
	}

	/**
	 * Registers the one listener a port may have; it hears DATA_AVAILABLE while
	 * {@link #notifyOnDataAvailable(boolean)} is on.
	 */
	public synchronized void addEventListener(SerialPortEventListener lsnr) throws TooManyListenersException {
		if (listener != null)
			throw new TooManyListenersException();
		listener = lsnr;
		// Only DATA_AVAILABLE is ever passed on; javax.comm also sends the other event types once
		// their notifyOn methods are turned on.
		device.addDataListener(new SerialPortDataListener() {
			public int getListeningEvents() {
				return com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
			}

			public void serialEvent(com.fazecast.jSerialComm.SerialPortEvent event) {
				SerialPortEventListener l = listener;
				if (notifyData && l != null)
					l.serialEvent(new SerialPortEvent(SerialPort.this, SerialPortEvent.DATA_AVAILABLE));
			}
		});
	}

	public synchronized void removeEventListener() {
		if (listener != null) {
			listener = null;
			device.removeDataListener();
		}
	}

	public void notifyOnDataAvailable(boolean enable) {
		notifyData = enable;
	}

	public void close() {
		synchronized (this) {
			if (closed)
				return;
			closed = true;
		}
		removeEventListener();
		// jSerialComm's close discards what the other end has not taken yet. A real port has sent
		// it all by then (its writes drain); a pseudo-terminal has nothing to drain, so its peer
		// gets a moment to read the last bytes, which javax.comm's close hands on.
		if (device.getSystemPortPath().startsWith("/dev/pts/")) {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		device.closePort();
		identifier.release();
	}
}
