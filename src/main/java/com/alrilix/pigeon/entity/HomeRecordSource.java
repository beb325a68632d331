/*
 * Lists the ways a home record can be captured. UNDEFINED prints as a plain dash. Every other
 * constant prints text looked up through Messages.getString under the key HomeRecordSource
 * followed by a dot and the constant's name.
 */
package com.alrilix.pigeon.entity;

import com.alrilix.pigeon.Messages;

public enum HomeRecordSource {

	UNDEFINED {
		public String toString() {
			return "-";
		}
	},
	AUTO {

		public String toString() {
			return Messages.getString("HomeRecordSource.AUTO");

		}
	},
	IVR {
		public String toString() {
			return Messages.getString("HomeRecordSource.IVR");

		}
	},
	PIGEON_CLOCK {

		public String toString() {
			return Messages.getString("HomeRecordSource.PIGEON_CLOCK");

		}
	},
	MANUAL {
		public String toString() {
			return Messages.getString("HomeRecordSource.MANUAL");

		}
	}, MACHINE {
		
		public String toString() {
			return Messages.getString("HomeRecordSource.MACHINE");
		}
		
	}, UNKNOW {
		public String toString() {
			return Messages.getString("HomeRecordSource.UNKNOW");

		}
	};

}
