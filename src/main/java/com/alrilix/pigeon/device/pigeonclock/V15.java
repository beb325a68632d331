/*
 * Adapts the IFABC contract to two native libraries through JNA. Every implemented method forwards
 * its arguments unchanged to a proxy: either the CommNet library, which opens, checks, selects and
 * closes communication ports, or the PigeonGame library, which carries the device commands. The
 * exceptions are PG_GetTrainStem and PG_SetPigeon, which return false without any native call.
 * IFD_OpenPort is the only method here that produces a port handle; the other port and device
 * calls take one as an int, or as a NativeLong for the three PGR_ methods. Results come back
 * through caller-supplied byte arrays and ByReference holders, while the boolean return reports
 * success only.
 */
package com.alrilix.pigeon.device.pigeonclock;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;

/**
 * Keeps no per-instance state beyond the two proxy references. Both proxies are static singletons,
 * so every V15 object shares the same loaded native libraries.
 */
public class V15 implements IFABC {

    /**
     * Reading INSTANCE here initializes the PIGEONGAME interface, which loads the native library.
     * A missing or unloadable library is therefore thrown while the first V15 is being
     * constructed, not at a later device call.
     */
    private PIGEONGAME pigeonGame = PIGEONGAME.INSTANCE;

    /**
     * Initialized after pigeonGame because field initializers run in textual order, so PigeonGame
     * is loaded before CommNet.
     */
    private COMMNET commNet = COMMNET.INSTANCE;

    /**
     * Protected, so instances can only be created from this package or from a subclass.
     */
    protected V15() {
        // The jna.protected property asks JNA to turn native memory faults into Java errors where
        // the platform supports it. System properties are global to the JVM, so the setting is not
        // limited to these two libraries.
        System.setProperty("jna.protected", "true");
    }

    /**
     * No function mapper is passed, so JNA binds each method by its exact name to an exported
     * CommNet symbol, and renaming a method breaks that binding. Java ints pass as 32-bit C ints,
     * and Strings pass as NUL-terminated char pointers.
     */
    public interface COMMNET extends Library {
        /**
         * Loaded once, when the interface is initialized. JNA turns the bare name into the
         * platform file name, such as CommNet.dll on Windows or libCommNet.so on Linux, and
         * searches jna.library.path and the system path.
         */
        COMMNET INSTANCE = (COMMNET) Native.loadLibrary("CommNet", COMMNET.class);

        /**
         * The returned int is passed back as hPort by the other calls. Its failure value is
         * defined by the native side and is not checked in Java.
         */
        int IFD_OpenPort(String lpPort, String lpParams);

        /**
         * JNA maps a boolean result from a native 32-bit int, as it does for every boolean method
         * here: 0 becomes false and any nonzero value, such as 1 or -1, becomes true.
         */
        boolean IFD_IsPortValid(int hPort);

        boolean IFD_ClosePort(int hPort);

        boolean IFD_SelectChannel(int hPort, String lpAddr);

        /**
         * lpDevNo and lpAddr are output buffers. JNA copies each array to native memory, lets the
         * library write into it and copies it back. No length is passed, so the caller must size
         * the arrays for whatever the library writes.
         */
        boolean IFD_GetChannelAddr(int hPort, byte[] lpDevNo, byte[] lpAddr);

        int IFD_GetErrCode(int hPort);

    }

    /**
     * Uses the same name-based binding as COMMNET. The three PGR_ methods take the handle as
     * NativeLong, a C long whose size follows the platform (4 bytes on Windows, 8 on 64-bit
     * Linux), while the others pass int, so the two handle types cannot be swapped where those
     * widths differ.
     */
    public interface PIGEONGAME extends Library {
        PIGEONGAME INSTANCE = (PIGEONGAME) Native.loadLibrary("PigeonGame", PIGEONGAME.class);

        /**
         * lpPigeonNo and lpRaceInfo are filled by the library through JNA's copy-out of byte
         * arrays, so they must be allocated before the call.
         */
        boolean PGR_ReadCard(NativeLong port_handle, byte[] lpPigeonNo, byte[] lpRaceInfo);

        boolean PGR_ActiveCard(NativeLong hPort, byte[] lpCardSnr);

        boolean PG_Connect(int hPort);

        boolean PG_ConnectEx(int hPort, String password);

        boolean PG_InitDevEx(int hPort, String lpPwd);

        boolean PG_InitDev(int hPort);

        /**
         * pCurTime is passed as a pointer to a C double; after a true return, the device value is
         * read with getValue().
         */
        boolean PG_GetTime(int hPort, DoubleByReference pCurTime);

        boolean PG_SetTime(int hPort, double curTime);

        boolean PGM_GetSiteInfo(int hPort, byte[] lpSiteNo, byte[] lpLongitude, byte[] lpLatitude);

        boolean PGM_GetChannelNo(int hPort, int index, byte[] lpChannelNo);

        boolean PGM_GetCardCount(int hPort, IntByReference pCardCount);

        /**
         * This overload and the one without lpCardId both bind to the single native
         * PGM_GetCardInfo symbol. JNA pushes only the arguments given, so which argument list the
         * library actually reads is decided by the library, not here.
         */
        boolean PGM_GetCardInfo(int hPort, int dwCardIndex, byte[] lpCardNo, ByteByReference pPigeonState,
                                IntByReference pTrainCount, IntByReference pSpeed, IntByReference pOrder,
                                IntByReference pToTalDistace, byte[] lpCardId);

        boolean PGM_GetRaceCount(int hPort, IntByReference pRaceCount);

        boolean PGM_GetRaceInfo(int hPort, int dwRaceIndex, byte[] lpRaceNo, DoubleByReference pStartTime,
                                DoubleByReference pCloseTime, IntByReference pCardCount);

        boolean PGM_GetRaceIndex(int hPort, String lpRaceNo, IntByReference pRaceIndex);

        boolean PGM_GetRaceRecord(int hPort, int dwRaceIndex, int dwCardIndex, byte[] lpCardInfo,
                                  DoubleByReference pTime, byte[] lpChannelNo);

        boolean PGM_CreateRace(int hPort, String lpRaceNo, double StartTime, double CloseTime, int dwDistance);

        boolean PGM_AddRaceCard(int hPort, String lpCardNo);

        boolean PGM_ConfirmRace(int hPort, String lpRaceNo, int dwCardCount, String lpRaceKey);

        boolean PGM_SetSiteInfo(int hPort, String lpSiteNo, String lpLongitude, String lpLatitude);

        boolean PGM_GetPhoneCode(int hPort, byte[] lpPhoneCode);

        boolean PGM_SetPhoneCode(int hPort, String lpPhoneCode);

        boolean PGM_GetStaffNo(int hPort, byte[] lpStaffNo);

        boolean PGM_SetStaffNo(int hPort, String lpStaffNo);

        boolean PGM_GetCardIndex(int hPort, String lpCardNo, IntByReference pCardIndex);

        /**
         * bPigeonState travels as an 8-bit value. A state above 127 must be cast, for example
         * (byte) 200, which is -56 in Java but the same bit pattern 0xC8 on the native side.
         */
        boolean PGM_ModifyCard(int hPort, String lpCardNo, byte bPigeonState, int dwTrainCount, int dwSpeed,
                               int dwOrder, int dwToTalDistace);

        /**
         * Like the PGM_GetCardInfo pair, this overload and the next one share one native symbol
         * and differ only in whether lpCardId is pushed.
         */
        boolean PGM_AppendCard(int hPort, String lpCardNo, byte bPigeonState, int dwTrainCount, int dwSpeed,
                               int dwOrder, int dwToTalDistace, String lpCardId);

        boolean PGM_AppendCard(int hPort, String lpCardNo, byte bPigeonState, int dwTrainCount, int dwSpeed,
                               int dwOrder, int dwToTalDistace);

        boolean PGM_RemoveCard(int hPort, String lpCardNo);

        /**
         * Unlike PGR_ReadCard, both card fields here are inputs passed as C strings.
         */
        boolean PGR_FormatCard(NativeLong hPort, String lpPigeonNo, String lpRaceInfo);

        boolean PGM_SetChannelNo(int hPort, int index, String lpChannelNo);

        /**
         * The three PG_ParseRecordInfo variants take no port handle and work only on the two
         * strings, writing their output into lpRecordInfo.
         */
        boolean PG_ParseRecordInfo2(String lpRaceKey, String lpEncrypt, byte[] lpRecordInfo);

        boolean PG_ParseRecordInfo3(String lpRaceKey, String lpEncrypt, byte[] lpRecordInfo);

        boolean PG_ParseRecordInfo5(String lpRaceKey, String lpEncrypt, byte[] lpRecordInfo);

        boolean PGM_DeposeRaces(int hPort, String lpRaceNo);

        /**
         * This is the shorter overload of PGM_GetCardInfo; it binds to the same native symbol as
         * the nine-argument form above.
         */
        boolean PGM_GetCardInfo(int hPort, int dwCardIndex, byte[] lpCardNo, ByteByReference pPigeonState, IntByReference pTrainCount, IntByReference pSpeed, IntByReference pOrder, IntByReference pToTalDistace);

        /**
         * Four output holders are filled in one call; each is read with getValue() after the call
         * succeeds.
         */
        boolean PGS_QueryState(int hPort, IntByReference pDevState, DoubleByReference pDevTime, IntByReference pdwRecCount, IntByReference pFirstRec);

        boolean PGS_GetRaceRecord(int hPort, int index, byte[] lpCardInfo, DoubleByReference pTime);

        /**
         * calendarToDouble is passed through as a C double with no conversion in Java.
         */
        boolean PG_SetPigeontime(int hPort, double calendarToDouble);

        boolean PGM_GetMaxLogNo(int hPort, IntByReference pLogNo);
        /**
         * pLogType receives a single byte and lpInfo is an output buffer sized by the caller;
         * dwLogNo is not checked against PGM_GetMaxLogNo here.
         */
        boolean PGM_GetLogInfo(int hPort, int dwLogNo, ByteByReference pLogType, DoubleByReference pLogTime, byte[] lpInfo);
    }

    /**
     * 打开串口/并口/网络端口
     *
     * @return 串口句柄
     */
    @Override
    public int IFD_OpenPort(String lpPort, String lpParams) {
        // Returns the native handle unchanged, with no check in Java.
        return commNet.IFD_OpenPort(lpPort, lpParams);
    }

    /**
     * 检测串口是否有效
     *
     * @param hPort
     * @return
     */
    @Override
    public boolean IFD_IsPortValid(int hPort) {
        return commNet.IFD_IsPortValid(hPort);
    }

    /**
     * 关闭串口
     *
     * @param hPort
     * @return
     */
    @Override
    public boolean IFD_ClosePort(int hPort) {
        // Nothing in this class tracks open handles, so closing each opened port is left entirely
        // to the caller.
        return commNet.IFD_ClosePort(hPort);
    }

    /**
     * 选择通讯方式
     *
     * @param hPort
     * @param lpAddr
     * @return
     */
    @Override
    public boolean IFD_SelectChannel(int hPort, String lpAddr) {
        return commNet.IFD_SelectChannel(hPort, lpAddr);
    }

    /**
     * 获取通讯方式对应的设备号和地址
     *
     * @param hPort
     * @param lpDevNo
     * @param lpAddr
     * @return
     */
    @Override
    public boolean IFD_GetChannelAddr(int hPort, byte[] lpDevNo, byte[] lpAddr) {
        // Both arrays are written by the native side, so their contents are only meaningful after
        // a true return.
        return commNet.IFD_GetChannelAddr(hPort, lpDevNo, lpAddr);
    }

    @Override
    public int IFD_GetErrCode(int hPort) {
        // The other methods report only true or false.
        return commNet.IFD_GetErrCode(hPort);
    }

    /**
     * 读取指环信息
     *
     * @param port_handle
     * @param lpPigeonNo
     * @param lpRaceInfo
     * @return
     */

    @Override
    public boolean PGR_ReadCard(NativeLong port_handle, byte[] lpPigeonNo, byte[] lpRaceInfo) {
        // The handle is a NativeLong here, so an int handle has to be wrapped first, for example
        // new NativeLong(h).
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
        // After a true return, the device time is read with pCurTime.getValue().
        return pigeonGame.PG_GetTime(hPort, pCurTime);
    }

    /**
     * 从赛鸽钟获取赛息信息
     *
     * @param hPort
     * @param lpSiteNo
     * @param lpLongitude
     * @param lpLatitude
     * @return
     */
    @Override
    public boolean PGM_GetSiteInfo(int hPort, byte[] lpSiteNo, byte[] lpLongitude, byte[] lpLatitude) {
        return pigeonGame.PGM_GetSiteInfo(hPort, lpSiteNo, lpLongitude, lpLatitude);
    }

    /**
     * 从赛鸽钟获取通道信息
     *
     * @param hPort
     * @param index
     * @param lpChannelNo
     * @return
     */
    @Override
    public boolean PGM_GetChannelNo(int hPort, int index, byte[] lpChannelNo) {
        return pigeonGame.PGM_GetChannelNo(hPort, index, lpChannelNo);
    }

    /**
     * 获取赛鸽钟内的指环数量
     *
     * @param hPort
     * @param pCardCount
     * @return
     */
    @Override
    public boolean PGM_GetCardCount(int hPort, IntByReference pCardCount) {
        return pigeonGame.PGM_GetCardCount(hPort, pCardCount);
    }


    @Override
    public boolean PGM_GetCardInfo(int hPort, int dwCardIndex, byte[] lpCardNo, ByteByReference pPigeonState,
                                   IntByReference pTrainCount, IntByReference pSpeed, IntByReference pOrder, IntByReference pToTalDistace, byte[] lpCardId) {
        // Java overload resolution picks this form when lpCardId is supplied; both forms reach the
        // same native function.
        return pigeonGame.PGM_GetCardInfo(hPort, dwCardIndex, lpCardNo, pPigeonState, pTrainCount, pSpeed, pOrder, pToTalDistace, lpCardId);
    }

    @Override
    public boolean PGM_GetCardInfo(int hPort, int dwCardIndex, byte[] lpCardNo, ByteByReference pPigeonState,
                                   IntByReference pTrainCount, IntByReference pSpeed, IntByReference pOrder, IntByReference pToTalDistace) {
        // This is the form without lpCardId; the remaining output holders are filled the same way
        // as in the nine-argument version.
        return pigeonGame.PGM_GetCardInfo(hPort, dwCardIndex, lpCardNo, pPigeonState, pTrainCount, pSpeed, pOrder, pToTalDistace);
    }

    /**
     * 获取赛鸽钟内的赛事数量
     *
     * @param hPort
     * @param pRaceCount
     * @return
     */
    @Override
    public boolean PGM_GetRaceCount(int hPort, IntByReference pRaceCount) {
        // The count lands in pRaceCount.getValue(); the boolean says only whether the read worked.
        return pigeonGame.PGM_GetRaceCount(hPort, pRaceCount);
    }

    /**
     * 获取赛鸽钟内的赛事信息
     *
     * @param hPort
     * @param dwRaceIndex
     * @param lpRaceNo
     * @param pStartTime
     * @param pCloseTime
     * @param pCardCount
     * @return
     */
    @Override
    public boolean PGM_GetRaceInfo(int hPort, int dwRaceIndex, byte[] lpRaceNo, DoubleByReference pStartTime,
                                   DoubleByReference pCloseTime, IntByReference pCardCount) {
        // lpRaceNo, both time holders and the card count are all written by the library in one
        // call.
        return pigeonGame.PGM_GetRaceInfo(hPort, dwRaceIndex, lpRaceNo, pStartTime, pCloseTime, pCardCount);
    }

    /**
     * 获取赛鸽钟内的赛事项
     *
     * @param hPort
     * @param lpRaceNo
     * @param pRaceIndex
     * @return
     */
    @Override
    public boolean PGM_GetRaceIndex(int hPort, String lpRaceNo, IntByReference pRaceIndex) {
        return pigeonGame.PGM_GetRaceIndex(hPort, lpRaceNo, pRaceIndex);
    }

    /**
     * 获取赛鸽钟内的赛事成绩
     *
     * @param hPort
     * @param dwRaceIndex
     * @param dwCardIndex
     * @param lpCardInfo
     * @param pTime
     * @param lpChannelNo
     * @return
     */
    @Override
    public boolean PGM_GetRaceRecord(int hPort, int dwRaceIndex, int dwCardIndex, byte[] lpCardInfo,
                                     DoubleByReference pTime, byte[] lpChannelNo) {
        // lpCardInfo and lpChannelNo are caller-sized output buffers, and pTime receives a C
        // double.
        return pigeonGame.PGM_GetRaceRecord(hPort, dwRaceIndex, dwCardIndex, lpCardInfo, pTime, lpChannelNo);
    }

    /**
     * 在赛鸽钟内创建比赛
     *
     * @param hPort
     * @param lpRaceNo
     * @param StartTime
     * @param CloseTime
     * @param dwDistance
     * @return
     */
    @Override
    public boolean PGM_CreateRace(int hPort, String lpRaceNo, double StartTime, double CloseTime, int dwDistance) {
        // Both times pass as raw C doubles and the distance as a 32-bit int, with no validation in
        // Java.
        return pigeonGame.PGM_CreateRace(hPort, lpRaceNo, StartTime, CloseTime, dwDistance);
    }

    /**
     * 往赛鸽钟添加参赛指环
     *
     * @param hPort
     * @param lpCardNo
     * @return
     */
    @Override
    public boolean PGM_AddRaceCard(int hPort, String lpCardNo) {
        return pigeonGame.PGM_AddRaceCard(hPort, lpCardNo);
    }

    /**
     * 确认比赛
     *
     * @param hPort
     * @param lpRaceNo
     * @param dwCardCount
     * @param lpRaceKey
     * @return
     */
    @Override
    public boolean PGM_ConfirmRace(int hPort, String lpRaceNo, int dwCardCount, String lpRaceKey) {
        // dwCardCount is passed as given; nothing here checks it against the cards added through
        // PGM_AddRaceCard.
        return pigeonGame.PGM_ConfirmRace(hPort, lpRaceNo, dwCardCount, lpRaceKey);
    }

    /**
     * 往赛息钟内设置赛息信息
     *
     * @param hPort
     * @param lpSiteNo
     * @param lpLongitude
     * @param lpLatitude
     * @return
     */
    @Override
    public boolean PGM_SetSiteInfo(int hPort, String lpSiteNo, String lpLongitude, String lpLatitude) {
        return pigeonGame.PGM_SetSiteInfo(hPort, lpSiteNo, lpLongitude, lpLatitude);
    }

    /**
     * 获取请求通讯电话号码
     *
     * @param hPort
     * @param lpPhoneCode
     * @return
     */
    @Override
    public boolean PGM_GetPhoneCode(int hPort, byte[] lpPhoneCode) {
        return pigeonGame.PGM_GetPhoneCode(hPort, lpPhoneCode);
    }

    /**
     * 设置请求通讯电话号码
     *
     * @param hPort
     * @param lpPhoneCode
     * @return
     */
    @Override
    public boolean PGM_SetPhoneCode(int hPort, String lpPhoneCode) {
        return pigeonGame.PGM_SetPhoneCode(hPort, lpPhoneCode);
    }

    /**
     * 获取请求通讯员工号码
     *
     * @param hPort
     * @param lpStaffNo
     * @return
     */
    @Override
    public boolean PGM_GetStaffNo(int hPort, byte[] lpStaffNo) {
        return pigeonGame.PGM_GetStaffNo(hPort, lpStaffNo);
    }

    /**
     * 设置请求通讯员工号码
     *
     * @param hPort
     * @param lpStaffNo
     * @return
     */
    @Override
    public boolean PGM_SetStaffNo(int hPort, String lpStaffNo) {
        return pigeonGame.PGM_SetStaffNo(hPort, lpStaffNo);
    }

    /**
     * 获取指环在赛息钟内部的索引
     *
     * @param hPort
     * @param lpCardNo
     * @param pCardIndex
     * @return
     */
    @Override
    public boolean PGM_GetCardIndex(int hPort, String lpCardNo, IntByReference pCardIndex) {
        return pigeonGame.PGM_GetCardIndex(hPort, lpCardNo, pCardIndex);
    }

    /**
     * 往赛息钟内修改指环信息
     *
     * @param hPort
     * @param lpCardNo
     * @param bPigeonState
     * @param dwTrainCount
     * @param dwSpeed
     * @param dwOrder
     * @param dwToTalDistace
     * @return
     */
    @Override
    public boolean PGM_ModifyCard(int hPort, String lpCardNo, byte bPigeonState, int dwTrainCount, int dwSpeed,
                                  int dwOrder, int dwToTalDistace) {
        // bPigeonState follows the same byte rule as in the interface: values above 127 must be
        // cast to a negative Java byte.
        return pigeonGame.PGM_ModifyCard(hPort, lpCardNo, bPigeonState, dwTrainCount, dwSpeed, dwOrder, dwToTalDistace);
    }

    /**
     * 往赛息钟内增加指环信息
     *
     * @param hPort
     * @param lpCardNo
     * @param bPigeonState
     * @param dwTrainCount
     * @param dwSpeed
     * @param dwOrder
     * @param dwToTalDistace
     * @param lpCardId
     * @return
     */
    @Override
    public boolean PGM_AppendCard(int hPort, String lpCardNo, byte bPigeonState, int dwTrainCount, int dwSpeed,
                                  int dwOrder, int dwToTalDistace, String lpCardId) {
        // Java picks this overload because lpCardId is present; it and the seven-argument form
        // reach the same native function.
        return pigeonGame.PGM_AppendCard(hPort, lpCardNo, bPigeonState, dwTrainCount, dwSpeed, dwOrder, dwToTalDistace,
                lpCardId);
    }

    @Override
    public boolean PGM_AppendCard(int hPort, String lpCardNo, byte bPigeonState, int dwTrainCount, int dwSpeed,
                                  int dwOrder, int dwToTalDistace) {
        // This form omits lpCardId and otherwise forwards the same fields as the eight-argument
        // version.
        return pigeonGame.PGM_AppendCard(hPort, lpCardNo, bPigeonState, dwTrainCount, dwSpeed, dwOrder, dwToTalDistace);
    }

    /**
     * 从赛息钟内删除指环信息
     *
     * @param hPort
     * @param lpCardNo
     * @return
     */
    @Override
    public boolean PGM_RemoveCard(int hPort, String lpCardNo) {
        return pigeonGame.PGM_RemoveCard(hPort, lpCardNo);
    }

    /**
     * 格式化指环
     *
     * @param hPort
     * @param lpPigeonNo
     * @param lpRaceInfo
     * @return
     */
    @Override
    public boolean PGR_FormatCard(NativeLong hPort, String lpPigeonNo, String lpRaceInfo) {
        // Takes the NativeLong handle form like the other PGR_ methods.
        return pigeonGame.PGR_FormatCard(hPort, lpPigeonNo, lpRaceInfo);
    }

    /**
     * 给赛息钟内设置通道信息
     *
     * @param hPort
     * @param index
     * @param lpChannelNo
     * @return
     */
    @Override
    public boolean PGM_SetChannelNo(int hPort, int index, String lpChannelNo) {
        return pigeonGame.PGM_SetChannelNo(hPort, index, lpChannelNo);
    }

    /**
     * 解析赛鸽钟返回的赛况信息
     *
     * @param lpRaceKey
     * @param lpEncrypt
     * @param lpRecordInfo
     * @return
     */
    @Override
    public boolean PG_ParseRecordInfo2(String lpRaceKey, String lpEncrypt, byte[] lpRecordInfo) {
        // No port handle is involved; the result depends only on the two strings passed in and is
        // written into lpRecordInfo.
        return pigeonGame.PG_ParseRecordInfo2(lpRaceKey, lpEncrypt, lpRecordInfo);
    }

    @Override
    public boolean PG_ParseRecordInfo3(String lpRaceKey, String lpEncrypt, byte[] lpRecordInfo) {
        // Same argument shape as PG_ParseRecordInfo2; only the native symbol reached differs.
        return pigeonGame.PG_ParseRecordInfo3(lpRaceKey, lpEncrypt, lpRecordInfo);
    }

    @Override
    public boolean PGM_DeposeRaces(int hPort, String lpRaceNo) {
        // Forwards the race number string unchanged to the library.
        return pigeonGame.PGM_DeposeRaces(hPort, lpRaceNo);
    }

    @Override
    public boolean PG_ParseRecordInfo5(String lpRaceKey, String lpEncrypt, byte[] lpRecordInfo) {
        // Same argument shape as the other parse variants, bound to its own native symbol.
        return pigeonGame.PG_ParseRecordInfo5(lpRaceKey, lpEncrypt, lpRecordInfo);
    }

    @Override
    public boolean PG_SetTime(int hPort, double curTime) {
        // curTime is passed through as a C double, with no conversion in Java.
        return pigeonGame.PG_SetTime(hPort, curTime);
    }

    @Override
    public boolean PGS_QueryState(int hPort, IntByReference pDevState, DoubleByReference pDevTime, IntByReference pdwRecCount, IntByReference pFirstRec) {
        // All four holders must be non-null, since JNA passes each as a pointer for the library to
        // write through.
        return pigeonGame.PGS_QueryState(hPort, pDevState, pDevTime, pdwRecCount, pFirstRec);
    }

    @Override
    public boolean PGS_GetRaceRecord(int hPort, int index, byte[] lpCardInfo, DoubleByReference pTime) {
        // The index is forwarded without a range check; the record goes into lpCardInfo and the
        // time into pTime.
        return pigeonGame.PGS_GetRaceRecord(hPort, index, lpCardInfo, pTime);
    }

    @Override
    public boolean PG_GetTrainStem(double calendarToDouble, int hPort) {
        // Returns false without calling either library, so a caller cannot tell this result apart
        // from a failed device call.
        return false;
    }

    @Override
    public boolean PG_SetPigeontime(int hPort, double calendarToDouble) {
        // Forwards to the native PG_SetPigeontime, unlike PG_SetPigeon below.
        return pigeonGame.PG_SetPigeontime(hPort, calendarToDouble);
    }

    @Override
    public boolean PG_SetPigeon(int hPort, double calendarToDouble) {
        // Also returns false with no native call, the same as PG_GetTrainStem.
        return false;
    }

    @Override
    public boolean PGM_GetMaxLogNo(int hPort, IntByReference pLogNo) {
        // The highest log number is read with pLogNo.getValue() after a true return.
        return pigeonGame.PGM_GetMaxLogNo(hPort, pLogNo);
    }

    @Override
    public boolean PGM_GetLogInfo(int hPort, int dwLogNo, ByteByReference pLogType, DoubleByReference pLogTime, byte[] lpInfo) {
        // The log type, time and info buffer are all written by the library in a single call.
        return pigeonGame.PGM_GetLogInfo(hPort, dwLogNo, pLogType, pLogTime, lpInfo);
    }
}
