/*
 * Decodes one fixed-layout binary card record into a value object. The static parser walks a
 * cursor through the byte array in field order: a status byte, 19 bytes of pigeon info, a 4-byte
 * card UID and an 8-byte key turned into uppercase hex text, a device time, a two-byte race count,
 * 10 skipped bytes, an 8-byte member identifier and one check byte. Each multi-byte field is cut
 * out with BinaryUtil.getSubArray and handed to that type's own parser.
 */
package com.ixrenia.ptp.protocol.data;

import com.ixrenia.ptp.protocol.BinaryUtil;
import com.ixrenia.ptp.protocol.InvalidDataFormatException;

public class ReadEventPigeonInfo {
    
    /**
     * Declared record length; the parser reads 53 bytes plus DeviceTime.SIZE from the front of the
     * array.
     */
    public static final int SIZE = 64;
    
    private CardEnable enablement = CardEnable.CARD_EN;
    
    private PigeonBaseInfo pigeonInfo;
    
    private String cardUID;
    
    private String key;
    
    private DeviceTime setTime;
    
    private int raceItems;
    
    private MemberIdentifier memberIdentifier;
    
    private int crc;

    public ReadEventPigeonInfo(CardEnable enablement, PigeonBaseInfo pigeonInfo,
            String cardUID, String key, DeviceTime setTime, int raceItems,
            MemberIdentifier memberIdentifier, int crc) {
        super();
        this.enablement = enablement;
        this.pigeonInfo = pigeonInfo;
        this.cardUID = cardUID;
        this.key = key;
        this.setTime = setTime;
        this.raceItems = raceItems;
        this.memberIdentifier = memberIdentifier;
        this.crc = crc;
    }

    public CardEnable getEnablement() {
        return enablement;
    }

    public PigeonBaseInfo getPigeonInfo() {
        return pigeonInfo;
    }

    public String getCardUID() {
        return cardUID;
    }

    public String getKey() {
    	// A parsed key holds 16 hex characters from 8 bytes, so this returns only the first 8
    	// characters, which are the first four key bytes.
    	if(key.length() > 8) {
    		return key.substring(0, 8);
    	}
        return key;
    }
    
    public DeviceTime getSetTime() {
        return setTime;
    }

    public int getRaceItems() {
        return raceItems;
    }

    public MemberIdentifier getMemberIdentifier() {
        return memberIdentifier;
    }

    public static ReadEventPigeonInfo parseReadEventPigeonInfo(byte[] datas) throws InvalidDataFormatException {
        int cursor = 0;
        // Kept when the status byte matches no CardEnable value.
        CardEnable enablement = CardEnable.CARD_EN;
        // Masking gives 0 to 255, so bytes of 0x80 and above compare as positive values.
        int t = datas[cursor++] & 0xFF;
        for(CardEnable e : CardEnable.values()) {
            if(e.getValue() == t) {
                enablement = e;
            }
        }
        
        int start = cursor;
        cursor += 19;
        byte[] tmp = BinaryUtil.getSubArray(datas, start, cursor);
        PigeonBaseInfo pigeonInfo = PigeonBaseInfo.parsePigeonBaseInfo(tmp);

        start = cursor;
        cursor += 4;
        tmp = BinaryUtil.getSubArray(datas, start, cursor);
        // Each byte becomes two uppercase hex digits, zero-padded, so 0x0A gives "0A" and four
        // bytes give 8 characters.
        StringBuffer sb = new StringBuffer();
        for(int j = 0; j < tmp.length ; j++) {
            String tempString = Integer.toHexString(tmp[j] & 0xFF).toUpperCase();
            if(tempString.length() < 2){
                sb.append('0');
            }
            sb.append(tempString);
        }
        String cardUID = sb.toString();
        // Cleared so the key text below does not start with the UID digits.
        sb.delete(0, sb.length());
        
        start = cursor;
        cursor += 8;
        tmp = BinaryUtil.getSubArray(datas, start, cursor);
        
        for(int j = 0; j < tmp.length ; j++) {
            String tempString = Integer.toHexString(tmp[j] & 0xFF).toUpperCase();
            if(tempString.length() < 2){
                sb.append('0');
            }
            sb.append(tempString);
        }
        String key = sb.toString();
        start = cursor;
        cursor += DeviceTime.SIZE;
        tmp = BinaryUtil.getSubArray(datas, start, cursor);
        DeviceTime setTime = DeviceTime.parseDeviceTime(tmp);
        
        int raceItem = 0;
        int v1 = datas[cursor++] & 0xFF;
        int v2 = datas[cursor++] & 0xFF;
        // Little-endian: v1 is the low byte, so bytes 0x34 then 0x12 give 0x1234, which is 4660.
        raceItem = (raceItem | v2) << 8 | v1;
        
        // 跳过10字节填充
        cursor += 10;
        
        start = cursor;
        cursor += 8;
        tmp = BinaryUtil.getSubArray(datas, start, cursor);
        MemberIdentifier memberIdentifier = MemberIdentifier.parseMemberIdentifier(tmp);
        
        // Not masked, so a byte of 0x80 or above becomes negative, for example 0xFF gives -1.
        int crc = datas[cursor++];
        return new ReadEventPigeonInfo(enablement, pigeonInfo, cardUID, key, setTime, raceItem, memberIdentifier, crc);
    }
    
}
