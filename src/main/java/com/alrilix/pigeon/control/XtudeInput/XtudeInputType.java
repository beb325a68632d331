/*
 * Lists the three input formats in combo order. Each constant's toString returns its label from
 * Messages under its own text key.
 */
package com.alrilix.pigeon.control.XtudeInput;

import com.alrilix.pigeon.Messages;

public enum XtudeInputType {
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
