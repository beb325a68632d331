/*
 * Wraps one native port handle to a pad device, driven through an IFABC object that FABCFactory
 * supplies for the workspace device version. The constructor opens the port, and every later call
 * passes that handle, narrowed to int, to a native device method; close releases it and marks the
 * connection closed. Setup calls report failure as a boolean or a DeviceException. Reader methods
 * copy native out-buffers and out-references into Java values and return null when the native call
 * fails.
 */
package com.alrilix.pigeon.device.antinapad;

import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.device.DeviceException;
import com.alrilix.pigeon.device.IDeviceConnection;
import com.alrilix.pigeon.device.pigeonclock.FABCFactory;
import com.alrilix.pigeon.device.pigeonclock.IFABC;
import com.alrilix.pigeon.device.pigeonclock.PigeonClockPigeon;
import com.alrilix.pigeon.device.pigeonclock.PigeonClockRacingPigeon;
import com.alrilix.pigeon.util.Util;
import com.sun.jna.Native;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;

import java.util.Calendar;

public class AntinaPadConnection  implements IDeviceConnection{

	private IFABC device;
	private PadViewController controller;
	/**
	 * Holds -1 until the constructor stores the handle from IFD_OpenPort; it is kept as a long but
	 * cast to int for each native call.
	 */
	private long hPort = -1;
	/**
	 * Set only by close; no method here checks it before using the handle.
	 */
	private boolean isClosed;
	
	public AntinaPadConnection(String portName) {
		 device = FABCFactory.getInstance().getDevice( Context.getWorkspaceDeviceVersion());
		 // In Java source "\\\\.\\" is the Windows device-namespace prefix, so a port name such as
		 // COM3 becomes \\.\COM3.
		 hPort = device.IFD_OpenPort("\\\\.\\"+portName, "timeout=2000");
		 isClosed = false;
	}
	
	public void close(){
		device.IFD_ClosePort((int) hPort);
		isClosed = true;
	}
	
	public boolean isClosed() {
		return isClosed;
	}

	public void setController(PadViewController controller) {
		this.controller = controller;
	}
	
	public PadViewController getController() {
		return controller;
	}

	public boolean connect(String pass) {
		final boolean connected = device.PG_ConnectEx((int) hPort, pass);
		return  connected;
	}

	/**
	 * Online means the channel query succeeds and at least one of device number or address decodes
	 * non-empty. Native.toString stops at the first zero byte, so an all-zero buffer reads as "",
	 * and a failed query also gives false.
	 */
	public boolean testOnline(){
		final byte[] lpDevNo = new byte[16];
		final byte[] lpAddr = new byte[8];
		if (device.IFD_GetChannelAddr((int) hPort, lpDevNo, lpAddr)) {
			String devNo = Native.toString(lpDevNo);
			String devAddr = Native.toString(lpAddr);
			if("".equals(devNo) && "".equals(devAddr)){
				return false;
			}
		}else{
			return false;
		}
		return true;
	}

	/**
	 * A false result from the device becomes a DeviceException naming the address and handle.
	 */
	public void setDeviceAddress(int index, String address) throws DeviceException {
		final boolean hasSet = device.PGM_SetChannelNo((int) hPort, index, address);
		if(!hasSet){
			throw new DeviceException("cannot set treadle adddress of " + address + " at hPort " + hPort);
		}
	}

	/**
	 * Has no body here, so it never throws.
	 */
	@Override
	public void setEthernetServerAddress() throws DeviceException {
	}

	public void format() throws DeviceException{
		final boolean isSuccess = device.PG_InitDevEx((int) hPort,
				Context.getWorkspaceDevCode());
		if(!isSuccess){
			// The error code is only printed; the exception carries just the handle.
			int error = device.IFD_GetErrCode((int) hPort);
			System.out.printf("error: %d\n", error);
			throw new DeviceException("cannot format pigeon clock/sensor at hPort " + hPort);
		}
	}

	public String getPadNumber() {
		final byte[] lpDevNo = new byte[16];
		final byte[] lpAddr = new byte[8];
		if (device.IFD_GetChannelAddr((int)hPort, lpDevNo, lpAddr)) {
			// The whole 16-byte buffer is decoded with the default charset, not cut at a zero byte
			// as in testOnline, and then trimmed to at most 8 characters.
			String tmp = new String(lpDevNo);
			if(tmp.length() > 8){
				tmp = tmp.substring(0, 8);
			}
			return tmp;
		}
		return null;
	}

	/**
	 * The 64-byte record is parsed at fixed offsets: characters 0 to 11 are the ring number and 24
	 * to 31 the race code. For a 64-character decode, substring(0, 12) gives 12 characters and
	 * substring(24, 32) gives 8. The pigeon attached is a new, empty PigeonClockPigeon.
	 */
	public PigeonClockRacingPigeon readRacingPigeon(int index){
		final byte[] lpCardInfo = new byte[64];
		final DoubleByReference pTime = new DoubleByReference(0);
		final boolean success = device.PGS_GetRaceRecord((int)hPort, index, lpCardInfo, pTime);
		if(success){
			PigeonClockRacingPigeon p = new PigeonClockRacingPigeon();
			String homeRec = new String(lpCardInfo.clone());
			double tm = pTime.getValue();
			PigeonClockPigeon pcp = new PigeonClockPigeon();
			p.setPigeon(pcp);
			p.setRaceCode(homeRec.substring(24, 32));
			p.setRaceRingNumber(homeRec.substring(0, 12));
			p.setHomingTime(Util.DoubleToCalendar(tm));
			return p;
		}
		return null;
	}
	
	public PadState getPadState(){
		// The -1 seeds are never read back, because values are taken only when the query succeeds.
		final IntByReference pDevState = new IntByReference(-1);
		final DoubleByReference pDevTime = new DoubleByReference(-1);;
		final IntByReference pdwRecCount = new IntByReference(-1);;
		final IntByReference pFirstRec = new IntByReference(-1);;
		final boolean success = device.PGS_QueryState((int)hPort, pDevState, pDevTime, pdwRecCount, pFirstRec);
		if(success){
			int devState = pDevState.getValue();
			double devTime = pDevTime.getValue();
			int recCount = pdwRecCount.getValue();
			int firstRec = pFirstRec.getValue();
			return new PadState(devState, devTime, recCount, firstRec);
		}
		return null;
	}
	
	/**
	 * Snapshot of one state query; devTime stays a raw double and becomes a new Calendar on each
	 * getDevTime call.
	 */
	class PadState{
		private int devState;
		private double devTime;
		private int recCount; 
		private int firstRec;
		public PadState(int devState, double devTime, int recCount, int firstRec){
			this.devState = devState;
			this.devTime = devTime;
			this.recCount = recCount;
			this.firstRec = firstRec;
		}
		public int getDevState() {
			return devState;
		}
		public Calendar getDevTime() {
			return Util.DoubleToCalendar(devTime);
		}
		public int getRecCount() {
			return recCount;
		}
		public int getFirstRecIndex(){
			return firstRec;
		}
	}
}
