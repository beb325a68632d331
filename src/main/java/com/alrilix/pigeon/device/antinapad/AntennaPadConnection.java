/*
 * Wraps a native pigeon-clock device library, picked by the workspace's device version, around one
 * open serial-port handle. The constructor opens the port. Every other call passes that handle,
 * cast to int, to the library, so close belongs last. Callers connect with a password, then read
 * the pad state, the pad number and single race records. Results come back through byte buffers
 * and JNA by-reference holders and are decoded into strings, calendars and a PadState snapshot. A
 * native failure becomes null, false or a DeviceException.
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

public class AntennaPadConnection implements IDeviceConnection {
	private IFABC device;
	private PadViewController controller ;
	private long hPort = -1;
	private boolean isClosed = false;
	
	public AntennaPadConnection(String portName){
		device = FABCFactory.instance().getDevice(Context.getWorkspaceInfo().getDeviceVersion());
		// The Java literal yields the Windows device-namespace prefix \\.\, so "COM3" is opened as
		// \\.\COM3. The second argument passes a 2000 timeout option as text.
		hPort = device.IFD_OpenPort("\\\\.\\" + portName, "timeout=2000");
		isClosed = false;
	}
	
	public void close(){
		device.IFD_ClosePort((int) hPort);
		isClosed = true;
	}
	
	public boolean isClosed(){
		return isClosed;
	}

	public void setController(PadViewController controller){
		this.controller = controller;
	}
	public PadViewController getController(){
		return this.controller;
	}

	public boolean connect(String pass){
		return device.PG_ConnectEx((int)hPort, pass);
	}

	public boolean testOnline(){
		byte[] lpDevNo = new byte[16];
		byte[] lpAddr = new byte[8];
		
		if(device.IFD_GetChannelAddr((int)hPort, lpDevNo, lpAddr)){
			String devNo = Native.toString(lpDevNo);
			String devAddr = Native.toString(lpAddr);
			// Native.toString stops at the first NUL byte, so an all-NUL buffer gives an empty
			// string. The pad counts as online if either the device number or the address is
			// non-empty.
			return !"".equals(devNo) || !"".equals(devAddr);
		}
		return false;
	}
	
	public void setDeviceAddress(int index, String address) throws DeviceException{
		if(!device.PGM_SetChannelNo((int)hPort, index, address)){
			throw new DeviceException("cannot set treadle address of " + address + " at hPort " + hPort);
		}
	}
	
	public void format() throws DeviceException{
		if(!device.PG_InitDevEx((int)hPort, Context.getWorkspaceInfo().getDeviceCode())){
			int error = device.IFD_GetErrCode((int)hPort);
			throw new DeviceException("cannot format pigeon clock/sensor at hPort " + hPort + " error code: " + error);
		}
	}
	
	String getPadNumber(){
		byte[] lpDevNo = new byte[16];
		byte[] lpAddr = new byte[8];
		if(device.IFD_GetChannelAddr((int)hPort, lpDevNo, lpAddr)){
			// Unlike testOnline, this decodes the whole 16-byte buffer, trailing NULs included, so
			// the result is cut to its first 8 characters.
			String tmp = new String(lpDevNo);
			if(tmp.length() > 8)
				tmp = tmp.substring(0, 8);
			return tmp;
		}
		return null;
	}
	PigeonClockRacingPigeon readRacingPigeon(int index){
		byte[] lpCardInfo = new byte[64];
		DoubleByReference pTime = new DoubleByReference(0);
		
		if(device.PGS_GetRaceRecord((int)hPort, index, lpCardInfo, pTime)){
			PigeonClockRacingPigeon p = new PigeonClockRacingPigeon();
			String homeRec = new String(lpCardInfo.clone());
			double tm = pTime.getValue();
			PigeonClockPigeon pcp = new PigeonClockPigeon();
			
			p.setPigeon(pcp);
			// The record is read at fixed offsets: characters 24 to 31 are the race code and
			// characters 0 to 11 the ring number. The attached pigeon is left empty.
			p.setRaceCode(homeRec.substring(24, 32));
			p.setRaceRingNumber(homeRec.substring(0, 12));
			p.setHomingTime(Util.DoubleToCalendar(tm));
			return p;
		}
		return null;
	}

	PadState getPadState(){
		// The holders start at -1, but their values are read only when the query succeeds. On
		// failure the method returns null.
		IntByReference pDevState = new IntByReference(-1);
		DoubleByReference pDevTime = new DoubleByReference(-1);
		IntByReference pdwRecCount = new IntByReference(-1);
		IntByReference pFirstRec = new IntByReference(-1);
		
		if(device.PGS_QueryState((int)hPort, pDevState, pDevTime, pdwRecCount, pFirstRec)){
			int devState = pDevState.getValue();
			double devTime = pDevTime.getValue();
			int recCount = pdwRecCount.getValue();
			int firstRec = pFirstRec.getValue();
			return new PadState(devState, devTime, recCount, firstRec);
		}
		return null;
	}
	
	/**
	 * Holds the result of one query. The time is kept as the raw double and converted to a
	 * Calendar on every getDevTime call.
	 */
	class PadState{
		private int devState;
		private double devTime;
		private int recCount;
		private int firstRec;
		PadState(int devState, double devTime, int recCount, int firstRec){
			this.devState = devState;
			this.devTime = devTime;
			this.recCount = recCount;
			this.firstRec = firstRec;
		}
		public int getDevState(){
			return devState;
		}
		public Calendar getDevTime(){
			return Util.DoubleToCalendar(devTime);
		}
		int getRecCount(){
			return recCount;
		}
		int getFirstRecIndex(){
			return firstRec;
		}
	}

	@Override
	public void setEthernetServerAddress() throws DeviceException {
	}
}
