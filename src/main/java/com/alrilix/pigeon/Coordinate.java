package com.alrilix.pigeon;

/**
 * Coordinate display formats; toString returns the localized label, so use name() for a stable
 * identifier.
 */
public enum Coordinate {
	DMS {
		@Override
		public String toString() {
			return Messages.getString("text.DMS");
		}
	},
	DM {
		@Override
		public String toString() {
			return Messages.getString("text.DM");
		}		
	},
	D {
		@Override
		public String toString() {
			return Messages.getString("text.D");
		}		
	}

}
