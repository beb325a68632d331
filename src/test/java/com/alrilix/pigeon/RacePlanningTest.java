package com.alrilix.pigeon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.nebula.widgets.ganttchart.Gestures;
import org.eclipse.nebula.widgets.ganttchart.GanttChart;
import org.eclipse.nebula.widgets.ganttchart.GanttEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RaceItem;
import com.alrilix.pigeon.entity.RacePhase;
import com.alrilix.pigeon.panel.RacePanel;
import com.alrilix.pigeon.panel.RaceProfilePanel;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;

/** Plan races from the main window: create, edit, reschedule on the chart, delete, race items, browse by phase. */
class RacePlanningTest {

	@TempDir
	static File workspace;

	static IDataService service;

	@BeforeAll
	static void start() throws Exception {
		TestSession.start(workspace, "CN");
		service = ServiceFactory.getService();
	}

	/** Answers the race dialog: appends to the name, sets the location when empty, and presses OK. */
	static void answerRaceDialog(String addToName, String location) {
		// The name field is typed into, not replaced. The location is typed only when empty, so
		// edits that pass null keep the existing one.
		UI.onShell(UI.msg("RaceDialog_race"), s -> {
			List<Text> texts = UI.all(s, Text.class).stream().filter(t -> t.getEditable()).collect(Collectors.toList());
			Races.type(texts.get(0), addToName);
			if (texts.get(1).getText().isEmpty()) {
				Races.type(texts.get(1), location);
			}
			// The only editable combo is the one that takes "300", the distance checked in d1.
			UI.find(s, Combo.class, c -> (c.getStyle() & SWT.READ_ONLY) == 0).setText("300");
			UI.press(UI.button(s, UI.msg("button_face_OK")));
		});
	}

	static Race create(String name) {
		answerRaceDialog(name, "Beijing");
		Races.choose(Application.getShell().getMenuBar(), UI.msg("new_race_menu_title"));
		UI.check();
		// The race is found by name suffix, because the dialog appends to the name it opens with.
		return service.getPlanningRaces().stream().filter(r -> r.getName().endsWith(name)).findFirst().get();
	}

	static RaceProfilePanel showPhase(Object phase) {
		Races.click(phase, 1);
		return Application.getMainPanel().getRaceProfilePanel();
	}

	static GanttEvent bar(RaceProfilePanel panel, Race race) {
		CTabFolder folder = UI.find(panel, CTabFolder.class, f -> true);
		Event e = new Event();
		e.item = folder.getItem(1);
		// CTabFolder.setSelection sends no event, so the chart tab's Selection event is sent by
		// hand.
		folder.setSelection(1);
		folder.notifyListeners(SWT.Selection, e);
		GanttChart chart = UI.find(panel, GanttChart.class, c -> true);
		return chart.getGanttComposite().getEvents().stream()
				.filter(b -> ((Race) b.getData()).getId().equals(race.getId())).findFirst().get();
	}

	static Calendar plusDays(Calendar c, int days) {
		Calendar n = (Calendar) c.clone();
		n.add(Calendar.DATE, days);
		return n;
	}

	@Test
	void d1CreateRaceWithItems() throws Exception {
		Race race = create("A1");
		assertEquals("Beijing", race.getLocation_district());
		assertEquals(300, race.getDistance());
		assertEquals(16, race.getRaceCode().length());
		List<RaceItem> items = service.getRaceItems(race.getId());
		// A new race gets 100 race items, of which exactly one is active.
		assertEquals(100, items.size());
		assertEquals(1, items.stream().filter(RaceItem::getActive).count());
		assertNotNull(Races.treeItem(race));
		assertEquals(RacePhase.PLANNING, Races.treeItem(race).getParentItem().getData());
	}

	@Test
	void d2EditRaceFromNavigatorPanelTableAndChart() throws Exception {
		Race race = create("B1");
		answerRaceDialog("N", null);
		Races.treeMenu(race, UI.msg("Navigator.popup_menu_item_edit_race"));
		UI.check();
		assertTrue(Application.getMainPanel().getActivePanel() instanceof RacePanel);
		answerRaceDialog("P", null);
		Races.tool(UI.msg("RacePanel.menu.edit_race"));
		UI.check();

		RaceProfilePanel panel = showPhase(RacePhase.PLANNING);
		Table table = UI.find(panel, Table.class, t -> true);
		int row = List.of(table.getItems()).indexOf(List.of(table.getItems()).stream()
				.filter(i -> ((Race) i.getData()).getId().equals(race.getId())).findFirst().get());
		table.setSelection(row);
		answerRaceDialog("T", null);
		// Double-clicking the selected table row opens the race dialog.
		table.notifyListeners(SWT.MouseDoubleClick, new Event());
		UI.check();

		panel = showPhase(RacePhase.PLANNING);
		GanttEvent bar = bar(panel, race);
		answerRaceDialog("G", null);
		Races.activate();
		Gestures.doubleClicked(bar);
		UI.check();
		// Each edit path appends one letter, so the name ends in B1 followed by N, P, T and G in
		// that order.
		assertTrue(service.getRace(race.getId()).getName().endsWith("B1NPTG"), service.getRace(race.getId()).getName());
	}

	@Test
	void d3DragAndResizeBarOfPlannedRace() throws Exception {
		Race race = create("C1");
		Calendar start = race.getStart(), end = race.getEnd();
		GanttEvent bar = bar(showPhase(RacePhase.PLANNING), race);
		Gestures.moved(bar, plusDays(start, 1), plusDays(end, 1));
		Race stored = service.getRace(race.getId());
		assertEquals(plusDays(start, 1).getTimeInMillis(), stored.getStart().getTimeInMillis());
		assertEquals(plusDays(end, 1).getTimeInMillis(), stored.getEnd().getTimeInMillis());
		// The resize keeps the start and moves the end two more days, three days past the original
		// end in total.
		Gestures.resized(bar, bar.getStartDate(), plusDays(bar.getEndDate(), 2));
		assertEquals(plusDays(end, 3).getTimeInMillis(), service.getRace(race.getId()).getEnd().getTimeInMillis());
	}

	@Test
	void d4DeletePlannedRaceAndRefuseCollectingOne() throws Exception {
		Race race = create("D1");
		Races.treeMenu(race, UI.msg("Navigator.popup_menu_item_delete_race"));
		UI.check();
		assertNull(service.getRace(race.getId()));
		assertNull(Races.treeItem(race));
		Race finished = Races.race("Finished 100", RacePhase.FINISHED, -100, -80);
		Races.treeMenu(finished, UI.msg("Navigator.popup_menu_item_delete_race"));
		assertNull(service.getRace(finished.getId()), "an administrator deletes a finished race");

		Race collecting = create("D2");
		collecting.setPhase(RacePhase.ASSEMBLING);
		service.saveRace(collecting);
		// The "race" node lists races of every phase (d6 compares its table with all races).
		GanttEvent bar = bar(showPhase("race"), collecting);
		MessageBox.shown.clear();
		// Deleting a collecting race is refused with a message naming it, and the race stays
		// stored.
		Gestures.deleteRequested(bar);
		assertNotNull(service.getRace(collecting.getId()));
		assertTrue(MessageBox.shown.stream().anyMatch(m -> m.contains(collecting.getName())), MessageBox.shown.toString());
	}

	@Test
	void d5EditAndSwitchRaceItems() throws Exception {
		Race race = create("E1");
		Races.click(race, 1);
		RacePanel panel = Application.getMainPanel().getRacePanel();
		CTabFolder folder = panel.getTabFolder();
		folder.setSelection(1);
		UI.pump(300);
		Table table = UI.find(panel, Table.class, t -> (t.getStyle() & SWT.CHECK) != 0);
		TableItem second = table.getItem(1);
		second.setChecked(true);
		Event check = new Event();
		check.item = second;
		// SWT.CHECK in detail marks the event as a check box toggle, not a row selection.
		check.detail = SWT.CHECK;
		table.notifyListeners(SWT.Selection, check);
		UI.pump(300);
		UI.onShell(UI.msg("new_race_item"), s -> {
			List<Text> texts = UI.all(s, Text.class);
			texts.get(1).setText("Youngsters");
			texts.get(2).setText("25");
			UI.press(UI.button(s, UI.msg("button_face_OK")));
		});
		Rectangle r = table.getItem(1).getBounds(1);
		Event dbl = new Event();
		dbl.button = 1;
		// The double-click lands 2 pixels inside column 1 of the second row, at half its height.
		dbl.x = r.x + 2;
		dbl.y = r.y + r.height / 2;
		table.notifyListeners(SWT.MouseDoubleClick, dbl);
		UI.check();
		// The second row is the item with sequence 2.
		RaceItem item = service.getRaceItems(race.getId()).stream().filter(i -> i.getSequence() == 2).findFirst().get();
		assertTrue(item.getActive());
		assertEquals("Youngsters", item.getName());
		assertEquals(25.0, item.getFee(), 1e-9);
	}

	@Test
	void d6BrowseRacesByPhase() throws Exception {
		Race planned = create("F1");
		Race finished = create("F2");
		finished.setPhase(RacePhase.FINISHED);
		service.saveRace(finished);
		RaceProfilePanel panel = showPhase(RacePhase.PLANNING);
		Table table = UI.find(panel, Table.class, t -> true);
		// Column 3 holds the race name.
		List<String> names = List.of(table.getItems()).stream().map(i -> i.getText(3)).collect(Collectors.toList());
		assertTrue(names.contains(planned.getName()));
		assertFalse(names.contains(finished.getName()));
		// The chart shows one bar per planning race.
		assertEquals(service.getPlanningRaces().size(), bar(panel, planned).getParentComposite().getEvents().size());
		panel = showPhase("race");
		assertEquals(service.getAllRaces().size(), UI.find(panel, Table.class, t -> true).getItemCount());
	}
}
