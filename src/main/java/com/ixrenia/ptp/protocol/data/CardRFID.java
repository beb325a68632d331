/*
 * Wraps a card ID kept as a hex string and converts it to and from an eight-byte array through
 * BinaryUtil.
 */
package com.ixrenia.ptp.protocol.data;

import com.ixrenia.ptp.protocol.BinaryUtil;

public class CardRFID {

    /*fixed ID length is 8Bytes*/
    public static final int SIZE = 8;

    /*ID : in hex string format(16 chars)*/
    private String rfid = null;

    public CardRFID(String rfid){
        // IDs longer than 16 characters are cut to their first 16; shorter ones are stored
        // unchanged.
        if(rfid.length() > 16){
            this.rfid = rfid.substring(0,16);
        }else {
            this.rfid = rfid;
        }
    }

    public String getId(){return this.rfid;}

    public byte[] getBytes() {
        byte[] tmp = BinaryUtil.createBlankArray(SIZE);
        if(rfid != null){
            tmp = BinaryUtil.hexStringToEightBytes(rfid);
        }
        return tmp;
    }

    public static CardRFID parstCardId(byte[] binary) {
        CardRFID rfid = null;

        // When BinaryUtil reports the array blank, null is returned instead of a CardRFID.
        if (!BinaryUtil.isBlankArray(binary)) {
            rfid = new CardRFID(BinaryUtil.bytes2HexString(binary));
        }

        return rfid;
    }


}
