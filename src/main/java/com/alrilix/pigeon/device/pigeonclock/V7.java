package com.alrilix.pigeon.device.pigeonclock;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;

/**
 * @description 游戏机v7协议报文
 */
public class V7 implements IFABC {

    /**
     * This instance is shared by every V7 object. It is created when PIGEONGAME is first
     * initialised, so a missing PigeonGame library fails with an UnsatisfiedLinkError at that
     * point, not on a later call.
     */
    private PIGEONGAME pigeonGame = PIGEONGAME.INSTANCE;

    /**
     * This instance is shared by every V7 object and is loaded from the CommNet library on first
     * use. A missing library fails the first access with an UnsatisfiedLinkError.
     */
    private COMMNET commNet = COMMNET.INSTANCE;

    protected V7() {
        // Asks JNA to run in protected mode, where a native memory fault becomes a Java Error
        // instead of crashing the JVM. This only works on platforms where JNA supports it. It does
        // not replace passing correctly sized buffers.
        System.setProperty("jna.protected", "true");
    }

    /**
     * CommNet.dll
     */
    public interface COMMNET extends Library {
        /**
         * The library is resolved by its base name through the JNA search path, such as
         * jna.library.path or the system path. The platform prefix and suffix are added by JNA.
         */
        COMMNET INSTANCE = (COMMNET) Native.loadLibrary("CommNet", COMMNET.class);

        //【打开端口】
        int IFD_OpenPort(String cPort, String cParam);

        //【判断端口是否有效】
        boolean IFD_IsPortValid(int hPort);

        //【关闭端口】
        boolean IFD_ClosePort(int hPort);

        //【根据通讯地址选择设备（可用于单机版）】
        boolean IFD_SelectChannel(int hPort, String cSelect);

        //【获取所有连接的设备】
        boolean IFD_GetChannelAddr(int hPort, byte[] cDevList, byte[] cSelection);

        //【获取最后一次错误代码】
        int IFD_GetErrCode(int hPort);
    }

    /**
     * PigeonGame.dll
     */
    public interface PIGEONGAME extends Library {
        /**
         * JNA binds each method to the exported symbol of the same name. Renaming a method here
         * breaks the binding at the first call, not at load.
         */
        PIGEONGAME INSTANCE = (PIGEONGAME) Native.loadLibrary("PigeonGame", PIGEONGAME.class);

        //【PGR_ReadCard】读卡（旧版）
        boolean PGR_ReadCard(NativeLong hPort, byte[] cHrCardNo, byte[] cHrFstUnit);

        //【读激活卡】（无密码）
        boolean PGR_ActiveCard(NativeLong hPort, byte[] cHrCardNo);

        //【PG_Connect】连接设备（默认密码）
        boolean PG_Connect(int hPort);

        //【PG_ConnectEx】连接设备，输入密码
        boolean PG_ConnectEx(int hPort, String pszPwd);

        //【PG_InitDevEx】设置设备密码
        boolean PG_InitDevEx(int hPort, String pszPwd);

        //【PG_InitDev】恢复设备密码为默认密码
        boolean PG_InitDev(int hPort);


        //【PG_GetTime】控卡器获取校时
        boolean PG_GetTime(int hPort, DoubleByReference pCurTime);

        //【PGM_GetSiteInfo】获取设备的配置
        boolean PGM_GetSiteInfo(int hPort, byte[] cSiteNo, byte[] cLongitude, byte[] cLatitude);

        //【PGM_GetChannelNo】获取设备的通道号码
        boolean PGM_GetChannelNo(int hPort, int nChNnmber, byte[] cChannelNo);

        //【PGM_GetCardCount】获取设备存储的卡数
        boolean PGM_GetCardCount(int hPort, IntByReference pCardCnt);

        //【PGM_GetCardInfo】获取设备存储的鸽卡信息
        boolean PGM_GetCardInfo(int hPort, int nCardId, byte[] cPignNo, ByteByReference nPigeonState, IntByReference dwToTalTranCount, IntByReference nAverSpeed, IntByReference nMaxSpeed, IntByReference nAverDistance, byte[] cBleID);

        //【PGM_GetRaceCount】获取设备的赛次数量
        boolean PGM_GetRaceCount(int hPort, IntByReference pRaceCnt);

        //【PGM_GetRaceInfo】获取赛次信息
        boolean PGM_GetRaceInfo(int hPort, int nRaceIdx, byte[] cRaceNo, DoubleByReference StartTime, DoubleByReference CloseTime, IntByReference pCount);

        //【PGM_GetRaceIndex】获取赛次索引
        boolean PGM_GetRaceIndex(int hPort, String cRaceNo, IntByReference nRaceIdx);

        //【PGM_GetRaceRecord】读取指定赛次的指定记录。
        boolean PGM_GetRaceRecord(int hPort, int nRaceIdx, int nPignId, byte[] cRecord, DoubleByReference pCloseTime, byte[] cChannelNo);

        //【PGM_CreateRace】创建赛次记录
        boolean PGM_CreateRace(int hPort, String cRaceNo, double StartTime, double CloseTime, int nRaceHigh);

        //【PGM_AddRaceCard】添加鸽卡记录
        boolean PGM_AddRaceCard(int hPort, String cPignNo);

        //【PGM_ConfirmRace】确认赛次创建
        boolean PGM_ConfirmRace(int hPort, String cRaceNo, int nCount, String cKey);

        //【PGM_SetSiteInfo】设置赛鸽设备信息
        boolean PGM_SetSiteInfo(int hPort, String cSiteNo, String cLongitude, String cLatitude);

        //【PGM_GetPhoneCode】读通信密码
        boolean PGM_GetPhoneCode(int hPort, byte[] cPhoneCode);

        //【PGM_SetPhoneCode】设置通信密码
        boolean PGM_SetPhoneCode(int hPort, String cPhoneCode);

        //【PGM_GetStaffNo】读操作员编号
        boolean PGM_GetStaffNo(int hPort, byte[] cStaffNo);

        //【PGM_SetStaffNo】设置操作员编号
        boolean PGM_SetStaffNo(int hPort, String cStaffNo);

        //【PGM_GetCardIndex】查询赛鸽信息
        boolean PGM_GetCardIndex(int nPort, String cPigeonNumber, IntByReference nCardNo);

        //【PGM_ModifyCard】修改赛鸽卡信息
        boolean PGM_ModifyCard(int nPort, String cPignNo, byte nPigeonState, int dwTrainCount, int nAverSpeed, int nMaxSpeed, int nAverDistance);

        //【PGM_AppendCard】新增赛鸽卡信息
        boolean PGM_AppendCard(int nPort, String cPignNo, byte nPigeonState, int dwTrainCount, int nAverSpeed, int nMaxSpeed, int nAverDistance, String cBleID);

        //【PGM_AppendCard】新增赛鸽卡信息
        boolean PGM_AppendCard(int nPort, String cPignNo, byte nPigeonState, int dwTrainCount, int nAverSpeed, int nMaxSpeed, int nAverDistance);

        //【PGM_RemoveCard】删除赛鸽卡信息
        boolean PGM_RemoveCard(int nPort, String cPignNo);

        //【PGR_FormatCard】格式化卡
        boolean PGR_FormatCard(NativeLong hPort, String cHrCardNo, String cHrFstUnit);

        //【PGM_SetChannelNo】设置通道号
        boolean PGM_SetChannelNo(int hPort, int nChNnmber, String cChannelNo);

        //【PG_ParseRecordInfo2】【PG_ParseRecordInfo3】解析加密记录字符串
        boolean PG_ParseRecordInfo2(String cRaceNo, String cEncrypt, byte[] cRecord);

        /**
         * Info2 and Info3 take the same arguments and differ only in the ciphertext they expect:
         * 65 characters for Info2 and 93 for Info3. PG_ParseRecordInfo5 on this class also routes
         * through Info3.
         */
        boolean PG_ParseRecordInfo3(String cRaceNo, String cEncrypt, byte[] cRecord);

        //【PGM_DeposeRaces】关闭比赛
        boolean PGM_DeposeRaces(int hPort, String cRaceNo);

        //【PGM_GetCardInfo】获取设备存储的鸽卡信息（不含设备号）
        boolean PGM_GetCardInfo(int hPort, int nCardId, byte[] cPignNo, ByteByReference nPigeonState, IntByReference dwToTalTranCount, IntByReference nAverSpeed, IntByReference nMaxSpeed, IntByReference nAverDistance);

        //【PG_SetTime】校时
        boolean PG_SetTime(int hPort, double CurTime);

        //【PGS_QueryState】查询最新记录序号和最新记录时间
        boolean PGS_QueryState(int hPort, IntByReference pDevState, DoubleByReference pDevTime, IntByReference pdwRecCount, IntByReference pFirstRec);

        //【PGS_GetRaceRecord】按序号获取最新记录
        boolean PGS_GetRaceRecord(int hPort, int nPignId, byte[] cRecord, DoubleByReference pCloseTime);
    }

    /**
     * 【IFD_OpenPort】打开端口
     *
     * @param cPort  串口号，0 表示 USB
     * @param cParam 波特率，0 表示默认
     * @return >0 返回句柄，<=0 返回错误代码
     */
    @Override
    public int IFD_OpenPort(String cPort, String cParam) {
        // A positive result is the handle that every later hPort argument expects. Zero or a
        // negative value is an error code, and it must not be passed on as a handle.
        return commNet.IFD_OpenPort(cPort, cParam);
    }

    /**
     * 【IFD_IsPortValid】判断端口是否有效
     *
     * @param hPort 连接句柄
     * @return true 有效，false 无效
     */
    @Override
    public boolean IFD_IsPortValid(int hPort) {
        // This only reports whether the handle is usable. It opens nothing, so a false result
        // means the port has to be opened again with IFD_OpenPort.
        return commNet.IFD_IsPortValid(hPort);
    }

    /**
     * 【IFD_ClosePort】关闭端口
     *
     * @param hPort 连接句柄
     * @return true 成功，false 失败
     */
    @Override
    public boolean IFD_ClosePort(int hPort) {
        // After this returns true, the handle must not be reused. Any further call with it reaches
        // the native side with a closed port.
        return commNet.IFD_ClosePort(hPort);
    }

    /**
     * 【IFD_SelectChannel】根据通讯地址选择设备（可用于单机版）
     *
     * @param hPort   连接句柄
     * @param cSelect 设备编号
     * @return true 成功，false 失败
     */
    @Override
    public boolean IFD_SelectChannel(int hPort, String cSelect) {
        return commNet.IFD_SelectChannel(hPort, cSelect);
    }

    /**
     * 【IFD_GetChannelAddr】获取所有连接的设备
     *
     * @param hPort      连接句柄
     * @param cDevList   设备列表
     * @param cSelection 设备列表结束前添加的字符串
     * @return true 成功，false 失败
     */
    @Override
    public boolean IFD_GetChannelAddr(int hPort, byte[] cDevList, byte[] cSelection) {
        // The native side writes into both arrays and JNA copies the bytes back when the call
        // returns. Each array must be large enough for the whole list plus its terminator, or the
        // write runs past the buffer.
        return commNet.IFD_GetChannelAddr(hPort, cDevList, cSelection);
    }

    /**
     * 【IFD_GetErrCode】获取最后一次错误代码
     *
     * @param hPort 连接句柄
     * @return 错误代码
     */
    @Override
    public int IFD_GetErrCode(int hPort) {
        // The code refers to the last failure on this handle. Read it right after the failing
        // call, before another call on the same handle replaces it.
        return commNet.IFD_GetErrCode(hPort);
    }

    /**
     * 【PGR_ReadCard】读卡（旧版）
     */
    @Override
    public boolean PGR_ReadCard(NativeLong port_handle, byte[] cHrCardNo, byte[] cHrFstUnit) {
        // Card-reader calls take the handle as a NativeLong, unlike the int handles used by the
        // device calls. A handle from IFD_OpenPort has to be wrapped in a NativeLong before it is
        // passed here.
        return pigeonGame.PGR_ReadCard(port_handle, cHrCardNo, cHrFstUnit);
    }

    /**
     * 【读激活卡】（无密码）
     */
    @Override
    public boolean PGR_ActiveCard(NativeLong hPort, byte[] cHrCardNo) {
        return pigeonGame.PGR_ActiveCard(hPort, cHrCardNo);
    }

    /**
     * 【PG_Connect】连接设备（默认密码）
     *
     * @param hPort 连接句柄
     * @return 是否连接成功
     */
    @Override
    public boolean PG_Connect(int hPort) {
        return pigeonGame.PG_Connect(hPort);
    }

    /**
     * 【PG_ConnectEx】连接设备，输入密码
     *
     * @param hPort   连接句柄
     * @param pszPwd  密码 6 字节
     * @return 是否连接成功
     */
    @Override
    public boolean PG_ConnectEx(int hPort, String pszPwd) {
        return pigeonGame.PG_ConnectEx(hPort, pszPwd);
    }

    /**
     * 【PG_InitDevEx】设置设备密码
     *
     * @param hPort  连接句柄
     * @param lpPwd  密码 6 字节
     * @return 是否设置成功
     */
    @Override
    public boolean PG_InitDevEx(int hPort, String lpPwd) {
        return pigeonGame.PG_InitDevEx(hPort, lpPwd);
    }

    /**
     * 【PG_InitDev】恢复设备密码为默认密码
     *
     * @param hPort  连接句柄
     * @return 是否恢复成功
     */
    @Override
    public boolean PG_InitDev(int hPort) {
        return pigeonGame.PG_InitDev(hPort);
    }

    /**
     * 【PG_GetTime】控卡器获取校时
     *
     * @param hPort    连接句柄
     * @param pCurTime 出参，当前时间(从 1970-1-1 0:0:0 开始计算的秒数目)
     */
    @Override
    public boolean PG_GetTime(int hPort, DoubleByReference pCurTime) {
        // The time comes back as a double holding seconds since 1970-01-01 00:00:00. For example,
        // 86400.0 means one day after that instant.
        return pigeonGame.PG_GetTime(hPort, pCurTime);
    }

    /**
     * 【PGM_GetSiteInfo】获取设备的配置
     *
     * @param hPort 连接句柄
     * @return lpSiteNo 设备编号（保护卡监听返回）8 个字节
     * @return lpLongitude 经度，19 个字节（保护卡监听不返回）
     * @return lpLatitude 纬度，19 个字节（保护卡监听不返回）
     */
    @Override
    public boolean PGM_GetSiteInfo(int hPort, byte[] cSiteNo, byte[] cLongitude, byte[] cLatitude) {
        // The two coordinate buffers need at least 19 bytes each and the site buffer at least 8,
        // plus a terminator. In protected-card listening mode, only the site number is filled in.
        return pigeonGame.PGM_GetSiteInfo(hPort, cSiteNo, cLongitude, cLatitude);
    }

    /**
     * 【PGM_GetChannelNo】获取设备的通道号码
     *
     * @param hPort      连接句柄
     * @param nChNnmber  设备通道编号
     * @return lpChannelNo 8 个字节
     */
    @Override
    public boolean PGM_GetChannelNo(int hPort, int nChNnmber, byte[] cChannelNo) {
        return pigeonGame.PGM_GetChannelNo(hPort, nChNnmber, cChannelNo);
    }

    /**
     * 【PGM_GetCardCount】获取设备存储的卡数
     *
     * @param hPort 连接句柄
     * @return pCardCnt: 卡的数量
     */
    @Override
    public boolean PGM_GetCardCount(int hPort, IntByReference pCardCnt) {
        return pigeonGame.PGM_GetCardCount(hPort, pCardCnt);
    }

    /**
     * 【PGM_GetCardInfo】获取设备存储的鸽卡信息
     *
     * @param hPort     连接句柄
     * @param nCardId   鸽卡编号
     * @return cPignNo CHAR[16] 鸽号
     * @return nPigeonState UCHAR 鸽子状态：见附录***
     * @return dwToTalTranCount DWORD 训放次数
     * @return nAverSpeed USHORT 平均速度
     * @return nMaxSpeed USHORT 最快速度
     * @return nAverDistance USHORT 平均距离
     * @return cBleID CHAR[32] 设备号（数字和字母）
     */
    @Override
    public boolean PGM_GetCardInfo(int hPort, int nCardId, byte[] cPignNo, ByteByReference nPigeonState, IntByReference dwToTalTranCount, IntByReference nAverSpeed, IntByReference nMaxSpeed, IntByReference nAverDistance, byte[] cBleID) {
        // This overload takes cBleID and so calls the native variant with nine parameters. JNA
        // picks the variant from the Java signature, so the argument count must match what the DLL
        // exports.
        return pigeonGame.PGM_GetCardInfo(hPort, nCardId, cPignNo, nPigeonState, dwToTalTranCount, nAverSpeed, nMaxSpeed, nAverDistance, cBleID);
    }

    /**
     * 【PGM_GetCardInfo】获取设备存储的鸽卡信息
     *
     * @param hPort     连接句柄
     * @param nCardId   鸽卡编号
     * @return cPignNo CHAR[16] 鸽号
     * @return nPigeonState UCHAR 鸽子状态：见附录***
     * @return dwToTalTranCount DWORD 训放次数
     * @return nAverSpeed USHORT 平均速度
     * @return nMaxSpeed USHORT 最快速度
     * @return nAverDistance USHORT 平均距离
     */
    @Override
    public boolean PGM_GetCardInfo(int hPort, int nCardId, byte[] cPignNo, ByteByReference nPigeonState, IntByReference dwToTalTranCount, IntByReference nAverSpeed, IntByReference nMaxSpeed, IntByReference nAverDistance) {
        // This overload omits the device number. Both overloads bind to the same exported name, so
        // the library in use decides which argument count it accepts.
        return pigeonGame.PGM_GetCardInfo(hPort, nCardId, cPignNo, nPigeonState, dwToTalTranCount, nAverSpeed, nMaxSpeed, nAverDistance);
    }

    /**
     * 【PGM_GetRaceCount】获取设备的赛次数量
     *
     * @param hPort 连接句柄
     * @return pRaceCnt 赛次总数
     */
    @Override
    public boolean PGM_GetRaceCount(int hPort, IntByReference pRaceCnt) {
        return pigeonGame.PGM_GetRaceCount(hPort, pRaceCnt);
    }

    /**
     * 【PGM_GetRaceInfo】获取赛次信息
     *
     * @param hPort     连接句柄
     * @param nRaceIdx  赛次索引
     * @return cRaceNo  CHAR[16]赛次
     * @return StartTime 标准时间回到 1970，开赛时间
     * @return CloseTime 标准时间回到 1970，关赛时间
     * @return pCount  赛鸽的数量
     */
    @Override
    public boolean PGM_GetRaceInfo(int hPort, int nRaceIdx, byte[] cRaceNo, DoubleByReference StartTime, DoubleByReference CloseTime, IntByReference pCount) {
        // pCount gives the number of records in this race. Valid record indexes for
        // PGM_GetRaceRecord run from 0 to pCount minus 1.
        return pigeonGame.PGM_GetRaceInfo(hPort, nRaceIdx, cRaceNo, StartTime, CloseTime, pCount);
    }

    /**
     * 【PGM_GetRaceIndex】获取赛次索引
     *
     * @param hPort    连接句柄
     * @param cRaceNo  CHAR[16]赛次
     * @return nRaceIdx 赛次对应的索引
     */
    @Override
    public boolean PGM_GetRaceIndex(int hPort, String cRaceNo, IntByReference nRaceIdx) {
        return pigeonGame.PGM_GetRaceIndex(hPort, cRaceNo, nRaceIdx);
    }

    /**
     * 【PGM_GetRaceRecord】读取指定赛次的指定记录。
     *
     * @param nRaceIdx   赛次索引
     * @param nPignId    序号，0-N
     * @return cRecord   记录信息(字符串加密)
     * @return pCloseTime 记录时间
     * @return cChannelNo 设备号 8 字节
     */
    @Override
    public boolean PGM_GetRaceRecord(int hPort, int nRaceIdx, int nPignId, byte[] cRecord, DoubleByReference pCloseTime, byte[] cChannelNo) {
        // nPignId counts from 0. cRecord receives ciphertext, which is turned into plain text with
        // PG_ParseRecordInfo2 or PG_ParseRecordInfo3 together with the race number.
        return pigeonGame.PGM_GetRaceRecord(hPort, nRaceIdx, nPignId, cRecord, pCloseTime, cChannelNo);
    }

    /**
     * 【PGM_CreateRace】创建赛次记录
     *
     * @param cRaceNo 赛次编号，15字节
     * @param StartTime 开赛时间
     * @param CloseTime 关赛时间
     * @param nRaceHigh 赛高
     */
    @Override
    public boolean PGM_CreateRace(int hPort, String cRaceNo, double StartTime, double CloseTime, int nRaceHigh) {
        // StartTime and CloseTime use the same seconds-since-1970 double as PG_GetTime. The race
        // number is at most 15 bytes so that it fits a CHAR[16] with its terminator.
        return pigeonGame.PGM_CreateRace(hPort, cRaceNo, StartTime, CloseTime, nRaceHigh);
    }

    /**
     * 【PGM_AddRaceCard】添加鸽卡记录
     *
     * @param cPignNo 已存在于鸽卡区的鸽号
     */
    @Override
    public boolean PGM_AddRaceCard(int hPort, String cPignNo) {
        // The pigeon number must already be in the card area, for example added with
        // PGM_AppendCard. Otherwise it cannot be added to the race.
        return pigeonGame.PGM_AddRaceCard(hPort, cPignNo);
    }

    /**
     * 【PGM_ConfirmRace】确认赛次创建
     *
     * @param cRaceNo    赛次编号（不超过15个字符）
     * @param nCount     赛鸽数量
     * @param cKey       密钥，7个字节
     */
    @Override
    public boolean PGM_ConfirmRace(int hPort, String cRaceNo, int nCount, String cKey) {
        // From the method names, the sequence is create, then add cards, then confirm. nCount is
        // the number of pigeons in the race, and cKey is 7 bytes.
        return pigeonGame.PGM_ConfirmRace(hPort, cRaceNo, nCount, cKey);
    }

    /**
     * 【PGM_SetSiteInfo】设置赛鸽设备信息
     *
     * @param cSiteNo    设备编号，8字节（数字）
     * @param cLongitude 经度，19字节
     * @param cLatitude  纬度，19字节
     */
    @Override
    public boolean PGM_SetSiteInfo(int hPort, String cSiteNo, String cLongitude, String cLatitude) {
        return pigeonGame.PGM_SetSiteInfo(hPort, cSiteNo, cLongitude, cLatitude);
    }

    /**
     * 【PGM_GetPhoneCode】读通信密码
     *
     * @return cPhoneCode 长度不得小于16字节
     */
    @Override
    public boolean PGM_GetPhoneCode(int hPort, byte[] cPhoneCode) {
        // The buffer must hold at least 16 bytes: the 15 code bytes accepted by PGM_SetPhoneCode
        // plus a terminator.
        return pigeonGame.PGM_GetPhoneCode(hPort, cPhoneCode);
    }

    /**
     * 【PGM_SetPhoneCode】设置通信密码
     *
     * @param cPhoneCode 长度不得小于15字节
     */
    @Override
    public boolean PGM_SetPhoneCode(int hPort, String cPhoneCode) {
        return pigeonGame.PGM_SetPhoneCode(hPort, cPhoneCode);
    }

    /**
     * 【PGM_GetStaffNo】读操作员编号
     *
     * @return cStaffNo 长度不得小于11字节
     */
    @Override
    public boolean PGM_GetStaffNo(int hPort, byte[] cStaffNo) {
        // The buffer must hold at least 11 bytes: the 10-byte staff number plus a terminator.
        return pigeonGame.PGM_GetStaffNo(hPort, cStaffNo);
    }

    /**
     * 【PGM_SetStaffNo】设置操作员编号
     *
     * @param cStaffNo 长度不得小于10字节
     */
    @Override
    public boolean PGM_SetStaffNo(int hPort, String cStaffNo) {
        return pigeonGame.PGM_SetStaffNo(hPort, cStaffNo);
    }


    /**
     * 【PGM_GetCardIndex】查询赛鸽信息
     *
     * @param cPignNo  CHAR[16], 鸽号
     * @param nCardNo  出参，0 无效值，否则为存储的索引号
     */
    @Override
    public boolean PGM_GetCardIndex(int hPort, String cPignNo, IntByReference nCardNo) {
        // An output of 0 means no card holds this pigeon number. Any other value is the stored
        // index.
        return pigeonGame.PGM_GetCardIndex(hPort, cPignNo, nCardNo);
    }

    /**
     * 【PGM_ModifyCard】修改赛鸽卡信息
     *
     * @param cPignNo        CHAR[16], 鸽号
     * @param nPigeonState   UCHAR, 鸽子状态：0s，类似在笼中；64（0x40）正在比赛；192（0xC0）已回笼
     * @param dwToTalTranCount DWORD, 训放次数，3P2R 型 16M：最大值 20，32M：最大值 40
     * @param nAverSpeed    USHORT, 平均速度*10
     * @param nMaxSpeed     USHORT, 最快速度*10
     * @param nAverDistance USHORT, 平均距离，公里
     */
    @Override
    public boolean PGM_ModifyCard(int hPort, String cPignNo, byte nPigeonState, int dwToTalTranCount, int nAverSpeed, int nMaxSpeed, int nAverDistance) {
        // Speeds are stored times ten, so 123.4 is passed as 1234. The state is an unsigned byte,
        // so 0xC0 (192) is passed as (byte) 0xC0, which Java holds as -64.
        return pigeonGame.PGM_ModifyCard(hPort, cPignNo, nPigeonState, dwToTalTranCount, nAverSpeed, nMaxSpeed, nAverDistance);
    }

    /**
     * 【PGM_AppendCard】新增赛鸽卡信息
     *
     * @param cPignNo        CHAR[16], 鸽号
     * @param nPigeonState   UCHAR, 鸽子状态：
     * @param dwToTalTranCount DWORD, 训放次数，3P2R 型 16M：最大值 20，32M：最大值 40
     * @param nAverSpeed    USHORT, 平均速度*10
     * @param nMaxSpeed     USHORT, 最快速度*10
     * @param nAverDistance USHORT, 平均距离，公里
     * @param cBleID        CHAR[32] 设备号（数字和字母）
     */
    @Override
    public boolean PGM_AppendCard(int hPort, String cPignNo, byte nPigeonState, int dwToTalTranCount, int nAverSpeed, int nMaxSpeed, int nAverDistance, String cBleID) {
        // The training count is capped by device memory: 20 on the 16M model and 40 on the 32M
        // model. The USHORT fields only take values from 0 to 65535.
        return pigeonGame.PGM_AppendCard(hPort, cPignNo, nPigeonState, dwToTalTranCount, nAverSpeed, nMaxSpeed, nAverDistance, cBleID);
    }


    /**
     * 【PGM_AppendCard】新增赛鸽卡信息
     *
     * @param cPignNo        CHAR[16], 鸽号
     * @param nPigeonState   UCHAR, 鸽子状态：
     * @param dwToTalTranCount DWORD, 训放次数，3P2R 型 16M：最大值 20，32M：最大值 40
     * @param nAverSpeed    USHORT, 平均速度*10
     * @param nMaxSpeed     USHORT, 最快速度*10
     * @param nAverDistance USHORT, 平均距离，公里
     */
    @Override
    public boolean PGM_AppendCard(int hPort, String cPignNo, byte nPigeonState, int dwToTalTranCount, int nAverSpeed, int nMaxSpeed, int nAverDistance) {
        return pigeonGame.PGM_AppendCard(hPort, cPignNo, nPigeonState, dwToTalTranCount, nAverSpeed, nMaxSpeed, nAverDistance);
    }

    /**
     * 【PGM_RemoveCard】删除赛鸽卡信息
     *
     * @param cPignNo CHAR[16], 鸽号
     */
    @Override
    public boolean PGM_RemoveCard(int hPort, String cPignNo) {
        return pigeonGame.PGM_RemoveCard(hPort, cPignNo);
    }

    /**
     * 【PGR_FormatCard】格式化卡
     *
     * @param cHrCardNo  要格式化为的鸽号
     * @param cHrFstUnit 要格式化为的联合体，可填任意16个字节
     */
    @Override
    public boolean PGR_FormatCard(NativeLong hPort, String cHrCardNo, String cHrFstUnit) {
        // This call takes a NativeLong handle like the other card-reader calls. The union string
        // may be any 16 bytes.
        return pigeonGame.PGR_FormatCard(hPort, cHrCardNo, cHrFstUnit);
    }

    /**
     * 【PGM_SetChannelNo】设置通道号
     *
     * @param nChNnmber  设备通道编号
     * @param cChannelNo 设备号 8 字节
     */
    @Override
    public boolean PGM_SetChannelNo(int hPort, int nChNnmber, String cChannelNo) {
        // cChannelNo is 8 bytes. It is the same value later returned with each record from
        // PGM_GetRaceRecord.
        return pigeonGame.PGM_SetChannelNo(hPort, nChNnmber, cChannelNo);
    }

    /**
     * 【PG_ParseRecordInfo2】解析加密记录字符串
     *
     * @param cRaceNo    赛次编号，不超过15个字符
     * @param cEncrypt   加密字符串，65个字符
     * @return cRecord 明文字符串
     */
    @Override
    public boolean PG_ParseRecordInfo2(String cRaceNo, String cEncrypt, byte[] cRecord) {
        return pigeonGame.PG_ParseRecordInfo2(cRaceNo, cEncrypt, cRecord);
    }

    /**
     * 【PG_ParseRecordInfo3】解析加密记录字符串
     *
     * @param cRaceNo    赛次编号，不超过15个字符
     * @param cEncrypt   加密字符串，93个字符
     * @return cRecord 明文字符串
     */
    @Override
    public boolean PG_ParseRecordInfo3(String cRaceNo, String cEncrypt, byte[] cRecord) {
        return pigeonGame.PG_ParseRecordInfo3(cRaceNo, cEncrypt, cRecord);
    }

    /**
     * 【PGM_DeposeRaces】关闭比赛
     *
     * @param cRaceNo 赛次编号（不超过15个字符）
     */
    @Override
    public boolean PGM_DeposeRaces(int hPort, String cRaceNo) {
        return pigeonGame.PGM_DeposeRaces(hPort, cRaceNo);
    }

    /**
     * 【PG_ParseRecordInfo5】解析加密的赛鸽信息
     *
     * @param cRaceNo    鸽卡密码（15字节）
     * @param cEncrypt   密文（45字节）
     * @param cRecord  出参，鸽卡的明文 72+1字节
     */
    @Override
    public boolean PG_ParseRecordInfo5(String cRaceNo, String cEncrypt, byte[] cRecord) {
        // 由 PG_ParseRecordInfo3 解析
        return pigeonGame.PG_ParseRecordInfo3(cRaceNo, cEncrypt, cRecord);
    }

    /**
     * 【PG_SetTime】校时
     *
     * @param CurTime 标准时间
     */
    @Override
    public boolean PG_SetTime(int hPort, double CurTime) {
        // CurTime is seconds since 1970 as a double, the same form that PG_GetTime returns.
        return pigeonGame.PG_SetTime(hPort, CurTime);
    }

    /**
     * 【PGS_QueryState】查询最新记录序号和最新记录时间
     *
     * @return pDevState  UCHAR 16进制
     * @return pDevTime   标准时间
     * @return pFirstRec  USHORT 最早鸽子
     * @return pdwRecCount DWORD 比赛记录数量
     */
    @Override
    public boolean PGS_QueryState(int hPort, IntByReference pDevState, DoubleByReference pDevTime, IntByReference pdwRecCount, IntByReference pFirstRec) {
        // The state is a UCHAR and the first record is a USHORT, but both are read through
        // IntByReference. pdwRecCount bounds the indexes that PGS_GetRaceRecord accepts.
        return pigeonGame.PGS_QueryState(hPort, pDevState, pDevTime, pdwRecCount, pFirstRec);
    }

    /**
     * 【PGS_GetRaceRecord】按序号获取最新记录
     *
     * @param nPignId 记录索引
     * @return cRecord  CHAR[74] 记录信息(字符串加密)
     * @return CloseTime Double 标准时间，进笼时间
     */
    @Override
    public boolean PGS_GetRaceRecord(int hPort, int nPignId, byte[] cRecord, DoubleByReference CloseTime) {
        // cRecord must have room for CHAR[74]. The record comes back as ciphertext, and CloseTime
        // is the loft-entry time in seconds since 1970.
        return pigeonGame.PGS_GetRaceRecord(hPort, nPignId, cRecord, CloseTime);
    }
}
