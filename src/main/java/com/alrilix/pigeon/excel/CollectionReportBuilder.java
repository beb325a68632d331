/*
 * Fills a bundled .xls template with a pigeon collection list. The constructor opens a template
 * chosen by the default locale's country and binds a writable copy to the output file. setData
 * stores the header and its row list in static fields, and build writes the title cells, one row
 * per item, and a footer, then writes and closes the copy. Calls must go constructor, setData,
 * build; because all state is static, a second builder replaces the first one's workbook and data.
 * Under a CN locale, columns from 8 on show active race items with check marks and per-column
 * totals.
 */
package com.alrilix.pigeon.excel;

import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.entity.RaceItem;
import com.alrilix.pigeon.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import jxl.CellType;
import jxl.Workbook;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.read.biff.BiffException;
import jxl.write.Label;
import jxl.write.WritableCell;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

public class CollectionReportBuilder {

	/**
	 * Static, so shared by every instance: workbook is the template read by the constructor, and
	 * copy is the output that build fills, writes and closes.
	 */
	static Workbook workbook;
	static WritableWorkbook copy;
	static CollectionReportHeader data;
	static ArrayList<CollectionReportItem> recs;
	/**
	 * The row being written; after the loop it still holds the last row, whose flag string length
	 * decides how many totals the footer writes.
	 */
	static CollectionReportItem rec;

	/**
	 * Non-static inner class, so it is created through a builder instance (builder.new
	 * CollectionReportHeader()); build reads getRaceItems().size() outside any try, so raceItems
	 * must be set even when the locale is not CN.
	 */
	public class CollectionReportHeader // 报表头结构
	{
		final String SheetTypeName = "集鸽清单";
		String UnitName;
		String TotalNumber; // 本次赛鸽数
		String PubDate;
		String RaceName;
		String raceNumber;
		ArrayList<CollectionReportItem> arr = new ArrayList<CollectionReportItem>();
		private List<RaceItem> raceItems;

		public String getSheetTypeName() {
			return this.SheetTypeName;
		}

		public String getRaceNumber() {
			return raceNumber;
		}

		public void setRaceNumber(String raceNumber) {
			this.raceNumber = raceNumber;
		}

		public String getUnitName() {
			return UnitName;
		}

		public void setUnitName(String unitName) {
			UnitName = unitName;
		}

		public String getTotalNumber() {
			return TotalNumber;
		}

		public void setTotalNumber(String totalNumber) {
			TotalNumber = totalNumber;
		}

		public String getPubDate() {
			return PubDate;
		}

		public void setPubDate(String pubDate) {
			PubDate = pubDate;
		}

		public String getRaceName() {
			return RaceName;
		}

		public void setRaceName(String raceName) {
			RaceName = raceName;
		}

		public ArrayList<CollectionReportItem> getArr() {
			return arr;
		}

		public void setArr(ArrayList<CollectionReportItem> arr) {
			this.arr = arr;
		}

		public void setRaceItems(List<RaceItem> raceItems) {
			this.raceItems = raceItems;

		}

		public List<RaceItem> getRaceItems() {
			return this.raceItems;
		}

	}

	/**
	 * One report row; setMemberNo fills the value read back by getPigeonHomeid, and setCollectTime
	 * fills the one read by getSignDate.
	 */
	public class CollectionReportItem { // 报表行结构
		String PigeonHomeid; // 会员号
		String UserName; // 会员名
		String RingNumber; // 足环号
		String SignDate; // 集鸽时间
		String Gender;// 性别
		String EyeSign;// 眼沙
		String FeaterColor; // 毛色

		public String getPigeonHomeid() {
			return PigeonHomeid;
		}

		public void setMemberNo(String pigeonHomeid) {
			PigeonHomeid = pigeonHomeid;
		}

		public String getUserName() {
			return UserName;
		}

		public void setMemberName(String userName) {
			UserName = userName;
		}

		public String getRingNumber() {
			return RingNumber;
		}

		public void setRingNumber(String ringNumber) {
			RingNumber = ringNumber;
		}

		public String getSignDate() {
			return SignDate;
		}

		public void setCollectTime(String signDate) {
			SignDate = signDate;
		}

		public String getGender() {
			return Gender;
		}

		public void setGender(String gender) {
			Gender = gender;
		}

		public String getEyeSign() {
			return EyeSign;
		}

		public void setEyeSign(String eyeShape) {
			EyeSign = eyeShape;
		}

		public String getFeatherColor() {
			return FeaterColor;
		}

		public void setFeaterColor(String featerColor) {
			FeaterColor = featerColor;
		}

		public int getSeq() {
			return seq;
		}

		public void setSeq(int seq) {
			this.seq = seq;
		}

		private int seq;

		public void setRaceItems(String raceItems) {
			this.raceItems = raceItems;
		}

		public String getRaceItems() {
			return raceItems;
		}

		/**
		 * Flag string where character k goes to column 8 + k, the same columns where build lists
		 * active race items in sequence order; only '1' counts as set.
		 */
		private String raceItems;

	}

	public CollectionReportBuilder(String OutFileName) throws IOException,
			BiffException {
		// Template choice depends only on the default locale's country; CN uses its own template
		// and every other country uses the RO template, matching the non-CN layout in build.
		if ("CN".equals(Locale.getDefault().getCountry()))
			workbook = Workbook.getWorkbook(getClass().getResourceAsStream(
					"collections.xls"));
		else
			workbook = Workbook.getWorkbook(getClass().getResourceAsStream(
					"collections_RO.xls"));
		// The copy starts with the template's content; nothing reaches the output file until build
		// calls write.
		copy = Workbook.createWorkbook(new File(OutFileName), workbook);
	}

	// 传参数入口
	public void setData(CollectionReportHeader data) {
		CollectionReportBuilder.data = data;
		// recs is the header's own list object, not a copy, so rows added through getArr after
		// this call are still written.
		CollectionReportBuilder.recs = data.getArr();
	}

	// 构建报表
	public void build() {
		// Rows 0 to 2 are the title; item i goes to sheet row i + 3, and race names go on row 2.
		int HEADER_LEN = 3; // 表头占用的行数
		WritableSheet sheet = copy.getSheet(0);
		// 报表头各栏赋值
		WritableCell cell = (WritableCell) sheet.getWritableCell(0, 0);
		if (cell.getType() == CellType.LABEL) {
			Label l = (Label) cell;
			l.setString(data.getRaceName()); // 赛次名
		}
		((Label) cell).setString(data.getRaceName());
		// Row 1, column 0 gets the localized total prefix plus the count; the cast needs this
		// template cell to be a label.
		cell = (WritableCell) sheet.getWritableCell(0, 1);
		((Label) cell).setString(Messages
				.getString("report_text_racing_pigeon_tatal")
				+ data.getTotalNumber());
		try {

			Label lb = new Label(6, 1, Messages
					.getString("report_text_racing_no")
					+ data.getRaceNumber()); // 场次（或圈次名）
			sheet.addCell(lb);
			if ("CN".equals(Locale.getDefault().getCountry())) {
				// Sorts the caller's list in place by ascending sequence, e.g. sequences 3, 1, 2
				// become 1, 2, 3.
				Collections.sort(data.getRaceItems(),
						new Comparator<RaceItem>() {
							@Override
							public int compare(RaceItem o1, RaceItem o2) {
								return o1.getSequence() - o2.getSequence();
							}
						});
				// index counts only active items, so inactive ones leave no gap: active, inactive,
				// active fill columns 8 and 9.
				int index = 0;
				for (int i = 0; i < data.getRaceItems().size(); i++) {
					if (data.getRaceItems().get(i).getActive()) {
						lb = new Label(8 + index, HEADER_LEN - 1, data
								.getRaceItems().get(i).getName());
						sheet.addCell(lb);
						index++;
					}
				}
			}

		} catch (RowsExceededException e) {
			e.printStackTrace();
		} catch (WriteException e) {
			e.printStackTrace();
		}
		// Sized by all race items, active or not, and indexed by flag position k.
		int[] totals = new int[data.getRaceItems().size()];

		try {
			int len = recs.size();

			WritableCellFormat underLine = new WritableCellFormat();
			underLine.setBorder(Border.BOTTOM, BorderLineStyle.THIN);
			WritableCellFormat none = new WritableCellFormat();
			none.setBorder(Border.NONE, BorderLineStyle.NONE);
			WritableCellFormat style = null;
			for (int i = 0; i < len; i++) {
				rec = recs.get(i);

				// Only the last item row gets a thin bottom border; with 3 items, sheet row 5 is
				// underlined.
				if (i == len - 1) {
					style = underLine;
				} else {
					style = none;
				}
				Label label = new Label(0, i + HEADER_LEN, (i + 1) + "", style);
				sheet.addCell(label);
				label = new Label(1, i + HEADER_LEN, rec.getPigeonHomeid(),
						style);
				sheet.addCell(label);
				label = new Label(2, i + HEADER_LEN, rec.getUserName(), style);
				sheet.addCell(label);
				label = new Label(3, i + HEADER_LEN,
						Util.formatRingNo(rec.getRingNumber()), style);
				sheet.addCell(label);
				label = new Label(4, i + HEADER_LEN, rec.getSignDate(), style);
				sheet.addCell(label);
				label = new Label(5, i + HEADER_LEN, rec.getGender(), style);
				sheet.addCell(label);
				label = new Label(6, i + HEADER_LEN, rec.getEyeSign(), style);
				sheet.addCell(label);
				label = new Label(7, i + HEADER_LEN, rec.getFeatherColor(),
						style);
				sheet.addCell(label);
				if ("CN".equals(Locale.getDefault().getCountry())) {
					for (int k = 0; k < rec.getRaceItems().length(); k++) {
						String mark = rec.getRaceItems().charAt(k) == '1' ? "√"
								: "";
						label = new Label(8 + k, i + HEADER_LEN, mark, style);
						sheet.addCell(label);
						// Counts the same '1' that put a check mark in this column.
						if (rec.getRaceItems().charAt(k) == '1')
							totals[k]++;
					}
				}
			}

			// 报表尾行：各项合计、打印日期、单位名
			if ("CN".equals(Locale.getDefault().getCountry())) {
				// Totals sit one blank row below the items: with 4 items on rows 3 to 6, totals go
				// on row 8 and the print date and unit name on row 9.
				for (int k = 0; k < rec.getRaceItems().length(); k++) {
					String mark = totals[k] + "";
					Label label = new Label(8 + k, recs.size() + HEADER_LEN + 1,
							mark, style);
					sheet.addCell(label);
				}
				Label label = new Label(0, recs.size() + HEADER_LEN + 2,
						Messages.getString("report_text_print_date")
								+ data.getPubDate());
				sheet.addCell(label);

				label = new Label(5, recs.size() + HEADER_LEN + 2,
						data.getUnitName());
				sheet.addCell(label);
			} else {
				// Without a totals row the footer moves up, so 4 items put the print date and unit
				// name on row 8.
				Label label = new Label(0, recs.size() + HEADER_LEN + 1,
						Messages.getString("report_text_print_date")
								+ data.getPubDate());
				sheet.addCell(label);

				label = new Label(5, recs.size() + HEADER_LEN + 1,
						data.getUnitName());
				sheet.addCell(label);
			}

		} catch (Exception e) {
			// An error here is only printed; the rows written so far are still saved below.
			e.printStackTrace();
		}

		try {
			// write must come before close; close releases the output file.
			copy.write();
			copy.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
