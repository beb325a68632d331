package com.alrilix.pigeon.device.cardreader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Decorations;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alrilix.pigeon.Application;
import com.alrilix.pigeon.Config;
import com.alrilix.pigeon.Races;
import com.alrilix.pigeon.SettingsFile;
import com.alrilix.pigeon.TestSession;
import com.alrilix.pigeon.UI;
import com.alrilix.pigeon.device.SerialLine;
import com.alrilix.pigeon.dialog.ConfigDialog;
import com.alrilix.pigeon.entity.EntityFactory;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.Pigeon;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RacePhase;
import com.alrilix.pigeon.entity.RacingPigeon;
import com.alrilix.pigeon.panel.MemberPanel;
import com.alrilix.pigeon.panel.RacePanel;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;
import com.ixrenia.ptp.protocol.data.CardCount;
import com.ixrenia.ptp.protocol.data.DeviceTime;
import com.ixrenia.ptp.protocol.data.EventEnable;
import com.ixrenia.ptp.protocol.data.HighTagCard;
import com.ixrenia.ptp.protocol.data.HighTagCardInfo;
import com.ixrenia.ptp.protocol.data.PigeonBaseInfo;
import com.ixrenia.ptp.protocol.data.PigeonFeature;
import com.ixrenia.ptp.protocol.data.PigeonGender;
import com.ixrenia.ptp.protocol.data.RaceEventInfo;
import com.ixrenia.ptp.protocol.data.RaceEventInfoHead;
import com.ixrenia.ptp.protocol.data.SMSState;

/** Chip rings scanned on a DXQ-LCD scanner whose line is a pty. */
class ScannerTest {

	@TempDir
	static File workspace;

	static SerialLine line;
	static byte[] settings;
	/** The chip ring on the scanner (its HighTagCardInfo bytes), or null. */
	static volatile byte[] onReader;
	static IDataService service;
	static Member member;
	static Race race;

	/** The scanner's side: it answers each request of ScannerNG as the device does. */
	static byte[] scanner(int type, byte[] payload) {
		switch (type) {
		case 0x01: // connect: cpu id, random, buffer
			return new byte[24];
		case 0x03: // confirm: device time
			return new DeviceTime(Calendar.getInstance()).getBytes();
		case 0xD4: // read the chip ring on the reader
			return onReader != null ? onReader : new byte[HighTagCardInfo.SIZE];
		case 0xD6: // write it
			onReader = payload;
			return new byte[] { (byte) 0xAA };
		case 0xCE: // number of pigeons collected on the scanner
			return new CardCount(stored == null ? 0 : 1).getBytes();
		case 0xC8: // the race they were collected for: race number and club
			return new RaceEventInfo(0, new RaceEventInfoHead(race.getNumber() + "51010", "12345678", EventEnable.EVENT_EN,
					new DeviceTime(Calendar.getInstance()), new DeviceTime(Calendar.getInstance()), 0, 1, SMSState.SMS_NONE,
					new byte[2])).getBytes();
		case 0xCC: // one collected pigeon
			return stored;
		default: // disconnect, tag key, beep, format: acknowledged
			return new byte[] { (byte) 0xAA };
		}
	}

	/** A pigeon collected on the scanner itself: index, position, the entry (64 bytes), the owner's name. */
	static volatile byte[] stored;

	static void store(String memberNo, String ringNo, String chipRingNo, int uid, int raceCode) {
		ByteBuffer b = ByteBuffer.allocate(78);
		b.put(new byte[5]); // index, position, entry enabled (0)
		b.put(new PigeonBaseInfo(ringNo, chipRingNo, new PigeonFeature(PigeonGender.FEMALE, 1, 2)).getBytes());
		b.putInt(uid).putInt(raceCode).putInt(-1).put(new DeviceTime(Calendar.getInstance()).getBytes());
		b.put(new byte[] { (byte) 0xFE, (byte) 0xFF }).put(new byte[10]).putInt(Integer.parseInt(memberNo, 16)).putInt(0);
		b.put(new byte[3]).put((byte) 0xFF);
		stored = b.array();
	}

	static void put(String uid, String ringNo, String raceCode) {
		onReader = new HighTagCardInfo(0xAA, uid, new HighTagCard(ringNo, raceCode, 255, 255, 255)).getBytes();
	}

	@BeforeAll
	static void start() throws Exception {
		line = new SerialLine("COM5");
		line.serveFrames(ScannerTest::scanner);
		settings = SettingsFile.keep();
		SettingsFile.set("scanner", "COM5", "scannerModel", "DXQ-LCD");
		TestSession.club = "51010";
		TestSession.start(workspace, "CN");
		service = ServiceFactory.getService();
		UI.waitFor(() -> Application.getCardReaderViewer().isEnabled(), 10000);

		member = EntityFactory.getNewObject(Member.class);
		member.setNumber("000001");
		member.setName("Wang");
		service.saveMember(member);
		Application.getNavigatorController().addNewMember(member);
		race = EntityFactory.getNewObject(Race.class);
		race.setNumber("20260001");
		race.setName("Spring 300");
		race.setPhase(RacePhase.ASSEMBLING);
		Calendar end = Calendar.getInstance();
		end.add(Calendar.DATE, 1);
		race.setStart(Calendar.getInstance());
		race.setEnd(end);
		service.saveRace(race);
	}

	@AfterAll
	static void stop() throws Exception {
		line.close();
		SettingsFile.putBack(settings);
	}

	@AfterEach
	void takeOff() {
		onReader = null;
		Config.getInstance().setMatchChipringOnsite(false);
		UI.pump(1500); // the scanner has been read empty
	}

	static Pigeon pigeon(String ringNo, String chipRingNo) throws Exception {
		Pigeon p = EntityFactory.getNewObject(Pigeon.class);
		p.setMemberId(member.getId());
		p.setRingNumber(ringNo);
		p.setRaceRingNumber(chipRingNo);
		p.setRaceItems("1000000000000000");
		service.savePigeon(p);
		return p;
	}

	static void collecting() {
		if (!(Application.getMainPanel().getActivePanel() instanceof RacePanel)) {
			Application.getNavigatorController().selectRace(race);
		}
		UI.waitFor(() -> Application.getCardReaderViewer().getMode() == CardReaderViewer.ScannerMode.ASSEMBLING, 5000);
	}

	/** Waits until the ring is among the race's collected pigeons. */
	static void waitCollected(String ringNo) {
		UI.waitFor(() -> {
			try {
				return collected(ringNo) != null;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}, 15000);
	}

	static RacingPigeon collected(String ringNo) throws Exception {
		for (RacingPigeon rp : service.getAssemblyRacingPigeons(race.getId())) {
			if (rp.getRingNumber().equals(ringNo)) {
				return rp;
			}
		}
		return null;
	}

	static void waitForMessage(String part) {
		UI.waitFor(() -> MessageBox.last(part) != null, 15000);
		MessageBox.shown.clear();
	}

	@Test
	void scannedRingIsCollected() throws Exception {
		pigeon("2026011234567", "026011234567");
		service.getCardStore().add("A1B2C3D4");
		collecting();
		put("A1B2C3D4", "026011234567", "00000000");
		waitForMessage("2026011234567");
		RacingPigeon rp = collected("2026011234567");
		assertNotNull(rp);
		// the race code written on the chip ring is the one collected
		assertEquals(HighTagCardInfo.parseHighTagCardInfo(onReader).getRaceCode(), rp.getRaceCode());
		assertEquals(race.getNumber(), service.getPigeonByRingNumber("2026011234567").getLock());
	}

	@Test
	void pausedScannerCollectsNothing() throws Exception {
		pigeon("2026011234568", "026011234568");
		service.getCardStore().add("A1B2C3D5");
		collecting();
		CardReaderViewer viewer = Application.getCardReaderViewer();
		viewer.notifyListeners(SWT.MouseUp, new Event());
		put("A1B2C3D5", "026011234568", "00000000");
		UI.pump(2000);
		assertNull(collected("2026011234568"));
		viewer.notifyListeners(SWT.MouseUp, new Event());
		waitForMessage("2026011234568");
		assertNotNull(collected("2026011234568"));
	}

	@Test
	void unboundRingOffersToCreateThePigeon() throws Exception {
		service.getCardStore().add("B1B2C3D4");
		collecting();
		UI.onShell(UI.msg("CreateRaceBindDialog.title"), s -> {
			UI.all(s, Text.class).get(2).setText(member.getNumber());
			UI.press(UI.button(s, UI.msg("CreateRaceBindDialog.button.verify")));
			UI.press(UI.button(s, UI.msg("button_face_OK")));
		});
		put("B1B2C3D4", "026019999999", "00000000");
		UI.waitFor(() -> {
			try {
				return service.getPigeonByRaceRingNumber("026019999999") != null;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}, 15000);
		Pigeon p = service.getPigeonByRaceRingNumber("026019999999");
		assertEquals(member.getId(), p.getMemberId());
		assertEquals("2026019999999", p.getRingNumber());
		// the ring bound now is collected at once
		waitCollected("2026019999999");
		assertNull(MessageBox.last(UI.msg("CardReaderWorkThread.msg.chip_ring_has_not_bind")));
	}

	@Test
	void onsiteMatchingCollectsTheRingTyped() throws Exception {
		service.getCardStore().add("C1C2C3D4");
		Config.getInstance().setMatchChipringOnsite(true);
		collecting();
		String[] year = new String[1];
		boolean[] collectable = new boolean[2];
		UI.onShell(UI.msg("CreateRacingPigeonDialog.title"), s -> {
			UI.all(s, Text.class).get(1).setText(member.getNumber());
			List<Combo> combos = UI.all(s, Combo.class);
			year[0] = combos.get(1).getText();
			combos.get(1).select(combos.get(1).indexOf("2026"));
			UI.all(s, Text.class).get(2).setText("7654321");
			Button collect = UI.button(s, UI.msg("CreateRacingPigeonDialog.button.collect"));
			collectable[0] = collect.getEnabled();
			combos.get(2).select(0);
			combos.get(2).notifyListeners(SWT.Selection, new Event());
			collectable[1] = collect.getEnabled();
			UI.press(collect);
		});
		put("C1C2C3D4", "C1C2C3D40000", "00000000");
		String ringNo = "2026" + "01" + "7654321";
		waitCollected(ringNo);
		assertEquals("C1C2C3D40000", collected(ringNo).getRaceRingNumber());
		assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)), year[0]);
		assertFalse(collectable[0], "no area chosen");
		assertTrue(collectable[1]);
	}

	@Test
	void ringScannedForTheSelectedPigeonIsBound() throws Exception {
		Pigeon p = pigeon("2026017777777", "");
		service.getCardStore().add("D1D2D3D4");
		Races.click(member, 1);
		UI.waitFor(() -> Application.getMainPanel().getActivePanel() instanceof MemberPanel, 5000);
		CTabFolder tabs = UI.find(Application.getMainPanel().getMemberPanel(), CTabFolder.class, t -> true);
		tabs.setSelection(1);
		Event tab = new Event();
		tab.item = tabs.getItem(1);
		tabs.notifyListeners(SWT.Selection, tab);
		Table table = UI.find(Application.getMainPanel().getMemberPanel(), Table.class,
				t -> t.getItemCount() > 0 && t.getItem(0).getData() instanceof Pigeon);
		for (int i = 0; i < table.getItemCount(); i++) {
			if (p.getId().equals(((Pigeon) table.getItem(i).getData()).getId())) {
				table.setSelection(i);
			}
		}
		put("D1D2D3D4", "D1D2D3D40000", "00000000");
		String chipRingNo = Util.covertRingNumberToRaceringNumber(p.getRingNumber());
		UI.waitFor(() -> chipRingNo.equals(service.getPigeon(p.getId()).getRaceRingNumber()), 15000);
		assertEquals(chipRingNo, HighTagCardInfo.parseHighTagCardInfo(onReader).getCardNo());
	}

	@Test
	void collectionStoredInTheScannerIsMerged() throws Exception {
		Member owner = EntityFactory.getNewObject(Member.class);
		owner.setNumber("00000002");
		owner.setName("Li");
		service.saveMember(owner);
		service.getCardStore().add("E1E2E3E4");
		store(owner.getNumber(), "2026012222222", "026012222222", 0xE1E2E3E4, 0x12345678);
		collecting();
		Races.tool(UI.msg("RacePanel.menu.merge_pigoen_colleciton"));
		Field menus = Decorations.class.getDeclaredField("menus");
		menus.setAccessible(true);
		MenuItem fromScanner = null;
		for (Menu m : (Menu[]) menus.get(Application.getShell())) {
			if (m != null && !m.isDisposed() && m.getItemCount() > 1) {
				fromScanner = m.getItem(1).getText().equals(UI.msg("RacePanel.menu.merge_pigoen_colleciton_from_scanner")) ? m.getItem(1) : fromScanner;
			}
		}
		fromScanner.getParent().setVisible(false);
		assertTrue(fromScanner.isEnabled());
		fromScanner.notifyListeners(SWT.Selection, new Event());
		RacingPigeon rp = collected("2026012222222");
		assertNotNull(rp);
		assertEquals("12345678", rp.getRaceCode());
		assertEquals(owner.getId(), rp.getOwnerId());
		assertEquals("026012222222", service.getPigeonByRingNumber("2026012222222").getRaceRingNumber());
		assertEquals(1, line.count(0xEA)); // marked as imported
	}

	@Test
	void administratorFormatsTheScanner() throws Exception {
		int formats = line.count(0x07);
		UI.onShell(UI.msg("ConfigDialog.title"), s -> {
			UI.press(UI.button(s, UI.msg("ConfigDialog.format_scanner_button.text")));
			s.dispose();
		});
		new ConfigDialog(Application.getShell(), SWT.APPLICATION_MODAL | SWT.CLOSE).open();
		assertEquals(formats + 1, line.count(0x07));
		assertNotNull(MessageBox.last(UI.msg("ConfigDialog.format_scanner_success")));
	}
}
