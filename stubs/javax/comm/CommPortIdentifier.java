/*
 * Stand-in for the javax.comm API (Java Communications API), which no package registry serves:
 * only the members this project calls, handing each call on to jSerialComm.
 */
package javax.comm;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.fazecast.jSerialComm.SerialPortInvalidPortException;

/**
 * Names a serial port. The program uses Windows names ("COM1".."COMn"); a name reaches a device
 * through the system property <code>javax.comm.NAME</code> (for example
 * <code>-Djavax.comm.COM3=/dev/ttyUSB0</code>), read at each lookup. A name that is already a path
 * (starts with "/") is used as it is, and a name given to {@link #addPortName} stands for itself.
 */
public class CommPortIdentifier {
	public static final int PORT_SERIAL = 1;

	private static final Map<String, CommPortIdentifier> identifiers = new HashMap<String, CommPortIdentifier>();
	private static final Set<String> addedNames = new HashSet<String>();

	private final String name;
	private final String path;
	private final com.fazecast.jSerialComm.SerialPort device;
	private boolean open;
	private String owner;

	private CommPortIdentifier(String name, String path, com.fazecast.jSerialComm.SerialPort device) {
		this.name = name;
		this.path = path;
		this.device = device;
	}

	public static synchronized CommPortIdentifier getPortIdentifier(String portName) throws NoSuchPortException {
		// "\\.\COM12" is the Windows device path of COM12: both names reach the same device
		String path = System.getProperty("javax.comm." + (portName.startsWith("\\\\.\\") ? portName.substring(4) : portName));
		if (path == null && (portName.startsWith("/") || addedNames.contains(portName))) {
			path = portName;
		}
		if (path == null) {
			throw new NoSuchPortException("no device set for port " + portName + " (system property javax.comm." + portName + ")");
		}
		CommPortIdentifier id = identifiers.get(portName);
		if (id == null || !id.path.equals(path)) {
			com.fazecast.jSerialComm.SerialPort device;
			try {
				device = com.fazecast.jSerialComm.SerialPort.getCommPort(path);
			} catch (SerialPortInvalidPortException e) {
				throw new NoSuchPortException("no device " + path + " for port " + portName + ": " + e.getMessage());
			}
			id = new CommPortIdentifier(portName, path, device);
			identifiers.put(portName, id);
		}
		return id;
	}

	public static synchronized void addPortName(String portName, int portType, CommDriver driver) {
		// portType and driver are ignored here; javax.comm registers the name with that driver,
		// which then opens the port.
		addedNames.add(portName);
	}

	public synchronized String getCurrentOwner() {
		return open ? owner : null;
	}

	/**
	 * Opens the port, waiting up to <code>timeout</code> ms for an owner that holds it to close it.
	 */
	public synchronized CommPort open(String appName, int timeout) throws PortInUseException {
		long end = System.currentTimeMillis() + timeout;
		// Only a close by the owner in this JVM ends the wait; unlike javax.comm, no ownership
		// listener is told that the port is being requested.
		while (open) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				throw new PortInUseException(name + " is in use by " + owner);
			}
			try {
				wait(left);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new PortInUseException(name + " is in use by " + owner);
			}
		}
		if (!device.openPort()) {
			throw new PortInUseException("cannot open " + name + " at " + path);
		}
		open = true;
		owner = appName;
		return new SerialPort(this, device);
	}

	synchronized void release() {
		open = false;
		owner = null;
		notifyAll();
	}
}
