/*
 * Binds the native library fvcodec2 through JNA; PGPacket2 calls func1 to encode an outgoing frame
 * padded to a multiple of eight bytes and func2 to decode an incoming one, passing the output
 * buffer first, then the input, its length, the key and the key length.
 */
package com.ixrenia.ptp.protocol;

import com.sun.jna.Library;
import com.sun.jna.Native;

public class FVCodec2 {
    public interface FVCODEC2 extends Library {
        FVCODEC2 INSTANCE = (FVCODEC2) Native.loadLibrary("fvcodec2", FVCODEC2.class);

        void func1(byte[] data, byte[] key, int size, byte[] level1, int level);

        void func2(byte[] input, byte[] output, int size, byte[] level1, int level);

        void func3(byte[] data, byte[] key, int size, byte[] level1, int level, byte[] algo, int bytes);

        void func4(byte[] version);
    }
}
