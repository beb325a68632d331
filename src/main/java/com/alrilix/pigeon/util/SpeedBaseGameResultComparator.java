/*
 * Orders scores for a speed-based result list: deleted scores go last, then higher speed first. On
 * equal speed, a score without a home time comes before a timed one, and timed scores go earliest
 * first.
 */
package com.alrilix.pigeon.util;

import com.alrilix.pigeon.entity.Score;

import java.util.Calendar;
import java.util.Comparator;

/**
 * Speed based result comparator
 * Used to sort two score data based on speed.
 */
public class SpeedBaseGameResultComparator implements Comparator<Score>{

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
		speed1 = o1.getSpeed();
		speed2 = o2.getSpeed();
		
		// A missing home time is replaced on the score itself with epoch zero, so sorting changes
		// the scores.
		if (o1.getHomeTime() == null) {
			Calendar zero = Calendar.getInstance();
			zero.setTimeInMillis(0);
			o1.setHomeTime(zero);
		}
		if (o2.getHomeTime() == null) {
			Calendar zero = Calendar.getInstance();
			zero.setTimeInMillis(0);
			o2.setHomeTime(zero);
		}
		
		homeTime1 = o1.getHomeTime();
		homeTime2 = o2.getHomeTime();
		
		// Example: speeds 1200.5 and 1180.0 give -1, so the first score ranks ahead.
		if (speed1 < speed2) {
			return 1;
		}
		if (speed1 > speed2) {
			return -1;
		}
		if (homeTime1.getTimeInMillis() > 0 && homeTime2.getTimeInMillis() <= 0) {
			return 1;
		}
		if (homeTime1.getTimeInMillis() <= 0 && homeTime2.getTimeInMillis() > 0) {
			return -1;
		}
		
		return homeTime1.compareTo(homeTime2);
	}

}
