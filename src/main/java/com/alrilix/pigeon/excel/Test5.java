/*
 * Manual driver that builds a collection report with one header and 100 identical sample items
 * into a fixed file path.
 */
package com.alrilix.pigeon.excel;

import java.util.ArrayList;

public class Test5 {
	public static void main(String[] args) {
		String OutPutFile = "D:\\Users\\user\\out5.xls";
		try {
			CollectionReportBuilder builder = new CollectionReportBuilder(OutPutFile);
			// The header and item objects are inner-class instances tied to this builder.
			CollectionReportBuilder.CollectionReportHeader m = builder.new CollectionReportHeader();
			m.setRaceName("比赛名");
			m.setRaceNumber("12344554");
			m.setUnitName("北京xx协会");
			m.setPubDate("1232-34-34 94:45:34");
			m.setTotalNumber("345");
			ArrayList<CollectionReportBuilder.CollectionReportItem> arr = new ArrayList<CollectionReportBuilder.CollectionReportItem>();
			for (int x = 0; x < 100; x++) {
				CollectionReportBuilder.CollectionReportItem item = builder.new CollectionReportItem();
				item.setMemberNo("wewer");
				item.setMemberName("sdfsd");
				item.setRingNumber("12312312312");
				item.setEyeSign("贵发生的");
				item.setFeaterColor("sdsdf");
				item.setGender("sf34");
				item.setCollectTime("3267-34-34 45:34:43");
				arr.add(item);
			}
			m.setArr(arr);
			// setData takes the header with its item list attached, which setArr sets just before;
			// build then writes the file.
			builder.setData(m);
			builder.build();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
