/*
 * Enumerates SMS service states, each paired with a fixed integer code returned by getValue.
 */
package com.ixrenia.ptp.protocol.data;

public enum SMSState {

    SMS_EN(0), SMS_DIS(1), SMS_SEND_END(3), SMS_NONE(0xFF);

    private int value;

    private SMSState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
