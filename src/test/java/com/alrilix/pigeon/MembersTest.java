package com.alrilix.pigeon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.alrilix.pigeon.Members.*;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.alrilix.pigeon.control.XtudeInput.XtudeInput;
import com.alrilix.pigeon.entity.EntityFactory;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.MemberFee;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RacePhase;
import com.alrilix.pigeon.entity.RacingPigeon;
import com.alrilix.pigeon.panel.MemberFeePanel;
import com.alrilix.pigeon.panel.MemberPanel;
import com.alrilix.pigeon.panel.MemberPigeonPanel;
import com.alrilix.pigeon.panel.MemberProfilePanel;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;

import jxl.Workbook;

/** Members from the menu, the toolbar, the navigator, the member panels and the settings. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class MembersTest {

	@TempDir
	static File workspace;

	static IDataService service;

	@BeforeAll
	static void session() throws Exception {
		TestSession.start(workspace, "CN");
		service = ServiceFactory.getService();
	}

	/** Types the text one character at a time, as the keyboard does (the verify listeners take one). */
	static void type(Text t, String s) {
		t.setText("");
		for (char c : s.toCharArray()) {
			t.append(String.valueOf(c));
		}
	}

	/** Answers the member dialog: number (null keeps it), a loft in China and the name, then OK. */
	static void answerMember(String number, String name) {
		UI.onShellTitled(UI.msg("MemberDialog_title"), s -> {
			List<Text> texts = UI.all(s, Text.class);
			if (number != null) {
				texts.get(0).setText(number);
			}
			XtudeInput loft = UI.find(s, XtudeInput.class, x -> true);
			loft.setLongitude(116.5);
			loft.setLatitude(39.5);
			type(texts.get(1), name);
			Button ok = UI.button(s, UI.msg("button_face_OK"));
			assertTrue(ok.getEnabled());
			UI.press(ok);
		});
	}

	/** Answers the fee dialog with the amount. */
	static void answerFee(String amount) {
		UI.onShellTitled(UI.msg("MemberFeeDialog.title"), s -> {
			UI.find(s, Text.class, t -> true).setText(amount);
			UI.press(UI.button(s, UI.msg("button_face_OK")));
		});
	}

	static String warning(Shell s) {
		for (CLabel l : UI.all(s, CLabel.class)) {
			if (l.getVisible() && l.getToolTipText() != null && !l.getToolTipText().isEmpty()) {
				return l.getToolTipText();
			}
		}
		return null;
	}

	@Test
	void b01CreateFromMenuToolbarAndNavigator() {
		Menu file = Application.getShell().getMenuBar().getItems()[0].getMenu();
		answerMember("000101", "Alice");
		main();
		UI.select(file, UI.msg("new_member_menu_title"));
		answerMember("000102", "Bert");
		main();
		UI.pressTool(Application.getShell(), UI.msg("new_member_menu_title"));
		String[] warnings = new String[2];
		UI.onShellTitled(UI.msg("MemberDialog_title"), s -> {
			List<Text> texts = UI.all(s, Text.class);
			texts.get(0).setText("000101");
			type(texts.get(1), "Cleo");
			warnings[0] = warning(s);
			texts.get(0).setText("");
			type(texts.get(1), "Cleo");
			warnings[1] = warning(s);
			assertFalse(UI.button(s, UI.msg("button_face_OK")).getEnabled());
			texts.get(0).setText("000103");
			UI.find(s, XtudeInput.class, x -> true).setLongitude(116.5);
			UI.find(s, XtudeInput.class, x -> true).setLatitude(39.5);
			type(texts.get(1), "Cleo");
			assertTrue(UI.button(s, UI.msg("button_face_OK")).getEnabled());
			UI.press(UI.button(s, UI.msg("button_face_OK")));
		});
		main();
		UI.select(UI.click(membersRoot(), 3), UI.msg("new_member_menu_title"));
		UI.check();
		// cancelled from the menu, as from the toolbar, is no failure
		MessageBox.shown.clear();
		UI.onShellTitled(UI.msg("MemberDialog_title"), s -> UI.press(UI.button(s, UI.msg("button_face_CANCEL"))));
		main();
		UI.select(file, UI.msg("new_member_menu_title"));
		UI.check();
		assertNull(MessageBox.last(UI.msg("error_message_failed_to_save_object")));
		assertEquals(UI.msg("MemberDialog.warn_msg_duplicate_member_no"), warnings[0]);
		assertEquals(UI.msg("MemberDialog.warn_msg_blank_member_no"), warnings[1]);
		for (String[] nm : new String[][] { { "000101", "Alice" }, { "000102", "Bert" }, { "000103", "Cleo" } }) {
			Member m = service.getMemberByNumber(nm[0]);
			assertEquals(nm[1], m.getName());
			assertNotNull(memberItem(m));
		}
	}

	@Test
	void b02EditFromNavigatorAndMemberTable() throws Exception {
		Member m = member("000201", "Dora");
		answerMember(null, "Doris");
		main();
		UI.select(UI.click(memberItem(m), 3), UI.msg("Navigator.popup_menu_item_edit_member"));
		UI.check();
		assertEquals("Doris", stored("000201").getName());
		assertTrue(memberItem(m).getText().endsWith("Doris"));
		Table table = UI.all(profile(), Table.class).get(0);
		table.setSelection(row(table, m));
		answerMember(null, "Dorit");
		main();
		table.notifyListeners(SWT.MouseDoubleClick, new Event());
		UI.check();
		assertEquals("Dorit", stored("000201").getName());
	}

	/** A member with a collected pigeon in a race that is collecting. */
	static Member racingMember(String number, String raceNumber) throws Exception {
		Member m = member(number, "Racer" + number);
		Race race = EntityFactory.getNewObject(Race.class);
		race.setNumber(raceNumber);
		race.setName("Race " + raceNumber);
		race.setPhase(RacePhase.ASSEMBLING);
		service.saveRace(race);
		RacingPigeon rp = EntityFactory.getNewObject(RacingPigeon.class);
		rp.setRaceId(race.getId());
		rp.setRaceNumber(raceNumber);
		rp.setOwnerId(m.getId());
		rp.setOwnerNumber(number);
		rp.setPigeonId(pigeon(m, "2026" + number).getId());
		service.saveRacingPigeon(rp);
		return m;
	}

	@Test
	void b03DeleteOneRefusedWhileRacing() throws Exception {
		Member racer = racingMember("000301", "2026301");
		Member free = member("000302", "Free");
		MessageBox.shown.clear();
		main();
		UI.select(UI.click(memberItem(racer), 3), UI.msg("Navigator.popup_menu_item_delete_member"));
		assertEquals(String.format(UI.msg("DeleteMemberAction.prompt_cannot_remove_member"), racer.getName()),
				MessageBox.shown.get(0));
		assertNotNull(stored("000301"));
		main();
		UI.select(UI.click(memberItem(free), 3), UI.msg("Navigator.popup_menu_item_delete_member"));
		assertNull(stored("000302"));
		assertNull(memberItem(free));
		assertNull(service.getMemberByNumber("000302"));
	}

	@Test
	void b04DeleteCheckedMembers() throws Exception {
		Member racer = racingMember("000401", "2026401");
		Member a = member("000402", "Gone A");
		Member b = member("000403", "Gone B");
		Table table = UI.all(profile(), Table.class).get(0);
		for (Member m : new Member[] { racer, a, b }) {
			check(row(table, m));
		}
		MessageBox.shown.clear();
		main();
		UI.pressTool(Application.getShell(), UI.msg("MemberProfilePanel.menu.delete_member"));
		assertTrue(MessageBox.shown.contains(
				String.format(UI.msg("DeleteMemberAction.prompt_cannot_remove_member"), racer.getName())));
		assertNotNull(stored("000401"));
		assertNull(stored("000402"));
		assertNull(stored("000403"));
		assertNull(memberItem(b));
	}

	@Test
	void b05FindInNavigatorAndMemberTable() throws Exception {
		Member m = member("000501", "Findme");
		Text filter = UI.find(navigator(), Text.class, t -> true);
		filter.setText("Findme");
		assertEquals(m, navigator().getMemberTree().getParent().getSelection()[0].getData());
		Table table = UI.all(profile(), Table.class).get(0);
		table.notifyListeners(SWT.KeyUp, new Event());
		com.alrilix.pigeon.control.SearchBar bar = UI.find(profile(), com.alrilix.pigeon.control.SearchBar.class,
				x -> true);
		UI.find(bar, Text.class, t -> true).setText("000501");
		CLabel find = UI.find(bar, CLabel.class, l -> UI.msg("SearchBar.text.find").equals(l.getText()));
		find.notifyListeners(SWT.MouseUp, new Event());
		UI.waitFor(() -> table.getItemCount() == 1, 5000);
		table.getItem(0).getText();
		assertEquals(m, table.getItem(0).getData());
	}

	@Test
	void b06RefreshShowsMembersSavedElsewhere() throws Exception {
		Member other = EntityFactory.getNewObject(Member.class);
		other.setNumber("000601");
		other.setName("Elsewhere");
		remote().saveMember(other);
		main();
		UI.select(UI.click(membersRoot(), 3), UI.msg("refresh_member_menu_title"));
		boolean shown = false;
		for (TreeItem item : membersRoot().getItems()) {
			shown |= item.getText().startsWith("000601") && item.getText().endsWith("Elsewhere");
		}
		assertTrue(shown);
	}

	@Test
	void b07ProfileWithItsTabs() throws Exception {
		Member m = member("000701", "Profiled");
		pigeon(m, "202601000701");
		MemberFee fee = EntityFactory.getNewObject(MemberFee.class);
		fee.setMemberId(m.getId());
		fee.setMemberNumber(m.getNumber());
		fee.setAmount(77);
		// paid before this start: in the database, not yet read by the program
		remote().saveMemberFee(fee);
		MemberPanel panel = memberPanel(m);
		assertTrue(UI.all(panel, CLabel.class).stream().anyMatch(l -> "Profiled".equals(l.getText())));
		CTabFolder tabs = UI.find(panel, CTabFolder.class, t -> true);
		tab(tabs, 1);
		tab(tabs, 2);
		Table pigeons = UI.all(UI.find(panel, MemberPigeonPanel.class, x -> true), Table.class).get(0);
		assertEquals(Util.formatRingNo("202601000701"), pigeons.getItem(0).getText(0));
		Table fees = UI.all(UI.find(panel, MemberFeePanel.class, f -> true), Table.class).get(0);
		assertEquals("77", fees.getItem(0).getText(1));
	}

	@Test
	void b08LoftSharingMembers() throws Exception {
		Member a = member("000801", "Share A");
		Member b = member("000802", "Share B");
		for (Member m : new Member[] { a, b }) {
			m.setShared(true);
			m.setLoftName("L8");
			service.saveMember(m);
		}
		MemberPanel panel = memberPanel(a);
		String[] listed = new String[2];
		UI.onShellTitled(UI.msg("LoftSharedMembersDialog.title"), s -> {
			Table t = UI.find(s, Table.class, x -> true);
			listed[0] = t.getItem(0).getText(0);
			listed[1] = t.getItem(1).getText(0);
			UI.press(UI.button(s, UI.msg("button_face_OK")));
		});
		UI.find(panel, Link.class, l -> true).notifyListeners(SWT.Selection, new Event());
		UI.check();
		assertEquals("000801", listed[0]);
		assertEquals("000802", listed[1]);
	}

	@Test
	void b09PayFeeFromNavigatorAndMemberPanel() throws Exception {
		Member m = member("000901", "Payer");
		answerFee("150");
		main();
		UI.select(UI.click(memberItem(m), 3), UI.msg("Navigator.popup_menu_item_add_member_fee"));
		memberPanel(m);
		answerFee("30");
		main();
		UI.pressTool(Application.getShell(), UI.msg("MemberPanel.menu.fee.payment"));
		UI.check();
		int total = 0;
		for (MemberFee f : remote().getAllMemberFees()) {
			if (m.getId().equals(f.getMemberId())) {
				total += f.getAmount();
			}
		}
		assertEquals(180, total);
	}

	@Test
	void b10EditAndDeleteFee() throws Exception {
		Member m = member("001001", "Fee Editor");
		answerFee("100");
		main();
		UI.select(UI.click(memberItem(m), 3), UI.msg("Navigator.popup_menu_item_add_member_fee"));
		MemberPanel panel = memberPanel(m);
		CTabFolder tabs = UI.find(panel, CTabFolder.class, t -> true);
		tab(tabs, 2);
		Table fees = UI.all(UI.find(panel, MemberFeePanel.class, f -> true), Table.class).get(0);
		fees.setSelection(0);
		answerFee("120");
		UI.select(fees.getMenu(), UI.msg("MemberFeePanel.menuitem.edit"));
		UI.check();
		assertEquals("120", fees.getItem(0).getText(1));
		assertEquals(120, service.getMemberFees(m.getId()).get(0).getAmount());
		fees.setSelection(0);
		UI.select(fees.getMenu(), UI.msg("MemberFeePanel.menuitem.delete"));
		assertEquals(0, fees.getItemCount());
		assertTrue(remote().getAllMemberFees().stream().noneMatch(f -> m.getId().equals(f.getMemberId())));
	}

	@Test
	void b11FeeOverview() throws Exception {
		Member m = member("001101", "Overview");
		answerFee("90");
		main();
		UI.select(UI.click(memberItem(m), 3), UI.msg("Navigator.popup_menu_item_add_member_fee"));
		MemberProfilePanel panel = profile();
		CTabFolder tabs = UI.find(panel, CTabFolder.class, t -> true);
		tab(tabs, 1);
		Tree tree = UI.find(panel, Tree.class, t -> true);
		UI.waitFor(() -> tree.getItemCount() > 0, 3000);
		boolean listed = false;
		for (TreeItem year : tree.getItems()) {
			for (TreeItem fee : year.getItems()) {
				listed |= "001101".equals(fee.getText(1)) && "90.00".equals(fee.getText(3));
			}
		}
		assertTrue(listed);
	}

	@Test
	void b12ExportMembersToExcel() throws Exception {
		Member m = member("001201", "Excel");
		pigeon(m, "202601001201");
		File xls = new File(workspace, "members.xls");
		profile();
		FileDialog.paths.add(xls.getPath());
		main();
		UI.pressTool(Application.getShell(), UI.msg("MemberProfilePanel.menu.export_excel"));
		assertEquals(UI.msg("MemberProfilePanel.msg.export_success"), MessageBox.last(""));
		Workbook book = Workbook.getWorkbook(xls);
		assertTrue(book.getSheet(0).findCell("001201") != null);
		assertTrue(book.getSheet(1).findCell(Util.formatRingNo("202601001201")) != null);
	}

	@Test
	void b13b14ExportToAndImportFromXml() throws Exception {
		Member m = member("001301", "Xml Member");
		m.setShared(true);
		m.setLoftName("LX");
		m.setAddress("Road 1");
		service.saveMember(m);
		pigeon(m, "202601001301");
		File xml = new File(workspace, "members.xml");
		profile();
		FileDialog.paths.add(xml.getPath());
		main();
		UI.pressTool(Application.getShell(), UI.msg("MemberProfilePanel.menu.export_data"));
		assertTrue(Files.readString(xml.toPath()).contains("<no>001301</no>"));

		service.removeMember(m);
		Application.getNavigatorController().removeMember(m);
		assertNull(stored("001301"));
		MessageBox.shown.clear();
		FileDialog.paths.add(xml.getPath());
		main();
		UI.pressTool(Application.getShell(), UI.msg("MemberProfilePanel.menu.import_data"));
		UI.waitFor(() -> MessageBox.shown.size() > 0, 10000);
		assertEquals(UI.msg("MemberProfilePanel.msg.import_success"), MessageBox.shown.get(0));
		Member back = stored("001301");
		assertEquals("Xml Member", back.getName());
		assertEquals("LX", back.getLoftName());
		assertEquals("Road 1", back.getAddress());
		assertNotNull(remote().getPigeonByRingNumber("202601001301"));
		assertNotNull(memberItem(service.getMemberByNumber("001301")));
	}

	/** An XML import onto a stored member takes whole names, keeps what the file lacks and gives the pigeons to that member. */
	@Test
	void b14ImportOntoStoredMember() throws Exception {
		Member m = member("001302", "Old Name");
		m.setPhone("123");
		m.setRemarks("R");
		service.saveMember(m);
		File xml = new File(workspace, "other.xml");
		Files.writeString(xml.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><members><member id=\"OTHER\">"
				+ "<no>001302</no><name>Tom &amp; Jerry</name><pigeon id=\"P1302\"><ring_no>202601001302</ring_no></pigeon>"
				+ "</member></members>");
		profile();
		MessageBox.shown.clear();
		FileDialog.paths.add(xml.getPath());
		main();
		UI.pressTool(Application.getShell(), UI.msg("MemberProfilePanel.menu.import_data"));
		UI.waitFor(() -> MessageBox.shown.size() > 0, 10000);
		Member back = stored("001302");
		assertEquals("Tom & Jerry", back.getName());
		assertEquals("001302", back.getLoftNumber());
		assertEquals("123", back.getPhone());
		assertEquals("R", back.getRemarks());
		assertEquals(m.getId(), remote().getPigeonByRingNumber("202601001302").getMemberId());
	}

	/** Last: the import from a text file closes the program. */
	@Test
	void b15ImportFromTextFileThenClose() throws Exception {
		File in = new File(workspace, "members.txt");
		Files.write(in.toPath(), ("\"001501\",\"Text One\",\"\",\"13800000000\",\"\",\"Street\",\"116.4\",\"39.9\"\r\n"
				+ "\"001502\",\"\",\"\",\"\",\"\",\"\",\"116.4\",\"39.9\"\r\n").getBytes(Charset.forName("GB2312")));
		File rejects = new File(workspace, "rejects.txt");
		FileDialog.paths.add(in.getPath());
		FileDialog.paths.add(rejects.getPath());
		UI.onShellTitled(UI.msg("ConfigDialog.title"),
				s -> UI.press(UI.button(s, UI.msg("ConfigDialog.label.import_members"))));
		Menu file = Application.getShell().getMenuBar().getItems()[0].getMenu();
		main();
		UI.select(file, UI.msg("config_menu_title"));
		UI.check();
		assertEquals("TextOne", stored("001501").getName());
		assertNull(stored("001502"));
		assertTrue(Files.readString(rejects.toPath()).startsWith("\"001502\""));
		assertEquals(UI.msg("ConfigDialog.msg.import_member_completed"), MessageBox.last(""));
		assertTrue(Application.getShell().isDisposed());
	}
}
