package com.alrilix.pigeon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.dnd.Drag;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.alrilix.pigeon.control.DateTimeControl;
import com.alrilix.pigeon.control.LiveRacePane;
import com.alrilix.pigeon.control.MessageView;
import com.alrilix.pigeon.device.cardreader.RFIDCard;
import com.alrilix.pigeon.entity.EntityFactory;
import com.alrilix.pigeon.entity.HomeMessage;
import com.alrilix.pigeon.entity.HomeRecordSource;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.Pigeon;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RacePhase;
import com.alrilix.pigeon.entity.Score;
import com.alrilix.pigeon.panel.RacePanel;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.SeriesGameScore;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;

/** Release a race, live results, homing records, its end; speed, rank and series rules. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RaceResultsTest {

	@TempDir
	static File workspace;

	static IDataService service;
	static Race race;
	static Member alpha, beta, gamma;
	static Pigeon pa, pb, pc, pd, pe;
	static Calendar released;

	@BeforeAll
	static void start() throws Exception {
		TestSession.start(workspace, "CN");
		service = ServiceFactory.getService();
		// lofts 1 and 1.5 degrees north of the release point: 111.195 and 166.793 km
		alpha = Races.member("0201", "Alpha", 116.0, 40.0);
		beta = Races.member("0202", "Beta", 116.0, 40.5);
		gamma = Races.member("0203", "Gamma", 116.0, 39.5);
		pa = Races.pigeon(alpha, "2026510000021", "B0000021");
		pb = Races.pigeon(beta, "2026510000022", "B0000022");
		pc = Races.pigeon(gamma, "2026510000023", "B0000023");
		pd = Races.pigeon(gamma, "2026510000024", "B0000024");
		pe = Races.pigeon(gamma, "2026510000025", "B0000025");
		race = Races.race("Series 400", RacePhase.ASSEMBLING, -50, 30);
		race.setSeries(true);
		race.setLongitude(116.0);
		race.setLatitude(39.0);
		service.saveRace(race);
		race = Races.shown(race);
		CollectionProcessor collector = new CollectionProcessor();
		collector.setRace(race);
		for (Pigeon p : new Pigeon[] { pa, pb, pc, pd }) {
			RFIDCard card = new RFIDCard();
			card.setElecRingNo(p.getRaceRingNumber());
			card.setExtraInfo("00004217");
			assertNotNull(collector.collectRacingPigeon(card));
		}
		released = Calendar.getInstance();
		released.add(Calendar.HOUR_OF_DAY, -3);
		released.set(Calendar.MILLISECOND, 0);
	}

	static Score score(Pigeon p) {
		try {
			return service.getGameResultByRingNumber(race.getNumber(), p.getRingNumber());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static Calendar after(int minutes) {
		Calendar c = (Calendar) released.clone();
		c.add(Calendar.MINUTE, minutes);
		return c;
	}

	/** Answers the release dialog: release time, referee sign-off, OK. */
	static void answerStartDialog(String title, Calendar release) {
		UI.onShell(title, s -> {
			Text password = UI.find(s, Text.class, t -> (t.getStyle() & SWT.PASSWORD) != 0);
			Button ok = UI.button(s, UI.msg("button_face_OK"));
			password.setText("123");
			Combo referees = UI.find(s, Combo.class, c -> c.indexOf(UI.msg("LoginDialog.default_referee_name")) >= 0);
			referees.select(referees.indexOf(UI.msg("LoginDialog.default_referee_name")));
			referees.notifyListeners(SWT.Selection, new Event());
			assertFalse(ok.getEnabled(), "the referee's password alone passes no missing release time");
			List<DateTime> times = UI.all(s, DateTime.class);
			times.get(0).setDate(release.get(Calendar.YEAR), release.get(Calendar.MONTH), release.get(Calendar.DAY_OF_MONTH));
			times.get(1).setTime(release.get(Calendar.HOUR_OF_DAY), release.get(Calendar.MINUTE), release.get(Calendar.SECOND));
			times.get(1).notifyListeners(SWT.Selection, new Event());
			password.setText("12");
			password.setText("123");
			assertTrue(ok.getEnabled(), "the password is checked as typed");
			UI.press(UI.button(s, UI.msg("StartRaceDialog.label.sign_up")));
			UI.press(UI.button(s, UI.msg("button_face_OK")));
			// a window manager hands the focus back to the main window
			Races.activate();
		});
	}

	static LiveRacePane results() {
		return Application.getMainPanel().getRacePanel().getLiveRacePane();
	}

	static Table team() {
		return UI.find(results(), Table.class, t -> true);
	}

	static TableItem row(Pigeon p) {
		Table t = team();
		for (int i = 0; i < t.getItemCount(); i++) {
			if (t.getItem(i).getText(3).equals(Util.formatRingNo(p.getRingNumber())))
				return t.getItem(i);
		}
		throw new AssertionError("no result row for " + p.getRingNumber());
	}

	/** Sends the mouse event with the button at the row, as the mouse does. */
	static void mouse(Table table, TableItem item, int button, int type) {
		table.showItem(item);
		UI.pump(50);
		Rectangle r = item.getBounds(1);
		Event e = new Event();
		e.x = r.x + 2;
		e.y = r.y + r.height / 2;
		e.button = button;
		table.notifyListeners(type, e);
	}

	/** Right-clicks the team table at the row and chooses the menu item. */
	static void resultMenu(TableItem row, String text) {
		mouse(team(), row, 3, SWT.MouseDown);
		Races.choose(team().getMenu(), text);
	}

	@Test
	@Order(1)
	void f1ReleaseRaceCreatesScoresWithoutPublishService() throws Exception {
		answerStartDialog(UI.msg("StartRaceAction.title"), released);
		MessageBox.shown.clear();
		Races.treeMenu(race, UI.msg("Navigator.popup_menu_item_race_start"));
		UI.check();
		assertEquals(RacePhase.LIVE, service.getRace(race.getId()).getPhase());
		assertEquals(4, service.getAllGameResultByRaceNumber(race.getNumber()).size());
		assertEquals(released.getTimeInMillis(), score(pa).getDepartureTime().getTimeInMillis());
		assertFalse(score(pa).isHomed());
		assertTrue(MessageBox.shown.contains(UI.msg("StartRaceAction.msg.create_publish_race_failure")), MessageBox.shown.toString());
	}

	@Test
	@Order(2)
	void f5LiveResultsByRaceItemAndTeam() throws Exception {
		// homing records as the score processing stores them: pb flies further and is faster
		for (Object[] h : new Object[][] { { pa, 100 }, { pb, 110 } }) {
			Score s = score((Pigeon) h[0]);
			s.setHomeTime(after((Integer) h[1]));
			s.setSource(HomeRecordSource.PIGEON_CLOCK);
			service.saveScore(s);
		}
		List<Score> homed = service.getHomedGameResultByRaceNumber(race.getNumber());
		assertEquals(2, homed.size());
		assertTrue(homed.stream().allMatch(Score::isHomed));
		Races.click(race, 1);
		RacePanel panel = Application.getMainPanel().getRacePanel();
		Races.selectTab(panel.getTabFolder(), panel.getHomedPigeonTabItem());
		assertEquals(4, team().getItemCount());
		assertEquals("1", team().getItem(0).getText(0));
		assertEquals(Util.formatRingNo(pb.getRingNumber()), team().getItem(0).getText(3));
		assertTrue(team().getItem(0).getText(4).startsWith("1516.29"), team().getItem(0).getText(4));
		assertEquals("2", row(pa).getText(0));
		assertEquals("", row(pc).getText(0));
		CTabFolder items = UI.find(results(), CTabFolder.class, f -> true);
		Races.selectTab(items, items.getItem(1));
		Table second = (Table) items.getItem(1).getControl().getData();
		assertEquals(0, second.getItemCount());
		Races.selectTab(items, items.getItem(0));
	}

	@Test
	@Order(3)
	void f6SearchResults() throws Exception {
		resultMenu(row(pa), UI.msg("LiveRacePane.menu.find"));
		Text filter = UI.find(results(), Text.class, t -> true);
		filter.setText("0201");
		CLabel find = UI.find(results(), CLabel.class, l -> UI.msg("SearchBar.text.find").equals(l.getText()));
		find.notifyListeners(SWT.MouseUp, new Event());
		UI.waitFor(() -> team().getItemCount() == 1, 5000);
		assertEquals(Util.formatRingNo(pa.getRingNumber()), team().getItem(0).getText(3));
		List<CLabel> labels = UI.all(filter.getParent(), CLabel.class);
		labels.get(labels.size() - 1).notifyListeners(SWT.MouseUp, new Event());
		UI.waitFor(() -> team().getItemCount() == 4, 5000);
	}

	@Test
	@Order(4)
	void f7ShowAndHideUnhomedPigeons() throws Exception {
		resultMenu(row(pa), UI.msg("LiveRacePane.menu.hide_unhomed"));
		assertEquals(2, team().getItemCount());
		resultMenu(row(pa), UI.msg("LiveRacePane.menu.show_unhomed"));
		assertEquals(4, team().getItemCount());
	}

	@Test
	@Order(5)
	void f8BatchChangeRaceItems() throws Exception {
		UI.onShell(UI.msg("BatchEditRaceItemDialog.title"), s -> {
			UI.find(s, Table.class, t -> true).getItem(1).setChecked(true);
			UI.press(UI.button(s, UI.msg("button_face_OK")));
		});
		resultMenu(row(pa), UI.msg("LiveRacePane.menu.change_race_items"));
		UI.check();
		for (Pigeon p : new Pigeon[] { pa, pb, pc, pd })
			assertEquals("11", score(p).getRaceItems());
	}

	@Test
	@Order(10)
	void f9PickSeriesPigeons() throws Exception {
		UI.onShell(UI.msg("SeriesRacePigeonSelector.title"), s -> {
			Table t = UI.find(s, Table.class, x -> true);
			for (int i = 0; i < t.getItemCount(); i++) {
				t.getItem(i).getText();
				t.getItem(i).setChecked(true);
			}
			UI.press(UI.button(s, UI.msg("button_face_OK")));
		});
		resultMenu(row(pa), UI.msg("LiveRacePane.menu.select_series_pigeon"));
		UI.check();
		for (Pigeon p : new Pigeon[] { pa, pb, pc, pd, pe })
			assertTrue(service.getPigeonByRingNumber(p.getRingNumber()).getSeries(), p.getRingNumber());
	}

	@Test
	@Order(6)
	void f10EditScoreRaceItems() throws Exception {
		UI.onShell(UI.msg("EditRaceItemDialog.title"), s -> {
			UI.find(s, Table.class, t -> (t.getStyle() & SWT.CHECK) != 0).getItem(1).setChecked(false);
			UI.press(UI.button(s, UI.msg("button_face_OK")));
		});
		mouse(team(), row(pb), 1, SWT.MouseDoubleClick);
		UI.check();
		assertEquals("10", score(pb).getRaceItems());
		assertEquals("11", score(pa).getRaceItems());
	}

	@Test
	@Order(7)
	void f11EnterHomingRecordByHand() throws Exception {
		UI.onShell(UI.msg("InputHomingRecordDialog.title"), s -> {
			Text ring = UI.find(s, Text.class, t -> (t.getStyle() & SWT.SEARCH) != 0);
			ring.setText(pc.getRingNumber());
			UI.press(UI.button(s, UI.msg("InputHomingRecordDialog.searchButton.text")));
			UI.find(s, DateTimeControl.class, d -> true).setTime(after(60));
			Combo referees = UI.find(s, Combo.class, c -> c.indexOf(UI.msg("LoginDialog.default_referee_name")) >= 0);
			referees.select(referees.indexOf(UI.msg("LoginDialog.default_referee_name")));
			referees.notifyListeners(SWT.Selection, new Event());
			UI.find(s, Text.class, t -> (t.getStyle() & SWT.PASSWORD) != 0).setText("123");
			UI.press(UI.button(s, UI.msg("InputHomingRecordDialog.label.sign_up")));
			UI.press(UI.button(s, UI.msg("button_face_OK")));
		});
		Races.tool(UI.msg("RacePanel.menu.menu_input_result"));
		UI.check();
		Score s = score(pc);
		assertEquals(after(60).getTimeInMillis() / 60000, s.getHomeTime().getTimeInMillis() / 60000);
		assertEquals(HomeRecordSource.MANUAL, s.getSource());
		assertEquals("3", row(pc).getText(0));
	}

	@Test
	@Order(8)
	void f12ImportScoresFromTextFile() throws Exception {
		File file = new File(workspace, "scores.txt");
		Calendar home = after(70);
		String line = "0203 26510000025 13900000000 4217 " + new SimpleDateFormat("yyyyMMdd HHmmss").format(home.getTime());
		Files.write(file.toPath(), (line + "\r\n").getBytes(Charset.forName("GBK")));
		String[] columns = { "ImportScoreFileDialog.menu.header.loft_no", "ImportScoreFileDialog.menu.header.ring_no",
				"ImportScoreFileDialog.menu.header.phone_no", "ImportScoreFileDialog.menu.header.password",
				"ImportScoreFileDialog.menu.header.home_time_date", "ImportScoreFileDialog.menu.header.home_time_time" };
		UI.onShell(UI.msg("ImportScoreFileDialog.title"), s -> {
			Table t = UI.find(s, Table.class, x -> true);
			int x = 0;
			for (int i = 0; i < columns.length; i++) {
				TableColumn c = t.getColumn(i);
				Event e = new Event();
				org.eclipse.swt.graphics.Point p = t.toDisplay(x + c.getWidth() / 2, t.getClientArea().y + 2);
				e.x = p.x;
				e.y = p.y;
				t.notifyListeners(SWT.MenuDetect, e);
				Races.choose(t.getMenu(), UI.msg(columns[i]));
				x += c.getWidth();
			}
			StringBuilder refused = new StringBuilder();
			for (int i = 0; i < columns.length; i++)
				if (t.getItem(0).getForeground(i).equals(UI.display().getSystemColor(SWT.COLOR_RED)))
					refused.append(t.getColumn(i).getText()).append('=').append(t.getItem(0).getText(i)).append(' ');
			assertNull(t.getItem(0).getImage(0), "refused: " + refused);
			Combo referees = UI.find(s, Combo.class, c -> true);
			referees.select(referees.indexOf(UI.msg("LoginDialog.default_referee_name")));
			UI.find(s, Text.class, c -> (c.getStyle() & SWT.PASSWORD) != 0).setText("123");
			UI.press(UI.button(s, UI.msg("ImportScoreFileDialog.button.refefee_sign")));
			UI.press(UI.button(s, UI.msg("button_face_OK")));
		});
		FileDialog.paths.add(file.getPath());
		Races.tool(UI.msg("RacePanel.menu.menu_input_result_from_file"));
		UI.check();
		Score s = score(pe);
		assertNotNull(s);
		assertEquals(home.getTimeInMillis() / 1000, s.getHomeTime().getTimeInMillis() / 1000);
		assertEquals(HomeRecordSource.IVR, s.getSource());
		assertEquals("4217", s.getHomeTimeKey());
	}

	@Test
	@Order(9)
	void f16AcceptIvrReportDroppedFromMessageView() throws Exception {
		HomeMessage msg = EntityFactory.getNewObject(HomeMessage.class);
		msg.setRaceNumber("unknown");
		msg.setLoftNo(gamma.getNumber());
		msg.setRaceRingId(pd.getRingNumber());
		msg.setRaceCode("5555");
		msg.setSource("13900000000");
		msg.setMessageType("IVR");
		msg.setHomeTime(after(80));
		msg.setAccepted(true);
		service.saveHomeMessage(msg);
		Application.getPigeonHomeController().informIVRHomeMessageReceived(msg);
		MessageView view = UI.find(Application.getShell(), MessageView.class, v -> true);
		Table messages = UI.find(view, Table.class, t -> true);
		UI.waitFor(() -> messages.getItemCount() == 1, 3000);
		Drag.text(messages, team());
		Score s = score(pd);
		assertEquals(HomeRecordSource.IVR, s.getSource());
		assertEquals(after(80).getTimeInMillis(), s.getHomeTime().getTimeInMillis());
		assertEquals(race.getNumber(), service.getHomeMessage(msg.getId()).getRaceNumber());
		assertEquals(0, messages.getItemCount());
	}

	@Test
	@Order(11)
	void f17DeleteIvrScore() throws Exception {
		resultMenu(row(pd), UI.msg("LiveRacePane.menu.delete"));
		assertNull(score(pd));
		assertEquals("unknown", service.getPendingIVRHomeMessages().get(0).getRaceNumber());
	}

	@Test
	@Order(12)
	void f2RestartRaceWithNewReleaseTime() throws Exception {
		released.add(Calendar.MINUTE, -10);
		answerStartDialog(UI.msg("RestartRaceAction.title"), released);
		MessageBox.shown.clear();
		Races.tool(UI.msg("RacePanel.menu.race_restart"));
		UI.waitFor(() -> MessageBox.shown.contains(UI.msg("message_race_restarted")), 10000);
		assertEquals(released.getTimeInMillis(), score(pa).getDepartureTime().getTimeInMillis());
		assertEquals(released.getTimeInMillis(), service.getRace(race.getId()).getDepartureTime().getTimeInMillis());
	}

	@Test
	@Order(13)
	void f3TerminateRaceWithReferee() throws Exception {
		UI.onShellWithButton(UI.msg("ConfirmCancelRaceDialog.button.sign_up"), Races::signOff);
		Races.tool(UI.msg("RacePanel.menu.terminate_race"));
		UI.check();
		assertEquals(RacePhase.FINISHED, service.getRace(race.getId()).getPhase());
		String lock = service.getPigeon(pa.getId()).getLock();
		assertTrue(lock == null || lock.isEmpty(), lock);
		assertEquals(RacePhase.FINISHED, Races.treeItem(race).getParentItem().getData());
	}

	@Test
	@Order(14)
	void g5SeriesStandingsWithAndWithoutOffSeriesPigeons() throws Exception {
		Races.click(RacePhase.FINISHED, 1);
		CTabFolder tabs = UI.find(Application.getMainPanel().getRaceProfilePanel(), CTabFolder.class, f -> true);
		Races.selectTab(tabs, tabs.getItem(2));
		Tree standings = (Tree) tabs.getItem(2).getControl();
		assertEquals(4, standings.getItemCount(), "pigeons homed in every series race: pa, pb, pc, pe (imported, not series)");
		assertEquals(Util.formatRingNo(pb.getRingNumber()), standings.getItem(0).getText(0));
		assertEquals("1", standings.getItem(0).getText(1));
		Event e = new Event();
		e.button = 3;
		standings.notifyListeners(SWT.MouseUp, e);
		Races.choose(standings.getMenu(), UI.msg("RaceProfilePanel.menu.show_off_series"));
		assertEquals(5, standings.getItemCount());
	}

	@Test
	@Order(15)
	void f4MonitorPromptsToTerminateOverdueRace() throws Exception {
		Race overdue = Races.race("Overdue 100", RacePhase.LIVE, -80, -1);
		MessageBox.shown.clear();
		Races.monitorUntilFinished(overdue);
		assertTrue(MessageBox.shown.get(0).contains(overdue.getName()));
		UI.pump(200);
		assertEquals(RacePhase.FINISHED, Races.treeItem(overdue).getParentItem().getData());
	}

	/** Speed in m/min from the distance between release and loft and the fly time; rank by speed, or by adjusted time. */
	@Test
	void speedAndRankRules() {
		Score slow = homed(40.0, 100, 0), fast = homed(40.5, 110, 0), unhomed = homed(40.0, -1, 0), deleted = homed(40.5, 20, 0);
		deleted.setDeleted(true);
		assertEquals(111.1949, slow.getDistance(), 1e-3);
		assertEquals(6000000L, slow.getFlyTime());
		assertEquals(1111.949, slow.getSpeed(), 1e-2);
		List<Score> scores = new ArrayList<>(List.of(unhomed, deleted, slow, fast));
		Race byTime = EntityFactory.getNewObject(Race.class);
		Util.sortScores(scores, byTime);
		assertEquals(List.of(fast, slow, unhomed, deleted), scores);
		byTime.setTimeBasedScore(true);
		Score early = homed(40.0, 100, 0), adjusted = homed(40.5, 95, 600);
		scores = new ArrayList<>(List.of(unhomed, adjusted, deleted, early));
		Util.sortScores(scores, byTime);
		assertEquals(List.of(early, adjusted, unhomed, deleted), scores);
	}

	/** Series standing: total of the race speeds, or average as total distance by total fly time; unhomed off series. */
	@Test
	void seriesStandingRules() {
		Race r1 = EntityFactory.getNewObject(Race.class), r2 = EntityFactory.getNewObject(Race.class);
		Map<Race, Score> scores = new HashMap<>();
		scores.put(r1, homed(40.0, 100, 0));
		scores.put(r2, homed(40.5, 300, 0));
		SeriesGameScore s = new SeriesGameScore(EntityFactory.getNewObject(Pigeon.class), scores);
		assertTrue(s.isQualified());
		assertEquals(1111.949 + 555.975, s.getTotalSpeed(), 1e-2);
		assertEquals((111.1949 + 166.7923) * 1000 / 400, s.getAverageSpeed(), 1e-2);
		scores.put(r2, homed(40.5, -1, 0));
		assertFalse(s.isQualified());
		scores.put(r2, null);
		assertFalse(s.isQualified());
	}

	/** A score released at 116E 39N at noon, homed at the latitude the minutes later (unhomed for -1). */
	static Score homed(double latitude, int minutes, int adjustment) {
		Score s = EntityFactory.getNewObject(Score.class);
		Calendar dep = Calendar.getInstance();
		dep.set(2026, Calendar.MAY, 1, 12, 0, 0);
		dep.set(Calendar.MILLISECOND, 0);
		s.setDepartureTime(dep);
		s.setDepartureLongitude(116.0);
		s.setDepartureLatitude(39.0);
		s.setHomeLongitude(116.0);
		s.setHomeLatitude(latitude);
		Calendar home = (Calendar) dep.clone();
		if (minutes < 0)
			home.setTimeInMillis(0);
		else
			home.add(Calendar.MINUTE, minutes);
		s.setHomeTime(home);
		s.setTimeAdjustment(adjustment);
		return s;
	}
}
