/*
 * Turns each device command into a ready-to-send PGPacket2, so callers never handle a PGDataFrame
 * themselves. Every builder method follows the same path. It takes a fresh frame from
 * createRequestDataFrame, stamps the FrameType, sets the declared body length and the body bytes,
 * then wraps the frame in a PGPacket2 with an encryption flag. The only state is the encrypt flag
 * fixed at construction, which most methods pass through; disconnect, initConnect,
 * getDeviceVersion and setTagKey pass false instead. Because nothing else is stored, the builder
 * imposes no call order, so multi-step exchanges such as connect-then-confirm or the race creation
 * steps must be sequenced by the caller.
 */
package com.ixrenia.ptp;

import com.ixrenia.ptp.protocol.FrameType;
import com.ixrenia.ptp.protocol.PGDataFrame;
import com.ixrenia.ptp.protocol.PGPacket2;
import com.ixrenia.ptp.protocol.data.CardInfo;
import com.ixrenia.ptp.protocol.data.CardPositions;
import com.ixrenia.ptp.protocol.data.CardRFID;
import com.ixrenia.ptp.protocol.data.ChineseName;
import com.ixrenia.ptp.protocol.data.ConnectConfirmRequest;
import com.ixrenia.ptp.protocol.data.DeviceTime;
import com.ixrenia.ptp.protocol.data.FreeCardPositions;
import com.ixrenia.ptp.protocol.data.HighTagCardInfo;
import com.ixrenia.ptp.protocol.data.IServerAddress;
import com.ixrenia.ptp.protocol.data.MemberCode;
import com.ixrenia.ptp.protocol.data.PhoneCode;
import com.ixrenia.ptp.protocol.data.Position;
import com.ixrenia.ptp.protocol.data.RaceCard;
import com.ixrenia.ptp.protocol.data.RaceCardQuery;
import com.ixrenia.ptp.protocol.data.RaceCreateInfo;
import com.ixrenia.ptp.protocol.data.RaceEventInfo;
import com.ixrenia.ptp.protocol.data.RaceId;
import com.ixrenia.ptp.protocol.data.ReaderCardInfo;
import com.ixrenia.ptp.protocol.data.SiteInfo;
import com.ixrenia.ptp.protocol.data.Tag;
import com.ixrenia.ptp.protocol.data.TagKey;
import com.ixrenia.ptp.protocol.data.TimeZoneOffset;
import com.ixrenia.ptp.protocol.data.Treadle;
import com.ixrenia.ptp.protocol.data.WorkMode;

/**
 * 构建各类请求包，隐藏 PGDataFrame
 */
class RequestBuilder2 {

    /**
     * Only the constructor writes this flag, so it holds for the builder's whole life. A caller
     * that needs both encrypted and plain packets, beyond the few methods that hard-code false,
     * needs two builders.
     */
    private boolean encrypt = false;

    /**
     * 创建一个 RequestBuilder2
     *
     * @param encrypt 是否对内容加密
     */
    RequestBuilder2(boolean encrypt) {
        // Copied once here; each method reads it only when it builds its PGPacket2, never when it
        // fills the frame.
        this.encrypt = encrypt;
    }

    /**
     * 创建一个主动断开连接的请求  CMD_USB_DISCONNECT
     */
    PGPacket2 disconnect() {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_DISCONNECT);
        // A zero length paired with a null body marks a command with no payload; the same pair
        // recurs in the parameterless requests below.
        df.setDataLength(0);
        df.setFrameData(null);
        // Passes false rather than encrypt, so the disconnect request is built unencrypted even on
        // a builder created with encryption on.
        return new PGPacket2(df, false);
    }

    /**
     * 创建一个初始化连接的请求  CMD_USB_CONNECT_ASK
     */
    PGPacket2 initConnect() {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_CONNECT_ASK);
        df.setDataLength(0);
        df.setFrameData(null);
        // Like disconnect, this handshake opener is always built unencrypted, whatever the
        // builder's flag says.
        return new PGPacket2(df, false);
    }

    /**
     * 创建一个确认连接的请求  CMD_USB_CONNECT_CONFIRM
     */
    PGPacket2 connectConfirm(ConnectConfirmRequest req) {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_CONNECT_CONFIRM);
        // The length comes from the ConnectConfirmRequest.SIZE constant while the bytes come from
        // req, so req.getBytes() must return exactly SIZE bytes for the frame to agree with
        // itself.
        df.setDataLength(ConnectConfirmRequest.SIZE);
        df.setFrameData(req.getBytes());
        // Unlike initConnect, this packet follows the encrypt flag, so in the handshake it is the
        // first request that may be encrypted.
        return new PGPacket2(df, encrypt);
    }

    /**
     * 创建一个获取设备的CPUID的请求   CMD_USB_CPU_ID_GET
     */
    PGPacket2 getDeviceID() {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_CPU_ID_GET);
        df.setDataLength(0);
        df.setFrameData(null);
        // Follows the encrypt flag, unlike getDeviceVersion further down, which always goes out
        // unencrypted.
        return new PGPacket2(df, encrypt);
    }

    /**
     * 创建一个格式化设备数据的请求   CMD_USB_FORMAT
     */
    PGPacket2 formatDevice() {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_FORMAT);
        df.setDataLength(0);
        df.setFrameData(null);
        // Empty-payload command; formatFlash below uses a different frame type,
        // CMD_USB_FLASH_FORMAT, with the same empty body.
        return new PGPacket2(df, encrypt);
    }

    /**
     * 创建一个获取设备的 SystemExpandNo 的请求
     * CMD_USB_VERSION_GET
     */
    PGPacket2 getDeviceVersion() {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_VERSION_GET);
        df.setDataLength(0);
        df.setFrameData(null);
        // Passes false, so the version query is built unencrypted regardless of how the builder
        // was constructed.
        return new PGPacket2(df, false);
    }

    /**
     * 创建一个获取时间的请求  CMD_USB_TIME_GET
     */
    PGPacket2 getDeviceTime() {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_TIME_GET);
        df.setDataLength(0);
        df.setFrameData(null);
        return new PGPacket2(df, encrypt);
    }

    /**
     * 创建一个修改时间的请求  CMD_USB_TIME_SET
     */
    PGPacket2 setDeviceTime(DeviceTime tm) {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_TIME_SET);
        df.setFrameData(tm.getBytes());
        // The declared length is the DeviceTime.SIZE constant, not the array length, so tm must
        // serialise to exactly that many bytes.
        df.setDataLength(DeviceTime.SIZE);
        return new PGPacket2(df, encrypt);
    }

    /**
     * 创建一个设置设备类型的请求  CMD_USB_DEVICE_TYPE_SET
     */
    PGPacket2 setWorkMode(WorkMode mode) {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_DEVICE_TYPE_SET);
        df.setFrameData(mode.getBytes());
        // The declared length is the WorkMode.SIZE constant, so mode.getBytes() must produce
        // exactly that many bytes.
        df.setDataLength(WorkMode.SIZE);
        return new PGPacket2(df, encrypt);
    }

    /**
     * 创建一个获取设备类型的请求  CMD_USB_DEVICE_TYPE_GET
     */
    PGPacket2 getWorkMode(WorkMode mode) {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_DEVICE_TYPE_GET);
        // Unlike most get requests, this query carries a full WorkMode body of WorkMode.SIZE bytes
        // rather than an empty payload, so the caller must supply a mode object even to read the
        // mode.
        df.setFrameData(mode.getBytes());
        df.setDataLength(WorkMode.SIZE);
        return new PGPacket2(df, encrypt);
    }

    /**
     * 创建一个获取时区偏差的请求  CMD_USB_TIME_ZONE_OFFSET_GET
     */
    PGPacket2 getTimeZone(TimeZoneOffset tzOffset) {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_TIME_ZONE_OFFSET_GET);
        // The get request also sends a TimeZoneOffset body of TimeZoneOffset.SIZE bytes. It is
        // byte-for-byte the same shape as setTimeZone's body, and only the frame type tells the
        // device whether to read or write.
        df.setFrameData(tzOffset.getBytes());
        df.setDataLength(TimeZoneOffset.SIZE);
        return new PGPacket2(df, encrypt);
    }

    /**
     * 创建一个设置时区偏差的请求  CMD_USB_TIME_ZONE_OFFSET_SET
     */
    PGPacket2 setTimeZone(TimeZoneOffset tzOffset) {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_TIME_ZONE_OFFSET_SET);
        // Same body as getTimeZone; only CMD_USB_TIME_ZONE_OFFSET_SET distinguishes the write.
        df.setFrameData(tzOffset.getBytes());
        df.setDataLength(TimeZoneOffset.SIZE);
        return new PGPacket2(df, encrypt);
    }

    /**
     * 创建一个获取场地信息的请求   CMD_USB_SITE_INFO_GET
     */
    PGPacket2 getSiteInfo() {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_SITE_INFO_GET);
        df.setDataLength(0);
        df.setFrameData(null);
        return new PGPacket2(df, encrypt);
    }

    /**
     * 创建一个设置场地信息的请求  CMD_USB_SITE_INFO_SET
     */
    PGPacket2 setSiteInfo(SiteInfo siteInfo) {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_SITE_INFO_SET);
        df.setFrameData(siteInfo.getBytes());
        // The length is fixed at SiteInfo.SIZE, so the serialised site info must fill exactly that
        // size.
        df.setDataLength(SiteInfo.SIZE);
        return new PGPacket2(df, encrypt);
    }

    /**
     * 创建一个获取电话服务号码的请求   CMD_USB_PHONE_CODE_GET
     */
    PGPacket2 getPhoneCode() {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_PHONE_CODE_GET);
        df.setDataLength(0);
        df.setFrameData(null);
        return new PGPacket2(df, encrypt);
    }

    /**
     * 创建一个设置电话服务号码的请求  CMD_USB_PHONE_CODE_SET
     */
    PGPacket2 setPhoneCode(PhoneCode phoneCode) {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_PHONE_CODE_SET);
        // The PhoneCode body is shared with setSMSPhoneCode and setAudioPhoneCode. All three
        // declare PhoneCode.SIZE, and only the frame type selects which number the device stores.
        df.setDataLength(PhoneCode.SIZE);
        df.setFrameData(phoneCode.getBytes());
        return new PGPacket2(df, encrypt);
    }

    /**
     * 创建一个获取人员编号的请求  CMD_USB_STAFF_NO_GET
     */
    PGPacket2 getMemberCode() {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_STAFF_NO_GET);
        df.setDataLength(0);
        df.setFrameData(null);
        return new PGPacket2(df, encrypt);
    }

    /**
     * 创建一个设置人员编号的请求  CMD_USB_STAFF_NO_SET
     */
    PGPacket2 setMemberCode(MemberCode memberCode) {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_STAFF_NO_SET);
        // The length comes from MemberCode.SIZE while the bytes come from the argument, so the two
        // must agree.
        df.setDataLength(MemberCode.SIZE);
        df.setFrameData(memberCode.getBytes());
        return new PGPacket2(df, encrypt);
    }

    /**
     * 创建一个注册感应线圈的请求  CMD_USB_CHANNEL_NO_SET
     *
     */
    PGPacket2 registerTreadle(Treadle treadle) {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_CHANNEL_NO_SET);
        df.setFrameData(treadle.getBytes());
        // Treadle.SIZE is declared here and in the two index-based treadle requests below, so all
        // three treadle commands send the same body size.
        df.setDataLength(Treadle.SIZE);
        return new PGPacket2(df, encrypt);
    }

    /**
     * 创建一个获取感应线圈的请求    CMD_USB_CHANNEL_NO_GET
     */
    PGPacket2 getTreadleAtIndex(int index) {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_CHANNEL_NO_GET);
        // The Treadle constructor takes both an index and a string. Only the index comes from the
        // caller; the string is a fixed run of '0' characters.
        Treadle t = new Treadle(index, "000000000000000000000000");
        df.setFrameData(t.getBytes());
        df.setDataLength(Treadle.SIZE);
        return new PGPacket2(df, encrypt);
    }

    /**
     * 创建一个删除感应线圈的请求    CMD_USB_CHANNEL_NO_REMOVE
     *
     * @param index 需要删除的 index
     */
    PGPacket2 removeTreadleAtIndex(int index) {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_CHANNEL_NO_REMOVE);
        // Builds the same body as getTreadleAtIndex, so a fetch and a removal for the same index
        // differ only in frame type.
        Treadle t = new Treadle(index, "000000000000000000000000");
        df.setFrameData(t.getBytes());
        df.setDataLength(Treadle.SIZE);
        return new PGPacket2(df, encrypt);
    }

    /**
     * 创建一个获取标签ID的请求  CMD_USB_TAG_ID_GET
     */
    PGPacket2 getTag() {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_TAG_ID_GET);
        df.setDataLength(0);
        // An empty payload asks for the current tag; setTag sends a Tag body of Tag.SIZE bytes for
        // the write.
        df.setFrameData(null);
        return new PGPacket2(df, encrypt);
    }

    /**
     * 创建一个设置标签ID的请求  CMD_USB_TAG_ID_SET
     */
    PGPacket2 setTag(Tag tag) {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_TAG_ID_SET);
        df.setFrameData(tag.getBytes());
        // The declared length is Tag.SIZE, so tag.getBytes() must return exactly that many bytes.
        df.setDataLength(Tag.SIZE);
        return new PGPacket2(df, encrypt);
    }

    /**
     * 创建一个获取标签密钥的请求  CMD_USB_TAG_KEY_GET
     */
    PGPacket2 getTagKey() {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_TAG_KEY_GET);
        df.setFrameData(null);
        df.setDataLength(0);
        return new PGPacket2(df, encrypt);
    }

    /**
     * 创建一个设置标签密钥的请求  CMD_USB_TAG_KEY_SET
     */
    PGPacket2 setTagKey(TagKey tagKey) {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_TAG_KEY_SET);
        df.setFrameData(tagKey.getBytes());
        // The length is the literal 8 rather than a TagKey constant, so tagKey.getBytes() must
        // yield 8 bytes for the frame to be consistent.
        df.setDataLength(8);
        // Passes false, so the key-setting request is always built unencrypted, even though the
        // matching getTagKey follows the encrypt flag.
        return new PGPacket2(df, false);
    }

    /**
     * 创建一个获取短信电话服务号码的请求  CMD_USB_SMS_PHONE_CODE_GET
     */
    PGPacket2 getSMSPhoneCode() {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_SMS_PHONE_CODE_GET);
        df.setDataLength(0);
        df.setFrameData(null);
        return new PGPacket2(df, encrypt);
    }

    /**
     * 创建一个设置短信电话服务号码的请求   CMD_USB_SMS_PHONE_CODE_SET
     */
    PGPacket2 setSMSPhoneCode(PhoneCode smsPhoneCode) {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_SMS_PHONE_CODE_SET);
        // Reuses PhoneCode and PhoneCode.SIZE; the SMS variant is told apart from setPhoneCode
        // only by CMD_USB_SMS_PHONE_CODE_SET.
        df.setDataLength(PhoneCode.SIZE);
        df.setFrameData(smsPhoneCode.getBytes());
        return new PGPacket2(df, encrypt);
    }

    /**
     * 创建一个获取语音电话服务号码的请求  CMD_USB_AUDIO_PHONE_CODE_GET
     */
    PGPacket2 getAudioPhoneCode() {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_AUDIO_PHONE_CODE_GET);
        df.setDataLength(0);
        df.setFrameData(null);
        return new PGPacket2(df, encrypt);
    }

    /**
     * 创建一个设置语音电话服务号码的请求  CMD_USB_AUDIO_PHONE_CODE_SET
     */
    PGPacket2 setAudioPhoneCode(PhoneCode phoneCode) {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_AUDIO_PHONE_CODE_SET);
        // Same PhoneCode body again; the audio variant is selected only by its frame type.
        df.setDataLength(PhoneCode.SIZE);
        df.setFrameData(phoneCode.getBytes());
        return new PGPacket2(df, encrypt);
    }

    /**
     * 创建一个修改人员姓名的请求  CMD_USB_STAFF_NAME_SET
     */
    PGPacket2 setStaffName(ChineseName name) {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_STAFF_NAME_SET);
        df.setFrameData(name.getBytes());
        // The name body has the fixed length ChineseName.SIZE, so the serialised name must be
        // exactly that long.
        df.setDataLength(ChineseName.SIZE);
        return new PGPacket2(df, encrypt);
    }

    /**
     * 创建一个获取人员姓名的请求  CMD_USB_STAFF_NAME_GET
     */
    PGPacket2 getStaffName() {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_STAFF_NAME_GET);
        df.setFrameData(null);
        df.setDataLength(0);
        return new PGPacket2(df, encrypt);
    }

    /**
     * 创建一个获取卡ID最大数量的请求   CMD_USB_CARD_COUNT_MAX_GET
     */
    PGPacket2 getMaxCardCount() {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_CARD_COUNT_MAX_GET);
        df.setDataLength(0);
        df.setFrameData(null);
        return new PGPacket2(df, encrypt);
    }

    /**
     * 创建一个获取未被使用过的卡ID的请求   CMD_USB_CARDS_EXIST_STATE_POS_GET
     */
    PGPacket2 getFreeCardPositions(FreeCardPositions positions) {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_CARDS_EXIST_STATE_POS_GET);
        // Both position queries use CMD_USB_CARDS_EXIST_STATE_POS_GET. The FreeCardPositions body
        // here, versus the CardPositions body in getCardPositions, each with its own SIZE, is the
        // only thing that separates them on the wire.
        df.setDataLength(FreeCardPositions.SIZE);
        df.setFrameData(positions.getBytes());
        return new PGPacket2(df, encrypt);
    }

    /**
     * 创建一个获取已存储的卡ID的请求   CMD_USB_CARDS_EXIST_STATE_POS_GET
     */
    PGPacket2 getCardPositions(CardPositions positions) {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_CARDS_EXIST_STATE_POS_GET);
        // Same frame type as getFreeCardPositions; only the CardPositions body and its
        // CardPositions.SIZE length differ.
        df.setDataLength(CardPositions.SIZE);
        df.setFrameData(positions.getBytes());
        return new PGPacket2(df, encrypt);
    }

    /**
     * 创建一个根据卡ID获取卡ID位置的请求   CMD_USB_CARD_POS_GET_WITH_ID
     */
    PGPacket2 getCardPositionById(CardRFID id) {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_CARD_POS_GET_WITH_ID);
        // Looks up a slot by the card's RFID, sending a body of CardRFID.SIZE bytes.
        df.setDataLength(CardRFID.SIZE);
        df.setFrameData(id.getBytes());
        return new PGPacket2(df, encrypt);
    }

    /**
     * 创建一个根据位置获取卡ID的请求  CMD_USB_CARD_INFO_GET
     */
    PGPacket2 getCardInfo(CardInfo cardInfo) {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_CARD_INFO_GET);
        // The same CardInfo body type, with the same CardInfo.SIZE length, serves get, add and
        // modify. Only the frame type tells the device which operation is meant.
        df.setDataLength(CardInfo.SIZE);
        df.setFrameData(cardInfo.getBytes());
        return new PGPacket2(df, encrypt);
    }

    /**
     * 创建一个获取比赛条目最大数量的请求   CMD_USB_RACE_COUNT_MAX_GET
     */
    PGPacket2 getMaxRaceCount() {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_RACE_COUNT_MAX_GET);
        df.setDataLength(0);
        df.setFrameData(null);
        return new PGPacket2(df, encrypt);
    }

    /**
     * 创建一个添加卡ID的请求  CMD_USB_CARD_INFO_ADD
     */
    PGPacket2 addCardInfo(CardInfo ci) {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_CARD_INFO_ADD);
        df.setDataLength(CardInfo.SIZE);
        df.setFrameData(ci.getBytes());
        return new PGPacket2(df, encrypt);
    }

    /**
     * 创建一个删除卡ID的请求  CMD_USB_CARD_INFO_DEL
     */
    PGPacket2 deleteCardInfo(CardRFID id) {
        // The declared length is taken from the CardRFID body;
        // getCardPositionById sends a CardRFID with length 8.
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_CARD_INFO_DEL);
        // getBytes is called twice, once for the length and once for the body, so they match only
        // if CardRFID returns the same content on each call.
        df.setDataLength(id.getBytes().length);
        df.setFrameData(id.getBytes());
        return new PGPacket2(df, encrypt);
    }

    /**
     * 创建一个修改卡ID的请求   CMD_USB_CARD_INFO_MODIFIED
     */
    PGPacket2 modifyCardInfo(CardInfo cardInfo) {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_CARD_INFO_MODIFIED);
        df.setDataLength(CardInfo.SIZE);
        df.setFrameData(cardInfo.getBytes());
        return new PGPacket2(df, encrypt);
    }

    /**
     * 创建一个创建比赛的请求   CMD_USB_RACE_INFO_CREATE
     */
    PGPacket2 createRaceEventInfo(RaceCreateInfo info) {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_RACE_INFO_CREATE);
        // The length is read from this instance's size() rather than a static SIZE, so the frame
        // declares whatever length this particular RaceCreateInfo reports.
        df.setDataLength(info.size());
        df.setFrameData(info.getBytes());
        return new PGPacket2(df, encrypt);
    }

    /**
     * 创建一个向感应器发送起、终点的卡信息的请求   CMD_USB_RACE_CARD_ADD
     */
    PGPacket2 addRaceCard(RaceCard raceCard) {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_RACE_CARD_ADD);
        // Sends one start or finish card per call, with a fixed RaceCard.SIZE length; several
        // cards mean several packets.
        df.setDataLength(RaceCard.SIZE);
        df.setFrameData(raceCard.getBytes());
        return new PGPacket2(df, encrypt);
    }

    /**
     * 创建一个创建比赛的确认请求  CMD_USB_RACE_INFO_CONFIRM
     */
    PGPacket2 confirmRaceEventInfo(RaceCreateInfo info) {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_RACE_INFO_CONFIRM);
        // Same body and per-instance length as createRaceEventInfo, with only the frame type
        // changed. No race state is kept here, so linking a create to its confirm and its closing
        // finalizeRaceEventInfo is left to the caller.
        df.setDataLength(info.size());
        df.setFrameData(info.getBytes());
        return new PGPacket2(df, encrypt);
    }

    /**
     * 创建一个创建比赛信息完成请求  CMD_USB_RACE_INFO_CREATE_END
     */
    PGPacket2 finalizeRaceEventInfo() {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_RACE_INFO_CREATE_END);
        // Carries no payload, so it names no race itself; which race it closes follows from the
        // requests sent before it.
        df.setDataLength(0);
        df.setFrameData(null);
        return new PGPacket2(df, encrypt);
    }

    /**
     * 创建一个删除一个比赛的请求  CMD_USB_RACE_INFO_DEL
     */
    PGPacket2 deleteRaceEventInfo(RaceId raceId) {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_RACE_INFO_DEL);
        // Deletes by the RaceId body alone, declared as RaceId.SIZE bytes.
        df.setDataLength(RaceId.SIZE);
        df.setFrameData(raceId.getBytes());
        return new PGPacket2(df, encrypt);
    }

    /**
     * 创建一个根据 index 获取比赛的请求  CMD_USB_RACE_INFO_GET_WITH_INDEX
     */
    PGPacket2 getRaceInfoByIndex(RaceEventInfo info) {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_RACE_INFO_GET_WITH_INDEX);
        // Both race lookups send a full RaceEventInfo of RaceEventInfo.SIZE bytes. Only the frame
        // type decides whether the device treats it as an index or an id lookup.
        df.setDataLength(RaceEventInfo.SIZE);
        df.setFrameData(info.getBytes());
        return new PGPacket2(df, encrypt);
    }

    /**
     * 创建一个根据 raceId 获取比赛信息的请求  CMD_USB_RACE_INFO_GET_WITH_ID
     */
    PGPacket2 getRaceInfoById(RaceEventInfo info) {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_RACE_INFO_GET_WITH_ID);
        // Same body as getRaceInfoByIndex; CMD_USB_RACE_INFO_GET_WITH_ID selects the id-based
        // lookup.
        df.setDataLength(RaceEventInfo.SIZE);
        df.setFrameData(info.getBytes());
        return new PGPacket2(df, encrypt);
    }

    /**
     * 创建一个查询用户在该条比赛中存储了起终点时间的请求  CDM_USB_RACE_CARD_QUERY
     */
    PGPacket2 queryRaceCard(RaceCardQuery rcq) {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CDM_USB_RACE_CARD_QUERY);
        // Asks for the stored start and finish times of one entry, using a RaceCardQuery body of
        // fixed RaceCardQuery.SIZE.
        df.setDataLength(RaceCardQuery.SIZE);
        df.setFrameData(rcq.getBytes());
        return new PGPacket2(df, encrypt);
    }

    /**
     * 创建一个设置服务器的请求  CMD_USB_SYS_NET_SERVER_IP_SET
     */
    PGPacket2 setServerIP(IServerAddress address) {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_SYS_NET_SERVER_IP_SET);
        // The length comes from the IServerAddress instance, so it follows whichever
        // implementation the caller passes.
        df.setDataLength(address.getSize());
        df.setFrameData(address.getBytes());
        return new PGPacket2(df, encrypt);
    }

    /**
     * 创建一个设置服务器的请求(以太网)  CMD_USB_SYS_NET_SERVER_IP_ETHER_SET
     */
    PGPacket2 setEtherServerIP(IServerAddress address) {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_SYS_NET_SERVER_IP_ETHER_SET);
        // Same body and length rule as setServerIP; only the frame type selects the Ethernet
        // variant.
        df.setDataLength(address.getSize());
        df.setFrameData(address.getBytes());
        return new PGPacket2(df, encrypt);
    }

    /**
     * 创建一个获取最大过车日志的请求    CMD_USB_LOG_SUM_GET
     */
    PGPacket2 queryMaxLogCount() {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_LOG_SUM_GET);
        // No length or body is set, so this frame keeps the values createRequestDataFrame gave it,
        // while the other payload-free requests set zero and null explicitly.
        return new PGPacket2(df, encrypt);
    }

    /**
     * 创建一个请求某一条过车记录的请求    CMD_USB_LOG_INDEX_GET
     */
    PGPacket2 queryLogAt(Position pos) {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_LOG_INDEX_GET);
        // Selects one record by a Position body of Position.SIZE bytes; queryMaxLogCount supplies
        // the count to range over.
        df.setDataLength(Position.SIZE);
        df.setFrameData(pos.getBytes());
        return new PGPacket2(df, encrypt);
    }

    /**
     * 创建一个通用的数据帧
     */
    private static PGDataFrame createRequestDataFrame() {
        // Every request starts from a new frame with the same two fixed header values and zero
        // trailing arguments. Each builder then sets the frame type, and all but queryMaxLogCount
        // also set the length and body. The method is static and never reads encrypt, so
        // encryption is decided only when the PGPacket2 is built.
        return new PGDataFrame(0x5555,
                0x7979,
                0, 0, 0);
    }


    /**
     * 创建一个"询问是有卡靠近"的请求     CMD_USB_READER_HITAGS_CARD_INFO_GET
     */
    PGPacket2 readCard() {
        PGDataFrame df = createRequestDataFrame();
        // An empty payload only asks the reader whether a card is near; the card data comes back
        // in the response.
        df.setFrameType(FrameType.CMD_USB_READER_HITAGS_CARD_INFO_GET);
        df.setDataLength(0);
        df.setFrameData(null);
        return new PGPacket2(df, encrypt);
    }

    /**
     * 创建一个"写卡"请求     CMD_USB_READER_HITAGS_CARD_INFO_SET
     */
    PGPacket2 writeCard(HighTagCardInfo card) {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_READER_HITAGS_CARD_INFO_SET);
        // The length is the HighTagCardInfo.SIZE constant, so card must serialise to exactly that
        // many bytes.
        df.setDataLength(HighTagCardInfo.SIZE);
        df.setFrameData(card.getBytes());
        return new PGPacket2(df, encrypt);
    }

    /**
     * 创建一个读卡器里“读卡采集”条目数量的请求    CMD_USB_READER_CARDS_COUNT_MAX_GET
     */
    PGPacket2 getCollectionCount() {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_READER_CARDS_COUNT_MAX_GET);
        // Returns only a count; each entry is then fetched one at a time with getCollectionItem.
        df.setDataLength(0);
        df.setFrameData(null);
        return new PGPacket2(df, encrypt);
    }

    /**
     * 创建一个根据 index 获取读卡器里“读卡采集”条目的请求    CMD_USB_READER_CARDS_INFO_GET
     */
    PGPacket2 getCollectionItem(ReaderCardInfo cardInfo) {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_READER_CARDS_INFO_GET);
        // The ReaderCardInfo body selects which collected entry to read and is declared as
        // ReaderCardInfo.SIZE bytes.
        df.setDataLength(ReaderCardInfo.SIZE);
        df.setFrameData(cardInfo.getBytes());
        return new PGPacket2(df, encrypt);
    }

    /**
     * 创建一个从读卡器中获取比赛创建信息的请求   CMD_USB_READER_RACE_INFO_GET
     */
    PGPacket2 getReaderRaceInfo() {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_READER_RACE_INFO_GET);
        df.setDataLength(0);
        df.setFrameData(null);
        return new PGPacket2(df, encrypt);
    }

    /**
     * 创建一个“读卡器发出声音提示”请求   CMD_USB_READER_BEEP
     */
    PGPacket2 beepReader() {
        PGDataFrame df = createRequestDataFrame();
        // Payload-free command that only triggers the reader's sound; it follows the encrypt flag
        // like the other reader commands.
        df.setFrameType(FrameType.CMD_USB_READER_BEEP);
        df.setDataLength(0);
        df.setFrameData(null);
        return new PGPacket2(df, encrypt);
    }

    /**
     * 创建一个“格式化数据”请求    CMD_USB_FLASH_FORMAT
     */
    PGPacket2 formatFlash() {
        PGDataFrame df = createRequestDataFrame();
        // A separate frame type from formatDevice's CMD_USB_FORMAT, though both send an empty
        // body.
        df.setFrameType(FrameType.CMD_USB_FLASH_FORMAT);
        df.setDataLength(0);
        df.setFrameData(null);
        return new PGPacket2(df, encrypt);
    }

    /**
     * 创建一个“导入成功”请求    CMD_USB_READER_MARK_READ
     */
    PGPacket2 markImported() {
        PGDataFrame df = createRequestDataFrame();
        df.setFrameType(FrameType.CMD_USB_READER_MARK_READ);
        df.setDataLength(1);
        // A one-byte body holding the fixed value 0xAA, with length 1 to match. It is the only
        // request in this builder whose payload bytes are a literal rather than the output of a
        // data object.
        df.setFrameData(new byte[]{(byte)0xAA});
        return new PGPacket2(df, encrypt);
    }

}
