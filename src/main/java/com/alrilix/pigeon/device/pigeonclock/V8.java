/*
 * Exposes two native libraries to Java through JNA: CommNet, which opens, checks, selects a
 * channel on and closes ports, and PigeonGame, which talks to the device about its time, site,
 * cards, races and records. The two nested interfaces declare the native functions, and each
 * static INSTANCE constant holds the proxy that JNA builds for one library. The class keeps a
 * reference to each proxy. Each public method passes its arguments unchanged to one native
 * function and returns that result. Values the native side hands back arrive as a boolean or int
 * result, as bytes written into caller-supplied arrays, or through JNA by-reference holders.
 */
package com.alrilix.pigeon.device.pigeonclock;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;

/**
 * The only state is the two library proxies, so whatever state a port or device holds lives on the
 * native side.
 */
public class V8 implements IFABC{

	/**
	 * INSTANCE is a static interface constant, so every V8 object refers to the same loaded
	 * library rather than loading its own copy.
	 */
	private PIGEONGAME pigeonGame = PIGEONGAME.INSTANCE;
	private COMMNET commNet = COMMNET.INSTANCE;
	
	/**
	 * Being protected, instances can only be created from this package or from a subclass.
	 */
	protected V8() {
		// JNA's protected mode tries to turn native memory faults into Java errors instead of
		// crashing the JVM, on platforms that support it.
		System.setProperty("jna.protected", "true");
	}
	
	public interface COMMNET extends Library {
		/**
		 * Native.loadLibrary runs when the interface is first initialised, so the first access to
		 * INSTANCE loads CommNet; if the library cannot be found, that first access fails with an
		 * error instead of returning a proxy.
		 */
		COMMNET INSTANCE = (COMMNET) Native.loadLibrary("CommNet", COMMNET.class);
		
		int IFD_OpenPort(String lpPort, String lpParams);
		boolean IFD_IsPortValid(int hPort);
		boolean IFD_ClosePort(int hPort);
		boolean IFD_SelectChannel(int hPort, String lpAddr);
		boolean IFD_GetChannelAddr(int hPort, byte[] lpDevNo, byte[] lpAddr);
		int IFD_GetErrCode(int hPort);
	}

	public interface PIGEONGAME extends Library {
		/**
		 * Loads PigeonGame the same way, and a missing library fails the same way on first access.
		 */
		PIGEONGAME INSTANCE = (PIGEONGAME) Native.loadLibrary("PigeonGame", PIGEONGAME.class);

		/**
		 * The PGR_ functions take the handle as a NativeLong, whose size follows the platform's C
		 * long, so a handle held as an int must be wrapped first, for example as new
		 * NativeLong(h).
		 */
		boolean PGR_ReadCard(NativeLong port_handle, byte[] lpPigeonNo, byte[] lpRaceInfo);
		boolean PGR_ActiveCard(NativeLong hPort, byte[] lpCardSnr);
		boolean PG_Connect(int hPort);
		boolean PG_ConnectEx(int hPort, String password);
		boolean PG_InitDevEx(int hPort, String lpPwd);
		boolean PG_InitDev(int hPort);
		/**
		 * PG_GetTime writes the device time into the DoubleByReference, and the caller reads it
		 * with getValue() once the call returns true.
		 */
		boolean PG_GetTime(int hPort, DoubleByReference pCurTime);
		boolean PG_SetTime(int hPort, double curTime);
		
		/**
		 * No buffer lengths are passed, so each byte array must already be large enough for
		 * whatever the native function writes into it.
		 */
		boolean PGM_GetSiteInfo(int hPort, byte[] lpSiteNo, byte[] lpLongitude, byte[] lpLatitude);
		boolean PGM_GetChannelNo(int hPort, int index, byte[] lpChannelNo);
		boolean PGM_GetCardCount(int hPort, IntByReference pCardCount);
		/**
		 * JNA resolves a native function by its method name. This overload and the one declared
		 * further down both call PGM_GetCardInfo and differ only in whether lpCardId is passed as
		 * a ninth argument.
		 */
		boolean PGM_GetCardInfo(int hPort, int dwCardIndex, byte[] lpCardNo, ByteByReference pPigeonState, IntByReference pTrainCount, 
		        	IntByReference pSpeed, IntByReference pOrder, IntByReference pToTalDistace, byte[] lpCardId);
		boolean PGM_GetRaceCount(int hPort, IntByReference pRaceCount);
		boolean PGM_GetRaceInfo(int hPort, int dwRaceIndex, byte[] lpRaceNo, DoubleByReference pStartTime, 
		        	DoubleByReference pCloseTime, IntByReference pCardCount);
		boolean PGM_GetRaceIndex(int hPort, String lpRaceNo, IntByReference pRaceIndex);
		boolean PGM_GetRaceRecord(int hPort, int dwRaceIndex, int dwCardIndex, byte[] lpCardInfo, DoubleByReference pTime, byte[] lpChannelNo);
		boolean PGM_CreateRace(int hPort, String lpRaceNo, double StartTime, double CloseTime, int dwDistance);
		boolean PGM_AddRaceCard(int hPort, String lpCardNo);
		boolean PGM_ConfirmRace(int hPort, String lpRaceNo, int dwCardCount, String lpRaceKey);
		boolean PGM_SetSiteInfo(int hPort, String lpSiteNo, String lpLongitude, String lpLatitude);
		boolean PGM_GetPhoneCode(int hPort, byte[] lpPhoneCode);
		boolean PGM_SetPhoneCode(int hPort, String lpPhoneCode);
		boolean PGM_GetStaffNo(int hPort, byte[] lpStaffNo);
		boolean PGM_SetStaffNo(int hPort, String lpStaffNo);
		boolean PGM_GetCardIndex(int hPort, String lpCardNo, IntByReference pCardIndex);
		boolean PGM_ModifyCard(int hPort, String lpCardNo, byte bPigeonState, int dwTrainCount, int dwSpeed, int dwOrder, int dwToTalDistace);
		/**
		 * As with PGM_GetCardInfo, both PGM_AppendCard overloads bind to the same native symbol,
		 * and only this one passes lpCardId.
		 */
		boolean PGM_AppendCard(int hPort, String lpCardNo, byte bPigeonState, int dwTrainCount, int dwSpeed, int dwOrder, int dwToTalDistace, String lpCardId);
		boolean PGM_AppendCard(int hPort, String lpCardNo, byte bPigeonState, int dwTrainCount, int dwSpeed, int dwOrder, int dwToTalDistace);
		boolean PGM_RemoveCard(int hPort, String lpCardNo);
		
		boolean PGR_FormatCard(NativeLong hPort, String lpPigeonNo, String lpRaceInfo); 
		boolean PGM_SetChannelNo(int hPort, int index, String lpChannelNo);

		/**
		 * These parsing functions take no port handle, so they work only on the key and encrypted
		 * string they are given and write the result into lpRecordInfo.
		 */
		boolean PG_ParseRecordInfo2(String lpRaceKey, String lpEncrypt, byte[] lpRecordInfo);		
		boolean PG_ParseRecordInfo3(String lpRaceKey, String lpEncrypt, byte[] lpRecordInfo);
		boolean PGM_DeposeRaces(int hPort, String lpRaceNo);
		
		boolean PGM_GetCardInfo(int hPort, int dwCardIndex, byte[] lpCardNo, ByteByReference pPigeonState, 
	        	IntByReference pTrainCount, IntByReference pSpeed, IntByReference pOrder, IntByReference pToTalDistace);
		
		/**
		 * One call fills four outputs at once: device state, device time, record count and first
		 * record.
		 */
		boolean PGS_QueryState(int hPort, IntByReference pDevState, DoubleByReference pDevTime, 
				IntByReference pdwRecCount, IntByReference pFirstRec);
		boolean PGS_GetRaceRecord(int hPort, int index, byte[] lpCardInfo, DoubleByReference pTime);
	}
	
	/**
	 * Returns the native int result directly, with no checking here. IFD_GetErrCode also takes a
	 * port handle and returns an int.
	 */
	public int IFD_OpenPort(String lpPort, String lpParams) {
		return commNet.IFD_OpenPort(lpPort, lpParams);
	}

	public boolean IFD_IsPortValid(int hPort) {
		return commNet.IFD_IsPortValid(hPort);
	}

	public boolean IFD_ClosePort(int hPort) {
		return commNet.IFD_ClosePort(hPort);
	}

	public boolean IFD_SelectChannel(int hPort, String lpAddr){
		return commNet.IFD_SelectChannel(hPort, lpAddr);
	}

	/**
	 * JNA copies each byte array to native memory for the call and copies it back afterwards, so
	 * whatever the native side writes ends up in lpDevNo and lpAddr.
	 */
	public boolean IFD_GetChannelAddr(int hPort, byte[] lpDevNo, byte[] lpAddr){
		return commNet.IFD_GetChannelAddr(hPort, lpDevNo, lpAddr);
	}

	public int IFD_GetErrCode(int hPort) {
		return commNet.IFD_GetErrCode(hPort);
	}
	
	/**
	 * Forwards the NativeLong handle and both output buffers unchanged.
	 */
	public  boolean PGR_ReadCard(NativeLong port_handle, byte[] lpPigeonNo, byte[] lpRaceInfo) {
		return pigeonGame.PGR_ReadCard( port_handle, lpPigeonNo, lpRaceInfo);
	}
		
	public boolean PGR_ActiveCard(NativeLong hPort, byte[] lpCardSnr) {
	    return pigeonGame.PGR_ActiveCard(hPort, lpCardSnr);
	}
	
	public boolean PG_Connect(int hPort) {
		return pigeonGame.PG_Connect(hPort);
	}
	
	public boolean PG_ConnectEx(int hPort, String password) {
		return pigeonGame.PG_ConnectEx(hPort, password);
	}
	
	public boolean PG_InitDevEx(int hPort, String lpPwd) {
		return pigeonGame.PG_InitDevEx(hPort, lpPwd);
	}
	
	public boolean PG_InitDev(int hPort) {
		return pigeonGame.PG_InitDev(hPort);
	}
	
	/**
	 * The caller supplies the holder and reads the time from it afterwards.
	 */
	public boolean PG_GetTime(int hPort, DoubleByReference pCurTime) {
		return pigeonGame.PG_GetTime(hPort, pCurTime);
	}
	
	public boolean PGM_GetSiteInfo(int hPort, byte[] lpSiteNo, byte[] lpLongitude, byte[] lpLatitude) {
		return pigeonGame.PGM_GetSiteInfo(hPort, lpSiteNo, lpLongitude, lpLatitude);
	}
	
	public boolean PGM_GetChannelNo(int hPort, int index, byte[] lpChannelNo) {
		return pigeonGame.PGM_GetChannelNo(hPort, index, lpChannelNo);
	}
	
	public boolean PGM_GetCardCount(int hPort, IntByReference pCardCount) {
		return pigeonGame.PGM_GetCardCount(hPort, pCardCount);
	}
	
	/**
	 * Use this overload to receive the card id in lpCardId as well. Each by-reference holder is
	 * filled in place.
	 */
	public boolean PGM_GetCardInfo(int hPort, int dwCardIndex, byte[] lpCardNo, ByteByReference pPigeonState, IntByReference pTrainCount, 
        	IntByReference pSpeed, IntByReference pOrder, IntByReference pToTalDistace, byte[] lpCardId) {
		return pigeonGame.PGM_GetCardInfo(hPort, dwCardIndex, lpCardNo, pPigeonState, pTrainCount, pSpeed, pOrder, pToTalDistace, lpCardId);
	}
	
	/**
	 * This overload leaves out lpCardId, so the native function receives eight arguments.
	 */
	public boolean PGM_GetCardInfo(int hPort, int dwCardIndex, byte[] lpCardNo, ByteByReference pPigeonState, IntByReference pTrainCount, 
        	IntByReference pSpeed, IntByReference pOrder, IntByReference pToTalDistace) {
		return pigeonGame.PGM_GetCardInfo(hPort, dwCardIndex, lpCardNo, pPigeonState, pTrainCount, pSpeed, pOrder, pToTalDistace);
	}
	
	public boolean PGM_GetRaceCount(int hPort, IntByReference pRaceCount) {
		return pigeonGame.PGM_GetRaceCount(hPort, pRaceCount);
	}
	
	/**
	 * The start and close times come back as doubles through the holders, and the card count comes
	 * back through pCardCount.
	 */
	public boolean PGM_GetRaceInfo(int hPort, int dwRaceIndex, byte[] lpRaceNo, DoubleByReference pStartTime, 
        	DoubleByReference pCloseTime, IntByReference pCardCount) {
		return pigeonGame.PGM_GetRaceInfo(hPort, dwRaceIndex, lpRaceNo, pStartTime, pCloseTime, pCardCount);
	}
	
	public boolean PGM_GetRaceIndex(int hPort, String lpRaceNo, IntByReference pRaceIndex) {
		return pigeonGame.PGM_GetRaceIndex(hPort, lpRaceNo, pRaceIndex);
	}
	
	/**
	 * Looks a record up by race index and card index together, and fills the card info buffer, the
	 * time holder and the channel buffer.
	 */
	public boolean PGM_GetRaceRecord(int hPort, int dwRaceIndex, int dwCardIndex, byte[] lpCardInfo, DoubleByReference pTime, byte[] lpChannelNo) {
		return pigeonGame.PGM_GetRaceRecord(hPort, dwRaceIndex, dwCardIndex, lpCardInfo, pTime, lpChannelNo);
	}
	
	public boolean PGM_CreateRace(int hPort, String lpRaceNo, double StartTime, double CloseTime, int dwDistance) {
		return pigeonGame.PGM_CreateRace(hPort, lpRaceNo, StartTime, CloseTime, dwDistance);
	}
	
	public boolean PGM_AddRaceCard(int hPort, String lpCardNo) {
		return pigeonGame.PGM_AddRaceCard(hPort, lpCardNo);
	}
	
	public boolean PGM_ConfirmRace(int hPort, String lpRaceNo, int dwCardCount, String lpRaceKey) {
		return pigeonGame.PGM_ConfirmRace(hPort, lpRaceNo, dwCardCount, lpRaceKey);
	}
	
	public boolean PGM_SetSiteInfo(int hPort, String lpSiteNo, String lpLongitude, String lpLatitude) {
		return pigeonGame.PGM_SetSiteInfo(hPort, lpSiteNo, lpLongitude, lpLatitude);
	}
	
	public boolean PGM_GetPhoneCode(int hPort, byte[] lpPhoneCode) {
		return pigeonGame.PGM_GetPhoneCode(hPort, lpPhoneCode);
	}
	
	public boolean PGM_SetPhoneCode(int hPort, String lpPhoneCode) {
		return pigeonGame.PGM_SetPhoneCode(hPort, lpPhoneCode);
	}
	
	public boolean PGM_GetStaffNo(int hPort, byte[] lpStaffNo) {
		return pigeonGame.PGM_GetStaffNo(hPort, lpStaffNo);
	}
	
	public boolean PGM_SetStaffNo(int hPort, String lpStaffNo) {
		return pigeonGame.PGM_SetStaffNo(hPort, lpStaffNo);
	}
	
	public boolean PGM_GetCardIndex(int hPort, String lpCardNo, IntByReference pCardIndex) {
		return pigeonGame.PGM_GetCardIndex(hPort, lpCardNo, pCardIndex);
	}
	
	public boolean PGM_ModifyCard(int hPort, String lpCardNo, byte bPigeonState, int dwTrainCount, int dwSpeed, int dwOrder, int dwToTalDistace) {
		return pigeonGame.PGM_ModifyCard(hPort, lpCardNo, bPigeonState, dwTrainCount, dwSpeed, dwOrder, dwToTalDistace);
	}
	
	/**
	 * The Java String arguments are converted to native C strings for the call using JNA's default
	 * encoding.
	 */
	public boolean PGM_AppendCard(int hPort, String lpCardNo, byte bPigeonState, int dwTrainCount, int dwSpeed, int dwOrder, int dwToTalDistace, String lpCardId) {
		return pigeonGame.PGM_AppendCard(hPort, lpCardNo, bPigeonState, dwTrainCount, dwSpeed, dwOrder, dwToTalDistace, lpCardId);
	}
	
	public boolean PGM_AppendCard(int hPort, String lpCardNo, byte bPigeonState, int dwTrainCount, int dwSpeed, int dwOrder, int dwToTalDistace) {
		return pigeonGame.PGM_AppendCard(hPort, lpCardNo, bPigeonState, dwTrainCount, dwSpeed, dwOrder, dwToTalDistace);
	}
	
	public boolean PGM_RemoveCard(int hPort, String lpCardNo) {
		return pigeonGame.PGM_RemoveCard(hPort, lpCardNo);
	}
	
	public boolean PGR_FormatCard(NativeLong hPort, String lpPigeonNo, String lpRaceInfo) {
		return pigeonGame.PGR_FormatCard(hPort, lpPigeonNo, lpRaceInfo);
	}
	
	public boolean PGM_SetChannelNo(int hPort, int index, String lpChannelNo) {
		return pigeonGame.PGM_SetChannelNo(hPort, index, lpChannelNo);
	}
	
	/**
	 * Passes both strings to the native parser, which writes its output into the caller's buffer.
	 */
	public boolean PG_ParseRecordInfo2(String lpRaceKey, String lpEncrypt, byte[] lpRecordInfo) {
		return pigeonGame.PG_ParseRecordInfo2(lpRaceKey, lpEncrypt, lpRecordInfo);
	}
	
	public boolean PG_ParseRecordInfo3(String lpRaceKey, String lpEncrypt, byte[] lpRecordInfo) {
		return pigeonGame.PG_ParseRecordInfo3(lpRaceKey, lpEncrypt, lpRecordInfo);
	}
	
	public boolean PGM_DeposeRaces(int hPort, String lpRaceNo) {
		return pigeonGame.PGM_DeposeRaces(hPort, lpRaceNo);
	}

	public boolean PG_ParseRecordInfo5(String lpRaceKey, String lpEncrypt, byte[] lpRecordInfo) {
		return pigeonGame.PG_ParseRecordInfo3(lpRaceKey, lpEncrypt, lpRecordInfo);
	}
	
	/**
	 * Sends the time as a double in the same form that PG_GetTime returns it.
	 */
	public boolean PG_SetTime(int hPort, double curTime) {
		return pigeonGame.PG_SetTime(hPort, curTime);
	}

	/**
	 * Gives back the device state, its time and the record count figures in a single native call.
	 */
	public boolean PGS_QueryState(int hPort, IntByReference pDevState, DoubleByReference pDevTime, 
			IntByReference pdwRecCount, IntByReference pFirstRec) {
		return pigeonGame.PGS_QueryState(hPort, pDevState, pDevTime, pdwRecCount, pFirstRec);
	}
	
	/**
	 * Reads a record by its index, writing the card info into the buffer and the time into the
	 * holder.
	 */
	public boolean PGS_GetRaceRecord(int hPort, int index, byte[] lpCardInfo, DoubleByReference pTime) {
		return pigeonGame.PGS_GetRaceRecord(hPort, index, lpCardInfo, pTime);
	}
}
