package com.alrilix.pigeon.service.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alrilix.pigeon.TestSession;
import com.alrilix.pigeon.entity.EntityFactory;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RaceItem;
import com.alrilix.pigeon.entity.RacePhase;
import com.alrilix.pigeon.entity.Role;
import com.alrilix.pigeon.entity.Treadle;
import com.alrilix.pigeon.entity.User;

/** Races with their items, users and treadles are stored and read back by the remote data service. */
class EntityStoreTest {

	@TempDir
	static File workspace;

	/**
	 * One service and workspace serve all tests of the class, so each test uses its own numbers
	 * and ids and counts only what it saved.
	 */
	static PigeonRemoteService service;

	@BeforeAll
	static void session() throws Exception {
		TestSession.licence("M", "5101", "CN");
		TestSession.workspace(workspace);
		service = new PigeonRemoteService();
	}

	@Test
	void raceWithItemsRoundTrips() throws Exception {
		Race race = EntityFactory.getNewObject(Race.class);
		race.setNumber("2026001");
		race.setName("Spring 300");
		race.setPhase(RacePhase.LIVE);
		race.setSeries(true);
		race.setDistance(300);
		// This is more than the int maximum of 2 147 483 647, so it reads back whole only if kept
		// as a long.
		race.setTotalPigeons(1234567890123L);
		Calendar start = Calendar.getInstance();
		// A fixed instant, compared to the millisecond after the read.
		start.setTimeInMillis(1767225600000L);
		race.setStart(start);
		service.saveRace(race);
		for (int i = 1; i <= 3; i++) {
			RaceItem item = EntityFactory.getNewObject(RaceItem.class);
			item.setRaceId(race.getId());
			item.setSequence(i);
			item.setActive(i == 1);
			// Fees 2.5, 5.0 and 7.5 add up to the 15.0 checked below, and only item 1 is active.
			item.setFee(2.5 * i);
			service.saveRaceItem(item);
		}

		Race back = service.getRaceByRaceNumber("2026001");
		assertEquals("Spring 300", back.getName());
		assertEquals(RacePhase.LIVE, back.getPhase());
		assertTrue(back.getSeries());
		assertEquals(1234567890123L, back.getTotalPigeons());
		assertEquals(1767225600000L, back.getStart().getTimeInMillis());
		assertEquals(0L, back.getEnd().getTimeInMillis(), "unset times stay at epoch 0");
		List<RaceItem> items = service.getRaceItems(race.getId());
		assertEquals(3, items.size());
		double fees = 0;
		// Checked per item, so the order the items come back in does not matter.
		for (RaceItem item : items) {
			fees += item.getFee();
			assertEquals(item.getSequence() == 1, item.getActive());
		}
		assertEquals(15.0, fees, 1e-9);
	}

	@Test
	void usersAreFoundByRoleAndLogIn() throws Exception {
		User ref = EntityFactory.getNewObject(User.class);
		ref.setUserName("referee");
		ref.setPassword("123");
		ref.setRole(Role.REFEREE);
		service.saveUser(ref);
		User op = EntityFactory.getNewObject(User.class);
		op.setUserName("user");
		op.setPassword("123");
		op.setRole(Role.OPERATOR);
		service.saveUser(op);

		// Only the REFEREE user counts; a size of one holds while no other test saves a referee.
		List<User> referees = service.getRefrees();
		assertEquals(1, referees.size());
		assertEquals("referee", referees.get(0).getUserName());
		assertTrue(service.login("user", "123"));
		// A wrong password gives false rather than an exception.
		assertTrue(!service.login("user", "124"));
	}

	@Test
	void memberTreadlesAreSavedAndRemoved() throws Exception {
		Treadle t = EntityFactory.getNewObject(Treadle.class);
		t.setMemberId("M-7");
		t.setIndex(2);
		service.saveTreadle(t);
		List<Treadle> found = service.getMemberTreadles("M-7");
		assertEquals(1, found.size());
		assertEquals(2, found.get(0).getIndex());
		// Removed through the object read back, not the one saved.
		service.removeTreadle(found.get(0));
		assertTrue(service.getMemberTreadles("M-7").isEmpty());
	}
}
