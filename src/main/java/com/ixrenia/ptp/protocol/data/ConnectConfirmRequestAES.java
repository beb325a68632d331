/*
 * Builds the 32-byte confirm request from the caller's random bytes followed by the hex text of a
 * fresh random long.
 */
package com.ixrenia.ptp.protocol.data;

import com.ixrenia.ptp.protocol.BinaryUtil;

import java.security.SecureRandom;

/**
 * AES Connect confirm request to device
 */
public class ConnectConfirmRequestAES {

    public static final int SIZE = 32;
    private byte[] rnd;

    private byte[] tempBuff;

    public ConnectConfirmRequestAES(byte[] rnd) {
        this.rnd = rnd;

        // Gives 1 to 16 ASCII hex characters, so rnd must leave that much room within SIZE; the
        // text is fixed for the object's lifetime.
        tempBuff = Long.toHexString(new SecureRandom().nextLong()).getBytes();
    }

    public byte[] getBytes() {
        byte[] tmp = BinaryUtil.createBlankArray(SIZE);
        int p = 0;
        for (int i = 0; i < rnd.length; i++) {
            tmp[p++] = rnd[i];
        }
        for (int i = 0; i < tempBuff.length; i++) {
            tmp[p++] = tempBuff[i];
        }

        return tmp;
    }
}
