/*
 * Holds a 16-bit card position and converts it to and from two little-endian bytes.
 */
package com.ixrenia.ptp.protocol.data;

import com.ixrenia.ptp.protocol.InvalidDataFormatException;

public class Position {
    public static final int SIZE = 2;
	private int pos;
	public Position(int value){
		pos = value;
	}
	private Position(){}
	public int getValue(){
		return this.pos;
	}
	
	/**
	 * Exactly 2 bytes are required, and both are read unsigned, so {0xFF, 0xFF} gives 65535 and
	 * {0x00, 0x01} gives 256.
	 */
	public static Position parseCardPosition(byte[] valueBytes) throws InvalidDataFormatException{
		if(valueBytes.length != 2)
			throw new InvalidDataFormatException(
					"invalid data length, valid length is 2,"
					+ " but" + valueBytes.length
					+ " found.");
            int lo = valueBytes[0] & 0xff;
            int hi = valueBytes[1] & 0xff;
            
            Position cc = new Position();
            cc.pos       = (hi << 8) + lo;
	
		return cc;
	}
	
	/**
	 * Only the low 16 bits survive: 256 becomes {0x00, 0x01}, and 65536 would encode the same as
	 * 0.
	 */
	public byte[] getBytes(){
		byte[] tmp = new byte[2];
		
		tmp[0] = (byte)(pos & 0xff);
		tmp[1] = (byte)((pos>>>8) & 0xff);

		return tmp;
	}
	

	public String toString(){
		return "[card postion: " + pos  + "]";
	}
	
	/**
	 * Prints 256, then its bytes 0 1, then the value parsed from FF FF, which is 65535.
	 */
	public static void main(String[] args){
		Position cc = new Position(256);
		System.out.println(cc.getValue());
		byte[] b = cc.getBytes();
		for(int i=0; i < b.length; i++){
			System.out.printf("%X ", b[i]);
		}
		
		try {
			cc = parseCardPosition(new byte[]{(byte)0xff, (byte)0xff});
			System.out.println(cc.getValue());
		} catch (InvalidDataFormatException e) {
			e.printStackTrace();
		}

	}
}
