/*
 * Encodes a time-zone offset in 3 bytes: a sign byte followed by a 16-bit little-endian value.
 */
package com.ixrenia.ptp.protocol.data;

import com.ixrenia.ptp.protocol.BinaryUtil;

public class TimeZoneOffset {
    public static final int SIZE = 3;

    /**
     * If value is -1, getBytes leaves the two value bytes as createBlankArray made them.
     */
    private int plus_or_minus = -1;
    private int value = -1;

    public TimeZoneOffset(int plus_or_minus, int value) {
        this.plus_or_minus = plus_or_minus;
        this.value = value;
    }

    public byte[] getBytes() {
        byte[] tmp = BinaryUtil.createBlankArray(SIZE);
        int p = 0;

        tmp[p++] = (byte) plus_or_minus;
        if (value == -1) {
            p += 2;
        } else {
            // Writes the low byte first, so 480 is written as 0xE0, 0x01.
            tmp[p++] = (byte) (value & 0xff);
            tmp[p++] = (byte) (value >>> 8 & 0xff);
        }
        return tmp;
    }

    public static TimeZoneOffset parseTimeZoneOffset(byte[] binary) {
        int p = 0;

        // The sign byte is not masked, so 0xFF reads back as -1.
        int plus_or_minus = binary[p++];

        int value = 0;
        int lo = binary[p++] & 0xff;
        int hi = binary[p++] & 0xff;

        // Rebuilds hi<<8|lo, which gives 0 to 65535, so parsing never returns the -1 marker.
        value |= hi;
        value <<= 8;
        value |= lo;

        return new TimeZoneOffset(plus_or_minus, value);
    }

    @Override
    public String toString() {
        return "[Time Zone Offset: "
                + "[plus_or_minus : " + plus_or_minus
                + "][value: " + value
                + "]" + "]";
    }
}
