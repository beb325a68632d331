/*
 * Holds the reader's one-byte work mode; CHENG_DU_MODE is the only value it keeps.
 */
package com.ixrenia.ptp.protocol.data;

import com.ixrenia.ptp.protocol.BinaryUtil;

public class WorkMode {
    public static final int SIZE = 1;

    public static final int CHENG_DU_MODE = 0xaa;//成都涂鸦卡模式

    /**
     * 读写器的工作模式设置
     * 0xaa：成都涂鸦卡模式
     */
    int mode = -1;

    public WorkMode(int mode) {
        // Masking with 0xff lets a signed byte such as 0xaa, read as -86, still match 0xaa; any
        // other value leaves mode at -1.
        if ((mode & 0xff) == CHENG_DU_MODE) {
            this.mode = CHENG_DU_MODE;
        }

    }

    public byte[] getBytes() {
        byte[] tmp = BinaryUtil.createBlankArray(SIZE);
        // A mode that was not recognized is written as (byte)-1, which is 0xFF.
        tmp[0] = (byte) mode;
        return tmp;
    }

    public static WorkMode parseWorkMode(byte[] binary) {
        int mode = binary[0];
        return new WorkMode(mode);
    }

    @Override
    public String toString() {
        return "[WorkMode : "
                + mode
                + "]";
    }

}
