/*
 * Defines three user roles. Each constant overrides toString to return a localized label from
 * Messages under its own key, while name() still returns the constant name.
 */
package com.alrilix.pigeon.entity;

import com.alrilix.pigeon.Messages;

public enum Role {
	OPERATOR {
		public String toString() {
			return Messages.getString("role_operator");
		}
	},
	
	REFEREE {
		public String toString() {
			return Messages.getString("role_referee");
		}		
	},
	ADMINISTRATOR {
		public String toString() {
			return Messages.getString("role_administrator");
		}		
	},	
}
