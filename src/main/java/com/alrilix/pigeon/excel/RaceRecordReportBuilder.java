/*
 * Writes race results to an Excel workbook through the JXL library, with one sheet for each active
 * race item. A caller constructs it with an output path, then calls setRace and setHomedPigeons,
 * then build, which may run once because it closes the workbook. build loads the race's items from
 * the data service and sorts them by sequence. For each active item it fills a RaceRecordHeader
 * with RaceRecordItem rows, then draws the title and info rows, the column titles at row 4, the
 * body from row 5 and a footer. The header and recs fields are shared state: each create method
 * replaces them before the draw methods read them. The column layout depends on whether the race
 * is time based and whether the client country is "RO".
 */
package com.alrilix.pigeon.excel;

import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RaceItem;
import com.alrilix.pigeon.entity.Score;
import com.alrilix.pigeon.entity.Xtude;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.CodecHelper;
import com.alrilix.pigeon.util.Util;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.read.biff.BiffException;
import jxl.write.Font;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

public class RaceRecordReportBuilder {

	/**
	 * Created in the constructor; build writes and closes it, so later calls to build cannot reuse
	 * it.
	 */
	private WritableWorkbook book;
	/**
	 * Replaced for each sheet by the create methods; drawTeamRaceHeader reads it.
	 */
	private RaceRecordHeader header;
	/**
	 * Same list as header.getArr(), kept in step by setRaceRecords; drawTeamRaceBody iterates it.
	 */
	private ArrayList<RaceRecordItem> recs;
	/**
	 * Must be set before build: a null race throws NullPointerException at race.getId(), which the
	 * DataAccessException catch does not handle.
	 */
	private Race race;
	private List<Score> pigeons;
	/**
	 * Used for the publish date, departure time, home time and adjusted home time, all rendered as
	 * text cells.
	 */
	private SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Always prints four decimals, e.g. 123.4 becomes "123.4000", for speed and distance.
	 */
	private NumberFormat nf = new DecimalFormat("#######.0000");

	private IDataService service = ServiceFactory.getService();
	
	/**
	 * Eleven column titles whose positions match the body columns 0 to 10 of a speed-based sheet;
	 * the last, chip ring, is dropped unless the country is "RO".
	 */
	private static final String[] colNmaesSpeedBased = {
		Messages.getString("RaceRecordReportBuilder.table.header.seq"),
		Messages.getString("RaceRecordReportBuilder.table.header.loft_no"),
		Messages.getString("RaceRecordReportBuilder.table.header.owner_name"),
		Messages.getString("RaceRecordReportBuilder.table.header.ring_no"),
		Messages.getString("RaceRecordReportBuilder.table.header.pigeon_gender"),
		Messages.getString("RaceRecordReportBuilder.table.header.pigeon_iris"),
		Messages.getString("RaceRecordReportBuilder.table.header.pigeon_color"),
		Messages.getString("RaceRecordReportBuilder.table.header.home_time"),
		Messages.getString("RaceRecordReportBuilder.table.header.distance"),
		Messages.getString("RaceRecordReportBuilder.table.header.speed"),
		Messages.getString("RaceRecordReportBuilder.table.header.chipring")
	};

	/**
	 * Twelve titles: adjusted time is inserted at index 8, which shifts distance, speed and chip
	 * ring to 9, 10 and 11 in the body.
	 */
	private static final String[] colNmaesTimeBased = {
		Messages.getString("RaceRecordReportBuilder.table.header.seq"),
		Messages.getString("RaceRecordReportBuilder.table.header.loft_no"),
		Messages.getString("RaceRecordReportBuilder.table.header.owner_name"),
		Messages.getString("RaceRecordReportBuilder.table.header.ring_no"),
		Messages.getString("RaceRecordReportBuilder.table.header.pigeon_gender"),
		Messages.getString("RaceRecordReportBuilder.table.header.pigeon_iris"),
		Messages.getString("RaceRecordReportBuilder.table.header.pigeon_color"),
		Messages.getString("RaceRecordReportBuilder.table.header.home_time"),
		Messages.getString("RaceRecordReportBuilder.table.header.adjusted_time"),
		Messages.getString("RaceRecordReportBuilder.table.header.distance"),
		Messages.getString("RaceRecordReportBuilder.table.header.speed"),
		Messages.getString("RaceRecordReportBuilder.table.header.chipring")
	};

	/**
	 * Column widths in JXL character units; they must stay as long as colNmaesSpeedBased because
	 * the loops index both arrays with the same i.
	 */
	private static final int[] colWidthMemberSpeedBased = {
			12, 12, 12, 16, 8, 8, 8, 20, 12, 12, 12
	};

	/**
	 * Same rule as above, index-aligned with colNmaesTimeBased; the extra 20 is the adjusted time
	 * column.
	 */
	private static final int[] colWidthMemberTimeBased = {
			12, 12, 12, 16, 8, 8, 8, 20, 20, 12, 12, 12
	};

	/**
	 * Only binds the workbook to the file; nothing reaches disk until build calls write.
	 */
	public RaceRecordReportBuilder(String OutFileName) throws IOException, BiffException {
		book = Workbook.createWorkbook(new File(OutFileName));
	}

	public void setRaceRecords(RaceRecordHeader data) {
		this.header = data;
		// Aliases the header's row list, so later changes to that list show up in the body
		// drawing.
		this.recs = data.getArr();
	}

	public void build() {

		// Starts empty so that when the data service fails, the loop draws no sheets and the
		// workbook is still written and closed.
		List<RaceItem> raceItems = new ArrayList<RaceItem>();
		try {
			 raceItems = service.getRaceItems(this.race.getId());
			 // make raceItem sorted by Sequence asc
			 Collections.sort(raceItems, new Comparator<RaceItem>() {
				@Override
				public int compare(RaceItem o1, RaceItem o2) {
					if (o1.getSequence() > o2.getSequence()) {
						return 1;
					} else if (o1.getSequence() < o2.getSequence()) {
						return -1;
					} else {
						return 0;
					}
				}
			 });
		} catch (DataAccessException e) {
			e.printStackTrace();
		}


		// Counts only active items so sheets fill positions 0, 1, 2 without gaps; e.g. items 1
		// active, 2 inactive, 3 active give sheets at 0 and 1.
		int index = 0;
		for (RaceItem item: raceItems) {
			if (! item.getActive()) {
				continue; //skip this raceItem
			}

			WritableSheet sheet = book.createSheet(item.getName(), index);

			// Sequence 1 lists every score; any other sequence lists only the scores whose encoded
			// race items contain it. Both cases then share the same three draw calls, so the draw
			// methods must come after the create call that resets header and recs.
			if(item.getSequence() == 1) { //TEAM
				header = createTeamRaceData();
				drawTeamRaceHeader(sheet);
				drawTeamRaceBody(sheet);
				drawFooter(sheet);
			} else {//INDV.
				header = createIndeviduleRaceData(item);
				drawTeamRaceHeader(sheet);
				drawTeamRaceBody(sheet);
				drawFooter(sheet);
			}

			index++;
		}

		// Any failure while writing or closing is printed and swallowed, so the caller gets no
		// signal that the file may be incomplete.
		try {
			book.write();
			book.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Places record i on row i+5, below the title at row 0, the info rows 1 to 3 and the column
	 * titles at row 4; e.g. the first record lands on row 5. Columns follow the layout of the
	 * matching title array. An exception stops the remaining rows of this sheet only, and build
	 * carries on with the next sheet.
	 */
	private void drawTeamRaceBody(WritableSheet sheet) {
		try {
			for(int i = 0; i < recs.size(); i++) {
				RaceRecordItem rec = recs.get(i);
				Label label= new Label(0, i+5, rec.getNo());
				sheet.addCell(label);
				label= new Label(1, i+5, rec.getMemberNumber());
				sheet.addCell(label);
				label= new Label(2, i+5, rec.getMemberName());
				sheet.addCell(label);
				label= new Label(3, i+5, Util.formatRingNo(rec.getRingNumber()));
				sheet.addCell(label);
				label= new Label(4, i+5, rec.getGender());
				sheet.addCell(label);
				label= new Label(5, i+5, rec.getEyeShape());
				sheet.addCell(label);
				label= new Label(6, i+5, rec.getFeatherColor());
				sheet.addCell(label);
				label= new Label(7, i+5, rec.getBackTime());
				sheet.addCell(label);

				// Speed-based layout: distance 8, speed 9, and chip ring 10 only for "RO",
				// matching the title count in drawTeamRaceHeader.
				if (! race.getTimeBasedScore()) {
					label= new Label(8, i+5, rec.getDistance());
					sheet.addCell(label);
					label= new Label(9, i+5, rec.getSpeed());
					sheet.addCell(label);
					if ("RO".equals(Context.getClientCountry())) {
						label= new Label(10, i+5, rec.getChipRing());
						sheet.addCell(label);
					}
				} else { //Time based
					label= new Label(8, i+5, rec.getAdjustedHomeTime());
					sheet.addCell(label);
					label= new Label(9, i+5, rec.getDistance());
					sheet.addCell(label);
					label= new Label(10, i+5, rec.getSpeed());
					sheet.addCell(label);
					if ("RO".equals(Context.getClientCountry())) {
						label= new Label(11, i+5, rec.getChipRing());
						sheet.addCell(label);
					}
				}

			}

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Fills the info rows 1 to 3 with values from header, each passed through a message template
	 * via String.format. Header fields left null print as "null" this way. Row 4 gets the column
	 * titles with a thick top and double bottom border, and each column gets its width. Row 0 gets
	 * the race name in centred 16-point Tahoma.
	 */
	private void drawTeamRaceHeader(WritableSheet sheet) {
		try {
			Label label = new Label(0, 1, String.format(Messages.getString("RaceRecordReportBuilder.5"), header.getRaceAddr()));
			sheet.addCell(label);
			label = new Label(2, 1, String.format(Messages.getString("RaceRecordReportBuilder.6"), header.getWeather()));
			sheet.addCell(label);
			label = new Label(7, 1, String.format(Messages.getString("RaceRecordReportBuilder.7"), header.getRaceBeginDate()));
			sheet.addCell(label);
			label = new Label(0, 2, String.format(Messages.getString("RaceRecordReportBuilder.8"), header.getLongitude_D()));
			sheet.addCell(label);
			label = new Label(1, 2, String.format(Messages.getString("RaceRecordReportBuilder.9"), header.getLongitude_F()));
			sheet.addCell(label);
			label = new Label(2, 2, String.format(Messages.getString("RaceRecordReportBuilder.10"), header.getLongitude_M()));
			sheet.addCell(label);
			label = new Label(0, 3, String.format(Messages.getString("RaceRecordReportBuilder.11"), header.getLatitude_D()));
			sheet.addCell(label);
			label = new Label(1, 3, String.format(Messages.getString("RaceRecordReportBuilder.12"), header.getLatitude_F()));
			sheet.addCell(label);
			label = new Label(2, 3, String.format(Messages.getString("RaceRecordReportBuilder.13"), header.getLatitude_M()));
			sheet.addCell(label);
			label = new Label(4, 2, String.format(Messages.getString("RaceRecordReportBuilder.14"), header.getWindDir()));
			sheet.addCell(label);
			label = new Label(4, 3, String.format(Messages.getString("RaceRecordReportBuilder.15"), header.getWindPower()));
			sheet.addCell(label);
			label = new Label(7, 2, String.format(Messages.getString("RaceRecordReportBuilder.16"), header.getRaceNumber()));
			sheet.addCell(label);
			label = new Label(7, 3, String.format(Messages.getString("RaceRecordReportBuilder.17"), header.getPubDate()));
			sheet.addCell(label);
			label = new Label(8, 2, String.format(Messages.getString("RaceRecordReportBuilder.18"), header.getAcceptNumber()));
			sheet.addCell(label);

			WritableCellFormat headerRowStyle = new WritableCellFormat();
			headerRowStyle.setBorder(Border.TOP, BorderLineStyle.THICK);
			headerRowStyle.setBorder(Border.BOTTOM, BorderLineStyle.DOUBLE);
			int numOfCols = 0;

			// Worked case: time based outside "RO" gives 12 - 1 = 11 title columns, indexes 0 to
			// 10, so the chip ring title is never drawn.
			if (race.getTimeBasedScore()) {
				numOfCols = colNmaesTimeBased.length;
				if (! "RO".equals(Context.getClientCountry())) {
					numOfCols--; // no chip ring column
				}
				for(int i = 0; i < numOfCols; i++) {
					label = new Label(i, 4, colNmaesTimeBased[i], headerRowStyle);
					sheet.addCell(label);
					sheet.setColumnView(i, colWidthMemberTimeBased[i]);
				}
			} else {
				numOfCols = colNmaesSpeedBased.length;
				if (! "RO".equals(Context.getClientCountry())) {
					numOfCols--; // no chip ring column
				}
				for(int i = 0; i < numOfCols; i++) {
					label = new Label(i, 4, colNmaesSpeedBased[i], headerRowStyle);
					sheet.addCell(label);
					sheet.setColumnView(i, colWidthMemberSpeedBased[i]);
				}
			}

			// The title cell always spans columns 0 to 9, whatever number of columns the table
			// has.
			sheet.mergeCells(0, 0, 9, 0);
			WritableCellFormat headerStyle = new WritableCellFormat();
			headerStyle.setAlignment(Alignment.CENTRE);
			Font font = new Font(WritableFont.TAHOMA, 16);
			headerStyle.setFont(font);
			label = new Label(0, 0, header.getRaceName(), headerStyle);
			sheet.addCell(label);
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Draws a thick top border across the table's columns on the first row after the body, with
	 * the club name in column 0. Column widths are set again with the same values as the header.
	 */
	private void drawFooter(WritableSheet sheet) {
		WritableCellFormat bottomLine = new WritableCellFormat();

		try {
			bottomLine.setBorder(Border.TOP, BorderLineStyle.THICK);
		} catch (WriteException e) {
			e.printStackTrace();
		}

		// getRows gives the number of rows in use, so the footer goes directly under the last
		// record; e.g. three records on rows 5 to 7 give 8. With no records it gives 5, so the
		// footer sits right under the column titles.
		int rows = sheet.getRows();
		int cols = 0;
		int numOfCols = 0;

		if (this.race.getTimeBasedScore()) { // Time based Race
			numOfCols = colNmaesTimeBased.length;
			if (! "RO".equals(Context.getClientCountry())) {
				numOfCols--; // no chip ring column
			}
			cols = numOfCols;
		} else { // Speed based Race
			numOfCols = colNmaesSpeedBased.length;
			if (! "RO".equals(Context.getClientCountry())) {
				numOfCols--; // no chip ring column
			}
			cols = numOfCols;
		}

		for (int j=0; j < cols; j++) {
			// Empty labels in the other columns exist only to carry the border, so the line spans
			// the whole table.
			Label label = new Label(j, rows, (j==0 ? Context.getClubName() : ""), bottomLine);

			try {
				sheet.addCell(label);
			} catch (RowsExceededException e) {
				e.printStackTrace();
			} catch (WriteException e) {
				e.printStackTrace();
			}

			if (this.race.getTimeBasedScore()) {
				sheet.setColumnView(j, RaceRecordReportBuilder.colWidthMemberTimeBased[j]);
			} else {
				sheet.setColumnView(j, RaceRecordReportBuilder.colWidthMemberSpeedBased[j]);

			}
		}
	}

	/**
	 * Builds the sheet data for the team item from every score in list order. It also installs the
	 * result through setRaceRecords, which the draw methods rely on.
	 */
	private RaceRecordHeader createTeamRaceData() {

		RaceRecordHeader header = new RaceRecordHeader();

		header.setUnitName(race.getName());
		// The publish date is the moment the report is built, not a race time.
		header.setPubDate(sd.format(Calendar.getInstance().getTime()));

		// The degree, minute and second getters of Xtude fill the _D, _F and _M header fields as
		// text.
		Xtude longitude = new Xtude(race.getLongitude(), 'E');
		header.setLongitude_D(longitude.getDegree() + "");
		header.setLongitude_F(longitude.getMinute() + "");
		header.setLongitude_M(longitude.getSecond() + "");

		Xtude latitude = new Xtude(race.getLatitude(), 'N');
		header.setLatitude_D(latitude.getDegree() + "");
		header.setLatitude_F(latitude.getMinute() + "");
		header.setLatitude_M(latitude.getSecond() + "");

		Calendar tm = race.getDepartureTime();
		// A race with no departure time shows an empty begin date rather than failing.
		header.setRaceBeginDate(tm == null ? "" : sd.format(tm.getTime())); // RaceBeginDate

		// Counts every score in the list, including absent and deleted ones.
		header.setRaceNumber(this.pigeons.size() + ""); // # of total entry
		header.setAcceptNumber(race.getNumberOfBonus() + "");
		header.setRaceAddr(race.getLocation_district() == null ? "" : race.getLocation_district());

		header.setRaceName(race.getName());
		header.setWeather(race.getWeather());
		header.setWindDir(race.getWindDirection());
		header.setWindPower(race.getWindPower());

		int length = pigeons.size();

		ArrayList<RaceRecordItem> items = new ArrayList<RaceRecordItem>();

		for (int i=0; i < length; i++) {
			RaceRecordItem rec = new RaceRecordItem();

			Score result = pigeons.get(i);

			// Only a homed, valid-time, not-deleted score gets a rank, speed and times. The rank
			// is its list position plus one, so absentees leave gaps; e.g. homed, absent, homed
			// are numbered "1", "", "3". getAdjustedHomeTime must be non-null on this path because
			// it is formatted unconditionally.
			if (result.isHomed() && result.isValidHomeTime() && ! result.getDeleted()) {
				rec.setNo(( i+1 ) + "");
				rec.setSpeed(nf.format(result.getSpeed()));
				rec.setBackTime(sd.format(result.getHomeTime().getTime()));
				rec.setAdjustedHomeTime(sd.format(result.getAdjustedHomeTime().getTime()));
			} else { // absent or removed pigeon
				rec.setNo("");
				rec.setSpeed("N/A");
				rec.setBackTime("N/A");
				rec.setAdjustedHomeTime("N/A");
			}

			rec.setMemberNumber(result.getMemberNumber());
			rec.setMemberName(result.getMemberName());
			rec.setRingNumber(result.getRingNumber());
			// Null gender, iris or colour become empty cells instead of throwing.
			rec.setGender(result.getGender() == null ? "" : result.getGender().toString());
			rec.setEyeShape(result.getIris() == null ? "" : result.getIris().toString());
			rec.setFeatherColor(result.getColor() == null ? "" : result.getColor().toString());
			// Distance is formatted for absent and removed pigeons too, so it is never "N/A".
			rec.setDistance(nf.format(result.getDistance()));

			rec.setChipRing(Util.formatChipRingNo(result.getChipRingNumber()));

			items.add(rec);
		}
		header.setArr(items);

		this.setRaceRecords(header);

		return header;
	}

	// Differs from team result
	private RaceRecordHeader createIndeviduleRaceData(RaceItem item) {


		// Unlike the team sheet, only scores entered in this item are kept. Numbering and the
		// entry count are taken over those matched scores only.
		int total = pigeons.size();
		int length = 0;

		ArrayList<RaceRecordItem> items = new ArrayList<RaceRecordItem>();

		for (int i=0; i < total; i++) {

			Score result = pigeons.get(i);

			if (matchRaceItem(result, item)) {
				RaceRecordItem rec = new RaceRecordItem();

				if (result.isHomed() && result.isValidHomeTime() && ! result.getDeleted()) {
					// length counts every matched score, absent ones included, so numbering has
					// the same gaps as the team sheet but is relative to this item; e.g. matched
					// homed, absent, homed give "1", "", "3".
					rec.setNo(( length+1 ) + "");
					rec.setSpeed(nf.format(result.getSpeed()));
					rec.setBackTime(sd.format(result.getHomeTime().getTime()));
					rec.setAdjustedHomeTime(sd.format(result.getAdjustedHomeTime().getTime()));
				} else { // absent or removed pigeon
					rec.setNo("");
					rec.setSpeed("N/A");
					rec.setBackTime("N/A");
					rec.setAdjustedHomeTime("N/A");
				}

				rec.setMemberNumber(result.getMemberNumber());
				rec.setMemberName(result.getMemberName());
				rec.setRingNumber(result.getRingNumber());
				rec.setGender(result.getGender() == null ? "" : result.getGender().toString());
				rec.setEyeShape(result.getIris() == null ? "" : result.getIris().toString());
				rec.setFeatherColor(result.getColor() == null ? "" : result.getColor().toString());
				rec.setDistance(nf.format(result.getDistance()));

				rec.setChipRing(Util.formatChipRingNo(result.getChipRingNumber()));

				items.add(rec);

				length++;
			}
		}

		RaceRecordHeader header = new RaceRecordHeader();

		header.setUnitName(race.getName());
		header.setPubDate(sd.format(Calendar.getInstance().getTime()));

		Xtude longitude = new Xtude(race.getLongitude(), 'E');
		header.setLongitude_D(longitude.getDegree() + "");
		header.setLongitude_F(longitude.getMinute() + "");
		header.setLongitude_M(longitude.getSecond() + "");

		Xtude latitude = new Xtude(race.getLatitude(), 'N');
		header.setLatitude_D(latitude.getDegree() + "");
		header.setLatitude_F(latitude.getMinute() + "");
		header.setLatitude_M(latitude.getSecond() + "");

		Calendar tm = race.getDepartureTime();
		header.setRaceBeginDate(tm == null ? "" : sd.format(tm.getTime())); // RaceBeginDate

		// Entry count covers only the scores matched to this item, absent ones included.
		header.setRaceNumber(length + ""); // # of total entry
		header.setAcceptNumber(""); // no meaning here
		header.setRaceAddr(race.getLocation_district() == null ? "" : race.getLocation_district());

		header.setRaceName(race.getName());
		header.setWeather(race.getWeather());
		header.setWindDir(race.getWindDirection());
		header.setWindPower(race.getWindPower());

		header.setArr(items);

		this.setRaceRecords(header);

		return header;
	}

	private boolean matchRaceItem(Score result, RaceItem raceItem) {
		// Checks whether the decoded sequence numbers contain this item's sequence; e.g. a decoded
		// {2, 4} matches the items with sequence 2 or 4. An empty array never matches.
		int[] items = CodecHelper.decodeRaceItems(result.getRaceItems());

		int seq = raceItem.getSequence();
		for (int i = 0; i < items.length; i++) {
			if (seq == items[i]) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Inner, non-static holder for one sheet's info fields and its rows, all already formatted as
	 * text. RaceNumber and AcceptNumber default to empty strings, while the other fields stay null
	 * until set.
	 */
	public class RaceRecordHeader {

		String RaceName;
		String UnitName;
		String PubDate;
		String Weather;
		String RaceAddr;
		String WindPower;
		String WindDir;
		String RaceNumber="";
		String AcceptNumber="";
		String longitude_D;
		String longitude_F;
		String longitude_M;
		String Latitude_D;
		String Latitude_F;
		String Latitude_M;
		String RaceBeginDate;

		public String getRaceBeginDate() {
			return RaceBeginDate;
		}
		public void setRaceBeginDate(String raceBeginDate) {
			RaceBeginDate = raceBeginDate;
		}

		/**
		 * Starts as an empty list, so getArr returns a list even before setArr is called.
		 */
		ArrayList<RaceRecordItem> arr = new ArrayList<RaceRecordItem>();

		public String getRaceName() {
			return RaceName;
		}
		public void setRaceName(String raceName) {
			RaceName = raceName;
		}
		public String getUnitName() {
			return UnitName;
		}
		public void setUnitName(String unitName) {
			UnitName = unitName;
		}
		public String getPubDate() {
			return PubDate;
		}
		public void setPubDate(String pubData) {
			PubDate = pubData;
		}
		public String getWeather() {
			return Weather;
		}
		public void setWeather(String weather) {
			Weather = weather;
		}
		public String getRaceAddr() {
			return RaceAddr;
		}
		public void setRaceAddr(String raceAddr) {
			RaceAddr = raceAddr;
		}
		public String getWindPower() {
			return WindPower;
		}
		public void setWindPower(String windPower) {
			WindPower = windPower;
		}
		public String getWindDir() {
			return WindDir;
		}
		public void setWindDir(String windDir) {
			WindDir = windDir;
		}
		public String getRaceNumber() {
			return RaceNumber;
		}
		public void setRaceNumber(String raceNumber) {
			RaceNumber = raceNumber;
		}

		public String getAcceptNumber() {
			return AcceptNumber;
		}
		public void setAcceptNumber(String acceptNumber) {
			AcceptNumber = acceptNumber;
		}
		public String getLongitude_D() {
			return longitude_D;
		}
		public void setLongitude_D(String longitude_D) {
			this.longitude_D = longitude_D;
		}
		public String getLongitude_F() {
			return longitude_F;
		}
		public void setLongitude_F(String longitude_F) {
			this.longitude_F = longitude_F;
		}
		public String getLongitude_M() {
			return longitude_M;
		}
		public void setLongitude_M(String longitude_M) {
			this.longitude_M = longitude_M;
		}
		public String getLatitude_D() {
			return Latitude_D;
		}
		public void setLatitude_D(String latitude_D) {
			Latitude_D = latitude_D;
		}
		public String getLatitude_F() {
			return Latitude_F;
		}
		public void setLatitude_F(String latitude_F) {
			Latitude_F = latitude_F;
		}
		public String getLatitude_M() {
			return Latitude_M;
		}
		public void setLatitude_M(String latitude_M) {
			Latitude_M = latitude_M;
		}
		public ArrayList<RaceRecordItem> getArr() {
			return arr;
		}
		public void setArr(ArrayList<RaceRecordItem> arr) {
			this.arr = arr;
		}

	}

	/**
	 * One table row with every value already turned into text. The accessor names differ from the
	 * fields: No maps to seq, EyeShape to iris, FeatherColor to color and BackTime to homeTime.
	 */
	public class RaceRecordItem {

		String seq;
		String memberNo;
		String memberName;
		String ringNo;
		String chipRing;
		String gender;
		String iris;
		String color;
		String homeTime;
		String adjustedHomeTime;
		String distance;
		String speed;

		public RaceRecordItem() {

		}

		public String getNo() {
			return seq;
		}

		public void setNo(String no) {
			this.seq = no;
		}

		public String getMemberNumber() {
			return memberNo;
		}

		public void setMemberNumber(String memberNo) {
			this.memberNo = memberNo;
		}

		public String getMemberName() {
			return memberName;
		}

		public void setMemberName(String userName) {
			this.memberName = userName;
		}

		public String getRingNumber() {
			return ringNo;
		}

		public void setRingNumber(String ringNumber) {
			this.ringNo = ringNumber;
		}

		public String getChipRing() {
			return chipRing;
		}

		public void setChipRing(String chipRing) {
			this.chipRing = chipRing;
		}

		public String getGender() {
			return gender;
		}

		public void setGender(String gender) {
			this.gender = gender;
		}

		public String getEyeShape() {
			return iris;
		}

		public void setEyeShape(String eyeShape) {
			this.iris = eyeShape;
		}

		public String getFeatherColor() {
			return color;
		}

		public void setFeatherColor(String featherColor) {
			this.color = featherColor;
		}

		public String getBackTime() {
			return homeTime;
		}

		public void setBackTime(String backTime) {
			this.homeTime = backTime;
		}

		public void setAdjustedHomeTime(String adjustedHomeTime) {
			this.adjustedHomeTime= adjustedHomeTime;
		}
		public String getAdjustedHomeTime() {
			return adjustedHomeTime;
		}

		public String getDistance() {
			return distance;
		}

		public void setDistance(String distance) {
			this.distance = distance;
		}

		public String getSpeed() {
			return speed;
		}

		public void setSpeed(String speed) {
			this.speed = speed;
		}


	}


	/**
	 * Needed before build. Its time-based flag selects the column layout in all three draw
	 * methods, and it supplies every header field.
	 */
	public void setRace(Race race) {
		this.race = race;
	}


	/**
	 * List order sets the row order and numbering on every sheet. Entries that are not homed, have
	 * an invalid home time or are deleted are still listed, with "N/A" values and no number.
	 */
	public void setHomedPigeons(List<Score> homedPigeons) {
		this.pigeons = homedPigeons;
	}
	
}
