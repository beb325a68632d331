/*
 * Packs and unpacks a 66-byte race event record: a two-byte little-endian event index followed by
 * the 64-byte RaceEventInfoHead block. getBytes writes the index and then copies the head's bytes
 * after it. parseRaceEventInfo reverses this and hands everything after byte 1 to the head parser.
 */
package com.ixrenia.ptp.protocol.data;

import com.ixrenia.ptp.protocol.InvalidDataFormatException;

/**
 * 赛事概要信息
 *
 * @see RaceEventInfoHead
 */
public class RaceEventInfo {
    public static final int SIZE = 66; // 2 + 64

    private int index = 0;

    private RaceEventInfoHead eventHead;

    public RaceEventInfo(int eventIndex) {
        index = eventIndex;
        eventHead = new RaceEventInfoHead();
    }

    public RaceEventInfo(String id) {
        this.index = 0;
        eventHead = new RaceEventInfoHead(id);
    }

    public RaceEventInfo(int eventIndex, RaceEventInfoHead eventHead) {
        this.index = eventIndex;
        this.eventHead = eventHead;
    }

    public int getEventIndex() {
        return index;
    }

    public RaceEventInfoHead getEventHead() {
        return eventHead;
    }

    /**
     * Only the low 16 bits of index are kept; for example 261 (0x0105) is written as 0x05 then
     * 0x01.
     */
    public byte[] getBytes() {
        byte[] tmp = new byte[SIZE];
        byte lo = (byte) (index & 0x000000FF);
        byte hi = (byte) ((index >>> 8) & 0x000000FF);
        tmp[0] = lo;
        tmp[1] = hi;

        byte[] eventinfo = eventHead.getBytes();// RaceHeader
        for (int i = 0; i < eventinfo.length; i++) {
            tmp[i + 2] = eventinfo[i];
        }
        return tmp;
    }

    public static RaceEventInfo parseRaceEventInfo(byte[] eventBytes) throws InvalidDataFormatException {
        int index = 0;
        // Byte 1 is the high byte and byte 0 the low byte, so 0x05, 0x01 gives 1 << 8 | 5 = 261;
        // input shorter than two bytes throws ArrayIndexOutOfBoundsException.
        index = (index | (eventBytes[1] & 0x000000FF)) << 8 | (eventBytes[0] & 0x000000FF);

        byte[] headerBytes = new byte[eventBytes.length - 2];
        for (int i = 0; i < headerBytes.length; i++) {
            headerBytes[i] = eventBytes[i + 2];
        }
        // The head parser can return null, and that null is then stored as this event's head.
        return new RaceEventInfo(index, RaceEventInfoHead.parseRaceEventInfoHead(headerBytes));
    }

    @Override
    public String toString() {
        return "[RaceInfo:[" + this.eventHead.toString() + "]]";
    }

}
