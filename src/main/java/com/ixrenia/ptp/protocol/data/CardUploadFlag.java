/*
 * Maps each card upload flag to a protocol code; getBytes casts the stored int, so 0xFF becomes
 * byte -1.
 */
package com.ixrenia.ptp.protocol.data;

public enum CardUploadFlag {

    CARD_UPLOAD_EN(0x00),
    CARD_UPLOAD_DIS(0x01),
    CARD_UPLOAD_NONE(0xFF);

    private int value;

    private CardUploadFlag(int value){
        this.value = value;
    }

    int getValue(){
        return this.value;
    }

    byte getBytes(){
        return (byte)getValue();
    }

}
