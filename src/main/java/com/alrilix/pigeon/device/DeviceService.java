package com.alrilix.pigeon.device;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Structure;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;

/**
 * Holds the three native libraries, each loaded once when its interface is first used, and hands
 * them out through getters.
 */
public class DeviceService implements IDeviceService {

	private SCREADER scReader = SCREADER.INSTANCE;
	private PIGEONGAME pigeonGame = PIGEONGAME.INSTANCE;
	private COMMNET commNet = COMMNET.INSTANCE;

	protected DeviceService() {
		// With JNA protected mode set, native memory faults may be turned into Java errors where
		// the platform supports it, instead of ending the process.
		System.setProperty("jna.protected", "true");
	}

	/**
	 * Win32 calls use the stdcall convention, so this interface extends StdCallLibrary.
	 */
	public interface KERNEL32 extends StdCallLibrary {
		KERNEL32 kernel32 = (KERNEL32) Native.loadLibrary("kernel32", KERNEL32.class);

		/*
		 * WSTDAPI_(VOID) SetLocalTime( __in CONST SYSTEMTIME * lpSystemTime);
		 */
		void SetLocalTime(SYSTEMTIME time);

		/*
		 * WINBASEAPI VOID WINAPI GetLocalTime( __out LPSYSTEMTIME lpSystemTime);
		 */
		void GetLocalTime(SYSTEMTIME time);

		/*
		 * typedef struct _SYSTEMTIME { WORD wYear; WORD wMonth; WORD wDayOfWeek; WORD
		 * wDay; WORD wHour; WORD wMinute; WORD wSecond; WORD wMilliseconds; } SYSTEMTIME;
		 */

		class SYSTEMTIME extends Structure {
			public short wYear;
			public short wMonth;
			public short wDayOfWeek;
			public short wDay;
			public short wHour;
			public short wMinute;
			public short wSecond;
			public short wMilliseconds;
		}

	}

	/**
	 * 端口值通过enumrate方法获取
	 *
	 */
	public interface SCREADER extends Library {
		/**
		 * The SCReader library is loaded when this interface is first used, and the load fails if
		 * the library cannot be found.
		 */
		SCREADER INSTANCE = (SCREADER) Native.loadLibrary("SCReader", SCREADER.class);

		/**
		 * 打开读卡器端口
		 * 
		 * @param portName String
		 * @param openParam String
		 * @return hPort
		 */
		int SC_OpenReader(String portName, String openParam);

		/**
		 * 恢复读卡器繁忙状态
		 * 
		 * @param hPort
		 * @return
		 */
		boolean SC_CheckPort(long hPort);

		/**
		 * 关闭读卡器端口
		 * 
		 * @param hPort
		 */
		void SC_CloseReader(long hPort);

		/**
		 * 获取最后一次错误信息
		 * 
		 * @return
		 */
		long SC_GetLastError();

		/**
		 * 鸣响
		 * 
		 * @param hPort
		 * @param mSec1
		 * @param mSec2
		 * @param count
		 * @return
		 */
		boolean SC_DoBell(long hPort, long mSec1, long mSec2, long count);
	}

	/**
	 * Plain Library mapping, so these calls use the C calling convention, unlike the stdcall
	 * interfaces above.
	 */
	public interface COMMNET extends Library {
		COMMNET INSTANCE = (COMMNET) Native.loadLibrary("CommNet", COMMNET.class);

		/**
		 * 打开通信端口
		 * 
		 * @param portName
		 * @param lpParam
		 * @return hPort
		 */
		int IFD_OpenPort(String portName, String lpParam);

		/**
		 * 检查通信端口的连接状态
		 * 
		 * @param hPort
		 * @return
		 */
		boolean IFD_IsPortValid(int hPort);

		/**
		 * 关闭端口
		 * 
		 * @param hPort
		 * @return
		 */
		boolean IFD_ClosePort(int hPort);

		/**
		 * 根据通道号对设备寻址
		 * 
		 * @param hPort
		 * @param channel
		 * @return
		 */
		boolean IFD_SelectChannel(int hPort, String channel);

		/**
		 * 获取已选中或已连接设备的通道号和设备号
		 * 
		 * @param hPort
		 * @param lpDevNo
		 * @param lpAddr
		 * @return
		 */
		boolean IFD_GetChannelAddr(int hPort, byte[] lpDevNo, byte[] lpAddr);

		int IFD_GetErrCode(int hPort);
	}

	public interface PIGEONGAME extends Library {
		/**
		 * PigeonGame groups card reader (PGR), clock (PG) and result device (PGM) calls; the
		 * comment above each group names its device.
		 */
		PIGEONGAME INSTANCE = (PIGEONGAME) Native.loadLibrary("PigeonGame", PIGEONGAME.class);

		// 读卡器
		boolean PGR_ReadCard(int hPort, byte[] lpCardInfo, byte[] lpCardSnr);

		boolean PGR_ActiveCard(int hPort, byte[] lpCardSnr);

		// 佩戴器
		/**
		 * 获取系统点号
		 * 
		 * @param hPort
		 * @return
		 */
		boolean PG_Connect(int hPort);

		boolean PG_ConnectEx(int hPort, String parameter);

		boolean PG_InitDevEx(int hPort, String parameter);

		/**
		 * 注册设备
		 * 
		 * @param hPort
		 * @return
		 */
		boolean PG_InitDev(int hPort);

		/**
		 * 获取设备系统时间
		 * 
		 * @param hPort
		 * @param ptime
		 * @return
		 */
		boolean PG_GetTime(int hPort, DoubleByReference ptime);

		/**
		 * 获取通道及设备号
		 * 
		 * @param hPort
		 * @param lpDevNo
		 * @param lpAddr
		 * @return
		 */
		boolean IFD_GetChannelAddr(int hPort, byte[] lpDevNo, byte[] lpAddr);

		// 配办器

		/**
		 * 获取配办器存储的公棚信息
		 * 
		 * @param hPort
		 * @param lpSiteName
		 * @param lpSiteAddr
		 * @param lpSiteCode
		 * @return
		 */
		boolean PGM_GetSiteInfo(int hPort, byte[] lpSiteName, byte[] lpSiteAddr, byte[] lpSiteCode);

		/**
		 * 获取配办器可识别的通道序列
		 * 
		 * @param hPort
		 * @param index
		 * @param lpChannelNo
		 * @return
		 */
		boolean PGM_GetChannelNo(int hPort, int index, byte[] lpChannelNo);

		/**
		 * 获取配办器内保存的飞手的数量
		 * 
		 * @param hPort
		 * @param lpNum
		 * @return
		 */
		boolean PGM_GetCardCount(int hPort, IntByReference lpNum);

		/**
		 * 获取配办器内飞手卡的详细内容
		 * 
		 * @param hPort
		 * @param index
		 * @param lpCardNo         飞手卡号
		 * @param cardType         卡类型
		 * @param leftTimes        剩余次数
		 * @param usedTimes        已征召次数
		 * @param curRaceId        当前配对赛事ID
		 * @param curPGId          当前起飞的佩戴器ID
		 * @param lpCardName       飞手姓名
		 * 
		 * @return
		 */
		boolean PGM_GetCardInfo(int hPort, int index, byte[] lpCardNo, ByteByReference cardType, IntByReference leftTimes,
				IntByReference usedTimes, IntByReference curRaceId, IntByReference curPGId, byte[] lpCardName);

		/**
		 * 获取配办器内的赛事的数量
		 * 
		 * @param hPort
		 * @param lpNum
		 * @return
		 */
		boolean PGM_GetRaceCount(int hPort, IntByReference lpNum);

		/**
		 * 获取配办器内赛事的详细信息
		 * 
		 * @param hPort
		 * @param index
		 * @param lpRaceName
		 * @param lpStartTime
		 * @param lpEndTime
		 * @param lpStatus
		 * @return
		 */
		boolean PGM_GetRaceInfo(int hPort, int index, byte[] lpRaceName, DoubleByReference lpStartTime,
				DoubleByReference lpEndTime, IntByReference lpStatus);

		/**
		 * 获取赛事对应的索引号 该接口将赛事名称转换为配办器中的赛事索引ID
		 * 
		 * @param hPort
		 * @param lpRaceName
		 * @param lpRaceId
		 * @return
		 */
		boolean PGM_GetRaceIndex(int hPort, String lpRaceName, IntByReference lpRaceId);

		/**
		 * 获取赛事成绩 该接口用于获取该赛事中指定成绩序号的详细记录，
		 * 配办器保存的成绩心跳为总的心跳，并不代表实际按照配办器内部计算的英里数所打的成绩，
		 * 需要用户根据成绩信息字符串分析对应的配对英里数信息。
		 * 
		 * @param hPort
		 * @param raceId
		 * @param index
		 * @param lpCardNo
		 * @param lpResult
		 * @param lpResultInfo
		 * @return
		 */
		boolean PGM_GetRaceRecord(int hPort, int raceId, int index, byte[] lpCardNo, DoubleByReference lpResult,
				byte[] lpResultInfo);

		/**
		 * 创建赛事 该接口用于创建赛事，将赛事名称、对抗时间以及比赛计分方法等信息下发到配办器，
		 * 进行赛事前的准备工作，当配办器检测到成功创建赛事、加卡入笼后，
		 * 会给配办过程中的佩戴器统一下发配对英里数、对抗时间等信息，被征召起飞。 该接口单独调用无用，
		 * 需与PGM_AddRaceCard、PGM_ConfirmRace等接口配套使用。
		 * 
		 * @param hPort
		 * @param lpRaceName
		 * @param startTime
		 * @param endTime
		 * @param param1
		 * @return
		 */
		boolean PGM_CreateRace(int hPort, String lpRaceName, double startTime, double endTime, int param1);

		/**
		 * 当赛事创建后，需要将参赛的翔友插入配办器，以让配办器知道哪些卡被征召参赛，否则配办器不会征召佩戴器
		 * 
		 * @param hPort
		 * @param lpCardNo
		 * @return
		 */
		boolean PGM_AddRaceCard(int hPort, String lpCardNo);

		/**
		 * 用于配办器接收完成设置和加卡后的确认指令，并用于收集成绩
		 * 
		 * @param hPort
		 * @param lpRaceName
		 * @param raceId
		 * @param param1
		 * @return
		 */
		boolean PGM_ConfirmRace(int hPort, String lpRaceName, int raceId, String param1);

		/**
		 * 设置棚号等信息
		 * 
		 * @param hPort
		 * @param siteName
		 * @param siteAddr
		 * @param siteCode
		 * @return
		 */
		boolean PGM_SetSiteInfo(int hPort, String siteName, String siteAddr, String siteCode);

		/**
		 * 获取配办器内的设置的电话显示码
		 * 
		 * @param hPort
		 * @param lpPhoneCode
		 * @return
		 */
		boolean PGM_GetPhoneCode(int hPort, byte[] lpPhoneCode);

		/**
		 * 设置配办器的电话显示码
		 * 
		 * @param hPort
		 * @param lpPhoneCode
		 * @return
		 */
		boolean PGM_SetPhoneCode(int hPort, String lpPhoneCode);

		/**
		 * 获取配办器保存的操作员信息
		 * 
		 * @param hPort
		 * @param lpStaffNo
		 * @return
		 */
		boolean PGM_GetStaffNo(int hPort, byte[] lpStaffNo);

		/**
		 * 设置配办器操作员
		 * 
		 * @param hPort
		 * @param lpStaffNo
		 * @return
		 */
		boolean PGM_SetStaffNo(int hPort, String lpStaffNo);

		/**
		 * 获取配办器飞手卡索引ID
		 * 
		 * @param hPort
		 * @param lpCardNo
		 * @param lpCardId
		 * @return
		 */
		boolean PGM_GetCardIndex(int hPort, String lpCardNo, IntByReference lpCardId);

		/**
		 * 修改配办器内飞手的信息
		 * 
		 * @param hPort
		 * @param lpCardNo
		 * @param cardType
		 * @param leftTimes
		 * @param curRaceId
		 * @param curPGId
		 * @param param
		 * @return
		 */
		boolean PGM_ModifyCard(int hPort, String lpCardNo, byte cardType, int leftTimes, int curRaceId, int curPGId,
				int param);

		/**
		 * 添加飞手卡到配办器内
		 * 
		 * @param hPort
		 * @param lpCardNo
		 * @param cardType
		 * @param Mobile
		 * @param leftTimes
		 * @param format_times
		 * @param curRaceId
		 * @param lpCardName
		 * @return
		 */
		boolean PGM_AppendCard(int hPort, String lpCardNo, byte cardType, int Mobile, int leftTimes, int format_times,
				int curRaceId, String lpCardName);

		/**
		 * 从配办器内删除飞手卡
		 * 
		 * @param hPort
		 * @param lpCardNo
		 * @return
		 */
		boolean PGM_RemoveCard(int hPort, String lpCardNo);

		/**
		 * 对飞手卡进行格式化
		 * 
		 * @param hPort
		 * @param lpCardNo
		 * @param lpParam
		 * @return
		 */
		boolean PGR_FormatCard(int hPort, String lpCardNo, String lpParam);

		/**
		 * 设置配办器内赛事使用的佩戴器通道序列
		 * 
		 * @param hPort
		 * @param index
		 * @param lpChannelNo
		 * @return
		 */
		boolean PGM_SetChannelNo(int hPort, int index, String lpChannelNo);

		/**
		 * 解析配办器返回的成绩，用于分析具体的计分信息
		 * 好老心跳会精准到0.01,CDMA仅精准到0.1,如果用整数为单位表示，会精准到个位
		 * 
		 * @param lpResultInfo
		 * @param lpPGId
		 * @param lpBHR
		 * @return
		 */
		boolean PG_ParseRecordInfo2(String lpResultInfo, String lpPGId, byte[] lpBHR);

		/**
		 * 安飞时间
		 * 
		 * @param lpResultInfo
		 * @param lpPGId
		 * @param lpTime
		 * @return
		 */
		boolean PG_ParseRecordInfo3(String lpResultInfo, String lpPGId, byte[] lpTime);

		/**
		 * 删除赛事
		 * 
		 * @param hPort
		 * @param lpRaceName
		 * @return
		 */
		boolean PGM_DeposeRaces(int hPort, String lpRaceName);
	}

	public SCREADER getScReader() {
		return scReader;
	}

	public PIGEONGAME getPigeonGame() {
		return pigeonGame;
	}

	public COMMNET getCommNet() {
		return commNet;
	}
}
