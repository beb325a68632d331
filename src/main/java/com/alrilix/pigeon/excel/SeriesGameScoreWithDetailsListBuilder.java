/*
 * Writes one spreadsheet sheet ranking the qualified pigeons of a series race. The constructor
 * opens the output file, setData supplies the scores, and build must come last: it adds the
 * header, one row per qualified pigeon and a footer, then writes and closes the workbook. Each row
 * has the pigeon and member details and one speed column. Then, for each race in departure order,
 * the row gets that race's speed and rank. Race columns come from the first score's race map, so
 * every score is expected to cover the same races.
 */
package com.alrilix.pigeon.excel;

import com.alrilix.pigeon.Config;
import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.Pigeon;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.Score;
import com.alrilix.pigeon.service.local.SeriesGameScore;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * Builds score details list for series game.
 *
 */
public class SeriesGameScoreWithDetailsListBuilder {
	
	/**
	 * The field is static, so each new builder replaces the workbook that build() on any instance
	 * writes to.
	 */
	private static WritableWorkbook workbook;
		
	private List<SeriesGameScore> seriesScores; 
	
	private String[] memberTableHeader = {
		Messages.getString("SeriesGameScoreListBuilder.header.seq"), 			//$NON-NLS-1$					
		Messages.getString("SeriesGameScoreListBuilder.header.member_no"),			//$NON-NLS-1$
		Messages.getString("SeriesGameScoreListBuilder.header.member_name"),			//$NON-NLS-1$
		Messages.getString("SeriesGameScoreListBuilder.header.ring_no"),					//$NON-NLS-1$
		Messages.getString("SeriesGameScoreListBuilder.header.gender"),				//$NON-NLS-1$
		Messages.getString("SeriesGameScoreListBuilder.header.iris"),					//$NON-NLS-1$
		Messages.getString("SeriesGameScoreListBuilder.header.color"),				//$NON-NLS-1$
		Messages.getString("SeriesGameScoreListBuilder.header.total_speed"),				//$NON-NLS-1$
	};

	/**
	 * Creates the workbook file at fileName; nothing is written into it until build() finishes.
	 */
	public SeriesGameScoreWithDetailsListBuilder(String fileName) throws IOException {
		workbook = Workbook.createWorkbook(new File(fileName));		
	}	
	
	/**
	 * The list must hold at least one element before build(), which reads element 0 to find the
	 * races.
	 */
	public void setData(List<SeriesGameScore> seriesScores) {		
		this.seriesScores = seriesScores;		
	} 
	
	/**
	 * Build excel sheet. 
	 */
	public void build() {	 		
		// Counts every header column so the footer line spans the full table width.
		int numOfCol = 0;	
		WritableSheet pigeonSheet = workbook.createSheet(Messages.getString("SeriesGameScoreListBuilder.text.Pigeons"), 0); //$NON-NLS-1$
		
		try {
			WritableCellFormat headerRowStyle = new WritableCellFormat();
			headerRowStyle.setBorder(Border.BOTTOM, BorderLineStyle.DOUBLE);
			
			WritableCellFormat bottomLine = new WritableCellFormat();
			bottomLine.setBorder(Border.TOP, BorderLineStyle.THICK);	
			
			WritableCellFormat numberFormat = new WritableCellFormat();
			numberFormat.setAlignment(Alignment.RIGHT);
			
			// Header
			for (int i = 0; i < memberTableHeader.length; i ++) {
				Label label = new Label(i, 0, memberTableHeader[i], headerRowStyle);
				pigeonSheet.addCell(label);
				numOfCol += 1;
			}
			
			List<Race> races = Arrays.asList(seriesScores.get(0).getSeriesScores().keySet().toArray(new Race[seriesScores.get(0).getSeriesScores().keySet().size()]));
			// diff is t2 - t1, so when o1 departed earlier the result is -1 and races sort
			// earliest first. A null race counts as time 0 and sorts to the front.
			Collections.sort(races, new Comparator<Race>() {

				@Override
				public int compare(Race o1, Race o2) {
					long t1 = (o1 == null)?0:o1.getDepartureTime().getTimeInMillis();
					long t2 = (o2 == null)?0:o2.getDepartureTime().getTimeInMillis();
					long diff = t2-t1;
					return diff==0? 0 : (diff>0?-1:1);
				}			
			});
			for (int i = 0; i < races.size(); i ++) {
				// Each race takes two columns after the 8 fixed ones: with i = 1, speed goes in
				// column 10 and rank in 11. The header text gets the race's ordinal (i+1) and its
				// race number.
				Label label = new Label(memberTableHeader.length + i*2, 0, String.format(Messages.getString("SeriesGameScoreWithDetailsListBuilder.col_speed"),(i+1),races.get(i).getNumber()), headerRowStyle);
				pigeonSheet.addCell(label);
				pigeonSheet.setColumnView(i, 32);
				
				label = new Label(memberTableHeader.length + i*2+1, 0, String.format(Messages.getString("SeriesGameScoreWithDetailsListBuilder.col_rank"),(i+1),races.get(i).getNumber()), headerRowStyle);
				pigeonSheet.addCell(label);
				pigeonSheet.setColumnView(i, 32);
				
				numOfCol += 2;
			}
			
			Label label = null;
			// index counts only rows actually written, so skipped pigeons leave no gaps and row
			// index+1 sits just below the header.
			int index = 0;
			
			for (SeriesGameScore seriesScore : seriesScores) {
				SeriesGameScore m = (SeriesGameScore) seriesScore;
				
				if (!m.isQualified()) {
					continue;
				}
				
				int col = 0;			
				Pigeon p = m.getPigeon();
				// Looks up the member for each pigeon; when none is found, the member number and
				// name cells are left empty.
				Member member = ServiceFactory.getService().getMember(p.getMemberId());
			
				label = new Label(col++, index + 1, index + 1 + ""); //$NON-NLS-1$
				pigeonSheet.addCell(label);
	
				label = new Label(col++, index + 1, member==null?"":member.getNumber()); //$NON-NLS-1$
				pigeonSheet.addCell(label);
				
				label = new Label(col++, index + 1, member==null?"":member.getName());				 //$NON-NLS-1$
				pigeonSheet.addCell(label);
			
				label = new Label(col++, index + 1, p.getRingNumber());
				pigeonSheet.addCell(label);
				
				label = new Label(col++, index + 1, p.getGender()==null? "" : p.getGender().toString()); //$NON-NLS-1$				
				pigeonSheet.addCell(label);
				
				label = new Label(col++, index + 1, p.getIris()==null? "" : p.getIris().toString()); //$NON-NLS-1$
				pigeonSheet.addCell(label);
			
				label = new Label(col++, index + 1, p.getColor()==null? "" : p.getColor().toString()); //$NON-NLS-1$
				pigeonSheet.addCell(label);
				
				// The configured score type decides whether this column shows the average speed or
				// the total speed.
				if (Config.getInstance().getSeriesRaceScoreType() == Config.SERIES_RACE_SCORE_TYPE_AVERAGE) {
					label = new Label(col++, index + 1, String.format("%8.4f", m.getAverageSpeed())); //$NON-NLS-1$
					pigeonSheet.addCell(label);
				} else {
					label = new Label(col++, index + 1, String.format("%8.4f", m.getTotalSpeed())); //$NON-NLS-1$
					pigeonSheet.addCell(label);
				}
				
				for (Race race : races) {
					Score score = m.getSeriesScores().get(race);
					// A missing score writes nothing but still advances col past this race's
					// two columns, so later races stay under their own headers.
					if (score == null) {
						col += 2;
					} else {
						label = new Label(col++, index + 1, String.format("%8.4f", score.getSpeed()), numberFormat);  //$NON-NLS-1$
						pigeonSheet.addCell(label);					
						
						label = new Label(col++, index + 1, String.format("%d", score.getRank()), numberFormat);
						pigeonSheet.addCell(label);		
					}
				}
			
				index++;
			}
			
			// The footer sits on the row after the last pigeon, with a thick top border across all
			// columns and the club name in the first cell.
			for (int x = 0; x < numOfCol; x ++) {
				label = new Label(x, index + 1, x==0? Context.getClubName():"", bottomLine); //$NON-NLS-1$
				pigeonSheet.addCell(label);
			}
		
			// Any failure in writing, closing or building is only printed, so the caller gets no
			// exception and may be left with a partial file.
			Util.sheetAutoFitColumns(pigeonSheet);
			try {
				workbook.write();
				workbook.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
					
		} catch (Exception e) {	
			
			e.printStackTrace();	
		}
	}

}
