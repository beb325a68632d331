/*
 * Decodes one pigeon record from a card reader event into a read-only value object.
 * parseReadEventPigeonInfo moves a running offset p through the byte array and cuts out
 * fixed-width fields. It hands the base info, time and member fields to the PigeonBaseInfo,
 * DeviceTime and MemberIdentifier parsers. It formats the card UID and key as hex text itself,
 * then passes every field to the constructor. The getters only read the stored fields.
 */
package com.ixrenia.ptp.protocol.data;

import com.ixrenia.ptp.protocol.BinaryUtil;
import com.ixrenia.ptp.protocol.InvalidDataFormatException;

public class ReaderEventPigeonInfo {

    /**
     * Declared record width; the parser does not compare the input length with it, and the offsets
     * it consumes add up to 53 bytes plus DeviceTime.SIZE.
     */
    public static final int SIZE = 64;

    /**
     * Defaults to CARD_EN; the parser also falls back to CARD_EN when the first byte matches no
     * CardEnable value.
     */
    private CardEnable enablement = CardEnable.CARD_EN;
    private PigeonBaseInfo pigeonInfo;
    private String cardUID;

    private String key;

    private DeviceTime setTime;
    private int raceItems;
    private MemberIdentifier memberIdentifier;
    private int crc;

    public ReaderEventPigeonInfo(CardEnable enablement, PigeonBaseInfo pigeonInfo, String cardUID, String key, DeviceTime setTime, int raceItems, MemberIdentifier memberIdentifier, int crc) {
        this.enablement = enablement;
        this.pigeonInfo = pigeonInfo;
        this.cardUID = cardUID;
        this.key = key;
        this.setTime = setTime;
        this.raceItems = raceItems;
        this.memberIdentifier = memberIdentifier;
        this.crc = crc;
    }

    /**
     * 是否记录
     *
     * @return
     */
    public CardEnable getEnablement() {
        return enablement;
    }

    /**
     * 鸽信息
     *
     * @return
     */
    public PigeonBaseInfo getPigeonInfo() {
        return pigeonInfo;
    }

    /**
     * 卡片号码 四个字节
     *
     * @return
     */
    public String getCardUID() {
        return cardUID;
    }

    /**
     * 密匙 8 bytes 16进制
     *
     * @return
     */
    public String getKey() {
        // Returns at most the first 8 characters of the stored key; the parser stores two hex
        // characters per byte (16 for 8 bytes), so a parsed key comes back as its first 8
        // characters.
        if (key.length() > 8) {
            return key.substring(0, 8);
        } else {
            return key;
        }
    }

    /**
     * 设置的的时间
     *
     * @return
     */
    public DeviceTime getSetTime() {
        return setTime;
    }

    /**
     * 项目个数
     *
     * @return
     */
    public int getRaceItems() {
        return raceItems;
    }

    /**
     * 会员标识
     *
     * @return
     */
    public MemberIdentifier getMemberIdentifier() {
        return memberIdentifier;
    }

    public static ReaderEventPigeonInfo parseReadEventPigeonInfo(byte[] data)
            throws InvalidDataFormatException {

        int p = 0;
        // Byte 0 is the enable flag; the loop keeps the last CardEnable whose getValue() equals
        // it, otherwise the CARD_EN default stays.
        int enable = data[p++] & 0xff;
        CardEnable enablement = CardEnable.CARD_EN;
        for (CardEnable e : CardEnable.values()) {
            if (e.getValue() == enable) {
                enablement = e;
            }
        }

        // The next 19 bytes after the flag are sliced out and given to PigeonBaseInfo.
        int pigeonStart = p;
        p += 19;
        byte[] tmp = BinaryUtil.getSubArray(data, pigeonStart, p);
        PigeonBaseInfo pigeonInfo = PigeonBaseInfo.parsePigeonBaseInfo(tmp);

        int cardUidStart = p;
        p += 4;
        tmp = BinaryUtil.getSubArray(data, cardUidStart, p);
        // Each UID byte becomes two upper-case hex digits with a leading zero where needed, so
        // 0x0A becomes "0A" and 4 bytes give 8 characters.
        StringBuffer sb = new StringBuffer();
        for (int j = 0; j < tmp.length; j++) {
            String tempString = Integer.toHexString(((int) tmp[j]) & 0xff).toUpperCase();
            if (tempString.length() < 2) {
                sb.append('0');
            }
            sb.append(tempString);
        }

        String cardUID = sb.toString();
        // The same buffer is reused for the key, so it must be emptied first or the key text would
        // start with the UID.
        sb.delete(0, sb.length());

        int keyStart = p;
        p += 8;
        tmp = BinaryUtil.getSubArray(data, keyStart, p);
        for (int k = 0; k < tmp.length; k++)

        {
            String tempString = Integer.toHexString(((int) tmp[k]) & 0xff).toUpperCase();
            if (tempString.length() < 2) {
                sb.append('0');
            }
            sb.append(tempString);
        }
        String key = sb.toString();


        int setTimeStart = p;
        p += DeviceTime.SIZE;
        tmp = BinaryUtil.getSubArray(data, setTimeStart, p);
        DeviceTime setTime = DeviceTime.parseDeviceTime(tmp);

        int raceItem = 0;
        // The race item count is a little-endian 16-bit value, low byte first: bytes 0x05 then
        // 0x01 give 0x0105 = 261.
        int lo = data[p++] & 0xff;
        int hi = data[p++] & 0xff;
        raceItem |= hi;
        raceItem <<= 8;
        raceItem |= lo;
        // The next 10 bytes are skipped unread, which moves p to the start of the member
        // identifier.
        p += 7;
        p += 2;
        p += 1;

        int memberStart = p;
        p += 8;
        tmp = BinaryUtil.getSubArray(data, memberStart, p);
        MemberIdentifier memberIdentifier = MemberIdentifier.parseMemberIdentifier(tmp);
        // The last byte is stored as a signed Java byte value, so 0x80 to 0xFF become negative crc
        // values.
        int crc = data[p++];
        return new ReaderEventPigeonInfo(enablement, pigeonInfo, cardUID, key, setTime, raceItem, memberIdentifier, crc);

    }
}
