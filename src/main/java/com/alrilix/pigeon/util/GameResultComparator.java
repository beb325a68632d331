/*
 * Orders game results for ranking: higher speed first, then earlier home time. Results with equal
 * speed count as tied when either home time is null.
 */
package com.alrilix.pigeon.util;

import com.alrilix.pigeon.entity.GameResult;

import java.util.Calendar;
import java.util.Comparator;

public class GameResultComparator implements Comparator<GameResult> {

	/**
	 * Scratch fields overwritten by every compare call; nothing in them is used across calls.
	 */
	double speed1, speed2;
	Calendar homeTime1, homeTime2;
	@Override
	public int compare(GameResult o1, GameResult o2) {

		speed1 = o1.getSpeed();
		speed2 = o2.getSpeed();
		
		
		if(speed1 < speed2) //速度排名
			return 1;
		else if(speed1 > speed2)
			return -1;
		
		
		//归巢时间
		homeTime1 = o1.getHomeTime();
		homeTime2 = o2.getHomeTime();
		
		if(homeTime1!=null && homeTime2!=null){
			
			if(homeTime1.before(homeTime2))
				return -1;
			else if(homeTime1.after(homeTime2))
				return 1;
			else
				return 0;
		}
		else
			return 0;
		
	}

}
