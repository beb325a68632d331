/*
 * Adapts the IFABC interface to two native libraries loaded through JNA: CommNet handles ports and
 * PigeonGame handles device, race and card operations. The constructor binds both library proxies
 * and sets JNA's protected mode. Every override passes its arguments unchanged to the native
 * function of the same name and returns that result, with two exceptions: PG_ParseRecordInfo5
 * calls the version 3 parser, and the eight-argument PGM_GetCardInfo returns false without a
 * native call. The only state is the two proxy references. Outputs come back through
 * caller-supplied byte arrays and ByReference holders that the native code fills in place.
 */
package com.alrilix.pigeon.device.pigeonclock;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;

/**
 * Keeps no state per port, so each hPort or port_handle goes to the native side exactly as given,
 * and no call here is synchronized.
 */
public class V11 implements IFABC {
    /**
     * JNA proxy for CommNet. With the default mapping, JNA binds each method to the exported
     * symbol with the same name, so renaming a method makes its first call fail with
     * UnsatisfiedLinkError.
     */
    public interface COMMNET extends Library {
        /**
         * Native.loadLibrary runs when this interface is initialized, which is the first time
         * INSTANCE is read (in the V11 constructor). If the library cannot be found,
         * UnsatisfiedLinkError propagates, and later uses of the interface fail with
         * NoClassDefFoundError.
         */
        public static final COMMNET INSTANCE = (COMMNET) Native.loadLibrary("CommNet", COMMNET.class);

        /**
         * Java Strings are passed as NUL-terminated C strings in JNA's default encoding, and the
         * native int comes back as is.
         */
        public int IFD_OpenPort(String lpPort, String lpParams);

        public boolean IFD_IsPortValid(int hPort);

        public boolean IFD_ClosePort(int hPort);

        public boolean IFD_SelectChannel(int hPort, String lpAddr);

        /**
         * Both byte arrays are output buffers. JNA copies them to native memory, then copies the
         * bytes back after the call. No length is passed, so the caller must size them for
         * whatever the library writes.
         */
        public boolean IFD_GetChannelAddr(int hPort, byte[] lpDevNo, byte[] lpAddr);

        public int IFD_GetErrCode(int hPort);
    }

    /**
     * JNA proxy for PigeonGame. The three PGR_ methods take the port as NativeLong while the
     * others take int, and nothing here converts between the two handle types.
     */
    public interface PIGEONGAME extends Library {
        /**
         * Loaded on the same terms as CommNet; the constructor reads this INSTANCE first, so
         * PigeonGame is loaded before CommNet.
         */
        PIGEONGAME INSTANCE = (PIGEONGAME) Native.loadLibrary("PigeonGame", PIGEONGAME.class);

        public boolean PGR_ReadCard(NativeLong port_handle, byte[] lpPigeonNo, byte[] lpRaceInfo);

        public boolean PGR_ActiveCard(NativeLong hPort, byte[] lpCardSnr);

        public boolean PG_Connect(int hPort);

        public boolean PG_ConnectEx(int hPort, String password);

        public boolean PG_InitDevEx(int hPort, String lpPwd);

        public boolean PG_InitDev(int hPort);

        /**
         * The current time is returned through the DoubleByReference; the boolean result is only
         * the native call's own status.
         */
        public boolean PG_GetTime(int hPort, DoubleByReference pCurTime);

        public boolean PG_SetTime(int hPort, double curTime);

        public boolean PGM_GetSiteInfo(int hPort, byte[] lpSiteNo, byte[] lpLongitude, byte[] lpLatitude);

        public boolean PGM_GetChannelNo(int hPort, int index, byte[] lpChannelNo);

        public boolean PGM_GetCardCount(int hPort, IntByReference pCardCount);

        /**
         * dwCardIndex picks the card. The number and id are written into lpCardNo and lpCardId,
         * and the state byte and four counters are written into the ByReference holders.
         */
        public boolean PGM_GetCardInfo(int hPort, int dwCardIndex, byte[] lpCardNo, ByteByReference pPigeonState, IntByReference pTrainCount, IntByReference pSpeed, IntByReference pOrder, IntByReference pToTalDistace, byte[] lpCardId);

        public boolean PGM_GetRaceCount(int hPort, IntByReference pRaceCount);

        public boolean PGM_GetRaceInfo(int hPort, int dwRaceIndex, byte[] lpRaceNo, DoubleByReference pStartTime, DoubleByReference pCloseTime, IntByReference pCardCount);

        public boolean PGM_GetRaceIndex(int hPort, String lpRaceNo, IntByReference pRaceIndex);

        public boolean PGM_GetRaceRecord(int hPort, int dwRaceIndex, int dwCardIndex, byte[] lpCardInfo, DoubleByReference pTime, byte[] lpChannelNo);

        public boolean PGM_CreateRace(int hPort, String lpRaceNo, double StartTime, double CloseTime, int dwDistance);

        public boolean PGM_AddRaceCard(int hPort, String lpCardNo);

        public boolean PGM_ConfirmRace(int hPort, String lpRaceNo, int dwCardCount, String lpRaceKey);

        public boolean PGM_SetSiteInfo(int hPort, String lpSiteNo, String lpLongitude, String lpLatitude);

        public boolean PGM_GetPhoneCode(int hPort, byte[] lpPhoneCode);

        public boolean PGM_SetPhoneCode(int hPort, String lpPhoneCode);

        public boolean PGM_GetStaffNo(int hPort, byte[] lpStaffNo);

        public boolean PGM_SetStaffNo(int hPort, String lpStaffNo);

        public boolean PGM_GetCardIndex(int hPort, String lpCardNo, IntByReference pCardIndex);

        public boolean PGM_ModifyCard(int hPort, String lpCardNo, byte bPigeonState, int dwTrainCount, int dwSpeed, int dwOrder, int dwToTalDistace);

        /**
         * JNA looks functions up by method name, so both overloads of PGM_AppendCard bind to the
         * same native symbol. The version without lpCardId simply passes one argument fewer.
         */
        public boolean PGM_AppendCard(int hPort, String lpCardNo, byte bPigeonState, int dwTrainCount, int dwSpeed, int dwOrder, int dwToTalDistace, String lpCardId);

        public boolean PGM_AppendCard(int hPort, String lpCardNo, byte bPigeonState, int dwTrainCount, int dwSpeed, int dwOrder, int dwToTalDistace);

        public boolean PGM_RemoveCard(int hPort, String lpCardNo);

        public boolean PGR_FormatCard(NativeLong hPort, String lpPigeonNo, String lpRaceInfo);

        public boolean PGM_SetChannelNo(int hPort, int index, String lpChannelNo);

        public boolean PG_ParseRecordInfo2(String lpRaceKey, String lpEncrypt, byte[] lpRecordInfo);

        public boolean PG_ParseRecordInfo3(String lpRaceKey, String lpEncrypt, byte[] lpRecordInfo);

        public boolean PGM_DeposeRaces(int hPort, String lpRaceNo);

        /**
         * Returns four values in one call, through separate holders for state, device time, record
         * count and first record.
         */
        public boolean PGS_QueryState(int hPort, IntByReference pDevState, DoubleByReference pDevTime, IntByReference pdwRecCount,
                IntByReference pFirstRec);

        public boolean PGS_GetRaceRecord(int hPort, int index, byte[] lpCardInfo, DoubleByReference pTime);
    }

    /**
     * Set once in the constructor; together with commNet these are the only fields an instance
     * has.
     */
    private PIGEONGAME pigeonGame;
    private COMMNET commNet;

    /**
     * Reading the two INSTANCE fields here loads both libraries, so construction fails if either
     * is missing. The property below is JVM-wide and applies to all JNA use in the process, not
     * just this object.
     */
    public V11() {
        pigeonGame = PIGEONGAME.INSTANCE;
        commNet = COMMNET.INSTANCE;
        // Let JNA turn native memory faults into Java errors where it can
        System.setProperty("jna.protected", "true");

    }

    @Override
    public int IFD_OpenPort(String lpPort, String lpParams) {
        // The int comes straight from CommNet; this class neither checks nor stores it, so
        // IFD_IsPortValid is the way to test it later.
        return commNet.IFD_OpenPort(lpPort, lpParams);
    }

    @Override
    public boolean IFD_IsPortValid(int hPort) {
        return commNet.IFD_IsPortValid(hPort);
    }

    @Override
    public boolean IFD_ClosePort(int hPort) {
        return commNet.IFD_ClosePort(hPort);
    }

    @Override
    public boolean IFD_SelectChannel(int hPort, String lpAddr) {
        return commNet.IFD_SelectChannel(hPort, lpAddr);
    }

    @Override
    public boolean IFD_GetChannelAddr(int hPort, byte[] lpDevNo, byte[] lpAddr) {
        return commNet.IFD_GetChannelAddr(hPort, lpDevNo, lpAddr);
    }

    @Override
    public int IFD_GetErrCode(int hPort) {
        // This class records no failures of its own, so after a false result the reason can only
        // come from native reporting such as this code.
        return commNet.IFD_GetErrCode(hPort);
    }

    @Override
    public boolean PGR_ReadCard(NativeLong port_handle, byte[] lpPigeonNo, byte[] lpRaceInfo) {
        // NativeLong takes the width of the platform's C long, so the handle is passed as 32 or 64
        // bits depending on the platform.
        return pigeonGame.PGR_ReadCard(port_handle, lpPigeonNo, lpRaceInfo);
    }

    @Override
    public boolean PGR_ActiveCard(NativeLong hPort, byte[] lpCardSnr) {
        return pigeonGame.PGR_ActiveCard(hPort, lpCardSnr);
    }

    @Override
    public boolean PG_Connect(int hPort) {
        return pigeonGame.PG_Connect(hPort);
    }

    @Override
    public boolean PG_ConnectEx(int hPort, String password) {
        return pigeonGame.PG_ConnectEx(hPort, password);
    }

    @Override
    public boolean PG_InitDevEx(int hPort, String lpPwd) {
        return pigeonGame.PG_InitDevEx(hPort, lpPwd);
    }

    @Override
    public boolean PG_InitDev(int hPort) {
        return pigeonGame.PG_InitDev(hPort);
    }

    @Override
    public boolean PG_GetTime(int hPort, DoubleByReference pCurTime) {
        // The holder is passed through; the caller reads pCurTime after the call returns.
        return pigeonGame.PG_GetTime(hPort, pCurTime);
    }

    @Override
    public boolean PGM_GetSiteInfo(int hPort, byte[] lpSiteNo, byte[] lpLongitude, byte[] lpLatitude) {
        return pigeonGame.PGM_GetSiteInfo(hPort, lpSiteNo, lpLongitude, lpLatitude);
    }

    @Override
    public boolean PGM_GetChannelNo(int hPort, int index, byte[] lpChannelNo) {
        // index selects which channel number is written into lpChannelNo, a buffer the caller must
        // size.
        return pigeonGame.PGM_GetChannelNo(hPort, index, lpChannelNo);
    }

    @Override
    public boolean PGM_GetCardCount(int hPort, IntByReference pCardCount) {
        return pigeonGame.PGM_GetCardCount(hPort, pCardCount);
    }

    @Override
    public boolean PGM_GetCardInfo(int hPort, int dwCardIndex, byte[] lpCardNo, ByteByReference pPigeonState, IntByReference pTrainCount, IntByReference pSpeed, IntByReference pOrder, IntByReference pToTalDistace, byte[] lpCardId) {
        // All nine arguments reach the native function, including lpCardId. The eight-argument
        // overload further down never reaches it.
        return pigeonGame.PGM_GetCardInfo(hPort, dwCardIndex, lpCardNo, pPigeonState, pTrainCount, pSpeed, pOrder, pToTalDistace, lpCardId);
    }

    @Override
    public boolean PGM_GetRaceCount(int hPort, IntByReference pRaceCount) {
        return pigeonGame.PGM_GetRaceCount(hPort, pRaceCount);
    }

    @Override
    public boolean PGM_GetRaceInfo(int hPort, int dwRaceIndex, byte[] lpRaceNo, DoubleByReference pStartTime, DoubleByReference pCloseTime, IntByReference pCardCount) {
        // One call fills the race number buffer, both time holders and the card count for the race
        // at dwRaceIndex.
        return pigeonGame.PGM_GetRaceInfo(hPort, dwRaceIndex, lpRaceNo, pStartTime, pCloseTime, pCardCount);
    }

    @Override
    public boolean PGM_GetRaceIndex(int hPort, String lpRaceNo, IntByReference pRaceIndex) {
        // Looks up an index by race number string; the result is written into pRaceIndex, not
        // returned.
        return pigeonGame.PGM_GetRaceIndex(hPort, lpRaceNo, pRaceIndex);
    }

    @Override
    public boolean PGM_GetRaceRecord(int hPort, int dwRaceIndex, int dwCardIndex, byte[] lpCardInfo, DoubleByReference pTime, byte[] lpChannelNo) {
        // Two indexes address one record: the card data and channel go into the byte arrays and
        // the time into pTime.
        return pigeonGame.PGM_GetRaceRecord(hPort, dwRaceIndex, dwCardIndex, lpCardInfo, pTime, lpChannelNo);
    }

    @Override
    public boolean PGM_CreateRace(int hPort, String lpRaceNo, double StartTime, double CloseTime, int dwDistance) {
        // Start and close times pass unchanged as doubles, and dwDistance as a 32-bit int.
        return pigeonGame.PGM_CreateRace(hPort, lpRaceNo, StartTime, CloseTime, dwDistance);
    }

    @Override
    public boolean PGM_AddRaceCard(int hPort, String lpCardNo) {
        return pigeonGame.PGM_AddRaceCard(hPort, lpCardNo);
    }

    @Override
    public boolean PGM_ConfirmRace(int hPort, String lpRaceNo, int dwCardCount, String lpRaceKey) {
        // dwCardCount and lpRaceKey go to the native side unchanged; no count of added cards is
        // kept here to check them against.
        return pigeonGame.PGM_ConfirmRace(hPort, lpRaceNo, dwCardCount, lpRaceKey);
    }

    @Override
    public boolean PGM_SetSiteInfo(int hPort, String lpSiteNo, String lpLongitude, String lpLatitude) {
        // Longitude and latitude are passed as strings, not numbers, so their format is whatever
        // the native side accepts.
        return pigeonGame.PGM_SetSiteInfo(hPort, lpSiteNo, lpLongitude, lpLatitude);
    }

    @Override
    public boolean PGM_GetPhoneCode(int hPort, byte[] lpPhoneCode) {
        return pigeonGame.PGM_GetPhoneCode(hPort, lpPhoneCode);
    }

    @Override
    public boolean PGM_SetPhoneCode(int hPort, String lpPhoneCode) {
        return pigeonGame.PGM_SetPhoneCode(hPort, lpPhoneCode);
    }

    @Override
    public boolean PGM_GetStaffNo(int hPort, byte[] lpStaffNo) {
        return pigeonGame.PGM_GetStaffNo(hPort, lpStaffNo);
    }

    @Override
    public boolean PGM_SetStaffNo(int hPort, String lpStaffNo) {
        return pigeonGame.PGM_SetStaffNo(hPort, lpStaffNo);
    }

    @Override
    public boolean PGM_GetCardIndex(int hPort, String lpCardNo, IntByReference pCardIndex) {
        return pigeonGame.PGM_GetCardIndex(hPort, lpCardNo, pCardIndex);
    }

    @Override
    public boolean PGM_ModifyCard(int hPort, String lpCardNo, byte bPigeonState, int dwTrainCount, int dwSpeed, int dwOrder, int dwToTalDistace) {
        // bPigeonState is a single signed Java byte, so values above 127 must be passed as their
        // negative two's-complement form.
        return pigeonGame.PGM_ModifyCard(hPort, lpCardNo, bPigeonState, dwTrainCount, dwSpeed, dwOrder, dwToTalDistace);
    }

    @Override
    public boolean PGM_AppendCard(int hPort, String lpCardNo, byte bPigeonState, int dwTrainCount, int dwSpeed, int dwOrder, int dwToTalDistace, String lpCardId) {
        return pigeonGame.PGM_AppendCard(hPort, lpCardNo, bPigeonState, dwTrainCount, dwSpeed, dwOrder, dwToTalDistace, lpCardId);
    }

    @Override
    public boolean PGM_AppendCard(int hPort, String lpCardNo, byte bPigeonState, int dwTrainCount, int dwSpeed, int dwOrder, int dwToTalDistace) {
        return pigeonGame.PGM_AppendCard(hPort, lpCardNo, bPigeonState, dwTrainCount, dwSpeed, dwOrder, dwToTalDistace);
    }

    @Override
    public boolean PGM_RemoveCard(int hPort, String lpCardNo) {
        // The card is identified by its number string, not by index.
        return pigeonGame.PGM_RemoveCard(hPort, lpCardNo);
    }

    @Override
    public boolean PGR_FormatCard(NativeLong hPort, String lpPigeonNo, String lpRaceInfo) {
        // Takes the NativeLong handle, like the other PGR_ calls, and two strings as input only.
        return pigeonGame.PGR_FormatCard(hPort, lpPigeonNo, lpRaceInfo);
    }

    @Override
    public boolean PGM_SetChannelNo(int hPort, int index, String lpChannelNo) {
        // Counterpart of PGM_GetChannelNo: index picks the slot, and the value is a string instead
        // of a buffer.
        return pigeonGame.PGM_SetChannelNo(hPort, index, lpChannelNo);
    }

    @Override
    public boolean PG_ParseRecordInfo2(String lpRaceKey, String lpEncrypt, byte[] lpRecordInfo) {
        // Needs no port. Decoding uses only the race key and the encrypted string, and the record
        // is written into the caller's lpRecordInfo buffer.
        return pigeonGame.PG_ParseRecordInfo2(lpRaceKey, lpEncrypt, lpRecordInfo);
    }

    @Override
    public boolean PG_ParseRecordInfo3(String lpRaceKey, String lpEncrypt, byte[] lpRecordInfo) {
        return pigeonGame.PG_ParseRecordInfo3(lpRaceKey, lpEncrypt, lpRecordInfo);
    }

    @Override
    public boolean PGM_DeposeRaces(int hPort, String lpRaceNo) {
        return pigeonGame.PGM_DeposeRaces(hPort, lpRaceNo);
    }

    // The native library has no version 5 parser; the version 3 one is used instead
    @Override
    public boolean PG_ParseRecordInfo5(String lpRaceKey, String lpEncrypt, byte[] lpRecordInfo) {
        // lpRecordInfo receives exactly what the version 3 parser writes, so version 5 callers get
        // version 3 output.
        return pigeonGame.PG_ParseRecordInfo3(lpRaceKey, lpEncrypt, lpRecordInfo);
    }

    @Override
    public boolean PG_SetTime(int hPort, double curTime) {
        // curTime is passed as a double, in the same form PG_GetTime returns.
        return pigeonGame.PG_SetTime(hPort, curTime);
    }

    // Only the variant with a card id is backed by the native library
    @Override
    public boolean PGM_GetCardInfo(int hPort, int index, byte[] lpCardNo, ByteByReference pPigeonState, IntByReference pTrainCount, IntByReference pSpeed, IntByReference pOrder, IntByReference pToTalDistace) {
        // Returns false with no native call, so lpCardNo and every holder keep the values they had
        // before the call.
        return false;
    }

    @Override
    public boolean PGS_QueryState(int hPort, IntByReference pDevState, DoubleByReference pDevTime, IntByReference pdwRecCount, IntByReference pFirstRec) {
        // All four holders are filled by the one native call; nothing is cached between queries.
        return pigeonGame.PGS_QueryState(hPort, pDevState, pDevTime, pdwRecCount, pFirstRec);
    }

    @Override
    public boolean PGS_GetRaceRecord(int hPort, int index, byte[] lpCardInfo, DoubleByReference pTime) {
        // index selects a stored record. Card data is written into lpCardInfo and its time into
        // pTime.
        return pigeonGame.PGS_GetRaceRecord(hPort, index, lpCardInfo, pTime);
    }
}
