/*
 * Writes the series game scores from the service to an Excel file through the series score list
 * builder; setFileName must be called first.
 */
package com.alrilix.pigeon.action;

import com.alrilix.pigeon.excel.SeriesGameScoreListBuilder;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.SeriesGameScore;
import com.alrilix.pigeon.service.local.ServiceFactory;

import java.util.List;

public class ExportSeriesScoreAction implements IAction {
	private IDataService service = ServiceFactory.getService();
	private String fileName;
	/* (non-Javadoc)
	 * @see com.alrilix.pigeon.action.IAction#perform()
	 */
	@Override
	public void perform() throws ActionException {
	    // The fetch sits outside the try block, so only failures from creating or running the
	    // builder are wrapped as ActionException.
	    List<SeriesGameScore> seriesScores = service.getSeriesGameScore();
		try {
			SeriesGameScoreListBuilder builder = new SeriesGameScoreListBuilder(fileName);
			builder.setData(seriesScores);
			builder.build();
		} catch (Exception e) {
			e.printStackTrace();
			throw new ActionException(e);
		}
		
	}

	/**
	 * @param fileName the fileName to set
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
