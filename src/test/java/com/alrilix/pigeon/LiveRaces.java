package com.alrilix.pigeon;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import com.alrilix.pigeon.entity.EntityFactory;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RaceItem;
import com.alrilix.pigeon.entity.RacePhase;
import com.alrilix.pigeon.entity.Score;
import com.alrilix.pigeon.panel.RacePanel;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;

/** A live race with one unhomed entry per chip ring, and its results tab in the race view. */
final class LiveRaces {

	private LiveRaces() {
	}

	static Member member(String number) throws Exception {
		// Saves a new member on each call; duplicates are not checked here.
		Member m = EntityFactory.getNewObject(Member.class);
		m.setNumber(number);
		m.setName("Loft " + number);
		ServiceFactory.getService().saveMember(m);
		return m;
	}

	/** The race, released three hours ago, with an entry of the member for each chip ring. */
	static Race create(String number, String raceCode, Member owner, String... chipRings) throws Exception {
		IDataService service = ServiceFactory.getService();
		Calendar released = Calendar.getInstance();
		// Released three hours back, so home times one hour or thirty minutes ago fall after
		// departure.
		released.add(Calendar.HOUR_OF_DAY, -3);
		Race race = EntityFactory.getNewObject(Race.class);
		race.setNumber(number);
		race.setName("Race " + number);
		race.setRaceCode(raceCode);
		race.setPhase(RacePhase.LIVE);
		race.setStart(released);
		race.setDepartureTime(released);
		service.saveRace(race);
		RaceItem item = EntityFactory.getNewObject(RaceItem.class);
		item.setRaceId(race.getId());
		item.setSequence(1);
		item.setActive(true);
		service.saveRaceItem(item);
		for (String chip : chipRings) {
			Score entry = EntityFactory.getNewObject(Score.class);
			entry.setRaceNumber(number);
			entry.setRaceName(race.getName());
			entry.setMemberNumber(owner.getNumber());
			entry.setMemberName(owner.getName());
			// Appends the chip from index 7, e.g. "0A0000000002" gives "202635000002". Chips
			// shorter than 7 characters throw.
			entry.setRingNumber("2026350" + chip.substring(7));
			entry.setChipRingNumber(chip);
			entry.setDepartureTime(released);
			Calendar notHome = Calendar.getInstance();
			// Time 0 marks the entry as not homed. The home-time searches on rows() match only
			// after a homing.
			notHome.setTimeInMillis(0);
			entry.setHomeTime(notHome);
			service.saveScore(entry);
		}
		return race;
	}

	/** Lists the live races in the navigator, clicks the race and opens its results tab. */
	static void showResults(Race race) {
		Tree tree = UI.find(Application.getShell(), Tree.class, t -> t.getParent() instanceof Navigator);
		((Navigator) tree.getParent()).updateLiveRaces(ServiceFactory.getService().getLiveRaces());
		TreeItem item = find(tree.getItems(), race);
		tree.showItem(item);
		// Lets the tree lay out, so getBounds gives the item's real position.
		UI.pump(300);
		Rectangle r = item.getBounds();
		Event click = new Event();
		click.x = r.x + 2;
		// Clicks the middle of the item; the listener finds the item by position.
		click.y = r.y + r.height / 2;
		click.button = 1;
		tree.notifyListeners(SWT.MouseDown, click);
		RacePanel panel = Application.getMainPanel().getRacePanel();
		CTabFolder tabs = panel.getTabFolder();
		tabs.setSelection(panel.getHomedPigeonTabItem());
		Event select = new Event();
		select.item = panel.getHomedPigeonTabItem();
		// setSelection fires no Selection event, so the event is sent by hand.
		tabs.notifyListeners(SWT.Selection, select);
	}

	private static TreeItem find(TreeItem[] items, Race race) {
		for (TreeItem i : items) {
			// Depth-first search; null when the race is not in the tree.
			TreeItem found = i.getData() instanceof Race && race.getId().equals(((Race) i.getData()).getId()) ? i
					: find(i.getItems(), race);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The rows the race view's results tables show, each row's cells joined by '|'. */
	static List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (Table t : UI.all(Application.getMainPanel().getRacePanel().getLiveRacePane(), Table.class)) {
			for (int i = 0; i < t.getItemCount(); i++) {
				TableItem item = t.getItem(i);
				StringBuilder row = new StringBuilder();
				for (int c = 0; c < t.getColumnCount(); c++) {
					// Every cell, including the last, is followed by '|'.
					row.append(item.getText(c)).append('|');
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}
}
