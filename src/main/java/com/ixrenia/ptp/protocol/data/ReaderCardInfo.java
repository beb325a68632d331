/*
 * Holds a 78-byte card-reader entry: a little-endian index and position of 2 bytes each, a 64-byte
 * ReaderEventPigeonInfo block and a 10-byte ChineseName. parseReaderCardInfo decodes all four
 * parts from offsets 0, 2, 4 and 68. getBytes writes index and pos into the first four bytes of a
 * blank 78-byte array.
 */
package com.ixrenia.ptp.protocol.data;

import com.ixrenia.ptp.protocol.BinaryUtil;
import com.ixrenia.ptp.protocol.InvalidDataFormatException;

/**
 * 读卡器鸽卡信息
 */
public class ReaderCardInfo {

    public static final int SIZE = 78;

    private int index; // index of current race card
    private int pos; // position of current card
    private ReaderEventPigeonInfo info = null;// 64bytes

    private ChineseName cnName = null;

    public byte[] getBytes() {
        byte[] b = BinaryUtil.createBlankArray(SIZE);
        int p = 0;
        // Only the low 16 bits of index and pos are written, low byte first.
        byte lo = (byte) (index & 0x000000FF);
        byte hi = (byte) ((index >>> 8) & 0x000000FF);
        b[p++] = (byte) (lo & 0xFF);
        b[p++] = (byte) (hi & 0xFF);

        lo = (byte) (pos & 0x000000FF);
        hi = (byte) ((pos >>> 8) & 0x000000FF);
        b[p++] = (byte) (lo & 0xFF);
        b[p++] = (byte) (hi & 0xFF);

        return b;
    }

    /**
     * Used only by the parser, which supplies all four parts.
     */
    private ReaderCardInfo(int index, int pos, ReaderEventPigeonInfo info, ChineseName name) {
        this.index = index;
        this.pos = pos;
        this.info = info;
        this.cnName = name;
    }

    /**
     * The position defaults to the index, and the pigeon info and name stay null.
     */
    public ReaderCardInfo(int index) {
        this.index = index;
        this.pos = index;
    }

    public ReaderEventPigeonInfo getInfo() {
        return info;
    }

    /**
     * Needs a non-null name, which only the parser-built instances carry.
     */
    public String getCnName() {
        return this.cnName.getChineseString();
    }

    public static ReaderCardInfo parseReaderCardInfo(byte[] data) throws InvalidDataFormatException {
        int p = 0;
        int index = 0;
        // Byte 1 is the high byte, so 0x03, 0x00 decode to 3; pos below is read the same way from
        // bytes 2 and 3.
        index = (index | (data[1] & 0x000000FF)) << 8 | (data[0] & 0x000000FF);
        p += 2;
        int pos = 0;
        pos = (pos | (data[3] & 0x000000FF)) << 8 | (data[2] & 0x000000FF);
        p += 2;
        byte[] tmp;

        int start = p;
        // The 64-byte pigeon block starts at offset 4 and the 10-byte name follows at 68, giving
        // 2+2+64+10 = 78, which matches SIZE.
        p += 64;
        tmp = BinaryUtil.getSubArray(data, start, p);
        ReaderEventPigeonInfo info = ReaderEventPigeonInfo.parseReadEventPigeonInfo(tmp);

        int nameStart = p;
        p += 10;
        tmp = BinaryUtil.getSubArray(data, nameStart, p);
        ChineseName name = ChineseName.parseChineseName(tmp);
        return new ReaderCardInfo(index, pos, info, name);
    }
}
