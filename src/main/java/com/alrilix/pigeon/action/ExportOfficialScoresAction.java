/*
 * Builds the official Excel report for one race. It reads every result for the race number, keeps
 * only pigeons that homed with a valid home time, and sorts them with a comparator made for this
 * race. The race and the sorted list then go to the report builder. setRace and setExcelFileName
 * must be called first.
 */
package com.alrilix.pigeon.action;

import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.Score;
import com.alrilix.pigeon.excel.OfficialReportBuilder;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ExportOfficialScoresAction implements IAction {
	private IDataService service = ServiceFactory.getService();
    private Race race;
    private String fileName;
	/* (non-Javadoc)
	 * @see com.alrilix.pigeon.action.IAction#perform()
	 */
	@Override
	public void perform() throws ActionException {
		try {
			List<Score> homedPigeons = new ArrayList<Score>();
			List<Score> results = service.getAllGameResultByRaceNumber(race.getNumber());
			for(Score result : results) {
				// A result must pass both checks, so a homed pigeon whose home time is not valid
				// is left out of the report.
				if(result.isHomed() && result.isValidHomeTime()) {
					homedPigeons.add(result);
				}
			}
			// The comparator is built from this race, and the builder receives the list in this
			// sorted order.
			Collections.sort(homedPigeons, Util.getScoreComparator(race));


			OfficialReportBuilder builder = new OfficialReportBuilder(fileName);
			builder.setRace(race);
			builder.setHomedPigeons(homedPigeons);
			builder.build();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure in lookup, sorting or building is printed and reaches the caller as
			// ActionException.
			throw new ActionException(e);
		}


	}
	public void setRace(Race race) {
		this.race = race;
	}
	public void setExcelFileName(String fileName) {
		this.fileName = fileName;
	}
}
