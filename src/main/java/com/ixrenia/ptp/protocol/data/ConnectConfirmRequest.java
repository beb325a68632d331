/*
 * Builds a 16-byte message from the caller's bytes followed by eight random bytes made once from a
 * fresh UUID.
 */
package com.ixrenia.ptp.protocol.data;

import com.ixrenia.ptp.protocol.BinaryUtil;

import java.util.UUID;

public class ConnectConfirmRequest {
    public static final int SIZE = 16;

    private byte[] rnd;

    private byte[] tempBuff;

    public ConnectConfirmRequest(byte[] rnd) {
        this.rnd = rnd;
        // The UUID's hex digits without dashes give 16 characters, which become eight bytes.
        this.tempBuff = BinaryUtil.hexStringToEightBytes(UUID.randomUUID().toString().replaceAll("-","").substring(0,16));
    }

    public byte[] getBytes() {
        byte[] tmp = BinaryUtil.createBlankArray(SIZE);

        int p = 0;
        // rnd fills the front and tempBuff starts at offset rnd.length; together they must fit in
        // SIZE or indexing throws.
        for (int i = 0; i < rnd.length; i++)
            tmp[p++] = rnd[i];

        for (int i = 0; i < tempBuff.length; i++)
            tmp[p++] = tempBuff[i];

        return tmp;

    }
}
