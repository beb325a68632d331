/*
 * Lists the feather colours a pigeon can have. Each constant prints text looked up through
 * Messages.getString under its own key, and getColor maps an integer index back to a constant by
 * declaration order.
 */
package com.alrilix.pigeon.entity;

import com.alrilix.pigeon.Messages;

public enum PigeonFeatherColor {

	GRAY {
		public String toString() {
			return Messages.getString("PigeonFeatherColor.gray");
		}
	},
	DOT {
		public String toString() {
			return Messages.getString("PigeonFeatherColor.dot");
		}
	},
	DOT_WHITE_RIBBIN {
		public String toString() {
			return Messages.getString("PigeonFeatherColor.dot.white.ribbin");
		}
	},
	DARK_RED {
		public String toString() {
			return Messages.getString("PigeonFeatherColor.dark.red");
		}
	},
	GRAY_WHITE_RIBIN {
		public String toString() {
			return Messages.getString("PigeonFeatherColor.gray.white");
		}
	},
	FANCY_RED {
		public String toString() {
			return Messages.getString("PigeonFeatherColor.fancy.red");
		}
	},
	DARK_DOT {
		public String toString() {
			return Messages.getString("PigeonFeatherColor.dark.dot");
		}
	},
	WHITE {
		public String toString() {
			return Messages.getString("PigeonFeatherColor.white");
		}
	},
	BLACK {
		public String toString() {
			return Messages.getString("PigeonFeatherColor.black");
		}
	},
	FANCY {
		public String toString() {
			return Messages.getString("PigeonFeatherColor.fancy");
		}
	},
	SLIVER {
		public String toString() {
			return Messages.getString("PigeonFeatherColor.silver");
		}
	},
	GRAY_DOT {
		public String toString() {
			return Messages.getString("PigeonFeatherColor.gray.dot");
		}
	},
	DARK_GRAY {
		public String toString() {
			return Messages.getString("PigeonFeatherColor.dark.gray");
		}
	},
	DARKRED_WHITE_RIBBIN {
		public String toString() {
			return Messages.getString("PigeonFeatherColor.darkred.white.ribbin");
		}
	},
	/**
	 * This key uses an underscore where the others use dots, because keys are written out for each
	 * constant rather than derived from its name.
	 */
	FANCY_KIRIN {
		public String toString() {
			return Messages.getString("PigeonFeatherColor.fancy_kirin");
		}
	},
	FANCY_DARKRED {
		public String toString() {
			return Messages.getString("PigeonFeatherColor.fancy.darkred");
		}
	},
	FANCE_WHITE {
		public String toString() {
			return Messages.getString("PigeonFeatherColor.fancy.white");
		}
	};
	
	/**
	 * Scans values() for the matching ordinal, so results follow declaration order: 0 gives GRAY,
	 * 3 gives DARK_RED and 16 gives FANCE_WHITE. Any index outside 0 to 16, including a negative
	 * one, gives null. Inserting or reordering constants changes which colour an existing index
	 * maps to.
	 */
	public static PigeonFeatherColor getColor(int colorIndex) {
		for (PigeonFeatherColor color : PigeonFeatherColor.values()) {
			if (color.ordinal() == colorIndex) {
				return color;
			}
		}
		return null;
	}
}
