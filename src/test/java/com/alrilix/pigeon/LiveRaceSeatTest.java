package com.alrilix.pigeon;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.Score;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;

/** A seat that is not the master refreshes its live race view when homings come in. */
class LiveRaceSeatTest {

	@TempDir
	File workspace;

	@Test
	void liveRaceViewFollowsHomings() throws Exception {
		// With "S", the assertion below expects no home controller to exist.
		TestSession.start(workspace, "CN", "S");
		assertNull(Application.getPigeonHomeController(), "no queue on this seat");
		Race race = LiveRaces.create("26000009", "D19C83EF", LiveRaces.member("00000009"), "0A0000000009");
		LiveRaces.showResults(race);
		// Pumps events after opening the results tab and before the entry changes.
		UI.pump(9000);

		// the master seat records the homing
		IDataService service = ServiceFactory.getService();
		// get(0) is the single entry made for the one chip ring.
		Score entry = service.getAllGameResultByRaceNumber("26000009").get(0);
		Calendar home = Calendar.getInstance();
		home.add(Calendar.MINUTE, -30);
		entry.setHomeTime(home);
		// Saved straight to the data service, not through a queue, so the view must pick up the
		// change by itself.
		service.saveScore(entry);
		String shown = new SimpleDateFormat("MM-dd HH:mm:ss").format(home.getTime());
		UI.waitFor(() -> LiveRaces.rows().stream().anyMatch(r -> r.contains(shown)), 15000);
	}
}
