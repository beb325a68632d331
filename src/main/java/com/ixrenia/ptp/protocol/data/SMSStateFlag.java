/*
 * Lists SMS service flags with integer codes, readable as an int or a single byte, only from
 * inside this package.
 */
package com.ixrenia.ptp.protocol.data;

/**
 * SMS服务开启标识
 * <p>用于SMS的opt命令的结果
 */
public enum SMSStateFlag {

    SMS_EN(0), SMS_DIS(1), SMS_SEND_END(2), SMS_NONE(0xFF);

    private int value;

    private SMSStateFlag(int value) {
        this.value = value;
    }

    int getValue() {
        return value;
    }

    /**
     * Narrows the code to one signed byte, so SMS_NONE's 0xFF becomes -1.
     */
    byte getBytes() {
        return (byte) this.getValue();
    }

}
