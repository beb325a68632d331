/*
 * Lists three iris types whose display text comes from the keys PigeonIris.0 to PigeonIris.2,
 * numbered like their ordinals.
 */
package com.alrilix.pigeon.entity;

import com.alrilix.pigeon.Messages;

public enum PigeonIris {

	Y {
		@Override
		public String toString() {
			return Messages.getString("PigeonIris.0");
		}
	}, S {
		@Override
		public String toString() {
			return Messages.getString("PigeonIris.1");
		}
	}, O {
		@Override
		public String toString() {
			return Messages.getString("PigeonIris.2");
		}
	};

	/**
	 * Indexes 0, 1 and 2 give Y, S and O; any other index gives null.
	 */
	public static PigeonIris getIris(int irisIndex) {
		for (PigeonIris iris : PigeonIris.values()) {
			if (iris.ordinal() == irisIndex) {
				return iris;
			}
		}
		return null;
	}
}
