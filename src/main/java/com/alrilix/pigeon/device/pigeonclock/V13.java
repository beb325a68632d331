package com.alrilix.pigeon.device.pigeonclock;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;

/**
 * Thin adapter for IFABC that forwards every call unchanged to the CommNet and PigeonGame native
 * libraries. It adds no checks, retries or buffer handling, so callers must still meet each native
 * buffer-size rule.
 */
public class V13 implements IFABC {

    /**
     * Reading PIGEONGAME.INSTANCE loads the native library when the interface is first
     * initialized. If PigeonGame cannot be found, building this object fails rather than any later
     * call.
     */
    private PIGEONGAME pigeonGame = PIGEONGAME.INSTANCE;
    /**
     * CommNet is loaded the same way. Port handles come from this library and are passed to both
     * libraries, so both must be present.
     */
    private COMMNET commNet = COMMNET.INSTANCE;

    /**
     * Protected so that instances are created inside this package or by subclasses.
     */
    protected V13() {
        // Turns on JNA protected mode where the platform supports it, so a native memory fault can
        // surface as a Java error instead of ending the JVM. This runs only after both libraries
        // have already loaded through the field initializers.
        System.setProperty("jna.protected", "true");
    }

    /**
     * JNA binding to CommNet, which opens and selects the device link. IFD_OpenPort supplies the
     * int hPort that the PG_, PGM_ and PGS_ calls then take.
     */
    public interface COMMNET extends Library {
        /**
         * JNA resolves each method here by its name in the native library. Renaming a method
         * breaks the binding, even though Java would still compile.
         */
        COMMNET INSTANCE = (COMMNET) Native.loadLibrary("CommNet",
                COMMNET.class);

        /*
         * 该函数打开本地串口或者网络连接 【参数】 lpPort : 串口名或者IP地址（如 COM0、COM1
         * 或者192.168.0.1:5000，代表以IP地址为192.168. 0.1，端口号为5000 的网卡建立通迅连接） lpParams :
         * 串口的配置信息 (如“19200, n, 8, 1”,代表端口COM0的波特率为 19200、无流控制，数据位为8，停止位为1)
         * 【返回值】端口句柄（hPort）。返回-1代表连接失败。
         */
        int IFD_OpenPort(String lpPort, String lpParams);

        /*
         * IFD_IsPortValid 该函数判断连接是否有效 【参数】 hPort : 端口标识 【返回值】 True：连接有效 False：连接无效
         */
        boolean IFD_IsPortValid(int hPort);

        /*
         * IFD_ClosePort 该函数关闭连接 【参数】 hPort : 端口标识 【返回值】 始终返回 TRUE
         */
        boolean IFD_ClosePort(int hPort);

        /*
         * IFD_SelectChannel 该函数用于连接调用通道 【参数】 hPort : 端口标识 lpAddr :
         * ttyMxx串口地址（如 tty10 代表接口编号为 0 的模块M0串口模块的10号调用通道） 【返回值】 true：连接成功
         * False：连接失败
         */
        boolean IFD_SelectChannel(int hPort, String lpAddr);

        /*
         * IFD_GetChannelAddr 该函数用于获取已连接的调用器地址 【参数】 hPort : 端口标识 lpDevNo :
         * 调用器序列号（如 000017230062，注意不是调用器编号）缓存区大小不少于13 lpAddr : ttyMxx串口地址
         * （如 tty10 代表连接的通道为接口编号为 0 的模块M0串口模块的 10 号调用通道，实际输出会有大小写之分）
         * 【返回值】 true：连接成功 False：连接失败
         */
        boolean IFD_GetChannelAddr(int hPort, byte[] lpDevNo, byte[] lpAddr);

        /*
         * IFD_GetErrCode 该函数用于返回最后一次操作的错误代码 【参数】 hPort : 端口标识 【返回值】
         * dwLastCode：错误代码值
         */
        int IFD_GetErrCode(int hPort);
    }

    /**
     * JNA binding to PigeonGame: card read and write (PGR_), device connect and time (PG_), device
     * records (PGM_) and state queries (PGS_). Byte-array parameters are output buffers filled by
     * native code and must be at least the size each comment states, mostly 64 or 255 bytes.
     */
    public interface PIGEONGAME extends Library {
        /**
         * A missing library or symbol shows up as a JNA link error, not as a false return.
         */
        PIGEONGAME INSTANCE = (PIGEONGAME) Native.loadLibrary(
                "PigeonGame", PIGEONGAME.class);

        /*
         * PGR_ReadCard 该函数用于读赛鸽身份标签数据 【参数】 port_handle : 设备端口。
         * lpPigeonNo : [输出] 赛鸽号码，此参数不能为空。 lpRaceInfo :
         * [输入/输出] 读数据时，忽略此参数。 【返回值】 True：操作成功 False：操作失败
         * 【备注说明】：如果此卡片已经激活，上述的数据将会被输出至对应的数据缓存区，每个数据缓存区的大小不能少于
         * 255个字节。
         */
        boolean PGR_ReadCard(NativeLong port_handle, byte[] lpPigeonNo,
                byte[] lpRaceInfo);

        /*
         * PGR_ActiveCard 该函数通过读写卡器的专控密钥级别校验信息对卡片进行激活处理。 【参数】 hPort[IN] :
         * 写卡器对应的端口句柄。 lpCardSnr[IN]: 卡片的物理序列号。 【返回值】 True：操作成功 False：操作失败
         */
        boolean PGR_ActiveCard(NativeLong hPort, byte[] lpCardSnr);

        /*
         * PG_Connect 该函数用于连接调用器 【参数说明】 hPort : 端口标识 【返回值说明】 true：连接成功 False：连接失败
         */
        boolean PG_Connect(int hPort);

        /*
         * PG_ConnectEx 该函数用于验证调用器密码是否正确 【参数】 hPort : 端口标识 password :
         * 密码 【返回值】 true：密码验证成功 False：密码验证失败，连接失败
         */
        boolean PG_ConnectEx(int hPort, String password);

        /*
         * PG_InitDevEx 该函数用于初始化设备 【参数】 hPort : 端口标识 lpPwd :
         * 密码。 【返回值】 True：操作成功 False：操作失败
         */
        boolean PG_InitDevEx(int hPort, String lpPwd);

        /*
         * PG_InitDev 该函数用于初始化设备 【参数】 hPort : 端口标识 【返回值】 True：操作成功 False：操作失败
         */
        boolean PG_InitDev(int hPort);

        /*
         * PG_GetTime: 该函数获取调用器当前时间 【参数】 hPort : 端口标识 pCurTime : 调用器当前时间
         * 【返回值】 True：获取成功 False：获取失败
         */
        boolean PG_GetTime(int hPort, DoubleByReference pCurTime);

        /*
         * PGM_GetSiteInfo 该函数获取调用器定位信息 【参数】 hPort : 端口标识 lpSiteNo : [输出] 调用器的设备编号
         * lpLongitude : [输出] 调用器定位获得的经度 lpLatitude : [输出] 调用器定位获得的纬度 【返回值】 True：操作成功
         * False：操作失败 【备注说明】所有数据缓存区的大小均不少于 64 个字节。
         */
        boolean PGM_GetSiteInfo(int hPort, byte[] lpSiteNo, byte[] lpLongitude,
                byte[] lpLatitude);

        /*
         * PGM_GetChannelNo 该函数获取调用器调用通道的编号 【参数】 hPort : 端口标识 index : 调用通道的序号,
         * 序号范围：1~20,所有数据缓存区的大小均不少于 64 个字节 lpChannelNo : [输出]
         * 第index通道的通道编号 注:Busy表示通道空闲,No表示占用。 【返回值】 True：操作成功,False：操作失败
         * 【备注说明】 Int PGM_GetChannelNo( int hPort, DWORD dwCardIndex, char *lpChannelNo )
         */
        boolean PGM_GetChannelNo(int hPort, int index, byte[] lpChannelNo);

        /*
         * PGM_GetCardCount 该函数获取已登记赛鸽的数量 【参数】 hPort : 端口标识 pCardCount : [输出]
         * 调用器中已登记的赛鸽数量。注：TH－600调用器返回时返回的是整数整数。 【返回值】 True：操作成功,False：操作失败
         */
        boolean PGM_GetCardCount(int hPort, IntByReference pCardCount);

        /*
         * PGM_GetCardInfo 该函数获取调用器在某索引中指定的赛鸽情况 【参数】 hPort : 端口标识 dwCardIndex :
         * 赛鸽信息，赛鸽的索引值 lpCardNo : [输出] 指定索引的赛鸽编号 pPigeonState : [输出]
         * 指定索引的赛鸽状态，1-选中，0-待选 pTrainCount : [输出] 指定索引的赛鸽训放次数 pSpeed : [输出]
         * 指定索引的赛鸽的速度厘米每秒 pOrder : [输出] 指定索引的赛鸽的成绩名次 pToTalDistace : [输出]
         * 指定索引的赛鸽的总距离 lpCardId : [可选输出] 指定索引的赛鸽的卡ID，只有TH系列调用器指定此参数， 其他调用器传NULL
         * 【返回值】 True：操作成功,False：操作失败 【备注说明】 赛鸽号码缓存区的大小应不少于 64 个字节 ，
         * 赛鸽的卡ID缓存区的大小应不少于 64 个字节 。
         */
        boolean PGM_GetCardInfo(int hPort, int dwCardIndex, byte[] lpCardNo,
                ByteByReference pPigeonState, IntByReference pTrainCount,
                IntByReference pSpeed, IntByReference pOrder,
                IntByReference pToTalDistace, byte[] lpCardId);

        /*
         * PGM_GetRaceCount 该函数获取赛事数量 【参数】 hPort : 端口标识 pRaceCount : [输出] 调用器中赛事数量
         * 【返回值】 True：操作成功,False：操作失败
         */
        boolean PGM_GetRaceCount(int hPort, IntByReference pRaceCount);

        /*
         * PGM_GetRaceInfo 该函数获取调用器中指定序号的赛事 【参数】 hPort : 端口标识
         * dwRaceIndex : 赛事序号(索引值) lpRaceNo : [输出]
         * 指定索引的赛事编号 pStartTime : [输出] 指定索引的赛事开放时间 pCloseTime : [输出]
         * 指定索引的赛事关闭时间 pCardCount : [输出] 指定索引的赛事通过的赛鸽数量 【返回值】 True：获取赛事信息成功,False ：获取赛事信息
         * 注：Set 标记是指调用器中是否保存了赛事的成绩。Get标记是指调用器中是否保存赛事对应的公图数据。 Number 指调用器中保存的比赛数量 Name 比赛名称
         * Time 比赛时间 Participating number 参赛数量 Finished number 已完赛数量 Get
         * record 拉取纪录 Time 公图时间
         */
        boolean PGM_GetRaceInfo(int hPort, int dwRaceIndex, byte[] lpRaceNo,
                DoubleByReference pStartTime, DoubleByReference pCloseTime,
                IntByReference pCardCount);

        /*
         * PGM_GetRaceIndex 该函数获取指定赛事编号的赛事序号 【参数】 hPort : 端口标识 lpRaceNo :
         * 赛事编号，最大长度不超过 63 字节 pRaceIndex : [输出] 指定的赛事的序号 【返回值】 True：操作成功,False ：操作失败
         */
        boolean PGM_GetRaceIndex(int hPort, String lpRaceNo,
                IntByReference pRaceIndex);

        /*
         * PGM_GetRaceRecord 该函数获取调用器中指定的某个赛事中某只赛鸽的归巢记录 【参数】 hPort : 端口标识 dwRaceIndex
         * : 赛事序号(索引值) dwCardIndex : 赛鸽索引值
         * lpCardInfo : 赛鸽号码,缓冲区最小分配 64 个字节(含结束零) pTime : [输出] 赛鸽归巢时间
         * lpChannelNo : 调用通道编号,缓冲区最小分配 64 个字节(含结束零) 【返回值】 True：操作成功,False ：操作失败
         * 【备注说明】 所有数据缓存区的大小均不少于 64 个字节。 lpCardInfo中回传赛鸽号码的时候，需要检查当前的格式为 " 造卡厂家 :
         * 鸽号" ， 例在当前调用器中， HPIJ7 TH系列的厂家有 HPIJ7 、 HPIJ8 、 HPIJ CRV 、 ORUA 、 HPUK 、
         * HPIJ3 。 C20 F系列厂家为 CF
         */
        boolean PGM_GetRaceRecord(int hPort, int dwRaceIndex, int dwCardIndex,
                byte[] lpCardInfo, DoubleByReference pTime, byte[] lpChannelNo);

        /*
         * PGM_CreateRace 该函数创建一个新的赛鸽事件。 【参数】 hPort : 端口标识 lpRaceNo : 赛事号码（不可为空） StartTime
         * : 赛事开始时间 CloseTime : 赛事关闭时间 dwDistance : 比赛距离 【返回值】 True
         * ：操作成功,False ：操作失败 【备注说明】 所有数据缓存区的大小均不少于 64 个字节。
         */
        boolean PGM_CreateRace(int hPort, String lpRaceNo, double StartTime,
                double CloseTime, int dwDistance);

        /*
         * PGM_AddRaceCard 该函数将赛鸽添加到某个未封存关闭的赛事中。 【参数】 hPort : 端口标识 lpCardNo : 赛鸽号码
         * 【返回值】 True ：操作成功,False ：操作失败 【备注说明】 所有数据缓存区的大小均不少于 64 个字节。
         */
        boolean PGM_AddRaceCard(int hPort, String lpCardNo);

        /*
         * PGM_ConfirmRace 该函数关闭当前赛事，并作成绩封存处理。 【参数】 hPort : 端口标识 lpRaceNo : 赛事号码
         * dwCardCount : 赛事中赛鸽总数 lpRaceKey : 生成的赛事密钥. 所有数据缓存区的大小均不少于 64 个字节。
         * 【返回值】 True：操作成功,False ：操作失败
         */
        boolean PGM_ConfirmRace(int hPort, String lpRaceNo, int dwCardCount,
                String lpRaceKey);

        /*
         * PGM_SetSiteInfo 该函数用于设置调用器的定位信息 【参数说明】 hPort : 端口标识 lpSiteNo : 调用器的设备编号 ,
         * lpLongitude : 调用器的设备经度 lpLatitude : 调用器的设备纬度 【返回值说明】 TRUE：操作成功,
         * FALSE：操作失败 所有数据缓存区的大小均不少于 64 个字节。
         */
        boolean PGM_SetSiteInfo(int hPort, String lpSiteNo, String lpLongitude,
                String lpLatitude);

        /*
         * PGM_GetPhoneCode 该函数用于获取调用器被配置的手机接收码 【参数】 hPort : 端口标识 lpPhoneCode :
         * 返回的手机接收码 【返回值】 True：操作成功 False：操作失败 【备注说明】 数据缓存区的大小均不少于 64 个字节。
         */
        boolean PGM_GetPhoneCode(int hPort, byte[] lpPhoneCode);

        /*
         * PGM_SetPhoneCode 该函数用于设置调用器的手机接收码 【参数】 hPort : 端口标识 lpPhoneCode : 设置的手机接收码
         * 【返回值】 True：操作成功 False：操作失败 【备注说明】 数据缓存区的大小均不少于 64 个字节。
         */
        boolean PGM_SetPhoneCode(int hPort, String lpPhoneCode);

        /*
         * PGM_GetStaffNo 该函数用于获取调用器配置的用户名 【参数】 hPort : 端口标识 lpStaffNo : 返回的用户名
         * 【返回值】 True：操作成功 False：操作失败 【备注说明】 数据缓存区的大小均不少于 64 个字节。
         */
        boolean PGM_GetStaffNo(int hPort, byte[] lpStaffNo);

        /*
         * PGM_SetStaffNo 该函数用于设置调用器的用户名 【参数】 hPort : 端口标识 lpStaffNo : 设置的用户名 【返回值】
         * True：操作成功 False：操作失败 【备注说明】 数据缓存区的大小均不少于 64 个字节。
         */
        boolean PGM_SetStaffNo(int hPort, String lpStaffNo);

        /**
         * PGM_GetCardIndex 该函数获取指定鸽号的赛鸽索引序号 【参数】 hPort : 端口标识 lpCardNo : 赛鸽编号
         * pCardIndex : [输出] 指定的赛鸽索引序号
         * 
         * 【返回值】 True : 操作成功,False : 操作失败
         */
        boolean PGM_GetCardIndex(int hPort, String lpCardNo,
                IntByReference pCardIndex);

        /*
         * PGM_ModifyCard 该函数修改指定鸽号的赛鸽信息。 参数说明：
         * 
         * hPort 端口标识 lpCardNo 鸽号 bPigeonState 鸽子状态，0=待选，1=选中，其他=未知 dwTrainCount
         * 训放次数 dwSpeed 速度 dwOrder 赛事名次 dwToTalDistace 赛事中里程数，单位：米
         */
        boolean PGM_ModifyCard(int hPort, String lpCardNo, byte bPigeonState,
                int dwTrainCount, int dwSpeed, int dwOrder, int dwToTalDistace);

        /**
         * Both PGM_AppendCard overloads bind to the same native symbol by name. This one passes
         * lpCardId as an extra trailing argument.
         */
        boolean PGM_AppendCard(int hPort, String lpCardNo, byte bPigeonState,
                int dwTrainCount, int dwSpeed, int dwOrder, int dwToTalDistace,
                String lpCardId);

        /**
         * This overload passes no card ID argument.
         */
        boolean PGM_AppendCard(int hPort, String lpCardNo, byte bPigeonState,
                int dwTrainCount, int dwSpeed, int dwOrder, int dwToTalDistace);

        boolean PGM_RemoveCard(int hPort, String lpCardNo);

        /**
         * Card functions (PGR_) take the handle as NativeLong while the others take int. Callers
         * must use the matching type for each call.
         */
        boolean PGR_FormatCard(NativeLong hPort, String lpPigeonNo,
                String lpRaceInfo);

        boolean PGM_SetChannelNo(int hPort, int index, String lpChannelNo);

        /**
         * The byte array receives decoded output from native code and must be large enough for it.
         */
        boolean PG_ParseRecordInfo2(String lpRaceKey, String lpEncrypt,
                byte[] lpRecordInfo);

        boolean PG_ParseRecordInfo3(String lpRaceKey, String lpEncrypt,
                byte[] lpRecordInfo);

        boolean PGM_DeposeRaces(int hPort, String lpRaceNo);

        boolean PG_SetTime(int hPort, double curTime);

        /**
         * All four references are outputs and are valid only when the call returns true.
         */
        boolean PGS_QueryState(int hPort, IntByReference pDevState,
                DoubleByReference pDevTime, IntByReference pdwRecCount,
                IntByReference pFirstRec);

        /**
         * index selects one record. The record count reported by PGS_QueryState bounds it.
         */
        boolean PGS_GetRaceRecord(int hPort, int index, byte[] lpCardInfo,
                DoubleByReference pTime);
    }

    @Override
    public int IFD_OpenPort(String lpPort, String lpParams) {
        // A return of -1 means the connection failed. Check for it before using the handle
        // anywhere else.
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
    public boolean IFD_GetChannelAddr(int hPort, byte[] lpDevNo,
            byte[] lpAddr) {
        // Both arrays are filled by native code. lpDevNo must hold at least 13 bytes.
        return commNet.IFD_GetChannelAddr(hPort, lpDevNo, lpAddr);
    }

    @Override
    public int IFD_GetErrCode(int hPort) {
        return commNet.IFD_GetErrCode(hPort);
    }

    @Override
    public boolean PGR_ReadCard(NativeLong port_handle, byte[] lpPigeonNo,
            byte[] lpRaceInfo) {
        // Both buffers must hold at least 255 bytes, and lpPigeonNo must not be null.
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
        // The time comes back as a double through pCurTime and is valid only on true.
        return pigeonGame.PG_GetTime(hPort, pCurTime);
    }

    @Override
    public boolean PGM_GetSiteInfo(int hPort, byte[] lpSiteNo,
            byte[] lpLongitude, byte[] lpLatitude) {
        // Each of the three buffers must hold at least 64 bytes.
        return pigeonGame.PGM_GetSiteInfo(hPort, lpSiteNo, lpLongitude,
                lpLatitude);
    }

    @Override
    public boolean PGM_GetChannelNo(int hPort, int index,
            byte[] lpChannelNo) {
        // index ranges from 1 to 20, and lpChannelNo must hold at least 64 bytes.
        return pigeonGame.PGM_GetChannelNo(hPort, index, lpChannelNo);
    }

    @Override
    public boolean PGM_GetCardCount(int hPort, IntByReference pCardCount) {
        return pigeonGame.PGM_GetCardCount(hPort, pCardCount);
    }

    @Override
    public boolean PGM_GetCardInfo(int hPort, int dwCardIndex,
            byte[] lpCardNo, ByteByReference pPigeonState,
            IntByReference pTrainCount, IntByReference pSpeed,
            IntByReference pOrder, IntByReference pToTalDistace, byte[] lpCardId) {
        // lpCardNo must hold at least 64 bytes. lpCardId is filled only for devices that use it.
        // Other devices pass null, which JNA sends as a null pointer.
        return pigeonGame.PGM_GetCardInfo(hPort, dwCardIndex, lpCardNo, pPigeonState,
                pTrainCount, pSpeed, pOrder, pToTalDistace, lpCardId);
    }

    @Override
    public boolean PGM_GetRaceCount(int hPort, IntByReference pRaceCount) {
        return pigeonGame.PGM_GetRaceCount(hPort, pRaceCount);
    }

    @Override
    public boolean PGM_GetRaceInfo(int hPort, int dwRaceIndex,
            byte[] lpRaceNo, DoubleByReference pStartTime,
            DoubleByReference pCloseTime, IntByReference pCardCount) {
        return pigeonGame.PGM_GetRaceInfo(hPort, dwRaceIndex, lpRaceNo, pStartTime,
                pCloseTime, pCardCount);
    }

    @Override
    public boolean PGM_GetRaceIndex(int hPort, String lpRaceNo,
            IntByReference pRaceIndex) {
        return pigeonGame.PGM_GetRaceIndex(hPort, lpRaceNo, pRaceIndex);
    }

    @Override
    public boolean PGM_GetRaceRecord(int hPort, int dwRaceIndex,
            int dwCardIndex, byte[] lpCardInfo, DoubleByReference pTime,
            byte[] lpChannelNo) {
        // Both buffers must hold at least 64 bytes including the terminating zero. lpCardInfo
        // comes back as "maker:number" and callers must split it.
        return pigeonGame.PGM_GetRaceRecord(hPort, dwRaceIndex, dwCardIndex, lpCardInfo,
                pTime, lpChannelNo);
    }

    @Override
    public boolean PGM_CreateRace(int hPort, String lpRaceNo, double StartTime,
            double CloseTime, int dwDistance) {
        // lpRaceNo must not be empty. The two times are doubles in the same form as PG_GetTime.
        return pigeonGame.PGM_CreateRace(hPort, lpRaceNo, StartTime, CloseTime, dwDistance);
    }

    @Override
    public boolean PGM_AddRaceCard(int hPort, String lpCardNo) {
        return pigeonGame.PGM_AddRaceCard(hPort, lpCardNo);
    }

    @Override
    public boolean PGM_ConfirmRace(int hPort, String lpRaceNo,
            int dwCardCount, String lpRaceKey) {
        // Closes the race and seals its results.
        return pigeonGame.PGM_ConfirmRace(hPort, lpRaceNo, dwCardCount, lpRaceKey);
    }

    @Override
    public boolean PGM_SetSiteInfo(int hPort, String lpSiteNo,
            String lpLongitude, String lpLatitude) {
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
    public boolean PGM_GetCardIndex(int hPort, String lpCardNo,
            IntByReference pCardIndex) {
        return pigeonGame.PGM_GetCardIndex(hPort, lpCardNo, pCardIndex);
    }

    @Override
    public boolean PGM_ModifyCard(int hPort, String lpCardNo, byte bPigeonState,
            int dwTrainCount, int dwSpeed, int dwOrder, int dwToTalDistace) {
        return pigeonGame.PGM_ModifyCard(hPort, lpCardNo, bPigeonState, dwTrainCount,
                dwSpeed, dwOrder, dwToTalDistace);
    }

    @Override
    public boolean PGM_AppendCard(int hPort, String lpCardNo, byte bPigeonState,
            int dwTrainCount, int dwSpeed, int dwOrder, int dwToTalDistace,
            String lpCardId) {
        return pigeonGame.PGM_AppendCard(hPort, lpCardNo, bPigeonState, dwTrainCount,
                dwSpeed, dwOrder, dwToTalDistace, lpCardId);
    }

    @Override
    public boolean PGM_AppendCard(int hPort, String lpCardNo, byte bPigeonState,
            int dwTrainCount, int dwSpeed, int dwOrder, int dwToTalDistace) {
        // Calls the native function with seven arguments, so no card ID is sent.
        return pigeonGame.PGM_AppendCard(hPort, lpCardNo, bPigeonState, dwTrainCount,
                dwSpeed, dwOrder, dwToTalDistace);
    }

    @Override
    public boolean PGM_RemoveCard(int hPort, String lpCardNo) {
        return pigeonGame.PGM_RemoveCard(hPort, lpCardNo);
    }

    @Override
    public boolean PGR_FormatCard(NativeLong hPort, String lpPigeonNo,
            String lpRaceInfo) {
        return pigeonGame.PGR_FormatCard(hPort, lpPigeonNo, lpRaceInfo);
    }

    @Override
    public boolean PGM_SetChannelNo(int hPort, int index, String lpChannelNo) {
        return pigeonGame.PGM_SetChannelNo(hPort, index, lpChannelNo);
    }

    @Override
    public boolean PG_ParseRecordInfo2(String lpRaceKey, String lpEncrypt,
            byte[] lpRecordInfo) {
        return pigeonGame.PG_ParseRecordInfo2(lpRaceKey, lpEncrypt, lpRecordInfo);
    }

    @Override
    public boolean PG_ParseRecordInfo3(String lpRaceKey, String lpEncrypt,
            byte[] lpRecordInfo) {
        return pigeonGame.PG_ParseRecordInfo3(lpRaceKey, lpEncrypt, lpRecordInfo);
    }

    @Override
    public boolean PGM_DeposeRaces(int hPort, String lpRaceNo) {
        return pigeonGame.PGM_DeposeRaces(hPort, lpRaceNo);
    }

    @Override
    public boolean PG_ParseRecordInfo5(String lpRaceKey, String lpEncrypt,
            byte[] lpRecordInfo) {
        // Delegates to PG_ParseRecordInfo3, because the PIGEONGAME binding declares no
        // PG_ParseRecordInfo5.
        return pigeonGame.PG_ParseRecordInfo3(lpRaceKey, lpEncrypt, lpRecordInfo);
    }

    @Override
    public boolean PG_SetTime(int hPort, double curTime) {
        return pigeonGame.PG_SetTime(hPort, curTime);
    }

    /**
     * This overload never reaches native code and always returns false, leaving every output
     * reference untouched. Use the nine-argument PGM_GetCardInfo to get real data.
     */
    @Override
    public boolean PGM_GetCardInfo(int hPort, int index, byte[] lpCardNo,
            ByteByReference pPigeonState, IntByReference pTrainCount,
            IntByReference pSpeed, IntByReference pOrder,
            IntByReference pToTalDistace) {
        // V13 Lib 中未实现此调用方法
        return false;
    }
    @Override
    public boolean PGS_QueryState(int hPort, IntByReference pDevState, DoubleByReference pDevTime, IntByReference pdwRecCount, IntByReference pFirstRec) {
        return pigeonGame.PGS_QueryState(hPort, pDevState, pDevTime, pdwRecCount, pFirstRec);
    }

    @Override
    public boolean  PGS_GetRaceRecord(int hPort, int index, byte[] lpCardInfo, DoubleByReference pTime) {
        return pigeonGame.PGS_GetRaceRecord(hPort, index, lpCardInfo, pTime);
    }
}
