package com.alrilix.pigeon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alrilix.pigeon.control.PublishServerMonitor;
import com.alrilix.pigeon.entity.EntityFactory;
import com.alrilix.pigeon.entity.PigeonFeatherColor;
import com.alrilix.pigeon.entity.PigeonGender;
import com.alrilix.pigeon.entity.PigeonIris;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RacePhase;
import com.alrilix.pigeon.entity.RacingPigeon;
import com.alrilix.pigeon.entity.Score;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;

import standin.PublishServer;
import standin.PublishServer.Page;

/** Races, scores and collection lists on the results service (its stand-in). */
class PublishTest {

	@TempDir
	static File workspace;

	static PublishServer server;

	static IDataService service;

	@BeforeAll
	static void start() throws Exception {
		server = PublishServer.start(0);
		String base = "http://127.0.0.1:" + server.port() + "/";
		Config.getInstance().setProperty("collection_publish_url", base + "pigeon/services/RaceUpdate");
		Config.getInstance().setProperty("publish_genggxh_url", base + "genGGXH.jsp");
		Config.getInstance().setProperty("publish_delggfile_url", base + "delGGFile.jsp");
		Config.getInstance().setProperty("portal_genggp_url", base + "genGGGP.jsp");
		Config.getInstance().setProperty("portal_delggfile_url", base + "delGGFile.jsp");
		TestSession.start(workspace, "CN");
		service = ServiceFactory.getService();
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	static Race race(String number, RacePhase phase, boolean netCast) throws Exception {
		Race race = EntityFactory.getNewObject(Race.class);
		race.setNumber(number);
		race.setName("Race " + number);
		race.setPhase(phase);
		race.setNetCastCreated(netCast);
		race.setLocation_district("Wuhan");
		race.setLongitude(114.3);
		race.setLatitude(30.6);
		Calendar start = Calendar.getInstance();
		start.add(Calendar.HOUR, -3);
		race.setStart(start);
		race.setDepartureTime((Calendar) start.clone());
		Calendar end = Calendar.getInstance();
		end.add(Calendar.DATE, 1);
		race.setEnd(end);
		service.saveRace(race);
		return race;
	}

	static RacingPigeon pigeon(Race race, int i) throws Exception {
		RacingPigeon p = EntityFactory.getNewObject(RacingPigeon.class);
		p.setRaceId(race.getId());
		p.setRaceNumber(race.getNumber());
		p.setRingNumber(String.format("2026-05-%06d", i));
		p.setRaceRingNumber(String.format("%08d", i));
		p.setOwnerNumber("00000" + i % 3);
		p.setOwnerName("Owner " + i % 3);
		p.setAssemblyTime(Calendar.getInstance());
		p.setGender(PigeonGender.MALE);
		p.setIris(PigeonIris.Y);
		p.setColor(PigeonFeatherColor.GRAY);
		service.saveRacingPigeon(p);
		return p;
	}

	/** A score of the race, homed the given minutes after departure (0: not homed). */
	static Score score(Race race, int i, int minutes) throws Exception {
		Score s = EntityFactory.getNewObject(Score.class);
		s.setRaceNumber(race.getNumber());
		s.setRaceName(race.getName());
		s.setRingNumber(String.format("2026-01-%06d", i));
		s.setChipRingNumber(String.format("%08d", i));
		s.setMemberNumber("000001");
		s.setMemberName("Owner");
		s.setGender(PigeonGender.FEMALE);
		s.setIris(PigeonIris.Y);
		s.setColor(PigeonFeatherColor.GRAY);
		s.setDepartureTime((Calendar) race.getDepartureTime().clone());
		Calendar home = (Calendar) race.getDepartureTime().clone();
		home.add(Calendar.MINUTE, minutes);
		if (minutes == 0) {
			home.setTimeInMillis(0);
		}
		s.setHomeTime(home);
		service.saveScore(s);
		return s;
	}

	/** Shows the race's panel as a click in the navigator does. */
	static void show(Race race) {
		Application.getNavigatorController().selectRace(race);
		UI.pump(200);
	}

	/** Answers the release dialog with the location, as the default referee. */
	static void answerStart(String location) {
		UI.onShell(UI.msg("StartRaceAction.title"), s -> {
			UI.find(s, Text.class, t -> "Wuhan".equals(t.getText())).setText(location);
			UI.find(s, Text.class, t -> (t.getStyle() & SWT.PASSWORD) != 0).setText("123");
			String referee = UI.msg("LoginDialog.default_referee_name");
			Combo referees = UI.find(s, Combo.class, c -> c.indexOf(referee) >= 0);
			referees.select(referees.indexOf(referee));
			referees.notifyListeners(SWT.Selection, new Event());
			UI.press(UI.button(s, UI.msg("button_face_OK")));
		});
	}

	/** Presses the context toolbar item with the text. */
	static void tool(String text) {
		UI.pressTool(Application.getShell(), text);
		UI.check();
	}

	static String raceid(Race race) {
		return race.getNumber() + Context.getWorkspaceClubNumber();
	}

	static long published(Race race) {
		try {
			return service.getAllGameResultByRaceNumber(race.getNumber()).stream().filter(Score::getPublished).count();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static List<Page> pages(String name, String method) {
		return server.pages().stream().filter(p -> p.name().equals(name) && p.method().equals(method)).collect(Collectors.toList());
	}

	@Test
	void k1RaceIsCreatedWhenStartedAndWithdrawnByNetcastToggle() throws Exception {
		Race live = race("2601", RacePhase.ASSEMBLING, false);
		pigeon(live, 1);
		show(live);
		answerStart("Wuhan");
		tool(UI.msg("RacePanel.menu.race_start"));
		assertEquals(RacePhase.LIVE, service.getRace(live.getId()).getPhase());
		assertEquals(live.getName(), server.race(raceid(live)).profile.getString("Title"));
		assertEquals("1", server.race(raceid(live)).profile.getString("OutNum"));
		assertNotNull(MessageBox.last(UI.msg("StartRaceAction.msg.create_publish_race_success")));

		show(live);
		tool(UI.msg("RacePanel_netcast"));
		assertTrue(service.getRace(live.getId()).getNetCastCreated());
		tool(UI.msg("RacePanel_netcast"));
		assertNull(server.race(raceid(live)));
		assertFalse(service.getRace(live.getId()).getNetCastCreated());

		Race finished = race("2602", RacePhase.FINISHED, false);
		Score published = score(finished, 1, 90);
		published.setPublished(true);
		service.saveScore(published);
		show(finished);
		tool(UI.msg("RacePanel_netcast"));
		assertNotNull(server.race(raceid(finished)));
		tool(UI.msg("RacePanel_netcast"));
		assertNull(server.race(raceid(finished)));
		assertFalse(service.getRace(finished.getId()).getNetCastCreated());
		assertFalse(service.getAllGameResultByRaceNumber(finished.getNumber()).get(0).getPublished());
	}

	/** A release that cannot be saved leaves the race collecting and creates no race on the service. */
	@Test
	void k1bFailedReleaseIsNotPublished() throws Exception {
		Race race = race("2605", RacePhase.ASSEMBLING, false);
		pigeon(race, 1);
		show(race);
		// the location column holds 200 characters
		answerStart(new String(new char[201]).replace('\0', 'W'));
		tool(UI.msg("RacePanel.menu.race_start"));
		assertNotNull(MessageBox.last(UI.msg("StartRaceAction.error.fail_to_start_race")));
		assertEquals(RacePhase.ASSEMBLING, service.getRace(race.getId()).getPhase());
		assertNull(server.race(raceid(race)));
	}

	@Test
	void k2HomedScoresArePublishedInBatchesOnlyWhenTheServiceAnswersOk() throws Exception {
		Race race = race("2604", RacePhase.LIVE, true);
		List<String> homed = new ArrayList<String>();
		for (int i = 1; i <= 103; i++) {
			homed.add(score(race, i, 60 + i).getRingNumber());
		}
		score(race, 200, 0);
		int calls = server.calls("insRaceRecs");
		UI.waitFor(() -> server.calls("insRaceRecs") > calls + 1, 30000);
		assertEquals(0, published(race), "the service holds no such race: nothing is marked published");

		assertEquals("ok", service.createRaceForPublish(race));
		int before = server.calls("insRaceRecs");
		UI.waitFor(() -> server.race(raceid(race)).scores.size() >= 103 && published(race) == 103, 30000);
		List<String> sent = server.race(raceid(race)).scores.stream().map(r -> r.getString("ringnum")).collect(Collectors.toList());
		assertEquals(homed.size(), sent.size());
		assertEquals(Set.copyOf(homed), Set.copyOf(sent));
		assertEquals(2, server.calls("insRaceRecs") - before, "101 and 2");
	}

	@Test
	void k3CollectionListIsPublishedInBatchesAndWithdrawn() throws Exception {
		Config.getInstance().setScoreBroadcastSupported(true);
		try {
			Race race = race("2603", RacePhase.LIVE, false);
			for (int i = 1; i <= 55; i++) {
				pigeon(race, i);
			}
			show(race);
			tool(UI.msg("RacePanel_collection_publish"));
			PublishServer.Collection list = server.collection(Context.getWorkspaceClubNumber(), race.getNumber());
			assertEquals(55, list.pigeons.size());
			assertEquals("2026-05-000055", list.pigeons.get(54).getString("G_ZHH"));
			assertEquals(race.getName(), list.info.getString("bsmc"));
			assertEquals(2, pages("genGGXH.jsp", "POST").size());
			assertEquals(race.getNumber(), pages("genGGGP.jsp", "GET").get(0).params().get("BS_BH"));
			assertTrue(service.getRace(race.getId()).getCollectionPublished());
			assertTrue(service.getAssemblyRacingPigeons(race.getId()).stream().allMatch(RacingPigeon::getPublished));

			tool(UI.msg("RacePanel_collection_unpublish"));
			assertNull(server.collection(Context.getWorkspaceClubNumber(), race.getNumber()));
			assertEquals(race.getNumber(), pages("delGGFile.jsp", "POST").get(0).params().get("BS_BH"));
			assertEquals(race.getNumber(), pages("delGGFile.jsp", "GET").get(0).params().get("BS_BH"));
			assertFalse(service.getRace(race.getId()).getCollectionPublished());
			assertTrue(service.getAssemblyRacingPigeons(race.getId()).stream().noneMatch(RacingPigeon::getPublished));
		} finally {
			Config.getInstance().setScoreBroadcastSupported(false);
		}
	}

	@Test
	void k4StatusLineShowsServiceUpAndDown() throws Exception {
		PublishServer other = PublishServer.start(0);
		String url = Config.getInstance().getProperty("collection_publish_url");
		Config.getInstance().setProperty("collection_publish_url", "http://127.0.0.1:" + other.port() + "/pigeon/services/RaceUpdate");
		try {
			PublishServerMonitor label = UI.find(Application.getStatusLine(), PublishServerMonitor.class, l -> true);
			UI.waitFor(() -> other.calls("status") > 0 && UI.msg("PublishServerMonitor.online").equals(label.getText()), 15000);
			other.stop();
			UI.waitFor(() -> UI.msg("PublishServerMonitor.offline").equals(label.getText()), 15000);
		} finally {
			Config.getInstance().setProperty("collection_publish_url", url);
		}
	}
}
