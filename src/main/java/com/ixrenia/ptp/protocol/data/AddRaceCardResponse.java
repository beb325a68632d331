/*
 * Decodes a three-byte device reply into a validity flag and a 16-bit race item mask. isValid
 * accepts only the flag 0xAA, and toString expands the mask into the item numbers whose bits are
 * clear.
 */
package com.ixrenia.ptp.protocol.data;

/**
 * Race card information response DTO
 */
public class AddRaceCardResponse {

    public static final int SIZE = 3;

    private int valid;
    private int raceItems;

    private AddRaceCardResponse(int value, int valid) {
        raceItems = value;
        this.valid = valid;
    }

    public int getRaceItem() {
        return raceItems;
    }

    public boolean isValid() {
        return this.valid == 0xAA;
    }

    /**
     * Needs at least SIZE bytes: byte 0 is the flag and bytes 1 and 2 form the mask low byte
     * first, so AA FE FF gives valid 0xAA and value 0xFFFE.
     */
    public static AddRaceCardResponse parseRaceItems(byte[] binary) {
        int p = 0;
        int valid = binary[p++] & 0xFF;
        int lo = binary[p++] &0xFF;
        int hi = binary[p] & 0xFF;
        int itmVal = ((hi << 8)  | lo);
        return new AddRaceCardResponse(itmVal, valid);
    }

    /**
     * A clear bit marks a present item: bit i of the low byte is item i+1 and bit i of the high
     * byte is item i+9, so 0xFFFE yields just {1}. Slots left at 0 are dropped when compacting.
     */
    private int[] getRaceItems() {
        int[] tmp = new int[16];
        int len = 0;

        byte hi = (byte)((this.raceItems&0xFF00) >>> 8);
        byte lo = (byte)(this.raceItems & 0xFF);

        for (int i = 0; i < 8; i++) {
            if ((lo >>> i & 0x01) == 0) {
                tmp[i] = i + 1;
                len++;
            }
        }
        for (int i = 0; i < 8; i++) {
            if ((hi >>> i & 0x01) == 0) {
                tmp[i + 8] = i + 8 + 1;
                len++;
            }
        }

        int[] raceItems = new int[len];
        int p = 0;
        for (int aTmp : tmp) {
            if (aTmp != 0) {
                raceItems[p++] = aTmp;
            }
        }
        return raceItems;
    }

    @Override
    public String toString() {
        int[] items = getRaceItems();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            sb.append(items[i]);
            if (i < items.length - 1)
                sb.append(",");
        }

        return "[" + valid + " / " + sb.toString();
    }

    public int getValue() {
        return raceItems;
    }
}
