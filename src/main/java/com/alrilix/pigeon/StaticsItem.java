/*
 * Two statistics items whose toString returns a localized label looked up by its message key.
 */
package com.alrilix.pigeon;

public enum StaticsItem {
	ROUND_RACE{
		@Override
		public String toString() {
			return Messages.getString("text.round_race");
		}
	},
	KING_RACE{
		@Override
		public String toString() {
			return Messages.getString("text.king_race");
		}
	}
	;
}
