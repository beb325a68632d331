/*
 * Four phases of a race cycle, each shown through toString as a label looked up from Messages
 * under its own key.
 */
package com.alrilix.pigeon.entity;

import com.alrilix.pigeon.Messages;

/**
 * The constants are declared in cycle order from planning to finished, so ordinal() and compareTo
 * follow that order and would change if they were reordered.
 */
public enum RacePhase {
    PLANNING {// 比赛周期:规划阶段
        @Override
        public String toString() {
            return Messages.getString("RacePhase.planning"); //$NON-NLS-1$
        }
    },
    ASSEMBLING {// 比赛周期:集鸽装笼阶段
        @Override
        public String toString() {
            return Messages.getString("RacePhase.collection"); //$NON-NLS-1$
        }
    },
    LIVE {// 比赛周期:飞赛(直播)阶段
        @Override
        public String toString() {
            return Messages.getString("RacePhase.racing"); //$NON-NLS-1$
        }
    },
    FINISHED {// 比赛周期:飞赛完成阶段
        @Override
        public String toString() {
            return Messages.getString("RacePhase.finished"); //$NON-NLS-1$
        }
    };
}
