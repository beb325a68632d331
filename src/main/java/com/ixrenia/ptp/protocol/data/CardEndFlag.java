/*
 * Maps each card end flag to a protocol code; getBytes narrows the int, so 0xFF becomes byte -1.
 */
package com.ixrenia.ptp.protocol.data;

public enum CardEndFlag {

    CARD_END_RETURN(0x00),
    CARD_END_UPLOAD(0x01),
    CARD_END_RELEASE(0x02),
    CARD_END_TIMEOUT(0x03),
    CARD_END_NONE(0xFF);

    private int value;

    private CardEndFlag(int value){
        this.value = value;
    }

    int getValue(){
        return this.value;
    }

    byte getBytes(){
        return (byte)getValue();
    }

}
