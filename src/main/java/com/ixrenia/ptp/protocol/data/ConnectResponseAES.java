/*
 * Splits a 36-byte connect reply into a 16-byte CPU id, 16 random bytes and a 4-byte trailing
 * buffer, keeps them as given, and toString prints each as spaced hex.
 */
package com.ixrenia.ptp.protocol.data;

import com.ixrenia.ptp.protocol.BinaryUtil;

/**
 * Connect request response from device
 */
public class ConnectResponseAES {

    public static final int SIZE = 36;

    private byte[] cpuId;

    private byte[] rnd;

    private byte[] tmpBuff;

    private ConnectResponseAES(byte[] cpuId, byte[] rnd, byte[] tmpBuff) {
        this.cpuId = cpuId;
        this.rnd = rnd;
        this.tmpBuff = tmpBuff;
    }

    public byte[] getCpuId() {
        return cpuId;
    }

    public byte[] getRnd() {
        return rnd;
    }

    public byte[] getTmpBuff() {
        return tmpBuff;
    }

    public static ConnectResponseAES parseConnectResponse(byte[] binary) {
        int p = 0;
        // Each p += n argument passes the start and then the advanced offset, giving the ranges
        // 0–16, 16–32 and 32–36.
        byte[] cpuId = BinaryUtil.getSubArray(binary, p, p += 16);
        byte[] rnd = BinaryUtil.getSubArray(binary, p, p += 16);
        byte[] tmpBuff = BinaryUtil.getSubArray(binary, p, p += 4);

        return new ConnectResponseAES(cpuId, rnd, tmpBuff);
    }

    @Override
    public String toString() {
        return "[ConnectResponse: [CPU: " + byteArray2String(cpuId) + "]"
                + "[rnd: " + byteArray2String(rnd) + "]"
                + "[tmpBuff: " + byteArray2String(tmpBuff) + "]]";
    }

    private String byteArray2String(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for(byte aByte : bytes) {
            // & binds before |, so 0x0A becomes ffffff0a and substring(6) keeps the zero-padded
            // pair 0a, which is upper-cased to 0A at the end.
            sb.append(Integer.toHexString(aByte & 0xFF | 0xFFFFFF00).substring(6)).append(" ");
        }
        return sb.toString().toUpperCase();
    }
}
