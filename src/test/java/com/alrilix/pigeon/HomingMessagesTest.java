package com.alrilix.pigeon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import javax.jms.Connection;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQTopic;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alrilix.pigeon.control.MessageServerMonitor;
import com.alrilix.pigeon.control.MessageView;
import com.alrilix.pigeon.entity.HomeMessage;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.Score;
import com.alrilix.pigeon.message.MenualHomeMessage;
import com.alrilix.pigeon.message.PigeonClockHomeMessage;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;

import standin.MessageBroker;
import standin.ScoreQueueVerifier;

/** Homing messages from the club queue and the score topic, scoring, the queue check, the IVR review, the broker status. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HomingMessagesTest {

	static final String BROKER = "tcp://127.0.0.1:61616";

	@TempDir
	static File workspace;

	static BrokerService broker;
	static ScoreQueueVerifier verifier;
	static IDataService service;
	static Member loft;
	static Application app;

	@BeforeAll
	static void start() throws Exception {
		// The tests run in @Order and share this one broker. The last test stops it, so it must
		// stay last.
		broker = MessageBroker.start(BROKER);
		// Port 8086 must match score_verifier_url below.
		verifier = new ScoreQueueVerifier(8086, BROKER);
		// Set before TestSession.start, so the session starts with these servers.
		Config.getInstance().setProperty("message_queue_server", "127.0.0.1");
		Config.getInstance().setProperty("message_topic_server", "127.0.0.1");
		Config.getInstance().setProperty("score_verifier_url", "http://127.0.0.1:8086/ScoreQueueVerifier/verify_scores");
		Config.getInstance().setScoreBroadcastSupported(true);
		Config.getInstance().setLenOfMemberNo(8);
		app = TestSession.start(workspace, "CN");
		service = ServiceFactory.getService();
		// Every clock and IVR message in these tests is matched to member 00000007.
		loft = LiveRaces.member("00000007");
		// Before any test sends, waits until the status line shows the broker online.
		UI.waitFor(() -> UI.msg("MessageServerMonitor.online").equals(monitor().getText()), 20000);
	}

	@AfterAll
	static void stop() throws Exception {
		verifier.stop();
		broker.stop();
	}

	static MessageServerMonitor monitor() {
		return Application.getStatusLine().getHomingMessengerMonitor();
	}

	static void send(String queue, String text) throws Exception {
		Connection c = new ActiveMQConnectionFactory(BROKER).createConnection();
		try {
			Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// "ChengDuChongQing" is published as a topic and every other name as a queue; the
			// broadcast test depends on this split.
			s.createProducer(queue.equals("ChengDuChongQing") ? s.createTopic(queue) : s.createQueue(queue))
					.send(s.createTextMessage(text));
		} finally {
			// Closing in finally frees the connection even when the send throws.
			c.close();
		}
	}

	static String clock(String id, String race, String record) {
		PigeonClockHomeMessage m = new PigeonClockHomeMessage();
		m.setOriginalId(id);
		m.setTarget("5101");
		m.setSource("13800000001");
		m.setRaceNumber(race);
		m.setHomingRecord(record);
		m.setDailTime(1767225600000L);
		// WriteClassName puts the type into the JSON. The untyped message of the first test is
		// left alone without it.
		return JSON.toJSONString(m, SerializerFeature.WriteClassName);
	}

	static HomeMessage stored(String id) {
		try {
			return service.getHomeMessage(id);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static Table messageTable() {
		// Takes the first MessageView and its first Table.
		return UI.find(UI.find(Application.getShell(), MessageView.class, v -> true), Table.class, t -> true);
	}

	@Test
	@Order(1)
	void clockMessagesFromTheQueueAreStored() throws Exception {
		send("5101", "{\"originalId\":\"plain-1\",\"raceNumber\":\"26000001\",\"homingRecord\":\"AB\"}");
		// Sent before clock-1. The null checks below rely on the queue handing these over first.
		send("5101", clock("clock-E", "EEEEEEEE", "AB"));
		send("5101", clock("clock-1", "26000001", "ABCDEF"));
		UI.waitFor(() -> stored("clock-1") != null, 20000);
		HomeMessage m = stored("clock-1");
		assertEquals("26000001", m.getRaceNumber());
		assertEquals("ABCDEF", m.getEncryptMessage());
		assertEquals("13800000001", m.getSource());
		assertEquals("5101", m.getClubNumber());
		assertEquals(1767225600000L, m.getMsgTime().getTimeInMillis());
		assertNull(stored("plain-1"), "a message without an accepted type is left alone");
		assertNull(stored("clock-E"), "race EEEEEEEE is dropped");
	}

	@Test
	@Order(2)
	void ivrMessagesAreStoredAndShown() throws Exception {
		// Loft "99" has no member and must be dropped. "7" must be padded to the 8-digit number
		// 00000007 (setLenOfMemberNo(8)).
		for (String loftNo : new String[] { "99", "7" }) {
			MenualHomeMessage m = new MenualHomeMessage();
			m.setOriginalId("ivr-" + loftNo);
			m.setLoftNumber(loftNo);
			m.setClubNumber("350101");
			m.setRingNumber("26123456");
			m.setHomeTime(System.currentTimeMillis());
			m.setEncryptCode("A1B2C3D4");
			m.setSource("13900000002");
			send("5101", JSON.toJSONString(m, SerializerFeature.WriteClassName));
		}
		// One row only, because the message of loft 99 is not stored.
		UI.waitFor(() -> messageTable().getItemCount() == 1, 20000);
		HomeMessage m = stored("ivr-7");
		assertEquals("00000007", m.getLoftNo());
		assertEquals("202635123456", m.getRaceRingId());
		assertEquals(HomeMessage.UNKNOWN_RACE, m.getRaceNumber());
		assertEquals("A1B2C3D4", messageTable().getItem(0).getText(1));
		assertEquals("00000007", messageTable().getItem(0).getText(3));
		assertNull(stored("ivr-99"), "no member 00000099");
	}

	@Test
	@Order(3)
	void scoreBroadcastTopicIsStored() throws Exception {
		// A topic message sent before a subscriber exists is not delivered, so this waits for a
		// consumer first.
		UI.waitFor(() -> {
			try {
				return !broker.getDestination(new ActiveMQTopic("ChengDuChongQing")).getConsumers().isEmpty();
			} catch (Exception e) {
				return false;
			}
		}, 20000);
		send("ChengDuChongQing", clock("topic-1", "26000002", "ABCD"));
		UI.waitFor(() -> stored("topic-1") != null, 20000);
		assertEquals("ABCD", stored("topic-1").getEncryptMessage());
	}

	@Test
	@Order(4)
	void storedMessagesBecomeScoresOfTheLiveRace() throws Exception {
		// One chip ring for each record type sent below.
		Race race = LiveRaces.create("26000004", "D19C83EF", loft, "0A0000000002", "0A0000000003", "0A0000000005");
		LiveRaces.showResults(race);
		Calendar home = Calendar.getInstance();
		home.add(Calendar.HOUR_OF_DAY, -1);
		// Milliseconds are cleared because the yyMMddHHmmss text holds whole seconds, so the
		// stored time can equal home exactly.
		home.set(Calendar.MILLISECOND, 0);
		String t = new SimpleDateFormat("yyMMddHHmmss").format(home.getTime());
		// type II: ring, key, time; type III: ring, time, key; type V: the device's binary record
		send("5101", clock("t2", "26000004", "0A0000000002" + "D19C83EF" + t + "00000000"));
		send("5101", clock("t3", "26000004", "0A0000000003" + t + "D19C83EF" + "0000000000000000"));
		String time = t + "0000" + "01";
		send("5101", clock("t5", "26000004", "D19C83EFFFFFFFFF" + "0A0000000005FFFF" + time + time
				+ "01043000000045" + "0030400000004E"));
		// Counts three rows showing the home time, one per record.
		UI.waitFor(() -> LiveRaces.rows().stream()
				.filter(r -> r.contains(new SimpleDateFormat("MM-dd HH:mm:ss").format(home.getTime()))).count() == 3, 40000);
		List<Score> scores = service.getAllGameResultByRaceNumber("26000004");
		for (Score s : scores) {
			assertEquals(home.getTimeInMillis(), s.getHomeTime().getTimeInMillis(), s.getChipRingNumber());
			assertEquals("D19C83EF", s.getHomeTimeKey());
			// Only the record of the ring ending in 5 carries a position.
			if (s.getChipRingNumber().endsWith("5")) {
				assertEquals(104.5, s.getVerifyLongitude(), 1e-9);
				assertEquals(30 + 40 / 60.0, s.getVerifyLatitude(), 1e-9);
			}
		}
		assertTrue(stored("t5").getAccepted());
		assertEquals("V", stored("t5").getMessageType());
	}

	@Test
	@Order(5)
	void locationMessageMovesTheLoft() throws Exception {
		// Coordinates go as 8 hex digits in units of 1e-7 degree, e.g. 1040657000 gives 104.0657.
		String record = "00000007" + String.format("%08X%08X", 1040657000L, 306598000L) + "0102030405060708090A0B0C";
		send("5101", clock("loc-1", "26000004", record));
		UI.waitFor(() -> service.getMemberByNumber("00000007").getCurrentValidateLongitude() != 0, 30000);
		assertEquals(104.0657, service.getMemberByNumber("00000007").getCurrentValidateLongitude(), 1e-9);
		assertEquals(30.6598, service.getMemberByNumber("00000007").getCurrentValidateLatitude(), 1e-9);
		UI.waitFor(() -> stored("loc-1").getAccepted(), 20000);
	}

	@Test
	@Order(6)
	void missingMessagesAreResentOnRequest() throws Exception {
		LiveRaces.create("26000006", "D19C83EF", loft);
		for (int i = 1; i <= 3; i++) {
			// The verifier holds q-1..q-3 under race number plus club 5101. Only q-1 is sent, so
			// q-2 and q-3 can come only from a resend.
			verifier.given("26000006" + "5101", "q-" + i, "5101", clock("q-" + i, "26000006", "AB"));
		}
		send("5101", clock("q-1", "26000006", "AB"));
		UI.waitFor(() -> stored("q-2") != null && stored("q-3") != null, 45000);
		// A count of three also shows that q-1 was not stored twice.
		assertEquals(3, service.getScoreMessageCount(service.getRaceByRaceNumber("26000006")));
	}

	@Test
	@Order(7)
	void pendingIvrMessagesAreReviewed() throws Exception {
		HomeMessage pending = new HomeMessage();
		pending.setId("ivr-stored");
		pending.setRaceNumber(HomeMessage.UNKNOWN_RACE);
		pending.setLoftNo("00000007");
		pending.setRaceRingId("202635654321");
		pending.setRaceCode("B1B2B3B4");
		pending.setHomeTime(Calendar.getInstance());
		pending.setMsgTime(Calendar.getInstance());
		pending.setEncryptMessage("");
		service.saveHomeMessage(pending);
		// initView reloads the table from storage, so the saved row appears beside ivr-7 from an
		// earlier test.
		TestSession.invoke(app, "initView");
		Table table = messageTable();
		assertEquals(2, table.getItemCount());
		// Row order is not fixed, so the row is found by its code.
		int row = table.getItem(0).getText(1).equals("B1B2B3B4") ? 0 : 1;

		// edit: accept it in the dialog
		Application.getShell().forceActive();
		// Registered before the double click that opens the modal dialog.
		UI.onShell(UI.msg("MessageView.tab.info"), s -> {
			UI.press(UI.button(s, UI.msg("IVRHomeMsgDialog.accept.check")));
			UI.press(UI.button(s, UI.msg("button_face_OK")));
		});
		table.setSelection(row);
		table.notifyListeners(SWT.MouseDoubleClick, new Event());
		UI.check();
		assertTrue(stored("ivr-stored").getAccepted());
		assertTrue(table.getItem(row).getChecked());

		// uncheck, then check all selected rows from the menu
		menu(table, row, "MessageView.menuitem.unselect");
		assertFalse(stored("ivr-stored").getAccepted());
		table.selectAll();
		menu(table, row, "MessageView.menuitem.select_all");
		assertTrue(stored("ivr-7").getAccepted() && stored("ivr-stored").getAccepted());

		// delete the checked rows
		menu(table, row, "MessageView.menuitem.delete");
		assertNull(stored("ivr-stored"));
		assertNull(stored("ivr-7"));
		assertEquals(0, table.getItemCount());
	}

	/** Right-clicks the row and chooses the context menu item. */
	static void menu(Table table, int row, String key) {
		TableItem item = table.getItem(row);
		Event up = new Event();
		// Right button. The point lies inside the row so the listener can pick the row.
		up.button = 3;
		up.x = item.getBounds().x + 2;
		up.y = item.getBounds().y + 2;
		table.notifyListeners(SWT.MouseUp, up);
		for (org.eclipse.swt.widgets.MenuItem i : table.getMenu().getItems()) {
			if (UI.msg(key).equals(i.getText())) {
				i.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		throw new AssertionError("no menu item " + key);
	}

	@Test
	@Order(8)
	void statusLineShowsTheBrokerGoingDown() throws Exception {
		// Must run last: once the broker stops, no other test can send.
		assertNotEquals(UI.msg("MessageServerMonitor.offline"), monitor().getText());
		broker.stop();
		broker.waitUntilStopped();
		UI.waitFor(() -> UI.msg("MessageServerMonitor.offline").equals(monitor().getText()), 30000);
	}
}
