package com.alrilix.pigeon.device.pigeonclock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alrilix.pigeon.Application;
import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.Races;
import com.alrilix.pigeon.SettingsFile;
import com.alrilix.pigeon.TestSession;
import com.alrilix.pigeon.UI;
import com.alrilix.pigeon.control.Clock;
import com.alrilix.pigeon.device.SerialLine;
import com.alrilix.pigeon.entity.EntityFactory;
import com.alrilix.pigeon.entity.HomeRecordSource;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.Pigeon;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RacePhase;
import com.alrilix.pigeon.entity.RacingPigeon;
import com.alrilix.pigeon.entity.Score;
import com.alrilix.pigeon.panel.MemberPanel;
import com.alrilix.pigeon.panel.RaceController;
import com.alrilix.pigeon.panel.RacePanel;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.ixrenia.ptp.protocol.BinaryUtil;
import com.ixrenia.ptp.protocol.data.CardEnable;
import com.ixrenia.ptp.protocol.data.CardCount;
import com.ixrenia.ptp.protocol.data.CardEventType;
import com.ixrenia.ptp.protocol.data.CardInfo;
import com.ixrenia.ptp.protocol.data.CardStats;
import com.ixrenia.ptp.protocol.data.CardType;
import com.ixrenia.ptp.protocol.data.ChineseName;
import com.ixrenia.ptp.protocol.data.DeviceTime;
import com.ixrenia.ptp.protocol.data.DeviceTimeConfirm;
import com.ixrenia.ptp.protocol.data.EventEnable;
import com.ixrenia.ptp.protocol.data.MaxLogCount;
import com.ixrenia.ptp.protocol.data.MemberCode;
import com.ixrenia.ptp.protocol.data.PhoneCode;
import com.ixrenia.ptp.protocol.data.PigeonBaseInfo;
import com.ixrenia.ptp.protocol.data.PigeonFeature;
import com.ixrenia.ptp.protocol.data.PigeonGender;
import com.ixrenia.ptp.protocol.data.PigeonInfo;
import com.ixrenia.ptp.protocol.data.PigeonSetStatus;
import com.ixrenia.ptp.protocol.data.Position;
import com.ixrenia.ptp.protocol.data.RaceCount;
import com.ixrenia.ptp.protocol.data.RaceEventInfo;
import com.ixrenia.ptp.protocol.data.RaceEventInfoHead;
import com.ixrenia.ptp.protocol.data.RaceInfo;
import com.ixrenia.ptp.protocol.data.SMSState;
import com.ixrenia.ptp.protocol.data.SiteInfo;
import com.ixrenia.ptp.protocol.data.UploadType;
import com.ixrenia.ptp.protocol.data.Xtude;

import standin.TimeServer;

/**
 * An FV pigeon clock whose line is a pty connects; its settings and log
 * are read and shown, its time is followed, its owner, unknown here, is registered as a member, and
 * the member's menu formats it for him; his collected pigeons are written to it, and its homing
 * records are imported into the live race; a shared loft's pigeons are written to it from the
 * member panel, and its cards are imported as the owner's pigeons.
 */
class FVClockTest {

	@TempDir
	static File workspace;

	/** When the pigeon on the clock came home: ten minutes ago. */
	static final Calendar homed = Calendar.getInstance();

	static {
		homed.add(Calendar.MINUTE, -10);
		homed.set(Calendar.MILLISECOND, 0);
	}

	static SerialLine line;
	static byte[] settings;
	static TimeServer timeServer;
	static PigeonClockView view;
	/** The last payload the clock was sent, per request type. */
	static final Map<Integer, byte[]> written = new ConcurrentHashMap<Integer, byte[]>();
	/** The cards added to the clock, in order. */
	static final List<CardInfo> added = new CopyOnWriteArrayList<CardInfo>();

	/** The clock's side: it answers each request of PigeonClock as the device does. */
	static byte[] clock(int type, byte[] payload) {
		written.put(type, payload);
		switch (type) {
		case 0x98: // version: length, module, version
			return String.format("%c%-5s%-10s", 15, "FF2", "FV2 1.0B01").getBytes();
		case 0x01: // connect: cpu id, random, buffer
			return new byte[24];
		case 0x03: // confirm: device time
			return new DeviceTime(Calendar.getInstance()).getBytes();
		case 0x05: // time (asked, or set)
		case 0x04:
			return new DeviceTimeConfirm(DeviceTimeConfirm.TIME_VALID, new DeviceTime(Calendar.getInstance())).getBytes();
		case 0x0B: // site: loft number and position
			return new SiteInfo("00000009", new Xtude(116.4, 'E'), new Xtude(39.9, 'N')).getBytes();
		case 0x13: // owner's member number and club
			return new MemberCode("00000009", "51010").getBytes();
		case 0x2D: // owner's name
			return new ChineseName("").getBytes();
		case 0x0F: // phone numbers: register, SMS, call centre
		case 0x25:
		case 0x29:
			return new PhoneCode("13800000009").getBytes();
		case 0x6E: // number of log entries
			return new MaxLogCount(2).getBytes();
		case 0x70: // a log entry: position, type, time, text
			ByteBuffer entry = ByteBuffer.allocate(34).put(payload, 0, 2).put((byte) 0);
			return entry.put(new byte[] { 0x26, 0x05, 0x17, 0x08, 0x30, 0x15, 0, 0, 0 }).array();
		case 0x52: // races on the clock
			return new RaceCount(1).getBytes();
		case 0x50: // the race: its number and club, key, times, one pigeon
			return new RaceEventInfo(0, new RaceEventInfoHead("2026001051010", "12345678", EventEnable.EVENT_EN,
					new DeviceTime(homed), new DeviceTime(Calendar.getInstance()), 0, 1, SMSState.SMS_EN,
					new byte[] { -1, -1 })).getBytes();
		case 0x64: // its pigeon: state, race, chip ring, feature, flying and home time
			return ByteBuffer.allocate(38).put((byte) 0xAA).put(BinaryUtil.numericStringToBytes("2026001051010"))
					.put(BinaryUtil.hexStringToEightBytes("0260166666660000")).put(new byte[3])
					.put(new DeviceTime(homed).getBytes()).put(new DeviceTime(homed).getBytes()).array();
		case 0x40: // where the card of a chip ring is stored: that one at 3, others nowhere
			return new Position(Arrays.equals(payload, BinaryUtil.hexStringToEightBytes("0260166666660000")) ? 3 : 0xFFFF)
					.getBytes();
		case 0x3C: // cards stored
			return new CardCount(1).getBytes();
		case 0x48: // places of the range asked: stored cards (state 1: the one at 3) or free ones (from 4)
			ByteBuffer places = ByteBuffer.allocate(166).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0xAA).put(payload, 1, 5);
			for (int i = 0; i < 80; i++) {
				places.putShort((short) (i + (payload[1] == 1 ? 3 : 4)));
			}
			return places.array();
		case 0x3E: // the card: index, position, the pigeon and its race with the sensor it passed
			return ByteBuffer.allocate(132).putInt(0x00000300).put(new PigeonInfo(
					new PigeonSetStatus(CardEnable.CARD_EN, CardType.CARD_IDLE, CardEventType.CARD_RACE_NONE,
							CardStats.CARD_STATE_NONE, UploadType.UPLOAD_NONE),
					new PigeonBaseInfo("2026016666666", "0260166666660000", new PigeonFeature(PigeonGender.MALE, 1, 2)),
					new RaceInfo("2026001051010", new DeviceTime(homed), new DeviceTime(homed), "12345678",
							new DeviceTime(homed), new DeviceTime(homed), null, 0xFFFE, -1, -1, new Xtude(116.4, 'E'),
							new Xtude(39.9, 'N'), "000000000001", null, null, null)).getBytes()).array();
		case 0x5C: // a racing pigeon added to the race: accepted, its race items
			return new byte[] { (byte) 0xAA, (byte) 0xFE, (byte) 0xFF };
		case 0x42: // a card added
			try {
				added.add(CardInfo.parseCardInfo(payload));
			} catch (Exception e) {
				return null;
			}
			return new byte[] { (byte) 0xAA };
		default: // disconnect, format, each setting written, race created, confirmed, closed
			return new byte[] { (byte) 0xAA };
		}
	}

	@BeforeAll
	static void connect() throws Exception {
		line = new SerialLine("COM9");
		line.serveFrames(FVClockTest::clock);
		timeServer = new TimeServer(0);
		timeServer.start();
		settings = SettingsFile.keep();
		SettingsFile.set("pigeon_clock", "COM9", "time_server", "127.0.0.1:" + timeServer.getPort());
		TestSession.club = "51010";
		TestSession.start(workspace, "CN");
		Races.activate();
		UI.onShell(UI.msg("MemberDialog_title"), s -> UI.press(UI.button(s, UI.msg("button_face_OK"))));
		UI.waitFor(() -> Application.getPigeonClockController().getConnection() != null, 10000);
		view = UI.find(Application.getShell(), PigeonClockView.class, v -> true);
	}

	@AfterAll
	static void close() throws Exception {
		line.close();
		timeServer.close();
		SettingsFile.putBack(settings);
	}

	@Test
	void connectedClockIsShownAndItsOwnerRegistered() throws Exception {
		UI.waitFor(() -> UI.all(view, Text.class).stream().anyMatch(t -> "00000009".equals(t.getText())), 10000);
		UI.waitFor(() -> ServiceFactory.getService().getMemberByNumber("000009") != null, 10000);
		Member owner = ServiceFactory.getService().getMemberByNumber("000009");
		assertEquals("13800000009", owner.getRegisterPhone());
		assertEquals(116.4, owner.getLongitude(), 1e-6);
		assertNotNull(Application.getPigeonClockController().getConnection());
		int times = line.count(0x05);
		UI.pump(2500); // the monitor follows the clock's time
		assertTrue(line.count(0x05) > times);
	}

	@Test
	void logTabShowsTheClocksLog() throws Exception {
		UI.waitFor(() -> line.count(0x05) > 0, 10000);
		CTabFolder tabs = UI.find(view, CTabFolder.class, t -> true);
		tabs.setSelection(view.getTabLogItem());
		Event click = new Event();
		click.item = view.getTabLogItem();
		tabs.notifyListeners(SWT.Selection, click);
		UI.waitFor(() -> UI.all(view, Text.class).stream().anyMatch(t -> t.getText().contains("[2026-5-17 8:30:15.0]")), 10000);
		assertEquals(2, line.count(0x70));
	}

	@Test
	void memberMenuFormatsTheClockForItsOwner() throws Exception {
		UI.waitFor(() -> ServiceFactory.getService().getMemberByNumber("000009") != null, 10000);
		Member owner = ServiceFactory.getService().getMemberByNumber("000009");
		Races.treeMenu(owner, UI.msg("Navigator.popup_menu_item_format_pigeon_clock"));
		UI.waitFor(() -> line.count(0x09) > 0, 15000); // the owner's site is the last setting written
		assertEquals(1, line.count(0x9C));
		assertEquals("000009", MemberCode.parseMemberCode(written.get(0x11)).getMemberNo());
		// the Ethernet upload server: its first port (5000) before the address, its second (8383) after
		String ether = BinaryUtil.bytes2HexString(written.get(0xA0));
		assertEquals("1388", ether.substring(0, 4));
		assertEquals("20BF", ether.substring(12));
	}

	@Test
	void collectedPigeonsAreWrittenToTheirOwnersClock() throws Exception {
		IDataService service = ServiceFactory.getService();
		UI.waitFor(() -> service.getMemberByNumber("000009") != null && Clock.isAdjusted(), 10000);
		Member owner = service.getMemberByNumber("000009");
		Race race = EntityFactory.getNewObject(Race.class);
		race.setNumber("20260009");
		race.setName("Autumn 200");
		race.setRaceCode("12345678");
		race.setPhase(RacePhase.ASSEMBLING);
		Calendar start = Calendar.getInstance();
		start.add(Calendar.HOUR_OF_DAY, -1);
		Calendar end = Calendar.getInstance();
		end.add(Calendar.DATE, 1);
		race.setStart(start);
		race.setEnd(end);
		service.saveRace(race);
		RacingPigeon rp = EntityFactory.getNewObject(RacingPigeon.class);
		rp.setRaceId(race.getId());
		rp.setRaceNumber(race.getNumber());
		rp.setRingNumber("2026015555555");
		rp.setRaceRingId("026015555555");
		rp.setRaceRingNumber("026015555555");
		rp.setRaceCode("00004321");
		rp.setOwnerId(owner.getId());
		rp.setOwnerName(owner.getName());
		rp.setOwnerNumber(owner.getNumber());
		service.saveRacingPigeon(rp);

		Application.getNavigatorController().selectRace(race);
		UI.waitFor(() -> Application.getMainPanel().getActivePanel() instanceof RacePanel, 5000);
		RacePanel panel = Application.getMainPanel().getRacePanel();
		for (CTabItem tab : panel.getTabFolder().getItems()) {
			if (RaceController.ASSEMBLY_TAB.equals(tab.getData())) {
				panel.getTabFolder().setSelection(tab);
				Event select = new Event();
				select.item = tab;
				panel.getTabFolder().notifyListeners(SWT.Selection, select);
			}
		}
		UI.pump(300);
		Tree tree = UI.find(panel.getAssemblyPane(), Tree.class, t -> true);
		TreeItem ownerRow = Arrays.stream(tree.getItems()).filter(i -> i.getData("owner") != null).findFirst().get();
		Event click = new Event();
		click.x = ownerRow.getBounds().x + 2;
		click.y = ownerRow.getBounds().y + ownerRow.getBounds().height / 2;
		click.button = 3;
		tree.notifyListeners(SWT.MouseDown, click);
		tree.getMenu().getItem(0).notifyListeners(SWT.Selection, new Event());

		UI.waitFor(() -> MessageBox.last(String.format(UI.msg("PigeonClockController.msg.write_success"), 1)) != null, 15000);
		assertTrue(service.getRacingPigeon(rp.getId()).getPigeonClockSyn());
		assertEquals(1, line.count(0x60)); // the race is closed on the clock
		assertEquals(race.getNumber() + Context.getWorkspaceClubNumber(),
				BinaryUtil.bytes2NumericString(Arrays.copyOf(written.get(0x5A), 8)));
		assertTrue(BinaryUtil.bytes2HexString(written.get(0x5C)).startsWith("0260155555550000"));
	}

	@Test
	void homingRecordsOfTheClockAreImportedIntoTheLiveRace() throws Exception {
		IDataService service = ServiceFactory.getService();
		UI.waitFor(() -> service.getMemberByNumber("000009") != null, 10000);
		Member owner = service.getMemberByNumber("000009");
		Race race = EntityFactory.getNewObject(Race.class);
		race.setNumber("20260010");
		race.setName("Summer 300");
		race.setPhase(RacePhase.LIVE);
		Calendar released = Calendar.getInstance();
		released.add(Calendar.HOUR_OF_DAY, -3);
		race.setStart(released);
		race.setDepartureTime(released);
		service.saveRace(race);
		Score entry = EntityFactory.getNewObject(Score.class);
		entry.setRaceNumber(race.getNumber());
		entry.setMemberNumber(owner.getNumber());
		entry.setRingNumber("2026016666666");
		entry.setChipRingNumber("026016666666");
		entry.setDepartureTime(released);
		Calendar notHome = Calendar.getInstance();
		notHome.setTimeInMillis(0);
		entry.setHomeTime(notHome);
		service.saveScore(entry);

		CTabFolder tabs = UI.find(view, CTabFolder.class, t -> true);
		tabs.setSelection(view.getTabHomingItem());
		Event click = new Event();
		click.item = view.getTabHomingItem();
		tabs.notifyListeners(SWT.Selection, click);
		Table records = UI.find((Composite) view.getTabHomingItem().getControl(), Table.class, t -> true);
		UI.waitFor(() -> records.getItemCount() == 1, 15000);
		UI.pump(300);
		TableItem record = records.getItem(0);
		record.setChecked(true);
		Event right = new Event();
		right.x = record.getBounds().x + 2;
		right.y = record.getBounds().y + record.getBounds().height / 2;
		right.button = 3;
		records.notifyListeners(SWT.MouseDown, right);
		records.getMenu().getItem(3).notifyListeners(SWT.Selection, new Event());

		Score homed = service.getScore(race.getNumber(), "026016666666");
		assertEquals(FVClockTest.homed.getTimeInMillis(), homed.getHomeTime().getTimeInMillis());
		assertEquals(HomeRecordSource.PIGEON_CLOCK, homed.getSource());
		assertNotNull(MessageBox.last(String.format(UI.msg("LiveRacePane.msg.score_import"), 1)));
	}

	@Test
	void sharedLoftsPigeonsAreWrittenFromTheMemberPanel() throws Exception {
		UI.waitFor(() -> Application.getPigeonClockController().getMember() != null && line.count(0x05) > 0, 10000);
		Member[] loft = new Member[2];
		for (int i = 0; i < 2; i++) {
			loft[i] = Races.member("00002" + i, "Mate " + i, 116.4, 39.9);
			loft[i].setLoftName("L20");
			loft[i].setShared(true);
			ServiceFactory.getService().saveMember(loft[i]);
			Races.pigeon(loft[i], "202601777777" + i, "02601777777" + i);
		}
		Application.getNavigatorController().addNewMember(loft[0]);
		Races.click(loft[0], 1);
		MemberPanel panel = (MemberPanel) Application.getMainPanel().getActivePanel();
		CTabFolder tabs = UI.find(panel, CTabFolder.class, t -> true);
		Races.selectTab(tabs, tabs.getItem(1));
		Table pigeons = UI.find(panel.getMemberPigeonPanel(), Table.class, t -> true);
		pigeons.getItem(0).setChecked(true);
		UI.onShell(UI.msg("SelectGroupRacingPigeonDialog.title"), s -> {
			UI.press(UI.button(s, String.format(UI.msg("SelectGroupRacingPigeonDialog.group_pigeons.text"), "Mate 0(000020)")));
			UI.press(UI.button(s, UI.msg("button_face_OK")));
		});
		int reads = line.count(0x3E);
		UI.select(UI.click(pigeons.getItem(0), SWT.MouseDown, 3), UI.msg("MemberPigeonPanel.menuitem.write_to_pigeonclock"));

		UI.waitFor(() -> MessageBox.last(String.format(UI.msg("PigeonClockController.msg.imported_success"), 2)) != null, 15000);
		UI.check();
		UI.waitFor(() -> line.count(0x3E) > reads, 10000); // the clock's cards are read again
		UI.pump(500);
		assertEquals(Arrays.asList("2026017777770 026017777770", "2026017777771 026017777771"),
				added.stream().map(c -> c.getPigeonInfo().getBaseInfo().getCardNumber() + " "
						+ c.getPigeonInfo().getBaseInfo().getRFID()).sorted().collect(Collectors.toList()));
		assertEquals(Arrays.asList(4, 5), added.stream().map(CardInfo::getPosition).collect(Collectors.toList()));
	}

	@Test
	void clocksCardsAreImportedAsItsOwnersPigeons() throws Exception {
		IDataService service = ServiceFactory.getService();
		UI.waitFor(() -> Application.getPigeonClockController().getMember() != null && line.count(0x05) > 0, 10000);
		Races.selectTab(UI.find(view, CTabFolder.class, t -> true), view.getTabPigeons());
		Table cards = UI.find((Composite) view.getTabPigeons().getControl(), Table.class, t -> true);
		UI.waitFor(() -> cards.getItemCount() == 1, 15000);
		UI.pump(300);
		UI.select(UI.click(cards.getItem(0), SWT.MouseDown, 3), UI.msg("PigeonClockView.menu.import_all_pigeons"));

		Pigeon imported = service.getPigeonByRingNumber("2026016666666");
		assertEquals(service.getMemberByNumber("000009").getId(), imported.getMemberId());
		assertEquals("026016666666", imported.getRaceRingNumber());
		assertNotNull(MessageBox.last(String.format(UI.msg("PigeonClockController.msg.import_sucess"), 1)));
	}
}
