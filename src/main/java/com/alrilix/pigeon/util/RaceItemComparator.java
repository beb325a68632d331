/*
 * Orders race items by ascending sequence: a smaller sequence in o1 gives a negative result.
 */
package com.alrilix.pigeon.util;

import com.alrilix.pigeon.entity.RaceItem;

import java.util.Comparator;

public class RaceItemComparator implements Comparator<RaceItem> {
    @Override
    public int compare(RaceItem o1, RaceItem o2) {
        return o1.getSequence() - o2.getSequence();
    }
}
