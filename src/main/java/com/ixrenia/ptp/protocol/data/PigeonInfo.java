/*
 * Assembles and parses a 128-byte pigeon record: set status at bytes 0–4, base info at 5–23, race
 * info at 24–124, a CRC byte at 125, and the modified flag at 126–127 in low-then-high order. Each
 * part delegates to its own getBytes or parse method, and a missing part leaves its slot unwritten
 * so that later offsets stay fixed.
 */
package com.ixrenia.ptp.protocol.data;

import com.ixrenia.ptp.protocol.BinaryUtil;
import com.ixrenia.ptp.protocol.InvalidDataFormatException;

/**
 * pigeon set Info
 * 
 */
public class PigeonInfo {

    public static final int SIZE = 128;

    private PigeonSetStatus status;         // 5bytes
    private PigeonBaseInfo baseInfo;        // 19bytes
    private RaceInfo raceInfo;              // 101bytes
    private int modifiedFlag;               // 2bytes

    public PigeonInfo(PigeonSetStatus status, PigeonBaseInfo baseInfo, RaceInfo raceInfo) {
        this.status = status;
        this.baseInfo = baseInfo;
        this.raceInfo = raceInfo;
        // 0x55aa is written as 0xAA and then 0x55 at the end of the record.
        this.modifiedFlag = 0x55aa;

    }

    public PigeonSetStatus getStatus() {
        return status;
    }

    public PigeonBaseInfo getBaseInfo() {
        return baseInfo;
    }

    public RaceInfo getRaceInfo() {
        return raceInfo;
    }

    public byte[] getBytes() {

        int pointer = 0;
        byte[] b = BinaryUtil.createBlankArray(SIZE);

        if (status == null)
            pointer += 5;
        else {
            byte[] temp = status.getBytes();
            for (int p = 0; p < temp.length; p++) {
                b[pointer++] = temp[p];
            }
        }

        if (baseInfo == null)
            pointer += 19;
        else {
            byte[] temp = baseInfo.getBytes();
            for (int p = 0; p < temp.length; p++) {
                b[pointer++] = temp[p];
            }
        }

        if (raceInfo == null)
            pointer += 101;
        else {
            byte[] temp = raceInfo.getBytes();
            for (int p = 0; p < temp.length; p++) {
                b[pointer++] = temp[p];
            }
        }

        // The CRC covers bytes 0–124, everything written before it, and is placed right after
        // them.
        byte[] tmp = BinaryUtil.getSubArray(b, 0, pointer);
        b[pointer++] = BinaryUtil.calculateCRC(tmp);
        b[pointer++] = (byte) ((this.modifiedFlag) & 0xff & 0xff);
        b[pointer++] = (byte) ((this.modifiedFlag >>> 8) & 0xff);

        return b;
    }

    /**
     * Each slot is parsed only when it is not blank, so a blank slot yields a null part; a
     * non-blank base info slot with a blank card number or RFID makes the whole parse throw.
     */
    @SuppressWarnings("unused")
	public static PigeonInfo parsePigeonInfo(byte[] binary) throws InvalidDataFormatException {
        PigeonSetStatus status = null;
        PigeonBaseInfo baseInfo = null;
        RaceInfo raceInfo = null;

        int p = 0;

        int statusStart = p;
        p += 5;
        byte[] tmp = BinaryUtil.getSubArray(binary, statusStart, p);
        if (!BinaryUtil.isBlankArray(tmp)) {
            status = PigeonSetStatus.parsePigeonSetStatus(tmp);
        }

        int baseStart = p;
        p += 19;
        tmp = BinaryUtil.getSubArray(binary, baseStart, p);
        if (!BinaryUtil.isBlankArray(tmp)) {
            baseInfo = PigeonBaseInfo.parsePigeonBaseInfo(tmp);
        }

        int raceStart = p;
        p += 101;
        tmp = BinaryUtil.getSubArray(binary, raceStart, p);
        if (!BinaryUtil.isBlankArray(tmp)) {
            raceInfo = RaceInfo.parseRaceInfo(tmp);
        }

        // Bytes 125–127 are read directly after the three parts, so binary must hold at least 128
        // bytes or these reads throw ArrayIndexOutOfBoundsException.
        int crc = binary[p++];
        int lo = binary[p++] & 0xff;
        int hi = binary[p++] & 0xff;
        int modifiedFlag = (hi << 8) | lo;
        if (!verify(crc)) {
            return null;
        }

        return new PigeonInfo(status, baseInfo, raceInfo);
    }

    /**
     * CRC is not checked yet; always accepts.
     */
    private static boolean verify(int crc) {
        return true;
    }

    public String toString() {
        return "[pigeon info:" + status + "\n" + baseInfo + "\n" + raceInfo + "]";
    }
}
