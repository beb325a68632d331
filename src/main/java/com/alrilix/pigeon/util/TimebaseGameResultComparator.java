/*
 * Orders scores by adjusted home time for a time-based result list: deleted scores go last, scores
 * with an adjusted time of zero go after all timed ones, and timed scores sort earliest first.
 */
package com.alrilix.pigeon.util;

import com.alrilix.pigeon.entity.Score;

import java.util.Calendar;
import java.util.Comparator;

/**
 * Time based result comparator
 * Used to sort two score data based on home time. 
 *
 */
public class TimebaseGameResultComparator implements Comparator<Score>{

	double speed1;
	double speed2;
	
	Calendar homeTime1;
	Calendar homeTime2;
	
	@Override
	public int compare(Score o1, Score o2) {
		if (o1.getDeleted() && !o2.getDeleted()) {
			return 1;
		}
		if (!o1.getDeleted() && o2.getDeleted()) {
			return -1;
		}
		
		Calendar ht1 = o1.getAdjustedHomeTime();
		Calendar ht2 = o2.getAdjustedHomeTime();
		
		if (ht1.getTimeInMillis() == 0 && ht2.getTimeInMillis() > 0) {
			return 1;
		}
		if (ht1.getTimeInMillis() > 0 && ht2.getTimeInMillis() == 0) {
			return -1;
		}
		// Two untimed scores compare equal, so a stable sort keeps their input order.
		if (ht1.getTimeInMillis() == 0 && ht2.getTimeInMillis() ==0) {
			return 0;
		}
		int comp = ht1.compareTo(ht2);
		return comp;
	}

}
