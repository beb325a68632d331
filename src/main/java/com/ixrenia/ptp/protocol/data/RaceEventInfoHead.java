/*
 * Encodes and decodes the fixed 64-byte header of a race event: an 8-byte numeric id, an 8-byte
 * hex key, an enable byte, two 9-byte device times, two little-endian 16-bit card counts, a state
 * byte, 21 reserved bytes, a check byte and 2 flag bytes. parseRaceEventInfoHead walks a cursor p
 * through that layout, and getBytes writes the same fields in the same order, so the two methods
 * must change together. Blank id, key and time slots decode to an empty string or null rather than
 * failing.
 */
package com.ixrenia.ptp.protocol.data;

import com.ixrenia.ptp.protocol.BinaryUtil;
import com.ixrenia.ptp.protocol.InvalidDataFormatException;

import java.util.Calendar;

/**
 * data in the head of peer2peer race event info packet
 *
 * @see RaceEventInfo
 */
public class RaceEventInfoHead {

    /**
     * Sum of the layout: 8+8+1+9+9+2+2+1+21+1+2 = 64.
     */
    public static final int SIZE = 64;

    /**
     * 由赛事ID和组织者组成的总赛事ID号
     */
    private String raceId; // Race Organizer ID

    /**
     * 16进制
     */
    private String key;

    private EventEnable eventEnable;

    private DeviceTime beginTime;
    private DeviceTime endTime;

    private int cardsBack; // 已回还鸽卡数量
    private int totalCards; // 该赛事总鸽卡数量
    private SMSState smsState; // 信息交换状态

    private byte[] reserve; // 保留字节

    private int CRC;

    /**
     * Written byte for byte as the last bytes of the block by getBytes.
     */
    private byte[] modifyFlag;

    /**
     * Both times default to the current time, the counts to zero, and the enable and state to
     * their NONE values, so getBytes finds no null enum on an object built here.
     */
    public RaceEventInfoHead() {
        raceId = "00000000";
        key = "00000000";
        eventEnable = EventEnable.EVENT_NONE;
        beginTime = new DeviceTime(Calendar.getInstance());
        endTime = new DeviceTime(Calendar.getInstance());
        cardsBack = 0;
        totalCards = 0;
        smsState = SMSState.SMS_NONE;

        reserve = new byte[21];

        CRC = 0;

        modifyFlag = new byte[2];
    }

    /**
     * The parser uses this constructor. reserve and CRC are not set here, and the flag array is
     * stored by reference, not copied. The enum arguments are null when the parser found no
     * matching value.
     */
    public RaceEventInfoHead(String id, String key, EventEnable eventEnable, DeviceTime beginTime,
                             DeviceTime endTime, int cardsBack, int totalCards, SMSState smsState, byte[] flag) {
        this.raceId = id;
        this.key = key;
        this.eventEnable = eventEnable;
        this.beginTime = beginTime;
        this.endTime = endTime;
        this.cardsBack = cardsBack;
        this.totalCards = totalCards;
        this.smsState = smsState;
        modifyFlag = flag;
    }

    /**
     * Same defaults as the no-argument constructor, except that the given id is used.
     */
    public RaceEventInfoHead(String id) {
        raceId = id;
        key = "00000000";
        eventEnable = EventEnable.EVENT_NONE;
        beginTime = new DeviceTime(Calendar.getInstance());
        endTime = new DeviceTime(Calendar.getInstance());
        cardsBack = 0;
        totalCards = 0;
        smsState = SMSState.SMS_NONE;

        reserve = new byte[21];
        CRC = 0;
        modifyFlag = new byte[2];
    }

    /**
     * Fields start at offsets 0, 8, 16, 17, 26, 35, 37, 39, 61 and 62. Input that is too short
     * fails at the first direct byte read past its end.
     */
    public static RaceEventInfoHead parseRaceEventInfoHead(byte[] headerBytes) throws InvalidDataFormatException {
        int p = 0;
        byte[] tmp;
        // 赛事ID (英文+数字编码), 8字节
        String id = "";
        int idStart = p;
        p = p + 8;
        tmp = BinaryUtil.getSubArray(headerBytes, idStart, p);
        // An all-blank slot leaves id as the empty string rather than decoding it.
        if (!BinaryUtil.isBlankArray(tmp))
            id = BinaryUtil.bytes2NumericString(tmp);

        // key 密钥 8 bytes
        String key = "";
        int keyStart = p;
        p = p + 8;
        tmp = BinaryUtil.getSubArray(headerBytes, keyStart, p);
        if (!BinaryUtil.isBlankArray(tmp))
            key = BinaryUtil.bytes2HexString(tmp);

        // 赛事使能 1 byte
        EventEnable eventEnable = null;
        // The byte is sign-extended to int before it is compared with getValue(), so 0x80 to 0xFF
        // compare as negative numbers. If no enum value matches, eventEnable stays null.
        int enable = headerBytes[p++];
        for (EventEnable ee : EventEnable.values()) {
            if (ee.getValue() == enable) {
                eventEnable = ee;
                break;
            }
        }

        DeviceTime beginTime = null, endTime = null;
        // beginTime 9 bytes
        int beginStart = p;
        p = p + DeviceTime.SIZE;
        tmp = BinaryUtil.getSubArray(headerBytes, beginStart, p);
        // A blank time slot stays null instead of being parsed.
        if (!BinaryUtil.isBlankArray(tmp))
            beginTime = DeviceTime.parseDeviceTime(tmp);

        // endTime 9 bytes
        int endStart = p;
        p = p + DeviceTime.SIZE;
        tmp = BinaryUtil.getSubArray(headerBytes, endStart, p);
        if (!BinaryUtil.isBlankArray(tmp))
            endTime = DeviceTime.parseDeviceTime(tmp);

        int cardsStart = p;
        p += 2;
        tmp = BinaryUtil.getSubArray(headerBytes, cardsStart, p);
        int lo = tmp[0] & 0x000000FF;
        int hi = tmp[1] & 0x000000FF;
        // Little-endian: the bytes 0x2C, 0x01 give 1 << 8 | 44 = 300.
        int cardsBack = hi << 8 | lo;

        int totalStart = p;
        p += 2;
        tmp = BinaryUtil.getSubArray(headerBytes, totalStart, p);
        lo = tmp[0] & 0x000000FF;
        hi = tmp[1] & 0x000000FF;
        int totalCards = hi << 8 | lo;
        SMSState smsState = null;
        // The state byte is also sign-extended, and an unmatched value leaves smsState null.
        int state = headerBytes[p++];
        for (SMSState st : SMSState.values()) {
            if (st.getValue() == state) {
                smsState = st;
                break;
            }
        }

        // The reserved bytes are skipped, not stored, so a parsed header has no reserve array.
        p += 21; // skip 21 bytes reserve

        byte CRC = headerBytes[p++];
        // A rejected check byte makes the whole parse return null, and callers must handle that
        // null.
        if (!verifyCRC(CRC)) // 校验码不一致
            return null;

        int flagStart = p;
        p += 2;
        tmp = BinaryUtil.getSubArray(headerBytes, flagStart, p); // 2 bytes flags

        return new RaceEventInfoHead(id, key, eventEnable, beginTime, endTime, cardsBack, totalCards, smsState, tmp);
    }

    private static boolean verifyCRC(byte CRC) {
        return true;
    }

    /**
     * Fields are packed in the same order parseRaceEventInfoHead reads them. A null id or key
     * writes nothing and does not advance p, so every later field starts earlier than the
     * parser expects. A null or zero time leaves its 9 bytes blank.
     */
    public byte[] getBytes() {
        int p = 0;
        byte[] tmp;
        byte[] b = BinaryUtil.createBlankArray(SIZE);
        if (raceId != null) {
            tmp = BinaryUtil.numericStringToBytes(raceId);
            for (int i = 0; i < tmp.length; i++) {
                b[p++] = tmp[i];
            }
        }
        if (key != null) {
            tmp = BinaryUtil.hexStringToEightBytes(key);
            for (int i = 0; i < tmp.length; i++) {
                b[p++] = tmp[i];
            }
        }

        // eventEnable must be non-null here, because its value is read directly.
        b[p++] = (byte) eventEnable.getValue();

        if (beginTime != null) {
            tmp = beginTime.getBytes();
            for (int i = 0; i < tmp.length; i++) {
                b[p++] = tmp[i];
            }
            // If a time encodes to fewer than DeviceTime.SIZE bytes, p is moved past the rest of
            // its slot so that the next field still starts at its fixed offset.
            p += DeviceTime.SIZE - tmp.length;
        } else {
            p += DeviceTime.SIZE;
        }

        if (endTime != null) {
            tmp = endTime.getBytes();
            for (int i = 0; i < tmp.length; i++) {
                b[p++] = tmp[i];
            }
            p += DeviceTime.SIZE - tmp.length;
        } else {
            p += DeviceTime.SIZE;
        }

        // Only the low 16 bits are kept, so 70000 would be written as 70000 - 65536 = 4464.
        byte lo = (byte) (cardsBack & 0x000000FF);
        byte hi = (byte) ((cardsBack >>> 8) & 0x000000FF);
        b[p++] = lo;
        b[p++] = hi;

        lo = (byte) (totalCards & 0x000000FF);
        hi = (byte) ((totalCards >>> 8) & 0x000000FF);
        b[p++] = lo;
        b[p++] = hi;

        b[p++] = (byte) smsState.getValue();

        p += 21; // skip 21 bytes reserve

        // calculateCRC returns 0, so the check byte is written as 0.
        byte CRC = calculateCRC();
        b[p++] = CRC;

        for (int i = 0; i < modifyFlag.length; i++) {
            b[p++] = modifyFlag[i];
        }
        return b;
    }

    private byte calculateCRC() {
        return 0;
    }

    public String getId() {
        return raceId;
    }

    /**
     * Takes the first 8 characters of the id, so raceId must hold at least 8 characters.
     */
    public String getRaceNumber() {
        return raceId.substring(0, 8);
    }

    /**
     * Takes characters 8 to 12, so raceId must hold at least 13 characters.
     */
    public String getOrgId() {
        return raceId.substring(8, 13);
    }

    public String getKey() {
        return key;
    }

    public EventEnable getEventEnable() {
        return eventEnable;
    }

    public DeviceTime getBeginTime() {
        return beginTime;
    }

    public DeviceTime getEndTime() {
        return endTime;
    }

    public int getCardsBack() {
        return cardsBack;
    }

    public int getTotalCards() {
        return totalCards;
    }

    public void setTotalCards(int totalCards) {
        this.totalCards = totalCards;
    }

    public SMSState getSmsState() {
        return smsState;
    }

    @Override
    public String toString() {
        return "[RaceEventInfoHead:[raceid: " + raceId + "][key: " + key + "][eventEnable:" + eventEnable
                + "][beginTime:" + beginTime + "][endTime:" + endTime + "][cardsBack" + cardsBack + "][totalCards:"
                + totalCards + "][smsState:" + smsState + "]]";
    }
}
