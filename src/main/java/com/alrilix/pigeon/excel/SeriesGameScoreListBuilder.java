/*
 * Writes the qualified pigeons of a series race to a one-sheet Excel workbook using the jxl
 * library. The caller constructs the builder with the target file, passes the scores to setData,
 * and then calls build. build writes a header row, one row per qualified score and a club-name
 * footer row, then writes and closes the workbook.
 */
package com.alrilix.pigeon.excel;

import com.alrilix.pigeon.Config;
import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.Pigeon;
import com.alrilix.pigeon.service.local.SeriesGameScore;
import com.alrilix.pigeon.service.local.ServiceFactory;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

import jxl.Workbook;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

public class SeriesGameScoreListBuilder {
	/**
	 * This field is static, so all instances share one workbook, and constructing a second builder
	 * replaces the workbook an earlier builder would have written. build closes it at the end.
	 */
	static WritableWorkbook workbook;
	/**
	 * The pattern has no required integer digit and four fixed decimals, so 1234.5 becomes
	 * "1234.5000" and 0.5 becomes ".5000".
	 */
	static NumberFormat nf = new DecimalFormat("#####.0000");
	private List<SeriesGameScore> seriesScores;

	/**
	 * Column titles in column order. The row loop in build writes cells in the same order, so a
	 * new column has to be added here, in colWidthMember and in that loop together.
	 */
	private String[] memberTableHeader = {
		Messages.getString("SeriesGameScoreListBuilder.header.seq"),
		Messages.getString("SeriesGameScoreListBuilder.header.ring_no"), 
		Messages.getString("SeriesGameScoreListBuilder.header.total_speed"),
		Messages.getString("SeriesGameScoreListBuilder.header.gender"),
		Messages.getString("SeriesGameScoreListBuilder.header.iris"),
		Messages.getString("SeriesGameScoreListBuilder.header.color"),
		Messages.getString("SeriesGameScoreListBuilder.header.member_no"),
		Messages.getString("SeriesGameScoreListBuilder.header.member_name")
	};

	/**
	 * Column widths in characters, parallel to memberTableHeader. build reads colWidthMember[i]
	 * for each header index, so this array must be at least as long as the header array.
	 */
	private int[] colWidthMember = {8, 20, 16, 10, 10, 10, 16, 16};
	
	/**
	 * Only creates the target file's workbook; no sheet or cell exists until build runs.
	 */
	public SeriesGameScoreListBuilder(String fileName) throws IOException {
		workbook = Workbook.createWorkbook(new File(fileName));
	}
	
	/**
	 * Must be called before build. A null list makes build fail at size(), and that failure is
	 * caught and printed.
	 */
	public void setData(List<SeriesGameScore> seriesScores) {
		this.seriesScores = seriesScores;
	}
	
	public void build() {
		WritableSheet pigeonSheet = workbook.createSheet(Messages.getString("SeriesGameScoreListBuilder.text.Pigeons"), 0);
		
        try {
			int len = seriesScores.size();
			WritableCellFormat headerRowStyle = new WritableCellFormat();
			headerRowStyle.setBorder(Border.BOTTOM, BorderLineStyle.DOUBLE);
			WritableCellFormat bottomLine = new WritableCellFormat();
			bottomLine.setBorder(Border.TOP, BorderLineStyle.THICK);

			String[] memberTableHeader = this.memberTableHeader;
			int[] colWidthMember = this.colWidthMember;
			int col;
			Label label;
			// Row 0 holds the titles with a double bottom border, and each column's width is set
			// in the same pass.
			for (int i = 0; i < memberTableHeader.length; i++) {
				label = new Label(i, 0, memberTableHeader[i], headerRowStyle);
				pigeonSheet.addCell(label);
				pigeonSheet.setColumnView(i, colWidthMember[i]);
			}
			// index counts only the rows actually written, so skipped scores leave no gap. For
			// scores qualified, unqualified, qualified, rows 1 and 2 get seq "1" and "2", and the
			// footer lands on row 3.
			int index = 0;
			for (int i = 0; i < len; i++) {
				SeriesGameScore m = seriesScores.get(i);
				if(!m.isQualified()) {
					continue;
				}
				col = 0;
				Pigeon p = m.getPigeon();
				// The owner is looked up once per row. A null result leaves both member columns
				// empty instead of failing.
				Member member = ServiceFactory.getService().getMember(p.getMemberId());

				// Seq.
				label = new Label(col++, index + 1, "" + (index + 1));
				pigeonSheet.addCell(label);
				// Ring number.
				label = new Label(col++, index + 1, p.getRingNumber());
				pigeonSheet.addCell(label);
				// Total speed.
				if(Config.getInstance().getSeriesRaceScoreType()==Config.SERIES_RACE_SCORE_TYPE_AVERAGE) {
					label = new Label(col++, index + 1, nf.format(m.getAverageSpeed()));
					pigeonSheet.addCell(label);
				} else {
					label = new Label(col++, index + 1, nf.format(m.getTotalSpeed()));
					pigeonSheet.addCell(label);
				}
				// Gender.
				label = new Label(col++, index + 1, p.getGender()==null?"":p.getGender().toString());
				pigeonSheet.addCell(label);
				// Iris.
				label = new Label(col++, index + 1, p.getIris()==null?"":p.getIris().toString());
				pigeonSheet.addCell(label);
				// Color.
				label = new Label(col++, index + 1, p.getColor()==null?"":p.getColor().toString());
				pigeonSheet.addCell(label);
				// Member number.
				label = new Label(col++, index + 1, member==null?"":member.getNumber());
				pigeonSheet.addCell(label);
				// Member name.
				label = new Label(col++, index + 1, member==null?"":member.getName());
				pigeonSheet.addCell(label);
				
				index ++;
			}
			// The footer row goes directly below the last data row, with a thick top border across
			// every column and the club name in column 0 only.
			for (int i = 0; i < colWidthMember.length; i ++) {
				label = new Label(i, index + 1, i==0?Context.getClubName():"", bottomLine);
				pigeonSheet.addCell(label);
			}

			// write must come before close. Any failure here or above is only printed, so build
			// never throws and can leave the file missing or incomplete.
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
