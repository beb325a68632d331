/*
 * Decodes a three-byte reply holding a validity flag and a 16-bit mask of race items, and turns
 * the mask into the list of item numbers 1 to 16 whose bits are clear. parstRaceItems builds the
 * object, and toString calls getRaceItems to render that list with commas.
 */
package com.ixrenia.ptp.protocol.data;

public class AddRaceCardPosponse {

	public static final int SIZE = 3;
	private int valid;
	private int raceItems;

	private AddRaceCardPosponse(int value, int valid){
		this.raceItems = value;
		this.valid = valid;
	}

	public int getRaceItem(){
		return raceItems;		
	}

	public boolean isValid(){
		return valid==0xAA;
	}

	public static AddRaceCardPosponse parstRaceItems(byte[] binary){
		int p=0;
		int raceItem = 0;
		int valid = binary[p++] & 0xFF;
		int hi = binary[p++]&0xFF;
		int lo = binary[p++]&0xFF;
		// The second byte read ends up in the high half, so the mask is little-endian: bytes AA FE
		// FF give 0xFFFE.
		raceItem |= lo;
		raceItem <<= 8;
		raceItem |= hi;
		return new AddRaceCardPosponse(raceItem, valid);
	}


	private int[] getRaceItems(){
		int[] tmp = new int[16];
		int len = 0;

		byte hi = (byte) ((this.raceItems&0xFF00) >>> 8);
		byte lo = (byte) (this.raceItems&0xFF);

		// a cleared bit marks the race item as present
		for (int i = 0; i < 8; i++) {
			if (((lo>>>i)&0x1) == 0) {
				tmp[i] = (i+1);
				len++;
			}
		}
		for (int i = 0; i < 8; i++) {
			if (((hi>>>i)&0x1) == 0) {
				tmp[i+8] = (i+8+1);
				len++;
			}
		}
		int[] raceItems = new int[len];		
		int p=0;
		// Zero marks an empty slot in tmp, which works because item numbers start at 1; with mask
		// 0xFFFE only item 1 survives.
		for (int i = 0; i < tmp.length; i++) {
			if (tmp[i] != 0) {
				raceItems[p++] = tmp[i];
			}		
		}

		for (int i = 0; i < raceItems.length; i++) {
			System.out.println(raceItems[i]);
		}

		return raceItems;
	}

	@Override
	public String toString(){

		int[] items = getRaceItems();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < items.length; i++) {
			sb.append(items[i]);
			if (i<items.length-1) {
				sb.append(",");
			}
		}
		return sb.toString();
	}

	public int getValue() {
		return raceItems;
	}

}
