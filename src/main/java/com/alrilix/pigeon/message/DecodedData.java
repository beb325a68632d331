/*
 * Holds the chip ring, race key and home time that decrypt extracts from a message; toString joins
 * the three with spaces.
 */
package com.alrilix.pigeon.message;

import java.util.Date;

/**
 * Decoded data object.
 *
 */
class DecodedData {
	
	final String chipRing;
	
	final String raceKey;
	
	final Date homeTime;
		
	DecodedData(String chipRing, String raceKey, Date homeTime) {
		this.chipRing = chipRing;
		this.raceKey = raceKey;
		this.homeTime = homeTime;
	}
	
	public String toString() {
		return String.format("%s %s %s", chipRing, raceKey, homeTime); //$NON-NLS-1$
	}
}
