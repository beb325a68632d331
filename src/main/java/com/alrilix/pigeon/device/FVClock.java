/*
 * Wraps the native fvclock library, loaded once when the class initializes, to drive a clock
 * device over a serial port. open stores a native handle in hPort, and the other instance methods
 * pass that handle to a private native call. The native calls signal failure with a negative
 * number, null, false or Integer.MAX_VALUE, which the public methods turn into DeviceException.
 * Callers open, then connect with a device key, then read or set id, version, time and time zone
 * offset, then close, as main does.
 */
package com.alrilix.pigeon.device;

import java.util.Date;

public class FVClock {

	/**
	 * default device key
	 */
	private final static String DEFAULT_DEVICE_KEY = "010010";

	private String portName = null;
	/**
	 * Native handle: 0 before open, then whatever the library returned, which is negative on
	 * failure.
	 */
	private long hPort;
	private String initKey = DEFAULT_DEVICE_KEY;
	static {
	    System.loadLibrary("fvclock");
	}

	public void setInitKey(String initKey) {
		this.initKey = initKey;
	}

	public FVClock(String portName) {
		this.portName = portName;
	}
	public FVClock() {

	}
	/**
	 * open the device port
	 * @throws DeviceException
	 */
	public void open() throws DeviceException {
		// A positive handle makes repeat calls no-ops, while a negative one from a failed open
		// lets the call try again.
		if(hPort > 0) return;
		hPort = open(portName);
		// The negative handle is reported as the error number, e.g. -2 gives "errno = -2".
		if(hPort < 0) throw new DeviceException(String.format("can't open pigeon clock on port: %s, errno = %d", portName, hPort));
	}

	public void connect(String initKey, boolean force) throws DeviceException {
		// On a failed connect, force calls setDeviceKey with this key and retries connect once;
		// without force it throws at once.
		if(!connect(hPort, initKey)){
			if(force){
				if(!setDeviceKey(hPort, initKey)){
					throw new DeviceException(String.format("can't update pigeon clock initial key with: %s", initKey));
				}
				if(!connect(hPort, initKey)){
					throw new DeviceException(String.format("can't connect pigeon clock with new device key: %s", initKey));
				}
			}else{
				throw new DeviceException(String.format("can't connect pigeon clock with device key: %s", initKey));
			}
		}else{
			System.out.printf("Connected with init key : %s\n", initKey);
		}
	}

	/**
	 * close the device port
	 */
	public void close() {
		close(hPort);
	}

	/**
	 * read the device id from the port
	 * @return
	 * @throws DeviceException
	 */
	public String getDeviceId() throws DeviceException {
		String devId = getDeviceId(hPort);
		if( devId == null) throw new DeviceException("Failed to read device id");
		return devId;
	}

	/**
	 * read the device version from the port
	 * @return
	 * @throws DeviceException
	 */
	public String getDeviceVersion() throws DeviceException {
		String version = getDeviceVersion(hPort);
		if(version == null) throw new DeviceException("Failed to read device version");
		return version;
	}

	/**
	 * get device time from the port
	 * @return
	 * @throws DeviceException
	 */
	public Date getDeviceTime() throws DeviceException {
		long tm = getDeviceTime(hPort);
		// The native call returns epoch milliseconds, or a negative value on failure.
		if(tm < 0) throw new DeviceException("Failed to read device time");
		return new Date(tm);
	}

	/**
	 * set device time
	 * @param tm
	 * @throws DeviceException
	 */
	public void setDeviceTime(Date tm) throws DeviceException {
		// A null time is ignored rather than sent.
		if(tm == null) return;
		if(!setDeviceTime(hPort, tm.getTime())) throw new DeviceException("Failed to set device time");
	}

	/**
	 * get device time zone offset from the port
	 * @return
	 * @throws DeviceException
	 */
	public int getDeviceTimeZoneOffset() throws DeviceException {
		int tzOffset = getDeviceTimeZoneOffset(hPort);
		// Integer.MAX_VALUE is the failure sentinel, so that offset can never be returned.
		if(tzOffset == Integer.MAX_VALUE) throw new DeviceException("Failed to read device time zone offset");
		return tzOffset;
	}

	/**
	 * set device time zone offset
	 * @param tzOffset
	 * @throws DeviceException
	 */
	public void setDeviceTimeZoneOffset(int tzOffset) throws DeviceException{
		if(!setDeviceTimeZoneOffset(hPort, tzOffset)) throw new DeviceException("Failed to set device time zone offset");
	}


	private native long open(String portName);
	private native boolean connect(long hPort, String initKey);
	private native boolean setDeviceKey(long hPort, String initKey);
	private native void close(long hPort);
	private native String getDeviceId(long hPort);
	private native String getDeviceVersion(long hPort);
	private native long getDeviceTime(long hPort);
	private native boolean setDeviceTime(long hPort, long time);
	private native int getDeviceTimeZoneOffset(long hPort);
	private native boolean setDeviceTimeZoneOffset(long hPort, int tzOffset);
	/**
	 * Unlike the private natives, these take no port handle.
	 */
	public native boolean beep(int time, int interval);
	public native String encryptDeviceId(String deviceId);

	/**
	 * This main method is for testing
	 * @param argv
	 */
	public static void main(String[] argv){
		if(argv.length < 1){
			// The escaped text prints as \\.\COM10, the Windows device path form needed for ports
			// above COM9.
			System.out.println("Usage: FVClock [serial name], e.g. FVClock COM9\n for COM10 and consequences, use \\\\.\\COM10");
			return;
		}
		FVClock clock = new FVClock(argv[0]);
		String initKey = DEFAULT_DEVICE_KEY;
		clock.setInitKey(initKey);
		try {
			clock.open();
			// force is true, so a device that rejects the default key gets setDeviceKey with it
			// before a second connect.
			clock.connect(initKey, true);
			String version = clock.getDeviceVersion();
			String deviceId = clock.getDeviceId();
			String idEncrypted = clock.encryptDeviceId(deviceId);
			Date tm = clock.getDeviceTime();
			int tzOffset = clock.getDeviceTimeZoneOffset();
			clock.close();
			System.out.println(String.format("Device version\t: %s\nDevice id\t\t: %s\t(%s)\nDevice time\t\t: %s\nTime zone\t\t: %d\n", version, deviceId, idEncrypted, tm, tzOffset));
		} catch (DeviceException e) {
			e.printStackTrace();
		}
	}
}
