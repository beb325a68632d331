package com.alrilix.pigeon;

import static com.alrilix.pigeon.Members.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.alrilix.pigeon.control.PigeonInput;
import com.alrilix.pigeon.control.PigeonInputRO;
import com.alrilix.pigeon.control.SearchBar;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.Pigeon;
import com.alrilix.pigeon.entity.PigeonGender;
import com.alrilix.pigeon.panel.MemberPanel;
import com.alrilix.pigeon.panel.MemberPigeonPanel;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.CodecHelper;
import com.alrilix.pigeon.util.Util;

import standin.CardArchiveServer;

/** Pigeons of a member and of the club, the ring archive, the data settings. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class PigeonsTest {

	@TempDir
	static File workspace;

	static IDataService service;

	static CardArchiveServer archive;

	static Date lastDownload;

	static byte[] settings;

	/**
	 * The ring archive server holds an old and a new card; the workspace already has the old one
	 * in its card store, saved after the old card was added.
	 */
	@BeforeAll
	static void session() throws Exception {
		settings = SettingsFile.keep();
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		archive = new CardArchiveServer(0);
		archive.add("C0000001", day.parse("2020-01-01"));
		archive.add("C0000002", new Date());
		archive.start();
		Config.getInstance().setProperty("card_archive_count_url", archive.getCountUrl());
		Config.getInstance().setProperty("card_archive_url", archive.getCardsUrl());
		workspace.mkdirs();
		Files.write(new File(workspace, "cardstore.dat").toPath(), record("C0000001"));
		lastDownload = day.parse("2024-01-01");
		Context.setWorkspaceCardstoreTimestamp(lastDownload);
		TestSession.start(workspace, "CN");
		service = ServiceFactory.getService();
	}

	@AfterAll
	static void stop() throws Exception {
		archive.stop();
		SettingsFile.putBack(settings);
	}

	/** One card as the archive file keeps it: encoded, bytes reversed. */
	static byte[] record(String card) {
		return CodecHelper.flip(CodecHelper.encode(card));
	}

	static MemberPigeonPanel pigeonsOf(Member m) {
		MemberPanel panel = memberPanel(m);
		tab(UI.find(panel, CTabFolder.class, t -> true), 1);
		return panel.getMemberPigeonPanel();
	}

	static Table table(MemberPigeonPanel panel) {
		return UI.find(panel, Table.class, t -> true);
	}

	/** The pigeons tab of the member profile panel (all pigeons of the club). */
	static Table allPigeons() {
		CTabFolder tabs = UI.find(profile(), CTabFolder.class, t -> true);
		tab(tabs, 2);
		return UI.all(Application.getMainPanel().getMemberProfilePanel(), Table.class).get(1);
	}

	static Pigeon locked(Member m, String ring) throws Exception {
		Pigeon p = pigeon(m, ring);
		p.setLock("2026001");
		service.savePigeon(p);
		return p;
	}

	/** Opens the settings from the menu and runs the steps on the dialog, then closes it. */
	static void settings(Consumer<Shell> steps) {
		UI.onShellTitled(UI.msg("ConfigDialog.title"), s -> {
			steps.accept(s);
			if (!s.isDisposed()) {
				UI.press(UI.button(s, UI.msg("button_face_CANCEL")));
			}
		});
		Menu file = main().getMenuBar().getItems()[0].getMenu();
		UI.select(file, UI.msg("config_menu_title"));
		UI.check();
	}

	@Test
	void c01AddOnePigeonAndNextRings() throws Exception {
		Member m = member("000011", "Adder");
		Member other = member("000012", "Other");
		pigeon(other, Calendar.getInstance().get(Calendar.YEAR) + "02000001");
		MemberPigeonPanel panel = pigeonsOf(m);
		PigeonInput input = UI.find(panel, PigeonInput.class, x -> true);
		String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
		assertEquals(year, input.getRingno_year().getText());
		input.getRingno_area().select(1);
		input.getRingno_num().setText("000123");
		Button add = UI.button(input, UI.msg("PigeonInput.button.add"));
		assertTrue(add.getEnabled());
		UI.press(add);
		assertEquals(m.getId(), remote().getPigeonByRingNumber(year + "02000123").getMemberId());
		assertEquals("000124", input.getRingno_num().getText());
		assertEquals(Util.formatRingNo(year + "02000123"), table(panel).getItem(0).getText(0));

		MessageBox.shown.clear();
		input.getRingno_num().setText("000001");
		main();
		UI.press(add);
		assertEquals(String.format(UI.msg("MemberPigeonPanelController.msg.ring_owner_conflict"), year + "02000001",
				"Other", "000012"), MessageBox.shown.get(0));
		assertEquals(other.getId(), remote().getPigeonByRingNumber(year + "02000001").getMemberId());

		Button auto = UI.button(input, UI.msg("PigeonInput.button.auto_add"));
		assertTrue(auto.getEnabled());
		UI.press(auto);
		UI.press(auto);
		assertEquals(3, table(panel).getItemCount());
		tab(UI.find(memberPanel(m), CTabFolder.class, t -> true), 1);
		UI.press(auto);
		java.util.TreeSet<String> sequences = new java.util.TreeSet<String>();
		for (Pigeon p : service.getMemberPigeons(m.getId())) {
			if (!p.getRingNumber().startsWith(year + "02")) {
				assertTrue(p.getRingNumber().matches("[3-9]\\d{3}00011\\d{3}"), p.getRingNumber());
				sequences.add(p.getRingNumber().substring(9));
			}
		}
		assertEquals("[001, 002, 003]", sequences.toString());
	}

	/** A Romanian club enters its pigeons with its own area names. */
	@Test
	void c01bAddPigeonInRomania() throws Exception {
		Member m = member("000013", "Roman");
		TestSession.licence("M", TestSession.club, "RO");
		Shell shell = new Shell();
		try {
			MemberPanel panel = new MemberPanel(shell, SWT.NONE);
			panel.updatePanel(m);
			PigeonInputRO input = UI.find(panel, PigeonInputRO.class, x -> true);
			input.getRingno_area().select(1);
			input.getRingno_num().setText("000456");
			UI.press(UI.button(input, UI.msg("PigeonInput.button.add")));
		} finally {
			shell.dispose();
			TestSession.licence("M", TestSession.club, "CN");
		}
		String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
		assertEquals(m.getId(), remote().getPigeonByRingNumber(year + "02000456").getMemberId());
	}

	@Test
	void c02EditPigeonFromMemberAndClubLists() throws Exception {
		Member m = member("000021", "Editor");
		Pigeon p = pigeon(m, "202601000021");
		MemberPigeonPanel panel = pigeonsOf(m);
		table(panel).setSelection(0);
		UI.onShellTitled(UI.msg("PigeonDialog.title"), s -> {
			UI.all(s, Combo.class).get(0).select(1);
			UI.press(UI.find(s, Button.class, b -> (b.getStyle() & SWT.CHECK) != 0));
			UI.press(UI.button(s, UI.msg("button_face_OK")));
		});
		main();
		table(panel).notifyListeners(SWT.MouseDoubleClick, new Event());
		UI.check();
		Pigeon back = remote().getPigeonByRingNumber("202601000021");
		assertEquals(PigeonGender.values()[1], back.getGender());
		assertTrue(back.getSeries());

		Table all = allPigeons();
		all.setSelection(row(all, p));
		UI.onShellTitled(UI.msg("PigeonDialog.title"), s -> {
			UI.all(s, Combo.class).get(0).select(0);
			UI.press(UI.button(s, UI.msg("button_face_OK")));
		});
		main();
		all.notifyListeners(SWT.MouseDoubleClick, new Event());
		UI.check();
		assertEquals(PigeonGender.values()[0], remote().getPigeonByRingNumber("202601000021").getGender());
	}

	@Test
	void c03DeletePigeonsNotLocked() throws Exception {
		Member m = member("000031", "Deleter");
		Pigeon free = pigeon(m, "202601000031");
		Pigeon kept = locked(m, "202601000032");
		Table table = table(pigeonsOf(m));
		for (int i = 0; i < table.getItemCount(); i++) {
			table.getItem(i).setChecked(true);
		}
		MessageBox.shown.clear();
		main();
		UI.select(UI.click(table.getItem(0), SWT.MouseDown, 3), UI.msg("MemberPigeonPanel.menuitem.delete_pigeon"));
		assertEquals(String.format(UI.msg("MemberPigeonPanelController.msg.can_not_delte_locked_pigoen"),
				kept.getRingNumber(), "2026001"), MessageBox.shown.get(0));
		assertNull(remote().getPigeonByRingNumber(free.getRingNumber()));
		assertNotNull(remote().getPigeonByRingNumber(kept.getRingNumber()));
		assertEquals(1, table.getItemCount());

		Pigeon other = pigeon(m, "202601000033");
		Table all = allPigeons();
		check(row(all, other));
		main();
		UI.select(UI.click(row(all, other), SWT.MouseUp, 3), UI.msg("MemberPigeonPanel.menuitem.delete_pigeon"));
		assertNull(remote().getPigeonByRingNumber(other.getRingNumber()));
		assertNull(row(all, other));
	}

	@Test
	void c05UnbindChipRing() throws Exception {
		Member m = member("000051", "Unbinder");
		Pigeon bound = pigeon(m, "202601000051");
		bound.setRaceRingNumber("E0000051");
		service.savePigeon(bound);
		Pigeon racing = locked(m, "202601000052");
		racing.setRaceRingNumber("E0000052");
		service.savePigeon(racing);
		Table table = table(pigeonsOf(m));
		for (int i = 0; i < table.getItemCount(); i++) {
			table.getItem(i).setChecked(true);
		}
		MessageBox.shown.clear();
		main();
		UI.select(UI.click(table.getItem(0), SWT.MouseDown, 3), UI.msg("MemberPigeonPanel.menuitem.unbind"));
		assertEquals("", remote().getPigeonByRingNumber("202601000051").getRaceRingNumber());
		assertEquals("E0000052", remote().getPigeonByRingNumber("202601000052").getRaceRingNumber());
		assertEquals(String.format(UI.msg("MemberPigeonPanelController.msg.can_not_unbind_locked_pigeon"),
				"202601000052", "2026001"), MessageBox.shown.get(0));

		bound.setRaceRingNumber("E0000053");
		service.savePigeon(bound);
		Table all = allPigeons();
		check(row(all, bound));
		UI.select(UI.click(row(all, bound), SWT.MouseUp, 3), UI.msg("MemberPigeonPanel.menuitem.unbind"));
		assertEquals("", remote().getPigeonByRingNumber("202601000051").getRaceRingNumber());
	}

	@Test
	void c06RegisterAndUnregisterForSeries() throws Exception {
		Member m = member("000061", "Series");
		Pigeon p = pigeon(m, "202601000061");
		Table table = table(pigeonsOf(m));
		table.getItem(0).setChecked(true);
		UI.select(UI.click(table.getItem(0), SWT.MouseDown, 3), UI.msg("MemberPigeonPanel.menuitem.register_series"));
		assertTrue(remote().getPigeonByRingNumber("202601000061").getSeries());
		assertEquals(UI.msg("MemberPigeonPanel.text.list_in_series"), table.getItem(0).getText(2));
		assertTrue(inSeriesScores(p), "the member's menu adds the series score");

		Table all = allPigeons();
		check(row(all, p));
		UI.select(UI.click(row(all, p), SWT.MouseUp, 3), UI.msg("MemberPigeonPanel.menuitem.unregister_series"));
		assertFalse(remote().getPigeonByRingNumber("202601000061").getSeries());
		assertFalse(inSeriesScores(p), "the club list's menu removes the series score");
		check(row(all, p));
		UI.select(UI.click(row(all, p), SWT.MouseUp, 3), UI.msg("MemberPigeonPanel.menuitem.register_series"));
		assertTrue(remote().getPigeonByRingNumber("202601000061").getSeries());
		assertTrue(inSeriesScores(p), "the club list's menu adds the series score");
	}

	static boolean inSeriesScores(Pigeon p) {
		return service.getSeriesGameScore().stream().anyMatch(s -> s.getPigeon().getRingNumber().equals(p.getRingNumber()));
	}

	/** Every checked pigeon of the club list leaves the series, not only the first. */
	@Test
	void c06bUnregisterSeveralForSeries() throws Exception {
		Member m = member("000062", "Series Two");
		Pigeon p = pigeon(m, "202601000062");
		Pigeon q = pigeon(m, "202601000063");
		for (Pigeon x : new Pigeon[] { p, q }) {
			x.setSeries(true);
			service.savePigeon(x);
		}
		Table all = allPigeons();
		check(row(all, p));
		check(row(all, q));
		UI.select(UI.click(row(all, p), SWT.MouseUp, 3), UI.msg("MemberPigeonPanel.menuitem.unregister_series"));
		assertFalse(remote().getPigeonByRingNumber("202601000062").getSeries());
		assertFalse(remote().getPigeonByRingNumber("202601000063").getSeries());
	}

	@Test
	void c07SearchPigeons() throws Exception {
		Member m = member("000071", "Seeker");
		Pigeon p = pigeon(m, "202607000071");
		pigeon(m, "202601000072");
		Table all = allPigeons();
		all.notifyListeners(SWT.KeyUp, new Event());
		SearchBar bar = UI.find(Application.getMainPanel().getMemberProfilePanel(), SearchBar.class, x -> true);
		UI.find(bar, Text.class, t -> true).setText("2026070");
		UI.find(bar, CLabel.class, l -> UI.msg("SearchBar.text.find").equals(l.getText()))
				.notifyListeners(SWT.MouseUp, new Event());
		UI.waitFor(() -> all.getItemCount() == 1, 5000);
		all.getItem(0).getText();
		assertEquals(p.getId(), ((Pigeon) all.getItem(0).getData()).getId());
		UI.find(bar, Text.class, t -> true).setText("Seeker");
		UI.find(bar, CLabel.class, l -> UI.msg("SearchBar.text.find").equals(l.getText()))
				.notifyListeners(SWT.MouseUp, new Event());
		UI.waitFor(() -> all.getItemCount() == 2, 5000);
	}

	@Test
	void c10ClearSeriesFlags() throws Exception {
		Member m = member("000101", "Flags");
		Pigeon p = pigeon(m, "202601000101");
		p.setSeries(true);
		service.savePigeon(p);
		MessageBox.shown.clear();
		settings(s -> UI.press(UI.button(s, UI.msg("ConfigDialog.clear_series_race_flag_button.text"))));
		assertEquals(UI.msg("ConfigDialog.confirm_clear_series_race_flag"), MessageBox.shown.get(0));
		assertEquals(UI.msg("ConfigDialog.series_race_flag_clear_success"), MessageBox.shown.get(1));
		assertFalse(remote().getPigeonByRingNumber("202601000101").getSeries());
	}

	@Test
	void c11ImportRingArchiveFile() throws Exception {
		File dat = new File(workspace, "archive.dat");
		ByteArrayOutputStream cards = new ByteArrayOutputStream();
		cards.write(record("F0000001"));
		cards.write(record("F0000002"));
		Files.write(dat.toPath(), cards.toByteArray());
		MessageBox.shown.clear();
		FileDialog.paths.add(dat.getPath());
		settings(s -> UI.press(UI.button(s, UI.msg("ConfigDialog.label.import_card_archive"))));
		UI.waitFor(() -> MessageBox.last(UI.msg("ConfigDialog.label.import_success")) != null, 10000);
		Set<String> store = service.getCardStore();
		assertTrue(store.contains("F0000001") && store.contains("F0000002"));
		File saved = new File(workspace, "cardstore.dat");
		UI.waitFor(() -> saved.length() >= 8 * store.size(), 10000);
		assertTrue(new String(Files.readAllBytes(saved.toPath())).contains(new String(record("F0000002"))));
	}

	/**
	 * First: the monitor in the status line asks the archive for the cards added since its
	 * last download, a few seconds after the start (the ring archive import would move that time).
	 */
	@Test
	void c00DownloadNewRingArchive() throws Exception {
		Set<String> store = service.getCardStore();
		UI.waitFor(() -> store.contains("C0000002"), 15000);
		assertTrue(store.contains("C0000001"));
		assertEquals("last_time=" + new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss").format(lastDownload)
				+ "&client_number=5101", archive.getRequests().get(0));
		assertNotNull(MessageBox.last(String.format(UI.msg("CardArchiveMonitor.msg.new_ring_archive_found"), 1)));
		File saved = new File(workspace, "cardstore.dat");
		UI.waitFor(() -> new String(bytes(saved)).contains(new String(record("C0000002"))), 10000);
		assertTrue(new String(bytes(saved)).contains(new String(record("C0000001"))));
		UI.waitFor(() -> Context.getWorkspaceCardstoreTimestamp().after(lastDownload), 5000);
	}

	static byte[] bytes(File f) {
		try {
			return Files.readAllBytes(f.toPath());
		} catch (Exception e) {
			return new byte[0];
		}
	}

	/** Last: purging the pigeons closes the program. */
	@Test
	void c99PurgeUnlockedPigeonsThenClose() throws Exception {
		Member m = member("000091", "Purged");
		pigeon(m, "202601000091");
		Pigeon kept = locked(m, "202601000092");
		MessageBox.shown.clear();
		settings(s -> UI.press(UI.button(s, UI.msg("ConfigDialog.clean_pigeon_button.text"))));
		assertEquals(UI.msg("PurgePigeonsAction.warning_message"), MessageBox.shown.get(0));
		assertEquals(UI.msg("ConfigDialog.delete_pigeons_success"), MessageBox.shown.get(1));
		assertTrue(remote().getAllPigeons().stream().allMatch(p -> "2026001".equals(p.getLock())));
		assertTrue(remote().getAllPigeons().stream().anyMatch(p -> kept.getId().equals(p.getId())));
		assertTrue(Application.getShell().isDisposed());
	}
}
