/*
 * Maps each card event type to a protocol code; getByte casts the stored int, so 0xFF becomes byte
 * -1.
 */
package com.ixrenia.ptp.protocol.data;

public enum CardEventType {
    CARD_RACE_EN(0x00),
    CARD_TRAIN_EN(0x01),
    CARD_HOMEFLY_EN(0x02),
    CARD_RACE_NONE(0xFF);

    private int value;

    private CardEventType(int value){
        this.value = value;
    }

    int getValue(){
        return this.value;
    }

    byte getByte(){
        return (byte)getValue();
    }
}
