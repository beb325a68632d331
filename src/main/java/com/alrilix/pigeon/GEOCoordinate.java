/*
 * Lists three coordinate display formats, each returning its localized label from Messages through
 * toString.
 */
package com.alrilix.pigeon;

public enum GEOCoordinate {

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
	};

}
