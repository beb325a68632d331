/*
 * Represents a treadle as an index plus a 24-hex-character ID, packed into 13 bytes. Byte 0 holds
 * the index and the next 12 bytes hold the ID, two hex digits per byte. getBytes uses getDecimal
 * to turn each character pair into a byte. parseTreadle turns the bytes back into upper-case hex
 * text.
 */
package com.ixrenia.ptp.protocol.data;

import com.ixrenia.ptp.protocol.InvalidDataFormatException;

public class Treadle {
    public static final int SIZE = 13;

    private int index = 0;
    private String treadleId = "000000000000000000000000";

    public Treadle(int index, String cpuId) {
        this.index = index;
        this.treadleId = cpuId;
    }

    public int getIndex() {
        return index;
    }

    public String getTreadleId() {
        return treadleId;
    }

    public byte[] getBytes() {
        // The trimmed ID must have at least 24 characters or the array index throws; any
        // characters past 24 are ignored.
        byte[] tmp = new byte[SIZE];
        tmp[0] = (byte) index;
        char[] charArray = treadleId.trim().toCharArray();
        for (int i = 0; i < 24; i += 2) {
            int hi = getDecimal(charArray[i]);
            int lo = getDecimal(charArray[i + 1]);
            // Two hex characters form one byte, so '3' and 'F' give 3*16+15 = 63.
            int value = hi * 16 + lo;
            tmp[i / 2 + 1] = (byte) value;
        }
        return tmp;
    }

    public static Treadle parseTreadle(byte[] treadleBytes)
            throws InvalidDataFormatException {
        if (treadleBytes.length != SIZE) {
            throw new InvalidDataFormatException("length of treadle bytes should be " + SIZE + " ");
        }

        // The index byte is read as signed, so values above 127 come back negative.
        int index = treadleBytes[0];
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 12; i++) {
            // OR-ing with 0xffffff00 forces an 8-digit hex string whose last two characters are
            // the byte. So 0x0A gives "ffffff0a", and substring(6) gives "0a", keeping the leading
            // zero.
            sb.append(Integer.toHexString(0xffffff00 | treadleBytes[i + 1] & 0xff).substring(6));
        }
        return new Treadle(index, sb.toString().toUpperCase());
    }

    /**
     * Maps one hex character of either case to 0–15; any other character becomes 0 instead of
     * throwing.
     */
    private int getDecimal(char hexChar) {
        switch (hexChar) {
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                return Integer.parseInt(Character.toString(hexChar));

            case 'a':
            case 'A':
                return 10;
            case 'b':
            case 'B':
                return 11;
            case 'c':
            case 'C':
                return 12;
            case 'd':
            case 'D':
                return 13;
            case 'e':
            case 'E':
                return 14;
            case 'f':
            case 'F':
                return 15;
            default:
                return 0;
        }
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("[treadle: ")
                .append("[index = ").append(index).append("]")
                .append(" [treadle id = ").append(treadleId).append("]]");
        return sb.toString();
    }

    /**
     * Encodes a sample treadle and prints the bytes, then parses them back and prints the result.
     */
    public static void main(String[] args) {
        Treadle t = new Treadle(2, "DCDFDBDEDCDFDBDEDCDFDBDE");
        byte[] bytes = t.getBytes();
        System.out.println("getBytes:");
        for (int i = 0; i < bytes.length; i++) {
            System.out.printf("%X ", bytes[i]);
        }

        try {
            t = Treadle.parseTreadle(t.getBytes());
            System.out.println(t);
        } catch (InvalidDataFormatException e) {
            e.printStackTrace();
        }
    }

}
