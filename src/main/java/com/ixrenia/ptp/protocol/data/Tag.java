/*
 * Wraps a 16-digit numeric electronic tag stored in 8 bytes, two digits per byte, and converts it
 * both ways through BinaryUtil's numeric-string helpers.
 */
package com.ixrenia.ptp.protocol.data;

import com.ixrenia.ptp.protocol.BinaryUtil;
import com.ixrenia.ptp.protocol.InvalidDataFormatException;

/**
 * electronic tag
 */
public class Tag {

    //16 digits
    private static final int TAG_SIZE = 16;

    /**
     * 8 bytes, because each byte holds two of the 16 digits.
     */
    public static final int SIZE = TAG_SIZE / 2;

    private String tag;

    public Tag(String tag) {
        this.tag = tag;
    }

    public static Tag parseTag(byte[] tagBytes)
            throws InvalidDataFormatException {
        // Any array that is not exactly 8 bytes is rejected before conversion.
        if (tagBytes.length != SIZE) {
            throw new InvalidDataFormatException("invalid tag size, tag size should be "
                    + SIZE + "bytes");
        }
        return new Tag(BinaryUtil.bytes2NumericString(tagBytes));
    }

    public byte[] getBytes() {
        // No length check is made here; the stored string is passed as it is.
        return BinaryUtil.numericStringToBytes(tag);
    }

    public String getTag() {
        return tag;
    }

    @Override
    public String toString() {
        return "[Tag: " + tag + "]";
    }

}
