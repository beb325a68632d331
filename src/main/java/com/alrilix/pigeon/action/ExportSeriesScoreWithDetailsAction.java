package com.alrilix.pigeon.action;

import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.Score;
import com.alrilix.pigeon.excel.SeriesGameScoreWithDetailsListBuilder;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.SeriesGameScore;
import com.alrilix.pigeon.service.local.ServiceFactory;

import java.util.List;
import java.util.Map;

/**
 * Exports series scores with per-race details to fileName; setFileName must be called first.
 */
public class ExportSeriesScoreWithDetailsAction implements IAction {

	private IDataService service;
	private String fileName;
	
	public ExportSeriesScoreWithDetailsAction() {
		this.service = ServiceFactory.getService();
	}
	
	@Override
	public void perform() throws ActionException {
		List<SeriesGameScore> seriesScores = service.getSeriesGameScore();
		if(seriesScores == null || seriesScores.size() == 0){
			throw new ActionException(Messages.getString("ExportSeriesScoreWithDetailsAction.error.no_series_scores_available"));						
		}
		
		// Only the first entry's race map is checked; an empty map there is treated as no scores
		// at all.
		Map<Race, Score> scoreSet = seriesScores.get(0).getSeriesScores();
		if(scoreSet == null || scoreSet.size() == 0) {
			throw new ActionException(Messages.getString("ExportSeriesScoreWithDetailsAction.error.no_series_scores_available"));	
		}
		
		try {
			SeriesGameScoreWithDetailsListBuilder builder = new SeriesGameScoreWithDetailsListBuilder(fileName);
			builder.setData(seriesScores);			
			builder.build();
		} catch (Exception e) {
			e.printStackTrace();
			throw new ActionException(e);		
		}
	}
	
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
