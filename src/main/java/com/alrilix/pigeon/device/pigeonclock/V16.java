/*
 * Wraps two native libraries so the rest of the program can reach a pigeon-clock device through
 * the IFABC interface. CommNet handles ports and channels, and PigeonGame handles device, race,
 * card, record and log operations. JNA binds each library through an interface whose static
 * INSTANCE is loaded the first time that interface is initialized. Most overrides pass their
 * arguments straight to one of these proxies and return the native result unchanged. Most methods
 * take an int handle, the same type IFD_OpenPort returns, while the PGR_ methods take a
 * NativeLong.
 */
package com.alrilix.pigeon.device.pigeonclock;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;

/**
 * Holds no state of its own beyond two references to the shared proxies. A boolean result from a
 * forwarding method is the native call's own status, and on a false result the caller has to query
 * the native side for details, for example through IFD_GetErrCode.
 */
public class V16 implements IFABC {

    /**
     * Points at the static proxy, so every V16 instance shares one binding of PigeonGame. Reading
     * this field during construction is what triggers the library load if no earlier code has
     * touched the interface.
     */
    private PIGEONGAME pigeonGame = PIGEONGAME.INSTANCE;

    /**
     * Shares one CommNet binding across all instances, in the same way as pigeonGame.
     */
    private COMMNET commNet = COMMNET.INSTANCE;

    /**
     * Setting the property here affects the whole JVM, not just this object, because System
     * properties are global.
     */
    public V16() {
        System.setProperty("jna.protected", "true");//该属性使JNA将本地内存访问错误转为Java错误抛出,而不是直接使JVM崩溃.
    }

    /**
     * Under JNA's default mapping, each Java method name here must match an exported symbol of
     * CommNet exactly, and the parameter types must line up with the native signature. A mismatch
     * is only detected when the method is first called.
     */
    public interface COMMNET extends Library {
        /**
         * JNA turns the base name into the platform file name, such as CommNet.dll on Windows or
         * libCommNet.so on Linux. If the library is not found, the UnsatisfiedLinkError escapes
         * the interface initializer, and later accesses to INSTANCE fail with
         * NoClassDefFoundError.
         */
        COMMNET INSTANCE = (COMMNET) Native.loadLibrary("CommNet", COMMNET.class);

        /**
         * The int returned here is the handle that the int-typed hPort parameters of both
         * interfaces accept.
         */
        int IFD_OpenPort(String lpPort, String lpParams);

        boolean IFD_IsPortValid(int hPort);

        boolean IFD_ClosePort(int hPort);

        boolean IFD_SelectChannel(int hPort, String lpAddr);

        /**
         * JNA copies each byte[] into native memory before the call and copies it back afterwards.
         * No length is passed, so the caller must allocate buffers large enough for whatever the
         * library writes.
         */
        boolean IFD_GetChannelAddr(int hPort, byte[] lpDevNo, byte[] lpAddr);

        /**
         * Takes the port handle, so error details are read per port after a failed call on that
         * port.
         */
        int IFD_GetErrCode(int hPort);
    }

    /**
     * Binds PigeonGame the same way as COMMNET. Every call here goes into native code, so argument
     * sizes and types must match the library's exports.
     */
    public interface PIGEONGAME extends Library {

        /**
         * Fails in the same way as the CommNet load if PigeonGame cannot be found. The two
         * libraries load independently, so one can load while the other fails.
         */
        PIGEONGAME INSTANCE = (PIGEONGAME) Native.loadLibrary("PigeonGame", PIGEONGAME.class);

        /**
         * NativeLong has the width of a C long on the running platform: 32 bits on Windows and 64
         * bits on most 64-bit Unix systems. A caller holding an int handle must wrap it, for
         * example as new NativeLong(hPort).
         */
        boolean PGR_ReadCard(NativeLong port_handle, byte[] lpPigeonNo, byte[] lpRaceInfo);

        boolean PGR_ActiveCard(NativeLong hPort, byte[] lpCardSnr);

        boolean PG_Connect(int hPort);

        boolean PG_ConnectEx(int hPort, String password);

        boolean PG_InitDevEx(int hPort, String lpPwd);

        boolean PG_InitDev(int hPort);

        /**
         * The native side writes the time through the pointer, and the caller reads it afterwards
         * with pCurTime.getValue().
         */
        boolean PG_GetTime(int hPort, DoubleByReference pCurTime);

        boolean PGM_GetSiteInfo(int hPort, byte[] lpSiteNo, byte[] lpLongitude, byte[] lpLatitude);

        boolean PGM_GetChannelNo(int hPort, int index, byte[] lpChannelNo);

        boolean PGM_GetCardCount(int hPort, IntByReference pCardCount);

        /**
         * This overload and the next bind to the same exported symbol. This one passes a ninth
         * argument, lpCardId, and the other passes none.
         */
        boolean PGM_GetCardInfo(int hPort, int dwCardIndex, byte[] lpCardNo, ByteByReference pPigeonState, IntByReference pTrainCount, IntByReference pSpeed, IntByReference pOrder, IntByReference pToTalDistace, byte[] lpCardId);

        /**
         * Leaves out lpCardId, so the native function receives eight arguments.
         */
        boolean PGM_GetCardInfo(int hPort, int dwCardIndex, byte[] lpCardNo, ByteByReference pPigeonState, IntByReference pTrainCount, IntByReference pSpeed, IntByReference pOrder, IntByReference pToTalDistace);

        boolean PGM_GetRaceCount(int hPort, IntByReference pRaceCount);

        /**
         * Returns the race number in lpRaceNo and writes the start time, close time and card count
         * through the three reference objects. The reference objects must be non-null for the
         * values to be read back.
         */
        boolean PGM_GetRaceInfo(int hPort, int dwRaceIndex, byte[] lpRaceNo, DoubleByReference pStartTime, DoubleByReference pCloseTime, IntByReference pCardCount);

        boolean PGM_GetRaceIndex(int hPort, String lpRaceNo, IntByReference pRaceIndex);

        /**
         * Selects a record by a pair of indexes: the race index, as PGM_GetRaceIndex returns it,
         * and the card index.
         */
        boolean PGM_GetRaceRecord(int hPort, int dwRaceIndex, int dwCardIndex, byte[] lpCardInfo, DoubleByReference pTime, byte[] lpChannelNo);

        /**
         * The times are passed by value as C doubles. Unlike the getter methods, nothing here is
         * written back.
         */
        boolean PGM_CreateRace(int hPort, String lpRaceNo, double StartTime, double CloseTime, int dwDistance);

        boolean PGM_AddRaceCard(int hPort, String lpCardNo);

        /**
         * Takes the race number, a card count and a key as plain values. Nothing is returned apart
         * from the status.
         */
        boolean PGM_ConfirmRace(int hPort, String lpRaceNo, int dwCardCount, String lpRaceKey);

        //*************设置站点信息******************************************//
        ///<param name="hPort">端口句柄</param>
        ///<param name="lpSiteNo">所属站点</param>
        ///<param name="lpLongitude">经度</param>
        ///<param name="lpLatitude">纬度</param>
        ///<returns>成功返回非零，不成功返回零</returns>
        boolean PGM_SetSiteInfo(int hPort, String lpSiteNo, String lpLongitude, String lpLatitude);

        //*************获取联系电话号码*************************************//
        ///<param name="hPort">端口句柄</param>
        ///<param name="lpPhoneCode">电话号码</param>
        ///<returns>成功返回非零，不成功返回零</returns>
        boolean PGM_GetPhoneCode(int hPort, byte[] lpPhoneCode);

        //*************设置联系电话号码*************************************//
        ///<param name="hPort">端口句柄</param>
        ///<param name="lpPhoneCode">电话号码</param>
        ///<returns>成功返回非零，不成功返回零</returns>
        boolean PGM_SetPhoneCode(int hPort, String lpPhoneCode);

        //*************获取协会编号******************************************//
        ///<param name="hPort">端口句柄</param>
        ///<param name="lpStaffNo">协会编号</param>
        ///<returns>成功返回非零，不成功返回零</returns>
        boolean PGM_GetStaffNo(int hPort, byte[] lpStaffNo);

        //*************设置协会编号*****************************************//
        ///<param name="hPort">端口句柄</param>
        ///<param name="lpStaffNo">协会编号</param>
        ///<returns>成功返回非零，不成功返回零</returns>
        boolean PGM_SetStaffNo(int hPort, String lpStaffNo);

        //*************获取卡索引****************************************//
        ///<param name="hPort">端口句柄</param>
        ///<param name="lpCardNo">鸽环编号</param>
        ///<param name="pCardIndex">卡索引</param>
        ///<returns>成功返回非零，不成功返回零</returns>
        boolean PGM_GetCardIndex(int hPort, String lpCardNo, IntByReference pCardIndex);

        //*************修改卡信息**********************************************//
        ///<param name="hPort">端口句柄</param>
        ///<param name="lpCardNo">鸽环编号</param>
        ///<param name="bPigeonState">鸽子状态</param>
        ///<param name="dwTrainCount">训放次数</param>
        ///<param name="dwSpeed">鸽子速度</param>
        ///<param name="dwOrder">回笼顺序</param>
        ///<param name="dwToTalDistace">总间隔距离</param>
        ///<returns>成功返回非零，不成功返回零</returns>
        boolean PGM_ModifyCard(int hPort, String lpCardNo, byte bPigeonState, int dwTrainCount, int dwSpeed, int dwOrder, int dwToTalDistace);

        //*************追加卡信息**********************************************//
        ///<param name="hPort">端口句柄</param>
        ///<param name="lpCardNo">鸽环编号</param>
        ///<param name="bPigeonState">鸽子状态</param>
        ///<param name="dwTrainCount">训放次数</param>
        ///<param name="dwSpeed">鸽子速度</param>
        ///<param name="dwOrder">回笼顺序</param>
        ///<param name="dwToTalDistace">总间隔距离</param>
        ///<param name="lpCardId">卡ID</param>
        ///<returns>成功返回非零，不成功返回零</returns>
        boolean PGM_AppendCard(int hPort, String lpCardNo, byte bPigeonState, int dwTrainCount, int dwSpeed, int dwOrder, int dwToTalDistace, String lpCardId);

        //*************追加卡信息**********************************************//
        ///<param name="hPort">端口句柄</param>
        ///<param name="lpCardNo">鸽环编号</param>
        ///<param name="bPigeonState">鸽子状态</param>
        ///<param name="dwTrainCount">训放次数</param>
        ///<param name="dwSpeed">鸽子速度</param>
        ///<param name="dwOrder">回笼顺序</param>
        ///<param name="dwToTalDistace">总间隔距离</param>
        ///<returns>成功返回非零，不成功返回零</returns>
        boolean PGM_AppendCard(int hPort, String lpCardNo, byte bPigeonState, int dwTrainCount, int dwSpeed, int dwOrder, int dwToTalDistace);

        //*************删除卡********************************************//
        ///<param name="hPort">端口句柄</param>
        ///<param name="lpCardNo">鸽环编号</param>
        ///<returns>成功返回非零，不成功返回零</returns>
        boolean PGM_RemoveCard(int hPort, String lpCardNo);

        //*************格式化卡******************************************//
        ///<param name="hPort">端口句柄</param>
        ///<param name="lpPigeonNo">鸽环编号</param>
        ///<param name="lpRaceInfo">比赛信息</param>
        ///<returns>成功返回非零，不成功返回零</returns>
        boolean PGR_FormatCard(NativeLong hPort, String lpPigeonNo, String lpRaceInfo);

        /**
         * The setter counterpart of PGM_GetChannelNo, addressed by the same index parameter.
         */
        boolean PGM_SetChannelNo(int hPort, int index, String lpChannelNo);

        /**
         * Takes no port handle, so it works only on the two strings it is given. The result comes
         * back in lpRecordInfo, which the caller must size.
         */
        boolean PG_ParseRecordInfo2(String lpRaceKey, String lpEncrypt, byte[] lpRecordInfo);

        /**
         * Has the same signature as PG_ParseRecordInfo2 but binds a different exported symbol.
         */
        boolean PG_ParseRecordInfo3(String lpRaceKey, String lpEncrypt, byte[] lpRecordInfo);

        boolean PGM_DeposeRaces(int hPort, String lpRaceNo);

        boolean PG_SetTime(int hPort, double curTime);

        /**
         * The parameter order puts the time before the handle, unlike the other PG_ methods.
         * Swapping the arguments still compiles only if the types differ, and here they do, so the
         * compiler catches that mistake.
         */
        boolean PG_GetTrainStem(double curTime, int hPort);

        /**
         * One call fills four outputs: device state, device time, record count and first record.
         * Each reference object must be created before the call.
         */
        boolean PGS_QueryState(int hPort, IntByReference pDevState, DoubleByReference pDevTime, IntByReference pdwRecCount, IntByReference pFirstRec);

        /**
         * Reads a single record by index into lpCardInfo and writes its time through pTime.
         */
        boolean PGS_GetRaceRecord(int hPort, int index, byte[] lpCardInfo, DoubleByReference pTime);

        boolean PGM_GetMaxLogNo(int hPort, IntByReference pLogNo);

        /**
         * ByteByReference receives a one-byte log type, while the time and the info text come back
         * through the other two outputs.
         */
        boolean PGM_GetLogInfo(int hPort, int dwLogNo, ByteByReference pLogType, DoubleByReference pLogTime, byte[] lpInfo);
    }


    @Override
    public int IFD_OpenPort(String lpPort, String lpParams) {
        // Returns the native handle as is, without any check on its value.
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
        return commNet.IFD_GetErrCode(hPort);
    }

    @Override
    public boolean PGR_ReadCard(NativeLong port_handle, byte[] lpPigeonNo, byte[] lpRaceInfo) {
        // The NativeLong goes through unchanged, so the caller chooses how the handle is widened.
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
        // Passes the caller's reference object through, so the caller reads the result from the
        // same object after the call.
        return pigeonGame.PG_GetTime(hPort, pCurTime);
    }

    @Override
    public boolean PGM_GetSiteInfo(int hPort, byte[] lpSiteNo, byte[] lpLongitude, byte[] lpLatitude) {
        return pigeonGame.PGM_GetSiteInfo(hPort, lpSiteNo, lpLongitude, lpLatitude);
    }

    @Override
    public boolean PGM_GetChannelNo(int hPort, int index, byte[] lpChannelNo) {
        return pigeonGame.PGM_GetChannelNo(hPort, index, lpChannelNo);
    }

    @Override
    public boolean PGM_GetCardCount(int hPort, IntByReference pCardCount) {
        // The count arrives in pCardCount and is read with getValue() once the method returns
        // true.
        return pigeonGame.PGM_GetCardCount(hPort, pCardCount);
    }

    @Override
    public boolean PGM_GetCardInfo(int hPort, int dwCardIndex, byte[] lpCardNo, ByteByReference pPigeonState, IntByReference pTrainCount, IntByReference pSpeed, IntByReference pOrder, IntByReference pToTalDistace, byte[] lpCardId) {
        // Forwards to the nine-argument native overload, which includes the card id buffer.
        return pigeonGame.PGM_GetCardInfo(hPort, dwCardIndex, lpCardNo, pPigeonState, pTrainCount, pSpeed, pOrder, pToTalDistace, lpCardId);
    }

    @Override
    public boolean PGM_GetCardInfo(int hPort, int dwCardIndex, byte[] lpCardNo, ByteByReference pPigeonState, IntByReference pTrainCount, IntByReference pSpeed, IntByReference pOrder, IntByReference pToTalDistace) {
        // Forwards to the eight-argument form, which has no card id.
        return pigeonGame.PGM_GetCardInfo(hPort, dwCardIndex, lpCardNo, pPigeonState, pTrainCount, pSpeed, pOrder, pToTalDistace);
    }

    @Override
    public boolean PGM_GetRaceCount(int hPort, IntByReference pRaceCount) {
        return pigeonGame.PGM_GetRaceCount(hPort, pRaceCount);
    }

    @Override
    public boolean PGM_GetRaceInfo(int hPort, int dwRaceIndex, byte[] lpRaceNo, DoubleByReference pStartTime, DoubleByReference pCloseTime, IntByReference pCardCount) {
        return pigeonGame.PGM_GetRaceInfo(hPort, dwRaceIndex, lpRaceNo, pStartTime, pCloseTime, pCardCount);
    }

    @Override
    public boolean PGM_GetRaceIndex(int hPort, String lpRaceNo, IntByReference pRaceIndex) {
        return pigeonGame.PGM_GetRaceIndex(hPort, lpRaceNo, pRaceIndex);
    }

    @Override
    public boolean PGM_GetRaceRecord(int hPort, int dwRaceIndex, int dwCardIndex, byte[] lpCardInfo, DoubleByReference pTime, byte[] lpChannelNo) {
        return pigeonGame.PGM_GetRaceRecord(hPort, dwRaceIndex, dwCardIndex, lpCardInfo, pTime, lpChannelNo);
    }

    @Override
    public boolean PGM_CreateRace(int hPort, String lpRaceNo, double StartTime, double CloseTime, int dwDistance) {
        // The start and close times go to the native side exactly as the caller supplies them,
        // with no conversion.
        return pigeonGame.PGM_CreateRace(hPort, lpRaceNo, StartTime, CloseTime, dwDistance);
    }

    @Override
    public boolean PGM_AddRaceCard(int hPort, String lpCardNo) {
        return pigeonGame.PGM_AddRaceCard(hPort, lpCardNo);
    }

    @Override
    public boolean PGM_ConfirmRace(int hPort, String lpRaceNo, int dwCardCount, String lpRaceKey) {
        return pigeonGame.PGM_ConfirmRace(hPort, lpRaceNo, dwCardCount, lpRaceKey);
    }

    @Override
    public boolean PGM_SetSiteInfo(int hPort, String lpSiteNo, String lpLongitude, String lpLatitude) {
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
        return pigeonGame.PGM_ModifyCard(hPort, lpCardNo, bPigeonState, dwTrainCount, dwSpeed, dwOrder, dwToTalDistace);
    }

    @Override
    public boolean PGM_AppendCard(int hPort, String lpCardNo, byte bPigeonState, int dwTrainCount, int dwSpeed, int dwOrder, int dwToTalDistace, String lpCardId) {
        // Uses the overload that carries lpCardId as a String argument.
        return pigeonGame.PGM_AppendCard(hPort, lpCardNo, bPigeonState, dwTrainCount, dwSpeed, dwOrder, dwToTalDistace, lpCardId);
    }

    @Override
    public boolean PGM_AppendCard(int hPort, String lpCardNo, byte bPigeonState, int dwTrainCount, int dwSpeed, int dwOrder, int dwToTalDistace) {
        // Uses the overload without a card id. Which native variant runs depends only on how many
        // arguments are passed.
        return pigeonGame.PGM_AppendCard(hPort, lpCardNo, bPigeonState, dwTrainCount, dwSpeed, dwOrder, dwToTalDistace);
    }

    @Override
    public boolean PGM_RemoveCard(int hPort, String lpCardNo) {
        return pigeonGame.PGM_RemoveCard(hPort, lpCardNo);
    }

    @Override
    public boolean PGR_FormatCard(NativeLong hPort, String lpPigeonNo, String lpRaceInfo) {
        // Wraps the PGR_ native call with the same NativeLong handle type as PGR_ReadCard.
        return pigeonGame.PGR_FormatCard(hPort, lpPigeonNo, lpRaceInfo);
    }

    @Override
    public boolean PGM_SetChannelNo(int hPort, int index, String lpChannelNo) {
        // Passes the index and channel string through, and the result is the native status.
        return pigeonGame.PGM_SetChannelNo(hPort, index, lpChannelNo);
    }

    @Override
    public boolean PG_ParseRecordInfo2(String lpRaceKey, String lpEncrypt, byte[] lpRecordInfo) {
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

    @Override
    public boolean PG_ParseRecordInfo5(String lpRaceKey, String lpEncrypt, byte[] lpRecordInfo) {
        return pigeonGame.PG_ParseRecordInfo3(lpRaceKey, lpEncrypt, lpRecordInfo);
    }

    @Override
    public boolean PG_SetTime(int hPort, double curTime) {
        return pigeonGame.PG_SetTime(hPort, curTime);
    }

    @Override
    public boolean PG_GetTrainStem(double curTime, int hPort) {
        // Keeps the native argument order, with the time first and the handle second.
        return pigeonGame.PG_GetTrainStem(curTime, hPort);
    }

    @Override
    public boolean PGS_QueryState(int hPort, IntByReference pDevState, DoubleByReference pDevTime, IntByReference pdwRecCount, IntByReference pFirstRec) {
        // All four reference objects are filled by the native call. This method adds no defaults
        // if the call fails.
        return pigeonGame.PGS_QueryState(hPort, pDevState, pDevTime, pdwRecCount, pFirstRec);
    }

    @Override
    public boolean PGS_GetRaceRecord(int hPort, int index, byte[] lpCardInfo, DoubleByReference pTime) {
        // The index refers to a record position, which the caller can bound with the count that
        // PGS_QueryState reports.
        return pigeonGame.PGS_GetRaceRecord(hPort, index, lpCardInfo, pTime);
    }

    @Override
    public boolean PG_SetPigeontime(int hPort, double calendarToDouble) {
        return false;
    }

    @Override
    public boolean PG_SetPigeon(int hPort, double calendarToDouble) {
        return false;
    }

    @Override
    public boolean PGM_GetMaxLogNo(int hPort, IntByReference pLogNo) {
        // The highest log number found here bounds the dwLogNo values that a caller passes to
        // PGM_GetLogInfo.
        return pigeonGame.PGM_GetMaxLogNo(hPort, pLogNo);
    }

    @Override
    public boolean PGM_GetLogInfo(int hPort, int dwLogNo, ByteByReference pLogType, DoubleByReference pLogTime, byte[] lpInfo) {
        // Reads one log entry by number, filling the type, time and info buffer in a single call.
        return pigeonGame.PGM_GetLogInfo(hPort, dwLogNo, pLogType, pLogTime, lpInfo);
    }


}
