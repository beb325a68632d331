/*
 * Three site modes whose display text comes from Messages by key rather than from the constant
 * names.
 */
package com.alrilix.pigeon;

public enum SiteMode {
	 SOLO {
		// Only toString is overridden; name() and valueOf still use SOLO.
		public String toString() {
			return Messages.getString("SiteMode.individual"); //$NON-NLS-1$
		};
	},
 MASTER {
		public String toString() {
			return Messages.getString("SiteMode.master"); //$NON-NLS-1$
		};
	},
 SLAVE {
		public String toString() {
			return Messages.getString("SiteMode.slave"); //$NON-NLS-1$
		};
	};
}
