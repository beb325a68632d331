/*
 * Holds a card position as an int and converts it to and from a two-byte little-endian array, low
 * byte first.
 */
package com.ixrenia.ptp.protocol.data;

import com.ixrenia.ptp.protocol.InvalidDataFormatException;

public class CardPosition {

    public static final int SIZE = 2;

    private int pos;

    public CardPosition(int value) {
        this.pos = value;
    }

    private CardPosition(){};

    public int getValue(){
        return this.pos;
    }

    public static CardPosition parseCardPosition(byte[] valueBytes) throws InvalidDataFormatException {

        // Any length other than two is rejected; a null array throws NullPointerException here.
        if(valueBytes.length != 2) {
            throw new InvalidDataFormatException("invalid data length, valid length is 2, but"+valueBytes.length+" found.");
        }

        int lo = valueBytes[0]&0xFF;
        int hi = valueBytes[1]&0xFF;

        CardPosition cc = new CardPosition();

        // Example: bytes {0x34, 0x12} give (0x12 << 8) + 0x34 = 0x1234, and {0xFF, 0xFF} give
        // 65535, so parsed values are never negative.
        cc.pos= (hi << 8) + lo;

        return cc;
    }

    public byte[] getBytes(){

        byte[] tmp = new byte[2];
        // Only the low 16 bits are kept: 256 encodes as {0x00, 0x01}, and 65536 encodes the same
        // as 0.
        tmp[0] = (byte) (pos & 0xff);
        tmp[1] = (byte) ((pos>>>8) & 0xff);

        return tmp;

    }

    @Override
    public String toString() {
        return "[card postion: "+this.pos+"]";
    }

    public static void main(String[] args){

        CardPosition cc = new CardPosition(256);

        System.out.println(cc.getValue());

        byte[] b = cc.getBytes();

        for(int i=0;i<b.length;i++) {
            System.out.printf("%X ",b[i]);
        }

        System.out.println();

        try {
            cc = parseCardPosition(new byte[]{(byte) 0xFF,(byte) 0xFF});


            System.out.println(cc.getValue());

        } catch (InvalidDataFormatException e) {
            e.printStackTrace();
        }
    }
}
