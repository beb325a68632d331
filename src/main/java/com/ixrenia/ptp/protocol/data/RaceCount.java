/*
 * Holds a 16-bit race count and converts it to and from two little-endian bytes, the same layout
 * Position uses.
 */
package com.ixrenia.ptp.protocol.data;

import com.ixrenia.ptp.protocol.InvalidDataFormatException;

/**
 * Race count.
 *
 */
public class RaceCount {

	private int value;
	public RaceCount(int value){
		this.value = value;
	}
	private RaceCount(){}
	public int getValue(){
		return this.value;
	}

	/**
	 * Exactly 2 bytes are required, read unsigned with the low byte first, so {0x00, 0x01} gives
	 * 256.
	 */
	public static RaceCount parseRaceCount(byte[] valueBytes) throws InvalidDataFormatException{
		if(valueBytes.length != 2)
			throw new InvalidDataFormatException(
					"invalid data length, valid length is 2,"
					+ " but" + valueBytes.length
					+ " found.");
            int lo = valueBytes[0] & 0xff;
            int hi = valueBytes[1] & 0xff;
            
            RaceCount cc = new RaceCount();
            cc.value       = (hi << 8) + lo;
	
		return cc;
	}
	
	/**
	 * Only the low 16 bits are kept, so 256 encodes as {0x00, 0x01}.
	 */
	public byte[] getBytes(){
		byte[] tmp = new byte[2];
		
		tmp[0] = (byte)(value & 0xff);
		tmp[1] = (byte)((value>>>8) & 0xff);

		return tmp;
	}

	public String toString(){
		return "[max race count: " + value  + "]";
	}
	
	/**
	 * Prints 256, then the bytes 0 1, then 256 again after parsing those bytes.
	 */
	public static void main(String[] args){
			RaceCount rc = new RaceCount(256);
			System.out.println(rc.getValue());
			byte[] b = rc.getBytes();
			for(int i=0; i < b.length; i++){
				System.out.printf("%X ", b[i]);
			}
			
			try {
				parseRaceCount(b);
				System.out.println(rc.getValue());
			} catch (InvalidDataFormatException e) {
				e.printStackTrace();
			}

	}
}
