/*
 * Exports the race's assembly list to a spreadsheet through CollectionReportBuilder; setRace and
 * setExcelFileName must be called before perform. The header gets the race name, number, current
 * time, record count and race items, followed by one row per assembly record numbered from 1. Any
 * exception is printed and rethrown wrapped in ActionException.
 */
package com.alrilix.pigeon.action;

import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RacingPigeon;
import com.alrilix.pigeon.excel.CollectionReportBuilder;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.CodecHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 输出-打印赛前绑定鸽子列表
 *
 */
public class PrintAssemblyListAction implements IAction {
	private IDataService service = ServiceFactory.getService();

	private Race race;
	private String fileName;

	public void perform() throws ActionException {

		// The same format is used for the publish date and for each record's assembly time.
		SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {

			List<RacingPigeon> pigeons = service.getAssemblyRacingPigeons(race.getId());

			CollectionReportBuilder builder = new CollectionReportBuilder(fileName);
			// The header and item classes are inner classes, so they are created through the
			// builder instance.
			CollectionReportBuilder.CollectionReportHeader header = builder.new CollectionReportHeader();
			header.setUnitName("");
			header.setRaceName(race.getName());
			header.setRaceNumber(race.getNumber());
			header.setPubDate(sd.format(Calendar.getInstance().getTime()));
			header.setTotalNumber(pigeons.size() + "");
			header.setRaceItems(service.getRaceItems(race.getId()));

			ArrayList<CollectionReportBuilder.CollectionReportItem> items = new ArrayList<CollectionReportBuilder.CollectionReportItem>();
			int length = pigeons.size();
			// ringNo is reassigned for each row, so an added "*" never carries over to the next
			// pigeon.
			String ringNo = "";
			for (int i = 0; i < length; i++) {
				RacingPigeon p = pigeons.get(i);
				CollectionReportBuilder.CollectionReportItem item = builder.new CollectionReportItem();
				item.setSeq(i + 1);
				item.setMemberNo(p.getOwnerNumber());
				item.setMemberName(p.getOwnerName());
				ringNo = p.getRingNumber();
				// For clients whose country is "RO", a record whose decoded race items have 2 as
				// the second entry gets a star on its ring; for example decoded [1, 2] turns ring
				// 123 into "123*".
				if("RO".equals(Context.getClientCountry())) {
					int[] raceItems = CodecHelper.decodeRaceItems(p.getRaceItems());
					if (raceItems.length > 1 && raceItems[1] == 2) {
						ringNo += "*";
					}
				}
				item.setRingNumber(ringNo);
				// Missing gender, iris or colour are written as empty strings.
				item.setGender(p.getGender() == null ? "" : p.getGender().toString());
				item.setEyeSign(p.getIris() == null ? "" : p.getIris().toString());
				item.setFeaterColor(p.getColor() == null ? "" : p.getColor().toString());
				// A record without an assembly time shows it as empty.
				item.setCollectTime(p.getAssemblyTime() == null ? "" : sd.format(p.getAssemblyTime().getTime()));
				item.setRaceItems(p.getRaceItems());
				items.add(item);
			}
			header.setArr(items);
			builder.setData(header);
			builder.build();
		} catch (Exception e) {
			e.printStackTrace();
			throw new ActionException(e);
		}

	}

	/**
	 * @param race
	 *            要设置的 race
	 */
	public void setRace(Race race) {
		this.race = race;
	}

	/**
	 * @param fileName
	 *            要设置的 fileName
	 */
	public void setExcelFileName(String fileName) {
		this.fileName = fileName;
	}

}
