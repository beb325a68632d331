/*
 * Loads the local data manager, then prints the race number, ring number and speed of every score
 * of every stored race. A failed init is printed and the listing still runs. A failure for one
 * race skips only that race's scores.
 */
package com.alrilix.pigeon;

import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.Score;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.DataManager;
import com.alrilix.pigeon.service.local.ServiceFactory;

import java.util.List;

public class Test {
	
	public static void main(String[] argv) {
		DataManager service = (DataManager) ServiceFactory.getService();
		try {
			service.init(null);
		} catch (DataAccessException e1) {
			e1.printStackTrace();
		}
		List<Race> races = service.getAllRaces();
		for(Race race: races) {
			try {
				// Scores are fetched by race number, not by race id.
				List<Score> scores = service.getAllGameResultByRaceNumber(race.getNumber());
				for(Score score: scores) {
					System.out.printf("%s, %s, %s", score.getRaceNumber(), score.getRingNumber(), score.getSpeed());
				}
			} catch (DataAccessException e) {
				e.printStackTrace();
			}
		}
	}


}
