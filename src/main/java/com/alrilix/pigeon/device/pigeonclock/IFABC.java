/*
 * Declares the clock library's native calls as Java methods, using JNA holder types for values the
 * library writes back. Each call reports success as a boolean (or an int) and hands results back
 * through out-parameters: IntByReference, DoubleByReference and ByteByReference holders for
 * numbers, and caller-allocated byte arrays for text. IFD_OpenPort yields an int handle that the
 * port, device and record calls then take as their first argument. The PGR_ card calls take a
 * NativeLong instead, and the PG_ParseRecordInfo calls take only strings and no handle. The
 * default methods at the end let an implementation leave out calls that some clocks lack.
 */
package com.alrilix.pigeon.device.pigeonclock;

import com.sun.jna.NativeLong;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;

public interface IFABC {
	/**
	 * Returns the handle that the other port and device calls take; both the port and the baud
	 * rate are passed as strings.
	 */
	public int IFD_OpenPort(String port, String baudrate);

	public boolean IFD_IsPortValid(int handle);

	public boolean IFD_ClosePort(int handle);

	public boolean IFD_SelectChannel(int handle, String alias);

	/**
	 * Both arrays are filled in by the call, so the caller allocates them before calling and reads
	 * them afterwards.
	 */
	public boolean IFD_GetChannelAddr(int handle, byte[] alias, byte[] port);

	public int IFD_GetErrCode(int handle);

	// ----------------
	// low level functions
	// --------------------------
	public boolean PGR_ReadCard(NativeLong index, byte[] time, byte[] oldKey);

	public boolean PGR_ActiveCard(NativeLong index, byte[] key);

	public boolean PG_Connect(int handle);

	public boolean PG_ConnectEx(int handle, String alias);

	public boolean PG_InitDevEx(int handle, String des);

	public boolean PG_InitDev(int handle);

	/**
	 * On success the clock time is written into the holder as a double, the same form that
	 * PG_SetTime takes.
	 */
	public boolean PG_GetTime(int handle, DoubleByReference time);

	public boolean PG_SetTime(int handle, double time);

	public boolean PGM_GetSiteInfo(int handle, byte[] siteName, byte[] siteCode, byte[] siteInfo);

	public boolean PGM_GetChannelNo(int handle, int pos, byte[] Cno);

	public boolean PGM_GetCardCount(int handle, IntByReference cardCount);

	/**
	 * This overload also fills a key buffer; the overload below has the same arguments without the
	 * key.
	 */
	public boolean PGM_GetCardInfo(int handle, int ItemOrIndex, byte[] ringNo, ByteByReference color,
			IntByReference loftNo, IntByReference featureCode, IntByReference trainingFaults, IntByReference anotherTime,
			byte[] key);

	public boolean PGM_GetCardInfo(int handle, int ItemOrIndex, byte[] ringNo, ByteByReference color,
			IntByReference loftNo, IntByReference featureCode, IntByReference trainingFaults,
			IntByReference anotherTime);

	public boolean PGM_GetRaceCount(int handle, IntByReference count);

	public boolean PGM_GetRaceInfo(int handle, int ItemOrIndex, byte[] name, DoubleByReference distance,
			DoubleByReference speed, IntByReference isSettlement);

	public boolean PGM_GetRaceIndex(int handle, String raceNo, IntByReference index);

	/**
	 * The record is picked by both a race index and a card index, and the ring number, time and
	 * key come back through the last three arguments.
	 */
	public boolean PGM_GetRaceRecord(int handle, int raceIndex, int cardIndex, byte[] ringNo, DoubleByReference time,
			byte[] key);

	public boolean PGM_CreateRace(int handle, String raceNo, double distance, double speed, int count);

	public boolean PGM_AddRaceCard(int handle, String ringNo);

	public boolean PGM_ConfirmRace(int handle, String ALCardData, int raceCardCount, String comment);

	public boolean PGM_SetSiteInfo(int handle, String stee, String phone, String fax);

	public boolean PGM_GetPhoneCode(int handle, byte[] phoneCode);

	public boolean PGM_SetPhoneCode(int handle, String phoneCode);

	public boolean PGM_GetStaffNo(int handle, byte[] staffNo);

	public boolean PGM_SetStaffNo(int handle, String staffNo);

	public boolean PGM_GetCardIndex(int handle, String ringNo, IntByReference itemOrIndex);

	public boolean PGM_ModifyCard(int handle, String ringNo, byte color, int loftNumber, int birth, int trainingFaults,
			int anotherTime);

	/**
	 * This overload takes a phone code as its last argument; the seven-parameter overload below
	 * has none.
	 */
	public boolean PGM_AppendCard(int handle, String ringNo, byte color, int ControlNo, int birth, int TrainCount,
			int LRemainTime, String phoneCode);

	public boolean PGM_AppendCard(int handle, String ringNo, byte color, int loftdefaultryNumber, int iSex,
			int trainingFaults, int anotherTime);

	public boolean PGM_RemoveCard(int handle, String ringNo);

	public boolean PGR_FormatCard(NativeLong uRing, String name, String phoneCode);

	public boolean PGM_SetChannelNo(int handle, int pos, String Cno);

	/**
	 * The record parsers take no handle: they work only on the strings passed in and fill the
	 * oldKey buffer.
	 */
	public boolean PG_ParseRecordInfo2(String keys, String result, byte[] oldKey);

	public boolean PG_ParseRecordInfo3(String keys, String result, byte[] oldKey);

	public boolean PGM_DeposeRaces(int handle, String prfix);

	public boolean PG_ParseRecordInfo5(String keys, String result, byte[] oldKey);

	/**
	 * The four holders carry the results of a single state query.
	 */
	public boolean PGS_QueryState(int handle, IntByReference status, DoubleByReference totalTimes,
			IntByReference mathineTime, IntByReference isRight);

	public boolean PGS_GetRaceRecord(int handle, int raceNo, byte[] ringNo, DoubleByReference time);

	// The calls below are missing from the libraries of the older clocks (V7 to V13): they answer
	// false, and those clocks set their time with PG_SetTime.
	public default boolean PG_GetTrainStem(double startTime, int TrainCount) { return false; }

	/**
	 * Answers false and sends nothing unless an implementation overrides it.
	 */
	public default boolean PG_SetPigeontime(int handle, double dtNow) { return false; }

	/**
	 * Falls back to PG_SetTime with the same handle and value, so an implementation that does not
	 * override it still sets the clock.
	 */
	public default boolean PG_SetPigeon(int handle, double dateTime) { return PG_SetTime(handle, dateTime); }

	// GPRS下提顺序号
	public default boolean PGM_GetMaxLogNo(int handle, IntByReference maxNo) { return false; }

	// GPRS下读取LOG
	public default boolean PGM_GetLogInfo(int handle, int itemIndex, ByteByReference Lvl, DoubleByReference dtLog, byte[] key) { return false; }
}
