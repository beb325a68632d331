/*
 * Manual driver that fills a race record header and 100 items with sample text and builds the
 * report into a fixed file path. The header and item classes are inner classes, so they are
 * created through the builder instance.
 */
package com.alrilix.pigeon.excel;

import java.util.ArrayList;

public class Test3 {
	public static void main(String[] args) {
		String OutPutFile = "D:\\Users\\user\\out3.xls";
		try {
			RaceRecordReportBuilder builder = new RaceRecordReportBuilder(OutPutFile);
			// builder.new is required because RaceRecordHeader is a non-static inner class of the
			// builder.
			RaceRecordReportBuilder.RaceRecordHeader m = builder.new RaceRecordHeader();
			m.setUnitName("北京xx协会");
			m.setPubDate("1232-34-34 94:45:34");
			m.setLongitude_D("123");
			m.setLongitude_F("34");
			m.setLongitude_M("67");
			m.setLatitude_D("45");
			m.setLatitude_F("65");
			m.setLatitude_M("45");
			m.setRaceBeginDate("2323-32-23 12:50:45");
			m.setAcceptNumber("4545");
			m.setRaceAddr("(司放地)");
			m.setRaceName("(比赛)");
			m.setWeather("晴");
			m.setWindDir("东");
			m.setWindPower("3-4");
		
			ArrayList<RaceRecordReportBuilder.RaceRecordItem> arr = new ArrayList<RaceRecordReportBuilder.RaceRecordItem>();
			// Every item is identical except setNo, which numbers the items "1" through "100".
			for (int x = 0; x < 100; x++) {
				RaceRecordReportBuilder.RaceRecordItem rec = builder.new RaceRecordItem();
				rec.setMemberName("张三");
				rec.setBackTime("2123-34-65 23:34:34");
				rec.setRingNumber("2012-21-1222222");
				rec.setNo(""+(x+1));
				rec.setGender("雄");
				rec.setFeatherColor("灰");
				rec.setDistance("233.222");
				rec.setEyeShape("沙");
				rec.setMemberNumber("000001");
				rec.setSpeed("1222.2222");
				arr.add(rec);
			}
			m.setArr(arr);
			// The header carries the item list, so setArr must run before the header is handed to
			// the builder and build is called.
			builder.setRaceRecords(m);
			builder.build();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
