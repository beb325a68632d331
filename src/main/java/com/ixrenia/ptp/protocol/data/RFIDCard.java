/*
 * Wraps a card RFID hex string, kept to at most 16 characters (8 bytes), and converts it to and
 * from 8 bytes.
 */
package com.ixrenia.ptp.protocol.data;

import com.ixrenia.ptp.protocol.BinaryUtil;

/**
 * RFID Card.
 * 
 */
public class RFIDCard {
    public static final int SIZE = 8;
	private String cardRFID;

	/**
	 * A null id throws NullPointerException here, because length() is called first.
	 */
	public RFIDCard(String cardRFID){
		if(cardRFID.length() > 16){
			this.cardRFID = cardRFID.substring(0, 16);
		}else{
			this.cardRFID = cardRFID;
		}

	}

	public String getCardId() {

		return this.cardRFID;
	}

 
	public byte[] getBytes() {
		byte[] tmp = BinaryUtil.createBlankArray(8);

		if (this.cardRFID != null) {
			tmp = BinaryUtil.hexStringToEightBytes(this.cardRFID);
		}
		return tmp;
	}

	/**
	 * Returns null when the 8 bytes are blank.
	 */
	public static RFIDCard parseRaceCard(byte[] binary) {
		
		RFIDCard rfid = null;
		if (!BinaryUtil.isBlankArray(binary)) {
			rfid = new RFIDCard(BinaryUtil.bytes2HexString(binary));
		}
        
        return rfid;
	}


	@Override
	public String toString(){
		return "[RaceCard:" + "[RFID:" + this.cardRFID + "]]";
	}
}
