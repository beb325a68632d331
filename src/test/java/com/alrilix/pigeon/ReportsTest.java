package com.alrilix.pigeon;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alrilix.pigeon.control.CollectionPane;
import com.alrilix.pigeon.device.SerialLine;
import com.alrilix.pigeon.entity.EntityFactory;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.Pigeon;
import com.alrilix.pigeon.entity.PigeonFeatherColor;
import com.alrilix.pigeon.entity.PigeonGender;
import com.alrilix.pigeon.entity.PigeonIris;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RaceItem;
import com.alrilix.pigeon.entity.RacePhase;
import com.alrilix.pigeon.entity.RacingPigeon;
import com.alrilix.pigeon.entity.Score;
import com.alrilix.pigeon.panel.RacePanel;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

/** Excel exports, a member's receipt and collection list, race certificates. */
class ReportsTest {

	/** Rings in rank order: Li Ming homes first and second, Wang Fang third. */
	static final String[] RINGS = { "2026010000011", "2026010000012", "2026010000021" };

	@TempDir
	static File dir;

	static Race collecting, finished;

	@BeforeAll
	static void session() throws Exception {
		TestSession.start(new File(dir, "ws"), "CN");
		IDataService service = ServiceFactory.getService();
		Member li = member("000101", "Li Ming");
		Member[] owners = { li, li, member("000102", "Wang Fang") };
		collecting = race("2026101", "Spring 100", RacePhase.ASSEMBLING);
		finished = race("2026102", "Autumn 300", RacePhase.FINISHED);
		for (int i = 0; i < RINGS.length; i++) {
			Pigeon p = EntityFactory.getNewObject(Pigeon.class);
			p.setMemberId(owners[i].getId());
			p.setRingNumber(RINGS[i]);
			p.setSeries(true);
			service.savePigeon(p);
			for (Race race : new Race[] { collecting, finished }) {
				RacingPigeon rp = EntityFactory.getNewObject(RacingPigeon.class);
				rp.setRaceId(race.getId());
				rp.setRaceNumber(race.getNumber());
				rp.setPigeonId(p.getId());
				rp.setRingNumber(RINGS[i]);
				rp.setOwnerId(owners[i].getId());
				rp.setOwnerNumber(owners[i].getNumber());
				rp.setOwnerName(owners[i].getName());
				rp.setGender(PigeonGender.MALE);
				rp.setColor(PigeonFeatherColor.GRAY);
				rp.setIris(PigeonIris.Y);
				rp.setRaceItems(i == 0 ? "11" : "10");
				Calendar collected = Calendar.getInstance();
				collected.add(Calendar.MINUTE, i - 600);
				rp.setAssemblyTime(collected);
				service.saveRacingPigeon(rp);
			}
			Score s = EntityFactory.getNewObject(Score.class);
			s.setRaceNumber(finished.getNumber());
			s.setRaceName(finished.getName());
			s.setPigeonId(p.getId());
			s.setMemberNumber(owners[i].getNumber());
			s.setMemberName(owners[i].getName());
			s.setRingNumber(RINGS[i]);
			s.setGender(PigeonGender.MALE);
			s.setColor(PigeonFeatherColor.GRAY);
			s.setIris(PigeonIris.Y);
			s.setRaceItems(i == 0 ? "11" : "10");
			s.setDepartureTime(finished.getDepartureTime());
			Calendar home = (Calendar) finished.getDepartureTime().clone();
			home.add(Calendar.MINUTE, 60 + 10 * i);
			s.setHomeTime(home);
			s.setDepartureLongitude(116.0);
			s.setDepartureLatitude(40.0);
			s.setHomeLongitude(116.0);
			s.setHomeLatitude(39.0);
			service.saveScore(s);
		}
		Navigator navigator = (Navigator) Races.tree().getParent();
		navigator.updateAssemblingRaces(service.getAssemblingRaces());
		navigator.updateFinishedRaces(service.getFinishedRaces());
		// the series standings as the data service works them out when it starts
		service.reCalculateSeriesGameScore();
	}

	static Member member(String number, String name) throws Exception {
		Member m = EntityFactory.getNewObject(Member.class);
		m.setNumber(number);
		m.setName(name);
		ServiceFactory.getService().saveMember(m);
		return m;
	}

	/** A series race with the items Team (1) and Sprint (2), released a day ago. */
	static Race race(String number, String name, RacePhase phase) throws Exception {
		Race race = EntityFactory.getNewObject(Race.class);
		race.setNumber(number);
		race.setName(name);
		race.setPhase(phase);
		race.setSeries(true);
		race.setLongitude(116.0);
		race.setLatitude(40.0);
		Calendar released = Calendar.getInstance();
		released.add(Calendar.DATE, -1);
		race.setDepartureTime(released);
		ServiceFactory.getService().saveRace(race);
		String[] items = { "Team", "Sprint" };
		for (int i = 0; i < items.length; i++) {
			RaceItem item = EntityFactory.getNewObject(RaceItem.class);
			item.setRaceId(race.getId());
			item.setSequence(i + 1);
			item.setName(items[i]);
			item.setActive(true);
			ServiceFactory.getService().saveRaceItem(item);
		}
		return race;
	}

	/** Opens the race from the navigator and selects its tab, as a click does. */
	static RacePanel open(Race race, boolean results) {
		Races.click(race, 1);
		RacePanel panel = Application.getMainPanel().getRacePanel();
		CTabFolder tabs = panel.getTabFolder();
		CTabItem tab = results ? panel.getHomedPigeonTabItem() : panel.getAssemblyTabItem();
		tabs.setSelection(tab);
		Event select = new Event();
		select.item = tab;
		tabs.notifyListeners(SWT.Selection, select);
		return panel;
	}

	/** Chooses the file in the save dialog and presses the tool item; returns the rows of the sheet, cells joined by '|'. */
	static List<String> export(String tool, String sheet) throws Exception {
		File xls = new File(dir, tool + ".xls");
		FileDialog.paths.add(xls.getPath());
		Races.tool(UI.msg(tool));
		Sheet s = sheet == null ? Workbook.getWorkbook(xls).getSheet(0) : Workbook.getWorkbook(xls).getSheet(sheet);
		List<String> rows = new ArrayList<String>();
		for (int r = 0; r < s.getRows(); r++) {
			StringBuilder row = new StringBuilder();
			for (Cell c : s.getRow(r)) {
				row.append(c.getContents()).append('|');
			}
			rows.add(row.toString());
		}
		return rows;
	}

	@Test
	void collectionListToExcel() throws Exception {
		open(finished, false);
		Locale locale = Locale.getDefault();
		// a Chinese club's PC: the collection template and its race-item columns follow the locale
		Locale.setDefault(Locale.CHINA);
		List<String> rows;
		try {
			rows = export("RacePanel.menu.expot_pigeon_collection", null);
		} finally {
			Locale.setDefault(locale);
		}
		assertEquals("Autumn 300|", rows.get(0));
		assertTrue(rows.get(1).startsWith(UI.msg("report_text_racing_pigeon_tatal") + "3|"), rows.get(1));
		assertTrue(rows.get(2).endsWith("|Team|Sprint|"), rows.get(2));
		String all = String.join("\n", rows);
		assertTrue(all.matches("(?s).*\n[1-3]\\|000101\\|Li Ming\\|2026-01000-0011\\|[^\n]*\\|√\\|√\\|\n.*"), all);
		assertTrue(all.matches("(?s).*\n[1-3]\\|000102\\|Wang Fang\\|2026-01000-0021\\|[^\n]*\\|√\\|\\|\n.*"), all);
		assertTrue(rows.get(7).endsWith("|3|1|"), "item totals: " + rows.get(7));
	}

	@Test
	void raceResultsToExcel() throws Exception {
		open(finished, false);
		List<String> team = export("RacePanel.menu.export_result_excel", "Team");
		assertEquals("Autumn 300|", team.get(0).replaceAll("\\|+$", "|"));
		assertTrue(team.get(5).startsWith("1|000101|Li Ming|2026-01000-0011|"), team.get(5));
		assertTrue(team.get(6).startsWith("2|000101|Li Ming|2026-01000-0012|"), team.get(6));
		assertTrue(team.get(7).startsWith("3|000102|Wang Fang|2026-01000-0021|"), team.get(7));
		List<String> sprint = export("RacePanel.menu.export_result_excel", "Sprint");
		assertTrue(sprint.get(5).startsWith("1|000101|Li Ming|2026-01000-0011|"), sprint.get(5));
		assertEquals(7, sprint.size(), "the Sprint sheet lists only the pigeon entered in it, then the footer");
	}

	/** A file that can't be written is reported as an export failure. */
	@Test
	void unwritableFileIsReported() throws Exception {
		open(finished, false);
		for (String[] tool : new String[][] { { "RacePanel.menu.expot_pigeon_collection", "error_message_failed_to_export" },
				{ "RacePanel.menu.export_result_excel", "error_message_failed_to_export" },
				{ "RacePanel.menu.menu_export_national_official_scores", "error_message_failed_to_save_object" } }) {
			MessageBox.shown.clear();
			FileDialog.paths.add(new File(dir, "missing/" + tool[0] + ".xls").getPath());
			Races.tool(UI.msg(tool[0]));
			assertEquals(UI.msg(tool[1]), MessageBox.last(UI.msg(tool[1])), tool[0]);
		}
	}

	@Test
	void officialScoresToExcel() throws Exception {
		open(finished, false);
		List<String> team = export("RacePanel.menu.menu_export_national_official_scores", "Team");
		assertTrue(team.get(4).startsWith("1|Li Ming||2026-01000-0011|"), team.get(4));
		assertTrue(team.get(5).startsWith("2|Li Ming||2026-01000-0012|"), team.get(5));
		assertTrue(team.get(6).startsWith("3|Wang Fang||2026-01000-0021|"), team.get(6));
	}

	@Test
	void seriesScoresToExcel() throws Exception {
		Races.click(RacePhase.FINISHED, 1);
		List<String> rows = export("RaceProfilePanel.menu.export_series_score", null);
		assertEquals(UI.msg("MemberProfilePanel.msg.export_success"), MessageBox.last(UI.msg("MemberProfilePanel.msg.export_success")));
		assertTrue(rows.get(1).startsWith("1|" + RINGS[0] + "|"), rows.get(1));
		assertTrue(rows.get(1).endsWith("|000101|Li Ming|"), rows.get(1));
		assertTrue(rows.get(3).startsWith("3|" + RINGS[2] + "|"), rows.get(3));
	}

	/** The owner row of the member in the race's collection tree. */
	static TreeItem owner(RacePanel panel, String number) {
		Tree tree = UI.find(panel.getAssemblyPane(), Tree.class, t -> true);
		for (TreeItem item : tree.getItems()) {
			if (number.equals(((CollectionPane.Owner) item.getData("owner")).getNumber())) {
				return item;
			}
		}
		throw new AssertionError("no owner " + number);
	}

	@Test
	void receiptToSerialPrinter() throws Exception {
		// the program's end is held open too, as a cable holds a port, so socat stays up when the
		// program closes the port
		try (SerialLine line = new SerialLine("COM5"); InputStream cable = new FileInputStream(System.getProperty("javax.comm.COM5"))) {
			Config.getInstance().setPrinterPort("COM5");
			RacePanel panel = open(collecting, false);
			UI.select(UI.click(owner(panel, "000101"), 3), UI.msg("AssembingPane.menu.print_receipts"));
			// the receipt ends with the cut command; its text lines sit between printer commands
			String receipt = "";
			for (long end = System.currentTimeMillis() + 10000; !receipt.endsWith("\u001dV\u0000") && System.currentTimeMillis() < end; Thread.sleep(20)) {
				byte[] got = new byte[line.in.available()];
				receipt += new String(got, 0, line.in.read(got), ISO_8859_1);
			}
			List<String> lines = Arrays.asList(receipt.replaceAll("[\u001b-\u001d][\\s\\S]{2}", "").split("\n"));
			String features = PigeonGender.MALE + "-" + PigeonIris.Y + "-" + PigeonFeatherColor.GRAY;
			assertTrue(lines.contains(UI.msg("ReceiptPrinter.receipt.head.race_name") + " : Spring 100 (2026101)"), receipt);
			assertTrue(lines.contains(UI.msg("ReceiptPrinter.receipt.head.member_name") + " : Li Ming"), receipt);
			assertTrue(lines.contains("1\t2026-01000-0011\t" + features), receipt);
			assertTrue(lines.contains("2\t2026-01000-0012\t" + features), receipt);
			assertTrue(lines.contains(UI.msg("ReceiptPrinter.receipt.table.tail_total") + " : 2\tbuc"), receipt);
			assertTrue(receipt.endsWith("\u001dV\u0000") && !receipt.contains("2026-01000-0021"), receipt);
		}
	}

	/** The text on the pages of a PDF or PostScript file, as Ghostscript reads it. */
	static String text(File pages) throws Exception {
		Process gs = new ProcessBuilder("gs", "-q", "-dNOPAUSE", "-dBATCH", "-sDEVICE=txtwrite", "-sOutputFile=-", pages.getPath())
				.redirectErrorStream(true).start();
		String text = new String(gs.getInputStream().readAllBytes(), "UTF-8");
		assertEquals(0, gs.waitFor(), text);
		return text.replace('\u2212', '-');
	}

	@Test
	void memberCollectionListPrinted() throws Exception {
		RacePanel panel = open(collecting, false);
		File pages = new File("print.out");
		try {
			UI.select(UI.click(owner(panel, "000101"), 3), UI.msg("AssembingPane.menu.print_list"));
			// GTK writes the pages while the event loop runs
			UI.waitFor(() -> {
				try {
					return new String(Files.readAllBytes(pages.toPath()), "ISO-8859-1").trim().endsWith("%%EOF");
				} catch (Exception e) {
					return false;
				}
			}, 10000);
			String text = text(pages);
			assertTrue(text.contains("2026-01000-0011") && text.contains("2026-01000-0012"), text);
			assertTrue(text.contains("Li Ming") && !text.contains("2026-01000-0021"), text);
		} finally {
			pages.delete();
		}
	}

	/** The first visible Swing dialog that matches, waiting for it to open. */
	static JDialog dialog(Predicate<JDialog> which) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && which.test((JDialog) w)) {
					return (JDialog) w;
				}
			}
		}
		throw new AssertionError("no dialog opened");
	}

	static <T extends Component> T find(Container root, Class<T> type, Predicate<T> which) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && which.test(type.cast(c))) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T found = find((Container) c, type, which);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Clicks the button with the text on the Swing thread; the latch opens when the click is handled. */
	static CountDownLatch click(Container root, String text) {
		AbstractButton b = find(root, AbstractButton.class, x -> text.equals(x.getText()));
		CountDownLatch done = new CountDownLatch(1);
		SwingUtilities.invokeLater(() -> {
			try {
				b.doClick();
			} finally {
				done.countDown();
			}
		});
		return done;
	}

	static void await(CountDownLatch done) throws InterruptedException {
		assertTrue(done.await(30, TimeUnit.SECONDS), "a click is not handled");
	}

	/** Chooses the file in the file chooser that opens. */
	static void choose(File file) throws Exception {
		JFileChooser chooser = find(dialog(d -> find(d, JFileChooser.class, c -> true) != null), JFileChooser.class, c -> true);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	@Test
	void certificatesDesignedAndPrinted() throws Exception {
		open(finished, true);
		File template = new File("Templates", "cert.tpl").getAbsoluteFile();
		File pages = new File(dir, "certificates.ps");
		FilePrinter.printTo(pages);
		List<Throwable> failed = new ArrayList<Throwable>();
		Thread user = new Thread(() -> {
			try {
				JDialog ranks = dialog(d -> d instanceof MasKPrint);
				SwingUtilities.invokeAndWait(() -> ((MasKPrint) ranks).jTpages.setText("1,2"));
				click(ranks, "确定");
				JDialog designer = dialog(d -> "套打".equals(d.getTitle()));
				CountDownLatch done = click(designer, "新建");
				click(dialog(d -> d.getClass().getName().equals("sun.print.ServiceDialog")), "OK");
				await(done);
				await(click(designer, "插入"));
				SwingUtilities.invokeAndWait(() -> {
					JTextField field = find(designer, JTextField.class, t -> "qwe_1".equals(t.getName()));
					field.setText("@@xm @@ghh");
					field.setLocation(100, 200);
				});
				done = click(designer, "保存");
				choose(template);
				await(done);
				// the designed field moves, so its copy loaded from the template prints apart from it
				SwingUtilities.invokeAndWait(() -> find(designer, JTextField.class, t -> "qwe_1".equals(t.getName())).setLocation(100, 400));
				done = click(designer, "打开");
				choose(template);
				await(done);
				await(click(designer, "打印"));
				click(designer, "关闭");
			} catch (Throwable t) {
				failed.add(t);
				for (Window w : Window.getWindows()) {
					w.dispose();
				}
			}
		});
		template.getParentFile().mkdirs();
		try {
			user.start();
			Races.tool(UI.msg("RacePanel.menu.print_certificate"));
			user.join();
			assertTrue(failed.isEmpty(), failed.toString());
			assertTrue(new String(Files.readAllBytes(template.toPath()), "ISO-8859-1").contains("@@xm @@ghh"));
			// ranks 1 and 2, each page with the designed field and its copy loaded from the template
			String text = text(pages);
			assertEquals(2, text.split("Li Ming 2026010000011\\s*\n", -1).length - 1, text);
			assertTrue(text.contains("Li Ming 2026010000012") && !text.contains("2026010000021"), text);
		} finally {
			template.delete();
			template.getParentFile().delete();
		}
	}
}
