/*
 * Holds an electronic tag key as a 16-character hex string and converts it to and from its 8-byte
 * form with BinaryUtil's hex helpers.
 */
package com.ixrenia.ptp.protocol.data;

import com.ixrenia.ptp.protocol.BinaryUtil;
import com.ixrenia.ptp.protocol.InvalidDataFormatException;

/**
 * electronic tag key
 */
public class TagKey {

    //16 hex digits
    private static final int TAG_KEY_SIZE = 16;

    public static final int SIZE = TAG_KEY_SIZE / 2;

    private String tagKey;

    public TagKey(String tagKey) {
        this.tagKey = tagKey;
    }

    public static TagKey parseTagKey(byte[] tagBytes)
            throws InvalidDataFormatException {
        // Only exactly 8 bytes are accepted; the error message uses the same wording as Tag's.
        if (tagBytes.length != SIZE) {
            throw new InvalidDataFormatException("invalid tag size, tag size should be "
                    + SIZE + "bytes");
        }
        return new TagKey(BinaryUtil.bytes2HexString(tagBytes));
    }

    public byte[] getBytes() {
        // Uses the eight-byte hex converter, which matches SIZE.
        return BinaryUtil.hexStringToEightBytes(tagKey);
    }

    public String getTagKey() {
        return tagKey;
    }

    @Override
    public String toString() {
        return "[TagKey: " + tagKey + "]";
    }

}
