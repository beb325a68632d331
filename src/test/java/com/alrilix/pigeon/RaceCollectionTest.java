package com.alrilix.pigeon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Calendar;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.alrilix.pigeon.device.cardreader.RFIDCard;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.Pigeon;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RacePhase;
import com.alrilix.pigeon.entity.RacingPigeon;
import com.alrilix.pigeon.panel.RacePanel;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;

/** Collect pigeons into a race, in its order (one collecting race per instance). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RaceCollectionTest {

	@TempDir
	static File workspace;

	static IDataService service;
	static Race race;
	static Member alpha, beta;
	static Pigeon p1, p2, p3;

	@BeforeAll
	static void start() throws Exception {
		TestSession.start(workspace, "CN");
		service = ServiceFactory.getService();
		// p1 and p2 belong to alpha and p3 to beta, which gives the two owner rows counted at 387.
		alpha = Races.member("0101", "Alpha", 116.4, 39.9);
		beta = Races.member("0102", "Beta", 116.5, 39.8);
		p1 = Races.pigeon(alpha, "2026010000011", "A0000011");
		p2 = Races.pigeon(alpha, "2026010000012", "A0000012");
		p3 = Races.pigeon(beta, "2026010000013", "A0000013");
	}

	/** Swipes the chip ring on the scanner: the card event the card reader viewer fires to the race controller. */
	static void scan(Pigeon p) {
		RFIDCard card = new RFIDCard();
		card.setId(p.getRaceRingNumber());
		card.setElecRingNo(p.getRaceRingNumber());
		card.setExtraInfo("00004217");
		Application.getCardReaderViewer().fireCard(card);
	}

	static Tree collection() {
		return UI.find(Application.getMainPanel().getRacePanel().getAssemblyPane(), Tree.class, t -> true);
	}

	static TreeItem row(String ring) {
		// The tree has two levels: owner rows, then pigeon rows under them.
		for (TreeItem owner : collection().getItems())
			for (TreeItem p : owner.getItems())
				if (((RacingPigeon) p.getData()).getRingNumber().equals(ring))
					return p;
		// Throwing instead of returning null makes a missing row fail at the lookup itself.
		throw new AssertionError("not in the collection: " + ring);
	}

	/**
	 * Returns null when the pigeon is not in the race's collection.
	 */
	static RacingPigeon collected(Pigeon p) {
		try {
			return service.getAssemblyRacingPigeons(race.getId()).stream()
					.filter(r -> r.getRingNumber().equals(p.getRingNumber())).findFirst().orElse(null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static void assertUnlocked(Pigeon p) {
		String lock = service.getPigeon(p.getId()).getLock();
		// Both null and an empty string count as unlocked.
		assertTrue(lock == null || lock.isEmpty(), lock);
	}

	/** Right-clicks the row of the collection and chooses the menu item. */
	static void rowMenu(TreeItem row, String text) {
		// Button 3 is the right mouse button.
		Races.mouse(collection(), row, 3, SWT.MouseDown);
		Races.choose(collection().getMenu(), text);
	}

	@Test
	@Order(1)
	void e1StartCollectingThenCollectScannedRings() throws Exception {
		race = Races.race("Spring 500", RacePhase.PLANNING, 1, 80);
		Races.treeMenu(race, UI.msg("Navigator.popup_menu_item_begin_assembly"));
		assertEquals(RacePhase.ASSEMBLING, service.getRace(race.getId()).getPhase());
		assertNotNull(service.getRace(race.getId()).getCollectionStarted());
		race = Races.shown(race);
		// Clicking the race makes it the collecting race of this instance.
		Races.click(race, 1);
		assertSame(race, Context.getCollectionRace());
		RacePanel panel = Application.getMainPanel().getRacePanel();
		Races.selectTab(panel.getTabFolder(), panel.getAssemblyTabItem());
		scan(p1);
		scan(p2);
		scan(p3);
		assertEquals(3, service.getAssemblyRacingPigeons(race.getId()).size());
		// Collecting locks the pigeon with the race number.
		assertEquals(race.getNumber(), service.getPigeon(p1.getId()).getLock());
		assertEquals("Alpha", collected(p1).getOwnerName());
		assertEquals(2, collection().getItemCount());

		// Clicking a second collecting race is refused with exactly one message, and the
		// controller keeps the first race.
		Race other = Races.race("Other 300", RacePhase.ASSEMBLING, 1, 80);
		MessageBox.shown.clear();
		Races.click(other, 1);
		assertSame(race, Application.getMainPanel().getRaceController().getRace(), "one collecting race per instance");
		assertEquals(1, MessageBox.shown.size());
	}

	@Test
	@Order(2)
	void e5EditRaceItemsOfCollectedPigeon() throws Exception {
		UI.onShell(UI.msg("EditRaceItemDialog.title"), s -> {
			Table items = UI.find(s, Table.class, t -> true);
			// Checking the second item gives the flag string "11", with the first and second items
			// on.
			items.getItem(1).setChecked(true);
			UI.press(UI.button(s, UI.msg("button_face_OK")));
		});
		Races.mouse(collection(), row(p3.getRingNumber()), 1, SWT.MouseDoubleClick);
		UI.check();
		assertEquals("11", collected(p3).getRaceItems());
	}

	@Test
	@Order(3)
	void e6DeleteCheckedCollectedPigeons() throws Exception {
		// Only checked rows are deleted. p1 stays, and its owner row keeps one pigeon.
		row(p2.getRingNumber()).setChecked(true);
		rowMenu(row(p2.getRingNumber()), UI.msg("AssembingPane.menu.delete_racing_pigeon"));
		assertNull(collected(p2));
		assertNotNull(collected(p1));
		assertUnlocked(p2);
		assertEquals(1, row(p1.getRingNumber()).getParentItem().getItemCount());
	}

	@Test
	@Order(4)
	void e7FirstGroupMarkInRomania() throws Exception {
		// The licence goes back to CN in finally, so later tests see the default country even if
		// this one fails.
		TestSession.licence("M", "5101", "RO");
		try {
			row(p1.getRingNumber()).setChecked(true);
			rowMenu(row(p1.getRingNumber()), UI.msg("AssembingPane.menu.asterist"));
			assertEquals("11", collected(p1).getRaceItems());
			assertTrue(row(p1.getRingNumber()).getText(0).endsWith("*"));
			row(p1.getRingNumber()).setChecked(true);
			rowMenu(row(p1.getRingNumber()), UI.msg("AssembingPane.menu.asterist_unassign"));
			// Removing the mark leaves eight flags with only the first set.
			assertEquals("10000000", collected(p1).getRaceItems());
			assertFalse(row(p1.getRingNumber()).getText(0).endsWith("*"));
		} finally {
			TestSession.licence("M", "5101", "CN");
		}
	}

	@Test
	@Order(5)
	void e8FindPigeonAndRefresh() throws Exception {
		UI.onShell(UI.msg("SearchRacingPigeonBox.title"), s -> {
			UI.press(UI.button(s, UI.msg("SearchRacingPigeonBox.pigeon")));
			// "0013" matches the end of p3's ring number.
			UI.find(s, Text.class, t -> true).setText("0013");
			UI.press(UI.button(s, UI.msg("SearchRacingPigeonBox.find")));
			s.close();
		});
		// The selection is cleared first, so any selection afterwards comes only from the find.
		collection().deselectAll();
		rowMenu(row(p1.getRingNumber()), UI.msg("AssembingPane.menu.find"));
		UI.check();
		assertTrue(List.of(collection().getSelection()).contains(row(p3.getRingNumber())));

		// p2 is scanned again and then removed behind the view's back; refresh must drop it,
		// leaving p1 and p3.
		scan(p2);
		RacingPigeon again = collected(p2);
		service.removeRacingPigeon(again);
		rowMenu(row(p1.getRingNumber()), UI.msg("AssembingPane.menu.refresh"));
		assertEquals(2, collection().getItems()[0].getItemCount() + collection().getItems()[1].getItemCount());
	}

	@Test
	@Order(6)
	void e10ExportCollectionToTransferFile() throws Exception {
		File file = new File(workspace, "collection.pigeon");
		FileDialog.paths.add(file.getPath());
		Races.tool(UI.msg("RacePanel.menu.export_collection"));
		// The file holds the race, then the pigeon count (2: p1 and p3), then the pigeons.
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			assertEquals(race.getId(), ((Race) in.readObject()).getId());
			assertEquals(2, in.readInt());
			assertTrue(in.readObject() instanceof RacingPigeon);
		}
	}

	@Test
	@Order(7)
	void e11MergeCollectionFromTransferFileWithConflict() throws Exception {
		// p1 is removed so the file must restore it with its old id. p3 is replaced by a local
		// copy whose chip ring and items differ from the copy in the file.
		RacingPigeon gone = collected(p1);
		service.removeRacingPigeon(gone);
		RacingPigeon local = collected(p3);
		service.removeRacingPigeon(local);
		local.setId("local-copy");
		local.setRaceRingId("A9999913");
		local.setRaceRingNumber("A9999913");
		local.setRaceItems("1");
		service.saveRacingPigeon(local);
		UI.onShell(UI.msg("MergeAssembingdialog_title"), s -> {
			List<Button> options = UI.all(s, Button.class);
			// The last check box in the dialog is pressed; with it, the file's p3 replaces the
			// local copy (items "11" at 496).
			UI.press(options.stream().filter(b -> (b.getStyle() & SWT.CHECK) != 0).reduce((a, b) -> b).get());
			UI.press(UI.button(s, UI.msg("button_face_OK")));
		});
		FileDialog.paths.add(new File(workspace, "collection.pigeon").getPath());
		Races.tool(UI.msg("RacePanel.menu.merge_pigoen_colleciton"));
		Races.popupItem(Application.getShell(), UI.msg("RacePanel.menu.merge_pigoen_colleciton_from_file"))
				.notifyListeners(SWT.Selection, new Event());
		// The merge finishes later, so the test waits until p1 is back and the local copy of p3 is
		// gone.
		UI.waitFor(() -> collected(p1) != null && !"local-copy".equals(collected(p3).getId()), 10000);
		UI.check();
		assertEquals(gone.getId(), collected(p1).getId());
		assertEquals("11", collected(p3).getRaceItems());
		assertEquals(2, service.getAssemblyRacingPigeons(race.getId()).size());
	}

	@Test
	@Order(8)
	void e13LockAndUnlockWithRefereeSignOff() throws Exception {
		// Each lock or unlock asks for a referee sign-off, so a handler is registered before each
		// press.
		UI.onShellWithButton(UI.msg("ConfirmCancelRaceDialog.button.sign_up"), Races::signOff);
		Races.tool(UI.msg("RacePanel.menu.lock_collection"));
		UI.check();
		assertTrue(service.getRace(race.getId()).getCollected());
		assertNotNull(service.getRace(race.getId()).getCollectionFinished());
		Race stored = Members.remote().getRaceByRaceNumber(race.getNumber());
		assertTrue(stored.getCollectionStarted().before(stored.getCollectionFinished()), "the start of the collection is kept");
		assertTrue(collected(p1).getLocked());
		UI.onShellWithButton(UI.msg("ConfirmCancelRaceDialog.button.sign_up"), Races::signOff);
		Races.tool(UI.msg("RacePanel.menu.unlock_collection"));
		UI.check();
		assertFalse(service.getRace(race.getId()).getCollected());
		assertNotNull(Races.toolItem(UI.msg("RacePanel.menu.lock_collection")));
	}

	@Test
	@Order(9)
	void e14ChangeRaceTime() throws Exception {
		Calendar end = (Calendar) race.getEnd().clone();
		end.add(Calendar.DATE, 1);
		UI.onShell(UI.msg("DelayRaceDialog.label.change_race_time"), s -> {
			// Both Calendar.MONTH and DateTime.setDate count months from 0, so the month passes
			// through unchanged.
			DateTime endDate = UI.all(s, DateTime.class).get(2);
			endDate.setDate(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH));
			endDate.notifyListeners(SWT.Selection, new Event());
			UI.press(UI.button(s, UI.msg("button_face_OK")));
		});
		MessageBox.shown.clear();
		Races.treeMenu(race, UI.msg("Navigator.popup_menu_item_change_live_race"));
		UI.pump(300);
		Race stored = service.getRace(race.getId());
		// Only the day is compared, because the dialog changes the date and not the time.
		assertEquals(end.get(Calendar.DAY_OF_YEAR), stored.getEnd().get(Calendar.DAY_OF_YEAR));
		assertEquals(1, MessageBox.shown.size());
	}

	@Test
	@Order(10)
	void e15CancelCollectingRaceWithReferee() throws Exception {
		UI.onShellWithButton(UI.msg("ConfirmCancelRaceDialog.button.sign_up"), Races::signOff);
		Races.treeMenu(race, UI.msg("Navigator.popup_menu_item_cancel_race"));
		UI.check();
		assertEquals(RacePhase.FINISHED, service.getRace(race.getId()).getPhase());
		assertUnlocked(p1);
		assertNull(Context.getCollectionRace());
		Race live = Races.race("Live 300", RacePhase.LIVE, -10, 40);
		UI.onShellWithButton(UI.msg("ConfirmCancelRaceDialog.button.sign_up"), Races::signOff);
		Races.treeMenu(live, UI.msg("Navigator.popup_menu_item_cancel_race"));
		UI.check();
		assertEquals(RacePhase.FINISHED, service.getRace(live.getId()).getPhase(), "an administrator cancels a live race");
	}

	@Test
	@Order(11)
	void e16MonitorPromptsToCancelExpiredCollection() throws Exception {
		Race expired = Races.race("Expired 200", RacePhase.ASSEMBLING, -80, -1);
		MessageBox.shown.clear();
		Races.monitorUntilFinished(expired);
		assertTrue(MessageBox.shown.get(0).contains(expired.getName()));
		// The navigator groups races under phase nodes, so the parent row's data is the race's
		// phase.
		assertEquals(RacePhase.FINISHED, Races.treeItem(expired).getParentItem().getData());
	}
}
