/*
 * Exports a race's scores to an Excel report. perform loads every score of the race by race
 * number, sorts them with the race-specific comparator, and passes them to
 * RaceRecordReportBuilder, which writes them to the file set through setExcelFileName. setRace and
 * setExcelFileName must be called before perform.
 */
package com.alrilix.pigeon.action;

import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.Score;
import com.alrilix.pigeon.excel.RaceRecordReportBuilder;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public class PrintRaceRecordsAction implements IAction {
	private IDataService service;
	private Race race;
	private String fileName;

	public PrintRaceRecordsAction(){
		service = ServiceFactory.getService();
	}

	@Override
	public void perform() throws ActionException {
		try {
			List<Score> results = service.getAllGameResultByRaceNumber(race
					.getNumber());
			Collections.sort(results, Util.getScoreComparator(race));
			RaceRecordReportBuilder builder = new RaceRecordReportBuilder(
					fileName);
			builder.setRace(race);
			builder.setHomedPigeons(results);
			builder.build();
		} catch (Exception e){
			e.printStackTrace();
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
