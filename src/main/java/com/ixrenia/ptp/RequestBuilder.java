/*
 * Builds request packets for the device link. Each public method takes a new frame from
 * createRequestDataFrame and sets one FrameType command. It then attaches a payload, which is
 * either nothing (length 0) or the bytes of a protocol data object with its declared size, and
 * wraps the frame in a PGPacket. The only state is the encrypt flag from the constructor, which is
 * passed to PGPacket for most requests. disconnect, initConnect, getDeviceVersion and setTagKey
 * pass false instead, whatever the flag says. The methods only read that flag, so they can be
 * called in any order and any number of times.
 */
package com.ixrenia.ptp;

import com.ixrenia.ptp.protocol.BinaryUtil;
import com.ixrenia.ptp.protocol.FrameType;
import com.ixrenia.ptp.protocol.PGDataFrame;
import com.ixrenia.ptp.protocol.PGPacket;
import com.ixrenia.ptp.protocol.data.CardInfo;
import com.ixrenia.ptp.protocol.data.CardPositions;
import com.ixrenia.ptp.protocol.data.CardRFID;
import com.ixrenia.ptp.protocol.data.ChineseName;
import com.ixrenia.ptp.protocol.data.ConnectConfirmRequest;
import com.ixrenia.ptp.protocol.data.DeviceTime;
import com.ixrenia.ptp.protocol.data.FreeCardPositions;
import com.ixrenia.ptp.protocol.data.IServerAddress;
import com.ixrenia.ptp.protocol.data.MemberCode;
import com.ixrenia.ptp.protocol.data.PhoneCode;
import com.ixrenia.ptp.protocol.data.RaceCard;
import com.ixrenia.ptp.protocol.data.RaceCardQuery;
import com.ixrenia.ptp.protocol.data.RaceCreateInfo;
import com.ixrenia.ptp.protocol.data.RaceEventInfo;
import com.ixrenia.ptp.protocol.data.RaceId;
import com.ixrenia.ptp.protocol.data.SiteInfo;
import com.ixrenia.ptp.protocol.data.Tag;
import com.ixrenia.ptp.protocol.data.TagKey;
import com.ixrenia.ptp.protocol.data.TimeZoneOffset;
import com.ixrenia.ptp.protocol.data.Treadle;
import com.ixrenia.ptp.protocol.data.WorkMode;

/**
 * <p>
 * Construct Request packets here, The packets you construct here will be used
 * via USB or Serial port
 * </p>
 * 创建发送的数据包，这里的包括以后，用USB&串口去设计
 * 
 * <p>
 * Each (public) method <i>from</i> <b>here</b> will return a packet which is
 * protocol standard
 * </p>
 * <p>
 * 每个在里面的公共方法将会返回发送的数据包，包是与我们协议一致的
 * </p>
 * 
 * @see com.ixrenia.ptp.protocol.FrameType
 * 
 */
public class RequestBuilder {

	/**
	 * Chosen once per builder and handed to PGPacket by most request methods, so one builder gives
	 * those commands either all encrypted or all plain packets.
	 */
	private boolean encrypt = false;
	
	/**
	 * @param encrypt 是否需要加密
	 */
	public RequestBuilder(boolean encrypt){
		this.encrypt = encrypt;;
	}

	/**
	 * Carries no payload: the length is 0 and the data is null. It is built with false instead of
	 * the encrypt flag, the same as initConnect.
	 */
	public PGPacket disconnect() {
		PGDataFrame df = createRequestDataFrame();
		df.setFrameType(FrameType.CMD_USB_DISCONNECT);
		df.setDataLength(0);
		df.setFrameData(null);

		return new PGPacket(df,false);
	}

	/**
	 * 第一次初始化连接到USB
	 */
	public PGPacket initConnect() {
		PGDataFrame df = createRequestDataFrame();
		df.setFrameType(FrameType.CMD_USB_CONNECT_ASK);
		df.setDataLength(0);
		df.setFrameData(null);

		// Passes false rather than the encrypt flag, so the connect request is built in plain form
		// even on an encrypting builder.
		return new PGPacket(df,false);
	}

	/**
	 * Sends the confirm request's bytes with the fixed length ConnectConfirmRequest.SIZE; unlike
	 * initConnect, this packet follows the encrypt flag.
	 */
	public PGPacket connectConfirm(ConnectConfirmRequest req) {
		PGDataFrame df = createRequestDataFrame();
		df.setFrameType(FrameType.CMD_USB_CONNECT_CONFIRM);
		df.setDataLength(ConnectConfirmRequest.SIZE);
		byte[] bytes = req.getBytes();
		
		// Prints the payload as text to standard output on every call, before the frame data is
		// set.
		System.out.println(BinaryUtil.bytes2String(bytes));
		
		df.setFrameData(req.getBytes());
		return new PGPacket(df,encrypt);
	}

	/**
	 * 获取USB设备ID
	 * 
	 * @return 获取设备ID的请求包
	 */
	public PGPacket getDeviceID() {
		PGDataFrame df = createRequestDataFrame();
		df.setFrameType(FrameType.CMD_USB_CPU_ID_GET);
		df.setDataLength(0);
		df.setFrameData(null);

		return new PGPacket(df,encrypt);
	}

	/**
	 * 格式化USB设备
	 * 
	 * @return 返回格式化设备的请求包
	 */
	public PGPacket formatDevice() {
		PGDataFrame df = createRequestDataFrame();
		df.setFrameType(FrameType.CMD_USB_FORMAT);
		df.setDataLength(0);
		df.setFrameData(null);

		return new PGPacket(df,encrypt);
	}

	/**
	 * 获取一个设备版本号
	 * 
	 * @return 返回获取设备版本号的请求包
	 */
	public PGPacket getDeviceVersion() {
		PGDataFrame df = createRequestDataFrame();
		df.setFrameType(FrameType.CMD_USB_VERSION_GET);
		df.setDataLength(0);
		df.setFrameData(null);

		// The version request is always built unencrypted, independent of the builder's flag.
		return new PGPacket(df,false);
	}

	/**
	 * 获取USB设备的时间
	 * 
	 * @return 返回获取USB设备时间的请求包
	 */
	public PGPacket getDeviceTime() {
		PGDataFrame df = createRequestDataFrame();
		df.setFrameType(FrameType.CMD_USB_TIME_GET);
		df.setDataLength(0);
		df.setFrameData(null);
		return new PGPacket(df,encrypt);
	}

	/**
	 * 设置USB设备时间
	 * 
	 * @param tm
	 *            要设置的设备时间
	 * @return 返回设置设备时间的请求包
	 */
	public PGPacket setDeviceTime(DeviceTime tm) {
		PGDataFrame df = createRequestDataFrame();
		df.setFrameType(FrameType.CMD_USB_TIME_SET);
		df.setFrameData(tm.getBytes());
		// The declared length comes from the constant DeviceTime.SIZE, not from the array returned
		// by getBytes.
		df.setDataLength(DeviceTime.SIZE);
		return new PGPacket(df,encrypt);
	}

	// USB_DEVICE_TYPE_GET//device
	// USB_DEVICE_TYPE_SET//device.data
	public PGPacket setWorkMode(WorkMode mode) {
		PGDataFrame df = createRequestDataFrame();
		df.setFrameType(FrameType.CMD_USB_DEVICE_TYPE_SET);
		df.setFrameData(mode.getBytes());
		df.setDataLength(WorkMode.SIZE);
		return new PGPacket(df,encrypt);
	}

	/**
	 * Unlike most getters, this query carries a payload under the GET command: the bytes of the
	 * given WorkMode, with length WorkMode.SIZE.
	 */
	public PGPacket getWorkMode(WorkMode mode) {
		PGDataFrame df = createRequestDataFrame();
		df.setFrameType(FrameType.CMD_USB_DEVICE_TYPE_GET);
		df.setFrameData(mode.getBytes());
		df.setDataLength(WorkMode.SIZE);
		return new PGPacket(df,encrypt);
	}

	// USB_TIME_ZONE_OFFSET_GET//tzo
	// USB_TIME_ZONE_OFFSET_SET//tzo.byte[0]代表时区，tzo.byte[1]代表小数

	public PGPacket getTimeZone(TimeZoneOffset tzOffset) {
		// The time zone query also carries a TimeZoneOffset payload of TimeZoneOffset.SIZE bytes,
		// the same shape as setTimeZone; only the frame type differs.
		PGDataFrame df = createRequestDataFrame();
		df.setFrameType(FrameType.CMD_USB_TIME_ZONE_OFFSET_GET);
		df.setFrameData(tzOffset.getBytes());
		df.setDataLength(TimeZoneOffset.SIZE);
		return new PGPacket(df,encrypt);

	}

	public PGPacket setTimeZone(TimeZoneOffset tzOffset) {
		PGDataFrame df = createRequestDataFrame();
		df.setFrameType(FrameType.CMD_USB_TIME_ZONE_OFFSET_SET);
		df.setFrameData(tzOffset.getBytes());
		df.setDataLength(TimeZoneOffset.SIZE);
		return new PGPacket(df,encrypt);
	}

	// USB_SITE_INFO_GET//null
	// USB_SITE_INFO_SET//siteinfo 中存储的是Setage
	public PGPacket getSiteInfo() {
		PGDataFrame df = createRequestDataFrame();
		df.setFrameType(FrameType.CMD_USB_SITE_INFO_GET);
		df.setDataLength(0);
		df.setFrameData(null);
		return new PGPacket(df,encrypt);
	}

	public PGPacket setSiteInfo(SiteInfo siteInfo) {
		PGDataFrame df = createRequestDataFrame();
		df.setFrameType(FrameType.CMD_USB_SITE_INFO_SET);
		df.setFrameData(siteInfo.getBytes());
		df.setDataLength(SiteInfo.SIZE);
		return new PGPacket(df,encrypt);
	}

	// USB_PHONE_CODE_GET//null
	// USB_PHONE_CODE_SET//phoneCode,phoneCode=new PhoneCode(String)
	public PGPacket getPhoneCode() {
		PGDataFrame df = createRequestDataFrame();
		df.setFrameType(FrameType.CMD_USB_PHONE_CODE_GET);
		df.setDataLength(0);
		df.setFrameData(null);
		return new PGPacket(df,encrypt);
	}

	/**
	 * setPhoneCode, setSMSPhoneCode and setAudioPhoneCode all send a PhoneCode of PhoneCode.SIZE
	 * bytes; they differ only in the frame type.
	 */
	public PGPacket setPhoneCode(PhoneCode phoneCode) {
		PGDataFrame df = createRequestDataFrame();
		df.setFrameType(FrameType.CMD_USB_PHONE_CODE_SET);
		df.setDataLength(PhoneCode.SIZE);
		df.setFrameData(phoneCode.getBytes());
		return new PGPacket(df,encrypt);
	}

	// USB_STAFF_NO_GET//null
	// USB_STAFF_NO_SET//f,f=new MemberCode("12345678")
	public PGPacket getMemberCode() {
		PGDataFrame df = createRequestDataFrame();
		df.setFrameType(FrameType.CMD_USB_STAFF_NO_GET);
		df.setDataLength(0);
		df.setFrameData(null);
		return new PGPacket(df,encrypt);
	}

	public PGPacket setMemberCode(MemberCode memberCode) {
		PGDataFrame df = createRequestDataFrame();
		df.setFrameType(FrameType.CMD_USB_STAFF_NO_SET);
		df.setDataLength(MemberCode.SIZE);
		df.setFrameData(memberCode.getBytes());
		return new PGPacket(df,encrypt);
	}

	// USB_CHANNEL_NO_SET//channel,channel=new Channel(int channel,String
	// channelCode)
	// USB_CHANNEL_NO_GET//channel,null
	// USB_CHANNEL_NO_REMOVE//channel,null
	public PGPacket registerTreadle(Treadle treadle) {
		PGDataFrame df = createRequestDataFrame();
		df.setFrameType(FrameType.CMD_USB_CHANNEL_NO_SET);
		df.setFrameData(treadle.getBytes());
		df.setDataLength(Treadle.SIZE);
		return new PGPacket(df,encrypt);
	}

	/**
	 * Builds a Treadle whose code field is a fixed string of 24 zero characters, so only the index
	 * changes between calls. removeTreadleAtIndex builds the same payload under the REMOVE
	 * command.
	 */
	public PGPacket getTreadleAtIndex(int index) {
		PGDataFrame df = createRequestDataFrame();
		df.setFrameType(FrameType.CMD_USB_CHANNEL_NO_GET);
		Treadle t = new Treadle(index, "000000000000000000000000");
		df.setFrameData(t.getBytes());
		df.setDataLength(Treadle.SIZE);
		return new PGPacket(df,encrypt);
	}

	public PGPacket removeTreadleAtIndex(int index) {
		PGDataFrame df = createRequestDataFrame();
		df.setFrameType(FrameType.CMD_USB_CHANNEL_NO_REMOVE);
		Treadle t = new Treadle(index, "000000000000000000000000");
		df.setFrameData(t.getBytes());

		df.setDataLength(Treadle.SIZE);
		return new PGPacket(df,encrypt);
	}

	// USB_TAG_ID_GET//null
	// USB_TAG_ID_SET////tagID ,tagID = new Tag((long) 100000000)
	public PGPacket getTag() {
		PGDataFrame df = createRequestDataFrame();
		df.setFrameType(FrameType.CMD_USB_TAG_ID_GET);
		df.setDataLength(0);
		df.setFrameData(null);
		return new PGPacket(df,encrypt);
	}

	public PGPacket setTag(Tag tag) {
		PGDataFrame df = createRequestDataFrame();
		df.setFrameType(FrameType.CMD_USB_TAG_ID_SET);
		df.setFrameData(tag.getBytes());
		df.setDataLength(Tag.SIZE);
		return new PGPacket(df,encrypt);
	}

	// USB_TAG_KEY_GET//null
	// USB_TAG_KEY_SET////Tagkey ,tagKey = new TagKey("12345678")
	public PGPacket getTagKey() {
		PGDataFrame df = createRequestDataFrame();
		df.setFrameType(FrameType.CMD_USB_TAG_KEY_GET);
		df.setFrameData(null);
		df.setDataLength(0);
		return new PGPacket(df,encrypt);
	}

	public PGPacket setTagKey(TagKey tagKey) {
		PGDataFrame df = createRequestDataFrame();
		df.setFrameType(FrameType.CMD_USB_TAG_KEY_SET);
		df.setFrameData(tagKey.getBytes());
		// The length here is the literal 8 rather than a size constant.
		df.setDataLength(8);
		// Built unencrypted whatever the builder's flag says.
		return new PGPacket(df,false);
	}

	// USB_SMS_PHONE_CODE_GET//null
	// USB_SMS_PHONE_CODE_SET////stmPhoneCode ,stmPhoneCode = new
	// PhoneCode(String)
	public PGPacket getSMSPhoneCode() {
		PGDataFrame df = createRequestDataFrame();
		df.setFrameType(FrameType.CMD_USB_SMS_PHONE_CODE_GET);
		df.setDataLength(0);
		df.setFrameData(null);
		return new PGPacket(df,encrypt);

	}

	public PGPacket setSMSPhoneCode(PhoneCode smsPhoneCode) {
		PGDataFrame df = createRequestDataFrame();
		df.setFrameType(FrameType.CMD_USB_SMS_PHONE_CODE_SET);
		df.setDataLength(PhoneCode.SIZE);
		df.setFrameData(smsPhoneCode.getBytes());
		return new PGPacket(df,encrypt);
	}

	// USB_AUDIO_PHONE_CODE_GET//null
	// USB_AUDIO_PHONE_CODE_SET//audioPhoneCode,audioPhoneCode=new
	// PhoneCode(String)
	public PGPacket getAudioPhoneCode() {
		PGDataFrame df = createRequestDataFrame();
		df.setFrameType(FrameType.CMD_USB_AUDIO_PHONE_CODE_GET);
		df.setDataLength(0);
		df.setFrameData(null);
		return new PGPacket(df,encrypt);

	}

	public PGPacket setAudioPhoneCode(PhoneCode phoneCode) {
		PGDataFrame df = createRequestDataFrame();
		df.setFrameType(FrameType.CMD_USB_AUDIO_PHONE_CODE_SET);
		df.setDataLength(PhoneCode.SIZE);
		df.setFrameData(phoneCode.getBytes());
		return new PGPacket(df,encrypt);
	}

	// USB_STAFF_NAME_SET//ChineseName,cn = new ChineseName(String)
	// USB_STAFF_NAME_GET//null
	public PGPacket setStaffName(ChineseName name) {
		PGDataFrame df = createRequestDataFrame();
		df.setFrameType(FrameType.CMD_USB_STAFF_NAME_SET);
		df.setFrameData(name.getBytes());
		df.setDataLength(ChineseName.SIZE);
		return new PGPacket(df,encrypt);
	}

	public PGPacket getStaffName() {
		PGDataFrame df = createRequestDataFrame();
		df.setFrameType(FrameType.CMD_USB_STAFF_NAME_GET);
		df.setFrameData(null);
		df.setDataLength(0);
		return new PGPacket(df,encrypt);
	}

	// USB_CARD_COUNT_MAX_GET//null
	public PGPacket getMaxCardCount() {
		PGDataFrame df = createRequestDataFrame();
		df.setFrameType(FrameType.CMD_USB_CARD_COUNT_MAX_GET);
		df.setDataLength(0);
		df.setFrameData(null);
		return new PGPacket(df,encrypt);
	}

	// USB_CARDS_EXIST_STATE_POS_GET//localFCardPtr
	// new CardInfoFlags,localFCardPtr=new FreeCardPositions(withCard)
	public PGPacket getFreeCardPositions(FreeCardPositions positions) {
		// Uses the same command, CMD_USB_CARDS_EXIST_STATE_POS_GET, as getCardPositions. The two
		// requests differ only in the payload class and the declared length taken from that
		// class's SIZE.
		PGDataFrame df = createRequestDataFrame();
		df.setFrameType(FrameType.CMD_USB_CARDS_EXIST_STATE_POS_GET);
		df.setDataLength(FreeCardPositions.SIZE);
		df.setFrameData(positions.getBytes());
		return new PGPacket(df,encrypt);
	}

	// USB_CARDS_EXIST_STATE_POS_GET//localLCardPtr
	// new CardInfoFlags,
	// localLCardPtr=new CardPositions(pos,fullCardCount)
	public PGPacket getCardPositions(CardPositions positions) {
		PGDataFrame df = createRequestDataFrame();
		df.setFrameType(FrameType.CMD_USB_CARDS_EXIST_STATE_POS_GET);
		df.setDataLength(CardPositions.SIZE);
		df.setFrameData(positions.getBytes());
		return new PGPacket(df,encrypt);
	}

	// USB_CARD_POS_GET_WITH_ID//dijint
	public PGPacket getCardPositionById(CardRFID id) {
		// The payload is the card's RFID bytes with length CardRFID.SIZE.
		PGDataFrame df = createRequestDataFrame();
		df.setFrameType(FrameType.CMD_USB_CARD_POS_GET_WITH_ID);
		df.setDataLength(CardRFID.SIZE);
		df.setFrameData(id.getBytes());
		return new PGPacket(df,encrypt);
	}

	// USB_CARD_INFO_GET//cn
	// //new CardInfo(card)
	public PGPacket getCardInfo(CardInfo cardInfo) {
		// getCardInfo, addCardInfo and modifyCardInfo each send a whole CardInfo of CardInfo.SIZE
		// bytes; only the command differs.
		PGDataFrame df = createRequestDataFrame();
		df.setFrameType(FrameType.CMD_USB_CARD_INFO_GET);
		df.setDataLength(CardInfo.SIZE);
		df.setFrameData(cardInfo.getBytes());
		return new PGPacket(df,encrypt);
	}

	// USB_RACE_COUNT_MAX_GET//null
	public PGPacket getMaxRaceCount() {
		PGDataFrame df = createRequestDataFrame();
		df.setFrameType(FrameType.CMD_USB_RACE_COUNT_MAX_GET);
		df.setDataLength(0);
		df.setFrameData(null);
		return new PGPacket(df,encrypt);
	}

	// USB_CARD_INFO_ADD//stack
	// new CardInfo("1","0",name,"male","0","0")
	public PGPacket addCardInfo(CardInfo ci) {
		PGDataFrame df = createRequestDataFrame();
		df.setFrameType(FrameType.CMD_USB_CARD_INFO_ADD);
		df.setDataLength(CardInfo.SIZE);
		df.setFrameData(ci.getBytes());
		return new PGPacket(df,encrypt);
	}

	// USB_CARD_INFO_DEL//cid
	public PGPacket deleteCardInfo(CardRFID id) {
		// The length is set to 8 to match the payload from CardRFID, which
		// getCardPositionById also sends as 8 bytes; the declared length is taken as is, not checked
		// against the data.
		PGDataFrame df = createRequestDataFrame();
		df.setFrameType(FrameType.CMD_USB_CARD_INFO_DEL);
		df.setDataLength(8);
		df.setFrameData(id.getBytes());
		return new PGPacket(df,encrypt);
	}

	// USB_CARD_INFO_MODIFIED//cn
	// new CardInfo("1","0",name,"male","0","0")
	public PGPacket modifyCardInfo(CardInfo cardInfo) {
		PGDataFrame df = createRequestDataFrame();
		df.setFrameType(FrameType.CMD_USB_CARD_INFO_MODIFIED);
		df.setDataLength(CardInfo.SIZE);
		df.setFrameData(cardInfo.getBytes());
		return new PGPacket(df,encrypt);
	}

	// USB_RACE_INFO_CREATE//sdid,8+4+20+20+10
	// new SDID(raceID,count,postxt,firsttxt,lastTxt)
	public PGPacket createRaceEventInfo(RaceCreateInfo info) {
		PGDataFrame df = createRequestDataFrame();
		df.setFrameType(FrameType.CMD_USB_RACE_INFO_CREATE);
		// The length comes from info.size(), an instance call, so it follows the given
		// RaceCreateInfo rather than a class constant. confirmRaceEventInfo sends the same payload
		// under the CONFIRM command.
		df.setDataLength(info.size());
		df.setFrameData(info.getBytes());
		return new PGPacket(df,encrypt);
	}

	// USB_RACE_CARD_ADD//sdid,12+4
	// new SDCD(raceID,cardRFID,startNumber)
	public PGPacket addRaceCard(RaceCard raceCard) {
		PGDataFrame df = createRequestDataFrame();
		df.setFrameType(FrameType.CMD_USB_RACE_CARD_ADD);
		// Sends the RaceCard bytes with the fixed length RaceCard.SIZE.
		df.setDataLength(RaceCard.SIZE);
		df.setFrameData(raceCard.getBytes());
		return new PGPacket(df,encrypt);
	}

	// USB_RACE_INFO_CONFIRM//sdid,8+4+20+20+10
	// new SDID(raceID,count,postxt,firsttxt,lastTxt)
	public PGPacket confirmRaceEventInfo(RaceCreateInfo info) {
		PGDataFrame df = createRequestDataFrame();
		df.setFrameType(FrameType.CMD_USB_RACE_INFO_CONFIRM);
		df.setDataLength(info.size());
		df.setFrameData(info.getBytes());
		return new PGPacket(df,encrypt);
	}

	// USB_RACE_INFO_CREATE_END//null
	public PGPacket finalizeRaceEventInfo() {
		// END command of the race-info group; it carries no data, so the length is 0 and the data
		// is null.
		PGDataFrame df = createRequestDataFrame();
		df.setFrameType(FrameType.CMD_USB_RACE_INFO_CREATE_END);
		df.setDataLength(0);
		df.setFrameData(null);
		return new PGPacket(df,encrypt);
	}

	// USB_RACE_INFO_DEL//raceID
	// new RuceID(100000000)
	public PGPacket deleteRaceEventInfo(RaceId raceId) {
		PGDataFrame df = createRequestDataFrame();
		df.setFrameType(FrameType.CMD_USB_RACE_INFO_DEL);
		// The payload is the race identifier with length RaceId.SIZE.
		df.setDataLength(RaceId.SIZE);
		df.setFrameData(raceId.getBytes());
		return new PGPacket(df,encrypt);
	}

	// USB_RACE_INFO_GET_WITH_INDEX//raceE
	// new RaceEventInfo("20120101ZY","量测","测量组织","办赛单位","主办人","裁判长",true);
	public PGPacket getRaceInfoByIndex(RaceEventInfo info) {
		// Both race-info lookups send a whole RaceEventInfo of RaceEventInfo.SIZE bytes as the
		// query payload; getRaceInfoById differs only in the command.
		PGDataFrame df = createRequestDataFrame();
		df.setFrameType(FrameType.CMD_USB_RACE_INFO_GET_WITH_INDEX);
		df.setDataLength(RaceEventInfo.SIZE);
		df.setFrameData(info.getBytes());
		return new PGPacket(df,encrypt);
	}

	// USB_RACE_INFO_GET_WITH_ID//raceE
	// //new RaceEventInfo("20120101ZY","量测","测量组织","办赛单位","主办人","裁判长",true);
	public PGPacket getRaceInfoById(RaceEventInfo info) {
		PGDataFrame df = createRequestDataFrame();
		df.setFrameType(FrameType.CMD_USB_RACE_INFO_GET_WITH_ID);
		df.setDataLength(RaceEventInfo.SIZE);
		df.setFrameData(info.getBytes());
		return new PGPacket(df,encrypt);
	}

	// CDM_USB_RACE_CARD_QUERY//sdc
	// new SDCQ(100000,12345678,135790)
	public PGPacket queryRaceCard(RaceCardQuery rcq) {
		// Sends the whole RaceCardQuery, with length RaceCardQuery.SIZE.
		PGDataFrame df = createRequestDataFrame();
		df.setFrameType(FrameType.CDM_USB_RACE_CARD_QUERY);
		df.setDataLength(RaceCardQuery.SIZE);
		df.setFrameData(rcq.getBytes());
		return new PGPacket(df,encrypt);
	}

	// CMD_USB_SYS_NET_SERVER_IP_SET//addr
	public PGPacket setServerIP(IServerAddress address) {
		PGDataFrame df = createRequestDataFrame();
		df.setFrameType(FrameType.CMD_USB_SYS_NET_SERVER_IP_SET);
		// The length comes from address.getSize() on the IServerAddress object, so different
		// address implementations can send payloads of different lengths.
		df.setDataLength(address.getSize());
		df.setFrameData(address.getBytes());
		return new PGPacket(df,encrypt);
	}

	/**
	 * Every request starts from a new frame built with the same two fixed short values and three
	 * zero arguments. Each method then sets the type, length and data on it, so no frame is shared
	 * between packets.
	 */
	private static PGDataFrame createRequestDataFrame() {
		PGDataFrame f = new PGDataFrame((short) 0x5555, (short) 0x7979, 0, 0, 0);
		return f;
	}

}
