/*
 * Card type codes as one byte: race 0 through idle 3, and 0xFF for none.
 */
package com.ixrenia.ptp.protocol.data;

public enum CardType {
	
	CARD_RACE(0),
	
	CARD_TRAIN(1),
	
	CARD_HOMEFLY(2),
	
	CARD_IDLE(3),
	
	CARD_NONE(0xFF);
	
	private int value;
	
	CardType(int v){
		value = v;
	}
	int getValue(){return value;};
	
	byte getByte(){
		return (byte)getValue();
	}	
}
