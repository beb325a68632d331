/*
 * Writes race results into an Excel workbook, with one sheet for each active race item of a race.
 * The caller builds the object with an output path, sets the race and its list of scores, then
 * calls build. Build loads the race items, sorts them by sequence, and for each active item turns
 * the scores into header and row records before drawing the title, headings, rows and footer on a
 * new sheet. The create methods and the draw methods share state through the header and recs
 * fields. Build writes and closes the workbook, and caught errors are printed rather than
 * rethrown.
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

public class OfficialReportBuilder {
	/**
	 * Opened in the constructor, then written and closed at the end of build, so one builder
	 * produces one file from one build.
	 */
	private WritableWorkbook book;
	/**
	 * Header record of the sheet being drawn. Each create method replaces it before the draw
	 * methods read it.
	 */
	private RaceRecordHeader header;
	/**
	 * Row records of the current sheet; after setRaceRecords this is the list held in the header's
	 * arr.
	 */
	private ArrayList<RaceRecordItem> recs;
	private Race race;
	/**
	 * Scores from setHomedPigeons. Both create methods read them by position, so their order sets
	 * the numbering in the No column; the builder never sorts them.
	 */
	private List<Score> pigeons;
	/**
	 * Formats the issue time, the departure time and each home time as text with a 24-hour clock
	 * down to the second.
	 */
	private SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Prints distances and speeds with exactly four decimals; the # digits drop a leading zero, so
	 * 1234.5 prints as 1234.5000 and 0.5 as .5000.
	 */
	private NumberFormat nf = new DecimalFormat("#######.0000");
	/**
	 * Taken once per builder from ServiceFactory; build uses it only to load the race items.
	 */
	private IDataService service = ServiceFactory.getService();
	
	/**
	 * Thirteen heading texts from the message bundle, loaded when the class is initialised. Their
	 * order is the column order that drawTeamRaceBody writes, so a column change must touch both.
	 */
	private static final String[] colNmaesSpeedBased = {
			Messages.getString("OfficialReportBuilder.table.header.seq"),
			Messages.getString("OfficialReportBuilder.table.header.owner_name"),
			Messages.getString("OfficialReportBuilder.table.header.club_name"),
			Messages.getString("OfficialReportBuilder.table.header.ring_no"),
			Messages.getString("OfficialReportBuilder.table.header.pigeon_gender"),
			Messages.getString("OfficialReportBuilder.table.header.pigeon_iris"),
			Messages.getString("OfficialReportBuilder.table.header.pigeon_color"),
			Messages.getString("OfficialReportBuilder.table.header.release_location_name"),
			Messages.getString("OfficialReportBuilder.table.header.release_location"),
			Messages.getString("OfficialReportBuilder.table.header.home_location"),
			Messages.getString("OfficialReportBuilder.table.header.distance"),
			Messages.getString("OfficialReportBuilder.table.header.home_time"),
			Messages.getString("OfficialReportBuilder.table.header.speed")
	};
	/**
	 * One width for each heading column, indexed in step with the headings in drawTeamRaceHeader
	 * and drawFooter. It needs at least as many entries as the heading array, or those loops throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final int[] colWidthMemberSpeedBased = new int[] { 5, 10, 12, 16, 8, 8, 8, 12, 20, 20, 12, 20, 16 };

	/**
	 * Creates the writable workbook on the given path at once; nothing goes into the file until
	 * build calls write.
	 */
	public OfficialReportBuilder(String OutFileName)	throws IOException, BiffException {
		book = Workbook.createWorkbook(new File(OutFileName));
	}
	
	/**
	 * Makes data the current sheet data and points recs at its row list; if setArr later replaces
	 * that list on data, recs still holds the old one.
	 */
	public void setRaceRecords(RaceRecordHeader data){
		header = data;
		recs = data.getArr();
	}
	
	/**
	 * Requires setRace and setHomedPigeons first: a null race fails with a NullPointerException at
	 * race.getId(), which the catch below does not cover.
	 */
	public void build(){
		// If loading the items fails, this empty list stays, so no sheet is created but the
		// workbook is still written.
		List<RaceItem> raceItems = new ArrayList<RaceItem>();
		try {
			raceItems = service.getRaceItems(race.getId());
			   // Sorts the items by ascending sequence so the sheets appear in that order;
			   // Collections.sort is stable, so items with equal sequences keep their loaded
			   // order.
			   Collections.sort(raceItems, new Comparator<RaceItem>() {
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
		} catch (DataAccessException e1) {
			e1.printStackTrace();
		}
		
		// Sheet position. It advances only for active items, so skipped items leave no gaps: the
		// sheets fill positions 0, 1, 2 and so on.
		int index = 0;
		for(RaceItem item : raceItems){
			if(!item.getActive()){
				continue;
			}
			WritableSheet sheet = book.createSheet(item.getName(), index);
			
			// Sequence 1 takes every score in the list; any other sequence takes only the scores
			// whose encoded race items include that sequence. Both branches then draw the same
			// layout.
			if(item.getSequence() == 1){//团体赛
				header = createTeamRaceData(item);
				drawTeamRaceHeader(sheet);
				drawTeamRaceBody(sheet);
				drawFooter(sheet);
			}else{
				header = createIndeviduleRaceData(item);
				drawTeamRaceHeader(sheet);
				drawTeamRaceBody(sheet);
				drawFooter(sheet);
			}
			++index;
		}
		
		// Any exception from writing or closing is printed, not rethrown.
		try {
			book.write();
			book.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes one row for each record, starting at row 4 below the title, the two information rows
	 * and the heading row; the third record goes to row 6. Every cell is a plain text label placed
	 * in heading-column order.
	 */
	private void drawTeamRaceBody(WritableSheet sheet) {
		try {
			for (int i = 0; i < recs.size(); ++i) {
				RaceRecordItem rec = recs.get(i);
				Label label = new Label(0, i + 4, rec.getNo());
				sheet.addCell(label);

				label = new Label(1, i + 4, rec.getMemberName());
				sheet.addCell(label);

				// The club column is always left blank.
				label = new Label(2, i + 4, "");
				sheet.addCell(label);

				label = new Label(3, i + 4, Util.formatRingNo(rec.getRingNumber()));
				sheet.addCell(label);

				label = new Label(4, i + 4, rec.getGender());
				sheet.addCell(label);

				label = new Label(5, i + 4, rec.getEyeShape());
				sheet.addCell(label);

				label = new Label(6, i + 4, rec.getFeatherColor());
				sheet.addCell(label);

				// The release location name comes from the race, so it is the same on every row.
				label = new Label(7, i + 4, race.getLocation());
				sheet.addCell(label);

				label = new Label(8, i + 4, rec.getReleasePosition());
				sheet.addCell(label);

				label = new Label(9, i + 4, rec.getHomePosition());
				sheet.addCell(label);

				label = new Label(10, i + 4, rec.getDistance());
				sheet.addCell(label);

				label = new Label(11, i + 4, rec.getBackTime());
				sheet.addCell(label);

				label = new Label(12, i + 4, rec.getSpeed());
				sheet.addCell(label);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Row 1 holds the club name and category. Row 2 holds the issuer, the race start time and the
	 * issue time. Row 3 holds the headings, with a thick top border and a double bottom border.
	 * Each message string is used as a String.format pattern with one argument.
	 */
	private void drawTeamRaceHeader(WritableSheet sheet) {
		try {
			Label label = new Label(0, 1, String.format(Messages.getString("OfficialReportBuilder.table.header.club"), header.getClubName())); //$NON-NLS-1$
			sheet.addCell(label);

			label = new Label(4, 1, String.format(Messages.getString("OfficialReportBuilder.table.header.catagory"), header.getCategory())); //$NON-NLS-1$
			sheet.addCell(label);

			// The issuer is always filled with an empty string.
			label = new Label(0, 2, String.format(Messages.getString("OfficialReportBuilder.table.header.issuer"), "")); //$NON-NLS-1$ //$NON-NLS-2$
			sheet.addCell(label);

			label = new Label(4, 2, String.format(Messages.getString("OfficialReportBuilder.table.header.race_time"), header.getRaceBeginDate())); //$NON-NLS-1$
			sheet.addCell(label);

			label = new Label(11, 2, String.format(Messages.getString("OfficialReportBuilder.table.header.issue_time"), header.getPubDate())); //$NON-NLS-1$
			sheet.addCell(label);

			WritableCellFormat headerRowStyle = new WritableCellFormat();
			headerRowStyle.setBorder(Border.TOP, BorderLineStyle.THICK);
			headerRowStyle.setBorder(Border.BOTTOM, BorderLineStyle.DOUBLE);

			for (int i = 0; i < colNmaesSpeedBased.length; ++i) {
				label = new Label(i, 3, colNmaesSpeedBased[i], headerRowStyle);
				sheet.addCell(label);
				sheet.setColumnView(i, colWidthMemberSpeedBased[i]);
			}

			// Merges columns 0 to 12 of row 0 so the title spans all thirteen heading columns; the
			// label added afterwards at 0,0 becomes the content of the merged cell.
			sheet.mergeCells(0, 0, 12, 0);
			
			// Centred 16-point Tahoma, used only for the title.
			WritableCellFormat headerStyle = new WritableCellFormat();
			headerStyle.setAlignment(Alignment.CENTRE);
			Font font = new Font(WritableFont.TAHOMA, 16);
			headerStyle.setFont(font);

			label = new Label(0, 0, Messages.getString("OfficialReportBuilder.table.header.title"), headerStyle); //$NON-NLS-1$
			sheet.addCell(label);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Adds one row under the last used row, with the club name from Context in column 0 and empty
	 * cells in the other columns, so the thick top border runs across all thirteen columns.
	 */
	private void drawFooter(WritableSheet sheet) {
		// If setting the border fails, the error is printed and the footer is drawn with the plain
		// format.
		WritableCellFormat bottomLine = new WritableCellFormat();
		try {
			bottomLine.setBorder(Border.TOP, BorderLineStyle.THICK);
		} catch (WriteException e) {
			e.printStackTrace();
		}

		// getRows returns the count of rows in use, which is also the index of the first free row:
		// with three records in rows 4 to 6 it returns 7, and the footer goes on row 7.
		int rows = sheet.getRows();
		for (int j = 0; j < colNmaesSpeedBased.length; ++j) {
			Label label = new Label(j, rows, j == 0 ? Context.getClubName() : "", bottomLine);
			try {
				sheet.addCell(label);
			} catch (RowsExceededException e) {
				e.printStackTrace();
			} catch (WriteException e) {
				e.printStackTrace();
			}
			sheet.setColumnView(j, colWidthMemberSpeedBased[j]);
		}
	}

	/**
	 * Builds the data for the sequence 1 sheet from every score in the list and stores it through
	 * setRaceRecords so the draw methods can read it. The entrant count is the full list size, and
	 * the accepted count is the race's bonus number.
	 */
	private RaceRecordHeader createTeamRaceData(RaceItem item) {
		RaceRecordHeader header = new RaceRecordHeader();
		
		header.setClubName(Context.getClubName());
		header.setCategory(item.getName());
		header.setUnitName(race.getName());
		// The issue time is taken when this sheet's data is built, so the sheets of one report can
		// differ by a few seconds.
		header.setPubDate(sd.format(Calendar.getInstance().getTime()));
		
		// Splits the release longitude into degree, minute and second parts and stores each one as
		// text.
		Xtude longitude = new Xtude(race.getLongitude(), 'E');
		header.setLongitude_D(longitude.getDegree()+"");
		header.setLongitude_F(longitude.getMinute()+"");
		header.setLongitude_M(longitude.getSecond()+"");
		
		Xtude latitude = new Xtude(race.getLatitude(), 'N');
		header.setLatitude_D(latitude.getDegree()+"");
		header.setLatitude_F(latitude.getMinute()+"");
		header.setLatitude_M(latitude.getSecond()+"");
		
		Calendar tm = race.getDepartureTime();	
		header.setRaceBeginDate(tm == null ? "":sd.format(tm.getTime()));
		header.setRaceNumber(pigeons.size()+"");
		header.setAcceptNumber(race.getNumberOfBonus()+"");
		header.setRaceAddr(race.getLocation_district() == null ? "" : race.getLocation_district());
		header.setRaceName(race.getName());
		header.setWeather(race.getWeather());
		header.setWindDir(race.getWindDirection());
		header.setWindPower(race.getWindPower());

		// rc and header are the same object, so setting arr on rc fills header.
		RaceRecordHeader rc = header;
		int length = pigeons.size();
		ArrayList<RaceRecordItem> items = new ArrayList<RaceRecordItem>();
		for (int i = 0; i < length; ++i) {
			RaceRecordItem rec = new RaceRecordItem();
			Score result = pigeons.get(i);

			// Only a score that is homed, has a valid home time and is not deleted gets a number,
			// a speed and times. Any other score still gets a row, with an empty number and N/A in
			// the other three fields.
			if (result.isHomed() && result.isValidHomeTime() && !result.getDeleted()) {
				// The number is the 1-based position in the whole list, not a rank among homed
				// scores: if positions 0 and 2 are homed and position 1 is not, the numbers are 1,
				// empty, 3.
				rec.setNo(i + 1 + "");
				rec.setSpeed(nf.format(result.getSpeed()));
				rec.setBackTime(sd.format(result.getHomeTime().getTime()));				
				rec.setAdjustedHomeTime(sd.format(result.getAdjustedHomeTime().getTime()));
			} else {
				rec.setNo("");			
				rec.setSpeed("N/A");
				rec.setBackTime("N/A");
				rec.setAdjustedHomeTime("N/A");
			}

			rec.setMemberNumber(result.getMemberNumber());
			rec.setMemberName(result.getMemberName());
			rec.setRingNumber(result.getRingNumber());
			// Gender, iris and colour may be null and then show as empty text.
			rec.setGender(result.getGender() == null ? "" : result.getGender().toString());
			rec.setEyeShape(result.getIris() == null ? "" : result.getIris().toString());
			rec.setFeatherColor(result.getColor() == null ? "" : result.getColor().toString());
			rec.setDistance(nf.format(result.getDistance()));
			rec.setChipRing(Util.formatChipRingNo(result.getChipRingNumber()));

			longitude = new Xtude(race.getLongitude(), 'E');
			latitude = new Xtude(race.getLatitude(), 'N');
			
			// Degrees and minutes print as whole numbers and seconds are rounded to no decimals in
			// a two-character field, so parts 113, 5 and 7.6 give 113°5" 8'. The %d and %f
			// conversions need integral degree and minute values and a floating second value, or
			// format throws.
			rec.setReleasePosition(String.format("%d°%d\"%2.0f' / %d°%d\"%2.0f'", 
					longitude.getDegree(), //$NON-NLS-1$
					longitude.getMinute(), longitude.getSecond(), 
					latitude.getDegree(), 
					latitude.getMinute(), latitude.getSecond())
			);
			
			// The home position comes from each score's own coordinates, unlike the release
			// position, which is the same for all rows.
			longitude = new Xtude(result.getHomeLongitude(), 'E');
			latitude = new Xtude(result.getHomeLatitude(), 'N');
			rec.setHomePosition(String.format("%d°%d\"%2.0f' / %d°%d\"%2.0f'", 
					longitude.getDegree(), //$NON-NLS-1$
					longitude.getMinute(), longitude.getSecond(), 
					latitude.getDegree(), 
					latitude.getMinute(), latitude.getSecond())
			);

			items.add(rec);
		}		
		rc.setArr(items);		
        setRaceRecords(header);		
		return header;
	}
	
	/**
	 * Builds the data for a sheet whose sequence is not 1 from only the scores that matchRaceItem
	 * accepts, numbering within that subset. The header's entrant count is the number of matching
	 * scores, and its accepted count is left empty.
	 */
	private RaceRecordHeader createIndeviduleRaceData(RaceItem item) {		
		int total = pigeons.size();
		// Counts matching scores, homed or not; this count gives both the row numbers and the
		// entrant count.
		int length = 0;
		ArrayList<RaceRecordItem> items = new ArrayList<RaceRecordItem>();
		for (int i = 0; i < total; ++i) {
			Score result = pigeons.get(i);
			if(!matchRaceItem(result, item)){
				continue;
			}
			RaceRecordItem rec = new RaceRecordItem();
			if (result.isHomed() && result.isValidHomeTime() && !result.getDeleted()) {
				// The number is the 1-based position among matching scores, so a match that is not
				// homed still uses up a number and leaves a gap.
				rec.setNo(length+1+"");
				rec.setSpeed(nf.format(result.getSpeed()));
				rec.setBackTime(sd.format(result.getHomeTime().getTime()));				
				rec.setAdjustedHomeTime(sd.format(result.getAdjustedHomeTime().getTime()));
			} else {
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

			Xtude longitude = new Xtude(race.getLongitude(), 'E');
			Xtude latitude = new Xtude(race.getLatitude(), 'N');
			rec.setReleasePosition(String.format("%d°%d\"%2.0f' / %d°%d\"%2.0f'", 
					longitude.getDegree(), //$NON-NLS-1$
					longitude.getMinute(), longitude.getSecond(), 
					latitude.getDegree(), 
					latitude.getMinute(), latitude.getSecond())
			);
			
			longitude = new Xtude(result.getHomeLongitude(), 'E');
			latitude = new Xtude(result.getHomeLatitude(), 'N');
			rec.setHomePosition(String.format("%d°%d\"%2.0f' / %d°%d\"%2.0f'", 
					longitude.getDegree(), //$NON-NLS-1$
					longitude.getMinute(), longitude.getSecond(), 
					latitude.getDegree(), 
					latitude.getMinute(), latitude.getSecond())
			);

			items.add(rec);
			length++;
		}
		
		// The header is built after the loop because the entrant count needs the final length.
		RaceRecordHeader header = new RaceRecordHeader();
		header.setClubName(Context.getClubName());
		header.setCategory(item.getName());
		header.setUnitName(race.getName());
		header.setPubDate(sd.format(Calendar.getInstance().getTime()));
		
		Xtude longitude = new Xtude(race.getLongitude(), 'E');
		header.setLongitude_D(longitude.getDegree()+"");
		header.setLongitude_F(longitude.getMinute()+"");
		header.setLongitude_M(longitude.getSecond()+"");
		
		Xtude latitude = new Xtude(race.getLatitude(), 'N');
		header.setLatitude_D(latitude.getDegree()+"");
		header.setLatitude_F(latitude.getMinute()+"");
		header.setLatitude_M(latitude.getSecond()+"");
		
		Calendar tm = race.getDepartureTime();	
		header.setRaceBeginDate(tm == null ? "":sd.format(tm.getTime()));
		header.setRaceNumber(length + "");
		header.setAcceptNumber("");
		header.setRaceAddr(race.getLocation_district() == null ? "" : race.getLocation_district());
		header.setRaceName(race.getName());
		header.setWeather(race.getWeather());
		header.setWindDir(race.getWindDirection());
		header.setWindPower(race.getWindPower());
		header.setArr(items);		
        // Stores the new data as the current sheet data, which the draw methods called next by
        // build then read.
        setRaceRecords(header);		
		return header;
	}
	
	/**
	 * Returns true when the race item codes decoded from the score include this item's sequence;
	 * an empty decoded array matches nothing.
	 */
	private boolean matchRaceItem(Score result, RaceItem raceItem){
		int[] items = CodecHelper.decodeRaceItems(result.getRaceItems());
		int seq = raceItem.getSequence();
		for(int i = 0; i < items.length; ++i){
			if(seq == items[i]){
				return true;
			}
		}
		return false;
	}

	/**
	 * Sheet-level data: header text fields plus the row records in arr. As a non-static inner
	 * class, it can only be created through an OfficialReportBuilder instance.
	 */
	public class RaceRecordHeader {
		String clubName;
		String category;
		String RaceName;
		String UnitName;
		String PubDate;
		String Weather;
		String RaceAddr;
		String WindPower;
		String WindDir;
		/**
		 * The race and accept numbers start as empty text, while the other text fields start as
		 * null.
		 */
		String RaceNumber = "";
		String AcceptNumber = "";
		String longitude_D;
		String longitude_F;
		String longitude_M;
		String Latitude_D;
		String Latitude_F;
		String Latitude_M;
		String RaceBeginDate;// 开棚时间（放飞时间）
		/**
		 * Starts empty; setArr replaces the list rather than copying into it.
		 */
		ArrayList<RaceRecordItem> arr = new ArrayList<RaceRecordItem>();

		public String getRaceBeginDate() {
			return RaceBeginDate;
		}

		public void setRaceBeginDate(String raceBeginDate) {
			RaceBeginDate = raceBeginDate;
		}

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

		public String getClubName() {
			return clubName;
		}

		public void setClubName(String clubName) {
			this.clubName = clubName;
		}

		public String getCategory() {
			return category;
		}

		public void setCategory(String category) {
			this.category = category;
		}
	}

	/**
	 * One sheet row held as text. Several accessors differ in name from their fields: getNo reads
	 * seq, getEyeShape reads iris, getFeatherColor reads color and getBackTime reads homeTime.
	 */
	public class RaceRecordItem {
		String seq; 		// 序号 
		String memberNo; 	// 用户代码
		String memberName;	// 用户名称
		String ringNo;		// 脚环号
		String chipRing;	// 脚环电子码
		String gender;		// 性别
		String iris;		// 眼球
		String color;		// 羽色
		String homeTime;	// 归巢时间
		String adjustedHomeTime; // 校正时间
		String distance;	// 距离
		String speed;		// 速度
		String releasePosition; // 放飞点经纬度
		String homePosition;    // 归巢点经纬度
	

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
			this.adjustedHomeTime = adjustedHomeTime;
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

		public String getReleasePosition() {
			return releasePosition;
		}

		public void setReleasePosition(String releasePosition) {
			this.releasePosition = releasePosition;
		}

		public String getHomePosition() {
			return homePosition;
		}

		public void setHomePosition(String homePosition) {
			this.homePosition = homePosition;
		}
	}

	/**
	 * Must be called before build; the race gives the id used to load items, and the release
	 * position, departure time and weather shown on every sheet.
	 */
	public void setRace(Race race) {
		this.race = race;
	
	}

	/**
	 * Must be called before build. The list may hold scores that are not homed; those get rows
	 * with N/A values.
	 */
	public void setHomedPigeons(List<Score> homedPigeons) {
		this.pigeons = homedPigeons;	
	}
}
