/*
 * Encodes and decodes a card's race record: the race id held by RaceModule, begin and end times, a
 * hex key, flying, homing and alternate homing times, race item, rank and speed, two coordinates,
 * a 12-byte hex id and three single-byte flags. getBytes and parseRaceInfo walk the same fixed
 * layout with a cursor p, so the two methods must be kept in step. getBytes writes an absent value
 * as a skipped slot, and parseRaceInfo reads a blank slot back as null. The three 16-bit numbers
 * are the exception: they always decode to a number.
 */
package com.ixrenia.ptp.protocol.data;

import com.ixrenia.ptp.protocol.BinaryUtil;
import com.ixrenia.ptp.protocol.InvalidDataFormatException;

public class RaceInfo extends RaceModule {
    /**
     * Slot widths are 8+9+9+4+8+9+9+9+2+2+2+7+7+12+1+1+1 = 100 bytes, so the last of the 101 bytes
     * is neither written nor read.
     */
    public static final int SIZE = 101;

    private DeviceTime beginTime = null;// 9bytes
    private DeviceTime endTime = null;// 9bytes
    private String key = null;// 16Hex, 8bytes
    private DeviceTime flyingTime = null;// 9bytes
    private DeviceTime homingTime = null;// 9bytes
    private DeviceTime alt_homingTime = null;// 9bytes
    /**
     * -1 marks an absent raceItem, rank or speed; getBytes then leaves those two bytes blank.
     */
    private int raceItem = -1;// 赛事项目
    private int rank = -1;
    private int speed = -1;
    private Xtude longitude = null;// 7bytes
    private Xtude latitude = null;
    private String treadleId = null;// 12bytes Hex
    private CardUploadFlag uploadFlag = null;
    private CardEndFlag endFlag = null;
    private SMSStateFlag smsStatFlag = null;

    /**
     * Every argument is kept as given; parseRaceInfo passes null for each blank slot.
     */
    public RaceInfo(String id, DeviceTime beginTime, DeviceTime endTime, String key, DeviceTime flyingTime, DeviceTime homingTime, DeviceTime alt_homingTime, int raceItem, int rank,
                    int speed, Xtude longitude, Xtude latitude, String treadleId, CardUploadFlag uploadFlag, CardEndFlag endFlag,
                    SMSStateFlag smsStatFlag) {
        super(id);
        this.beginTime = beginTime;
        this.endTime = endTime;
        this.key = key;
        this.flyingTime = flyingTime;
        this.homingTime = homingTime;
        this.alt_homingTime = alt_homingTime;
        this.raceItem = raceItem;
        this.rank = rank;
        this.speed = speed;
        this.longitude = longitude;
        this.latitude = latitude;
        this.uploadFlag = uploadFlag;
        this.endFlag = endFlag;
        this.smsStatFlag = smsStatFlag;

        this.treadleId = treadleId;
    }

    public void setBeginTime(DeviceTime beginTime) {
        this.beginTime = beginTime;
    }

    public void setEndTime(DeviceTime endTime) {
        this.endTime = endTime;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return this.key;
    }

    public String getTreadleId() {
        return treadleId;
    }

    public DeviceTime getHomingTime() {
        return this.homingTime;
    }

    public DeviceTime getAlterHomeTime() {
        return this.alt_homingTime;
    }

    public int getRaceItem() {
        return this.raceItem;
    }

    public Xtude getLongitude() {
        return this.longitude;
    }

    public Xtude getLatitude() {
        return this.latitude;
    }

    /**
     * Each branch either copies its field or moves p past the slot, so a null never shifts the
     * later fields. When every present value fills its slot, the offsets are: id 0, begin 8, end
     * 17, reserve 26, key 30, flying 38, homing 47, alternate homing 56, item 65, rank 67, speed
     * 69, longitude 71, latitude 78, hex id 85, and flags 97 to 99.
     */
    public byte[] getBytes() {
        byte[] b = BinaryUtil.createBlankArray(SIZE);

        byte[] tmp;
	    int p = 0;
	    if(getId() == null){
		    p = p + 8;
	    }else{
		    tmp = BinaryUtil.numericStringToBytes(getId());
		    for (int i = 0; i < tmp.length; i++) {
			    b[p++] = tmp[i];
		    }
	    }

	    if(beginTime == null){
		    p = p + DeviceTime.SIZE;
	    }else{
		    tmp = beginTime.getBytes();
		    for (int i = 0; i < tmp.length; i++) {
			    b[p++] = tmp[i];
		    }
	    }

	    if (endTime == null) {
		    p = p + DeviceTime.SIZE;
	    } else {
		    tmp = endTime.getBytes();
		    for (int i = 0; i < endTime.size(); i++) {
			    b[p++] = tmp[i];
		    }
	    }

	    // reserve 4 bytes
	    p = p + 4;

	    if (key == null) {
		    p = p + 8;
	    } else {
		    tmp = BinaryUtil.hexStringToEightBytes(key);
		    for (int i = 0; i < tmp.length; i++) {
			    b[p++] = tmp[i];
		    }
	    }

	    if(flyingTime == null){
		    p = p + DeviceTime.SIZE;
	    }else{
		    tmp = flyingTime.getBytes();
		    for (int i = 0; i < flyingTime.size(); i++) {
			    b[p++] = tmp[i];
		    }
	    }

	    if(homingTime == null){
		    p = p + DeviceTime.SIZE;
	    }else{
		    tmp = homingTime.getBytes();
		    for (int i = 0; i < homingTime.size(); i++) {
			    b[p++] = tmp[i];
		    }
	    }

	    if(alt_homingTime == null){
		    p = p + DeviceTime.SIZE;
	    }else{
		    tmp = alt_homingTime.getBytes();
		    for (int i = 0; i < alt_homingTime.size(); i++) {
			    b[p++] = tmp[i];
		    }
	    }

	    if (raceItem == -1) {
		    p = p + 2;
	    } else {
		    // Low byte first: a raceItem of 513 (0x0201) is written as 0x01 then 0x02, and bits
		    // above 16 are dropped.
		    b[p++] = (byte) (raceItem & 0xFF);
		    b[p++] = (byte) ((raceItem >>> 8) & 0xFF);
	    }

	    if (rank == -1) {
		    p = p + 2;
	    } else {
		    b[p++] = (byte) (rank & 0xFF);
		    b[p++] = (byte) ((rank >>> 8) & 0xFF);
	    }

	    if (speed == -1) {
		    p = p + 2;
	    } else {
		    b[p++] = (byte) (speed & 0xFF);
		    b[p++] = (byte) ((speed >>> 8) & 0xFF);
	    }

	    if (longitude == null) {
		    p = p + 7;
	    } else {
		    byte[] longitudeBinary = longitude.getBytes();
		    for (int i = 0; i < longitudeBinary.length; i++) {
			    b[p++] = longitudeBinary[i];
		    }
	    }

	    if (latitude == null) {
		    p = p + 7;
	    } else {
		    byte[] laitudeBinary = latitude.getBytes();
		    for (int i = 0; i < laitudeBinary.length; i++) {
			    b[p++] = laitudeBinary[i];
		    }
	    }

	    if (treadleId == null) {
		    p = p + 12;
	    } else {
		    // Each pair of hex characters becomes one byte, so "0A1F" gives 0x0A then 0x1F.
		    // Twenty-four characters fill the 12-byte slot, and getDecimalValue turns any
		    // character outside 0-9, A-F and a-f into 0.
		    char[] charArray = treadleId.trim().toCharArray();
		    /**
		     * 1位Hex字符为4bit, 2位Hex为8bit(即一字节)
		     */
		    for (int i = 0; i < charArray.length; i = i + 2) {
			    int hi = getDecimalValue(charArray[i]);
			    int lo = getDecimalValue(charArray[i + 1]);
			    int value = hi * 16 + lo;
			    b[p++] = (byte) value;
		    }
	    }

        // The three flags fill bytes 97, 98 and 99, in the order upload, end, state.
        if (uploadFlag == null) {
            p++;
        } else {
            b[p++] = uploadFlag.getBytes();
        }

        if (endFlag == null) {
            p++;
        } else {
            b[p++] = endFlag.getBytes();
        }
        if (smsStatFlag == null) {
            p++;
        } else {
            b[p++] = smsStatFlag.getBytes();
        }

        return b;
    }

    /**
     * Reads the same offsets that getBytes writes. Blank id, time, key, coordinate and hex-id
     * slots stay null. Each of the three flag bytes must match an enum value, or an
     * InvalidDataFormatException is thrown.
     */
    public static RaceInfo parseRaceInfo(byte[] binary) throws InvalidDataFormatException {
        int p = 0;
        String raceId = null;
        byte[] tmp;
        // raceId 8bytes
        int idStart = p;
        p = p + 8;
        tmp = BinaryUtil.getSubArray(binary, idStart, p);
        if (!BinaryUtil.isBlankArray(tmp)) {
            raceId = BinaryUtil.bytes2NumericString(tmp);
        }
        DeviceTime beginTime = null;
        // 9bytes
        int beginStart = p;
        p = p + DeviceTime.SIZE;
        tmp = BinaryUtil.getSubArray(binary, beginStart, p);
        if (!BinaryUtil.isBlankArray(tmp)) {
            beginTime = DeviceTime.parseDeviceTime(tmp);
        }

        DeviceTime endTime = null;
        // 9bytes
        int endStart = p;
        p = p + DeviceTime.SIZE;
        tmp = BinaryUtil.getSubArray(binary, endStart, p);
        if (!BinaryUtil.isBlankArray(tmp)) {
            endTime = DeviceTime.parseDeviceTime(tmp);
        }

        // reserve 4 bytes
        p = p + 4;

        String key = null;
        // 8bytes
        int keyStart = p;
        p = p + 8;
        tmp = BinaryUtil.getSubArray(binary, keyStart, p);
        if (!BinaryUtil.isBlankArray(tmp)) {
            key = BinaryUtil.bytes2HexString(tmp);
        }

        DeviceTime flyingTime = null;
        // 9bytes
        int flyingStart = p;
        p = p + DeviceTime.SIZE;
        tmp = BinaryUtil.getSubArray(binary, flyingStart, p);
        if (!BinaryUtil.isBlankArray(tmp)) {
            flyingTime = DeviceTime.parseDeviceTime(tmp);
        }

        DeviceTime homingTime = null;
        // 9bytes
        int homingStart = p;
        p = p + DeviceTime.SIZE;
        tmp = BinaryUtil.getSubArray(binary, homingStart, p);
        if (!BinaryUtil.isBlankArray(tmp)) {
            homingTime = DeviceTime.parseDeviceTime(tmp);
        }

        DeviceTime alt_homingTime = null;
        // 9bytes
        int altHomingStart = p;
        p = p + DeviceTime.SIZE;
        tmp = BinaryUtil.getSubArray(binary, altHomingStart, p);
        if (!BinaryUtil.isBlankArray(tmp)) {
            alt_homingTime = DeviceTime.parseDeviceTime(tmp);
        }

        int lo = binary[p++] & 0x000000FF;
        int hi = binary[p++] & 0x000000FF;
        // Decoded as an unsigned value from 0 to 65535, so an absent field written as -1 does not
        // read back as -1.
        int raceItem = hi << 8 | lo;

        lo = binary[p++] & 0x000000FF;
        hi = binary[p++] & 0x000000FF;
        int rank = hi << 8 | lo;

        lo = binary[p++] & 0x000000FF;
        hi = binary[p++] & 0x000000FF;
        int speed = hi << 8 | lo;

        Xtude longitude = null;
        int longitudeStart = p;
        p = p + 7;
        tmp = BinaryUtil.getSubArray(binary, longitudeStart, p);
        if (!BinaryUtil.isBlankArray(tmp)) {
            longitude = Xtude.parseXtude(tmp);
        }
        Xtude latitude = null;
        int laitudeStart = p;
        p = p + 7;
        tmp = BinaryUtil.getSubArray(binary, laitudeStart, p);
        if (!BinaryUtil.isBlankArray(tmp)) {
            latitude = Xtude.parseXtude(tmp);
        }

        String treadleId = null;
        int treadleStart = p;
        p += 12;
        tmp = BinaryUtil.getSubArray(binary, treadleStart, p);
        if (!BinaryUtil.isBlankArray(tmp)) {
            StringBuffer sb = new StringBuffer();
            for (int j = 0; j < 12; j++) {
                // OR-ing with 0xFFFFFF00 forces an eight-digit hex string, and substring(6) keeps
                // its last two digits. So byte 0x0A becomes "0a" with its leading zero, and 12
                // bytes give 24 lowercase characters.
                sb.append(Integer.toHexString(tmp[j] & 0x000000FF | 0xFFFFFF00).substring(6));
            }
            treadleId = sb.toString();

        }
        CardUploadFlag uploadFlag = null;
        byte flagByte = binary[p++];
        for (CardUploadFlag flag : CardUploadFlag.values()) {
            // The flag byte is compared as an unsigned value from 0 to 255.
            if (flag.getValue() == (flagByte & 0x000000FF)) {
                uploadFlag = flag;
                break;
            }
        }
        if (uploadFlag == null)
            throw new InvalidDataFormatException(
                    "invalid CardUpload value : 0x" + Integer.toBinaryString(binary[96]));

        CardEndFlag endFlag = null;
        // The cast back to byte undoes the mask, but the comparison below masks again, so the
        // value compared is still 0 to 255.
        flagByte = (byte) (binary[p++] & 0x000000FF);
        for (CardEndFlag ef : CardEndFlag.values()) {
            if (ef.getValue() == (flagByte & 0x000000FF)) {
                endFlag = ef;
                break;
            }
        }
        if (endFlag == null)
            throw new InvalidDataFormatException(
                    "invalid CardEndFlag value : 0x" + Integer.toBinaryString(binary[97]));

        SMSStateFlag smsStatFlag = null;
        flagByte = (byte) (binary[p++] & 0x000000FF);
        for (SMSStateFlag sms : SMSStateFlag.values()) {
            if (sms.getValue() == (flagByte & 0x000000FF)) {
                smsStatFlag = sms;
                break;
            }
        }
        if (smsStatFlag == null)
            throw new InvalidDataFormatException(
                    "invalid SMSStateFlag value : 0x" + Integer.toBinaryString(binary[98]));

        return new RaceInfo(raceId, beginTime, endTime, key, flyingTime, homingTime, alt_homingTime, raceItem, rank,
                speed, longitude, latitude, treadleId, uploadFlag, endFlag, smsStatFlag);
    }

    /**
     * Maps one hex digit to a value from 0 to 15 for getBytes. Any character that is not a hex
     * digit gives 0 instead of failing.
     */
    private int getDecimalValue(char hexChar) {
        int value;
        switch (hexChar) {
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                value = Integer.parseInt(Character.toString(hexChar));
                break;
            case 'A':
            case 'a':
                value = 10;
                break;
            case 'B':
            case 'b':
                value = 11;
                break;
            case 'C':
            case 'c':
                value = 12;
                break;
            case 'D':
            case 'd':
                value = 13;
                break;
            case 'E':
            case 'e':
                value = 14;
                break;
            case 'F':
            case 'f':
                value = 15;
                break;
            default:
                value = 0;
        }
        return value;
    }

    @Override
    public String toString() {
        return "[race info:[beginTime:" + this.beginTime + "][endTime:" + this.endTime + "][key:" + this.key
                + "][flyingTime:" + this.flyingTime + "][homingTime:" + this.homingTime + "][alt_homingTime:" + this.alt_homingTime + "][raceItem:"
                + this.raceItem + "][rank:" + this.rank + "][speed:" + this.speed + "][longitude:" + this.longitude
                + "][latitude:" + this.latitude + "][treadleId:" + this.treadleId + "][uploadFlag:" + this.uploadFlag
                + "][endFlag:" + this.endFlag + "][smsStatFlag:" + this.smsStatFlag + "]]";
    }
}
