/*
 * Two pigeon genders whose toString returns a label looked up from the Messages bundle rather than
 * the constant name.
 */
package com.alrilix.pigeon.entity;

import com.alrilix.pigeon.Messages;

public enum PigeonGender {
    MALE {
        @Override
        public String toString() {
            return Messages.getString("PigeonGender.mail"); //$NON-NLS-1$
        }
    },
    FEMALE {
        @Override
        public String toString() {
            return Messages.getString("PigeonGender.female"); //$NON-NLS-1$
        }
    }
}
