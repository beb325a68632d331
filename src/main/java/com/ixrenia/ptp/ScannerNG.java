package com.ixrenia.ptp;

import com.ixrenia.ptp.protocol.BinaryUtil;
import com.ixrenia.ptp.protocol.FrameType;
import com.ixrenia.ptp.protocol.InvalidDataFormatException;
import com.ixrenia.ptp.protocol.PGDataFrame;
import com.ixrenia.ptp.protocol.PGPacket2;
import com.ixrenia.ptp.protocol.data.CardCount;
import com.ixrenia.ptp.protocol.data.ConnectConfirmRequest;
import com.ixrenia.ptp.protocol.data.ConnectResponse;
import com.ixrenia.ptp.protocol.data.DeviceAcknowledge;
import com.ixrenia.ptp.protocol.data.DeviceTime;
import com.ixrenia.ptp.protocol.data.HighTagCardInfo;
import com.ixrenia.ptp.protocol.data.RaceEventInfo;
import com.ixrenia.ptp.protocol.data.ReaderCardInfo;
import com.ixrenia.ptp.protocol.data.TagKey;
import com.ixrenia.ptp.protocol.data.TimeZoneOffset;

import java.util.logging.Logger;

import javax.comm.SerialPort;

/**
 * Synchronous client of the card scanner (reader NG) on one serial port. Requests are built by
 * RequestBuilder2 and answered in PGPacket2 frames; like PigeonClock, each call sends one
 * packet, waits for the reply, checks its frame type and decodes the payload. Calls share one
 * port and one SerialWorker, so they need to be made one at a time.
 */
public class ScannerNG {

	/**
	 * The timeout is in milliseconds and is given to sendData on every call; a null reply throws
	 * "no response".
	 */
	private static final int TIMEOUT = 3000;

	private Logger log = Logger.getLogger(ScannerNG.class.getName());
	private SerialPort serialPort;
	private RequestBuilder2 builder;
	private SerialWorker sw;

	/**
	 * session key; all zero (as in FVDevice) until setKey is given the key derived from
	 * initConnect's answer
	 */
	private byte[] key = new byte[8];

	/** decodes the payload of an answer */
	private interface Parser<T> {
		/**
		 * Only the frame data is passed, not the whole packet; a short payload may throw
		 * IndexOutOfBoundsException, which call wraps.
		 */
		T parse(byte[] data) throws InvalidDataFormatException;
	}

	/**
	 * encrypt only configures RequestBuilder2; the session key is held apart and is set through
	 * setKey.
	 */
	public ScannerNG(SerialPort serialPort, boolean encrypt) {
		this.serialPort = serialPort;
		this.builder = new RequestBuilder2(encrypt);
		this.sw = new SerialWorker();
	}

	/**
	 * The array is stored as given, not copied. Every later call codes its request with it, and
	 * every call except initConnect also decodes the answer with it.
	 */
	public void setKey(byte[] key) {
		this.key = key;
	}

	/**
	 * 断开连接
	 */
	public DeviceAcknowledge disconnect() throws PigeonClockException {
		// The acknowledge is returned unchecked, so a failed disconnect does not throw here.
		return call(builder.disconnect(), FrameType.CMD_USB_DISCONNECT_ACK, key, DeviceAcknowledge::parseAck);
	}

	/**
	 * 设置Tag连接密钥
	 */
	public void setTagKey(TagKey tagKey) throws PigeonClockException {
		// checkAck throws when the device reports a failure.
		checkAck(call(builder.setTagKey(tagKey), FrameType.CMD_USB_TAG_KEY_SET_ACK, key, DeviceAcknowledge::parseAck));
	}

	/**
	 * 初始化连接; the answer is decoded with the device code (the tag key just set), as in
	 * PigeonClock.initConnect
	 * @param deviceCode 16 digits
	 */
	public ConnectResponse initConnect(String deviceCode) throws PigeonClockException {
		// The request is still coded with the current session key (see call); only the answer uses
		// the device code.
		return call(builder.initConnect(), FrameType.CMD_USB_CONNECT, BinaryUtil.numericStringToBytes(deviceCode),
				ConnectResponse::parseConnectResponse);
	}

	/**
	 * 确认连接
	 * @return 设备时间
	 */
	public DeviceTime connectConfirm(ConnectConfirmRequest req) throws PigeonClockException {
		// The answer is decoded with the session key, so setKey has to be given the key derived
		// from initConnect's answer before this call.
		return call(builder.connectConfirm(req), FrameType.CMD_USB_TIME_CONFIRM, key, DeviceTime::parseDeviceTime);
	}

	/**
	 * 设定时区
	 */
	public void setDeviceTimeZone(TimeZoneOffset tzOffset) throws PigeonClockException {
		checkAck(call(builder.setTimeZone(tzOffset), FrameType.CMD_USB_TIME_ZONE_OFFSET_SET_ACK, key, DeviceAcknowledge::parseAck));
	}

	/**
	 * 读取靠近读卡器的卡; isValid() of the result is false when no card is present
	 */
	public HighTagCardInfo readCard() throws PigeonClockException {
		// A missing card does not throw; the caller checks isValid.
		return call(builder.readCard(), FrameType.CMD_USB_READER_HITAGS_CARD_INFO_GET_ACK, key,
				HighTagCardInfo::parseHighTagCardInfo);
	}

	/**
	 * 写卡
	 */
	public void writeCard(HighTagCardInfo card) throws PigeonClockException {
		checkAck(call(builder.writeCard(card), FrameType.CMD_USB_READER_HITAGS_CARD_INFO_SET_ACK, key, DeviceAcknowledge::parseAck));
	}

	/**
	 * 读卡器里比赛创建信息
	 */
	public RaceEventInfo getReaderRaceInfo() throws PigeonClockException {
		return call(builder.getReaderRaceInfo(), FrameType.CMD_USB_READER_RACE_INFO_GET_ACK, key,
				RaceEventInfo::parseRaceEventInfo);
	}

	/**
	 * 读卡采集条目数量
	 */
	public CardCount getCollectionCount() throws PigeonClockException {
		return call(builder.getCollectionCount(), FrameType.CMD_USB_READER_CARDS_COUNT_MAX_GET_ACK, key,
				CardCount::parseCardCount);
	}

	/**
	 * 读卡采集条目
	 * @param cardInfo gives the index of the item
	 */
	public ReaderCardInfo getCollectionItem(ReaderCardInfo cardInfo) throws PigeonClockException {
		// The answer is a new ReaderCardInfo parsed from the device, not the argument filled in.
		return call(builder.getCollectionItem(cardInfo), FrameType.CMD_USB_READER_CARDS_INFO_GET_ACK, key,
				ReaderCardInfo::parseReaderCardInfo);
	}

	/**
	 * 标记已导入
	 */
	public void markImported() throws PigeonClockException {
		checkAck(call(builder.markImported(), FrameType.CMD_USB_READER_MARK_READ_ACK, key, DeviceAcknowledge::parseAck));
	}

	/**
	 * 读卡器发出声音提示
	 */
	public void beep() throws PigeonClockException {
		checkAck(call(builder.beepReader(), FrameType.CMD_USB_READER_BEEP_ACK, key, DeviceAcknowledge::parseAck));
	}

	/**
	 * 格式化数据
	 */
	public void formatFlash() throws PigeonClockException {
		checkAck(call(builder.formatFlash(), FrameType.CMD_USB_FLASH_FORMAT_ACK, key, DeviceAcknowledge::parseAck));
	}

	private void checkAck(DeviceAcknowledge ack) throws PigeonClockException {
		if (!ack.isSuccessed()) {
			// There is no separator before the code, so code 5 reads "invalid response, error
			// code5".
			throw new PigeonClockException("invalid response, error code" + ack.getDeviceErrorCode());
		}
	}

	/**
	 * sends the request coded with the session key, decodes the answer with responseKey, checks
	 * its frame type and parses its payload
	 */
	private <T> T call(PGPacket2 request, FrameType ackType, byte[] responseKey, Parser<T> parser)
			throws PigeonClockException {
		// The request always uses the session key, even for initConnect, whose answer is decoded
		// with another key.
		byte[] response = sw.sendData(serialPort, request.getBytes(key), TIMEOUT);
		if (response == null) {
			throw new PigeonClockException("no response");
		}
		// Every reply is logged in full at FINE level.
		log.fine(ackType + " response: " + BinaryUtil.bytes2String(response));
		try {
			// The request object parses its own reply, so each reply is read against the request
			// that was sent.
			PGDataFrame df = request.parsePacket(response, responseKey).getDataFrame();
			// The mask compares the low 8 bits as 0..255, so a frame type above 127 held in a
			// signed byte still matches.
			if ((df.getFrameType() & 0xff) != ackType.getValue()) {
				throw new PigeonClockException("invalid response, frame type mismatch");
			}
			// A wrong frame type throws before the parser runs, so a parser only ever sees the
			// payload of its own answer type.
			return parser.parse(df.getFrameData());
		} catch (InvalidDataFormatException | IndexOutOfBoundsException e) {
			// a payload shorter than its layout fails in the parser's array reads
			throw new PigeonClockException("invalid response data format", e);
		}
	}
}
