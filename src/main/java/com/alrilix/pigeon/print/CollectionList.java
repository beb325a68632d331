/*
 * Builds a paginated pigeon collection list and sends it to a printer chosen in a print dialog,
 * all from the constructor. The constructor splits the pigeon list into page-sized slices. For
 * each slice it adds a header, a PDualTable backed by PigeonCollectionTableModel, a footer and a
 * page break to one PDocument. It then hands that document to print(), which lays it out against
 * the chosen printer and draws the requested pages. The page size is kept in a static field that
 * the constructor sets before slicing.
 */
package com.alrilix.pigeon.print;

import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.control.CollectionPane;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RacingPigeon;

import de.eldarel.ktools.kprint.boxes.DualTableBoxProvider;
import de.eldarel.ktools.kprint.boxes.PBox;
import de.eldarel.ktools.kprint.boxes.PDocument;
import de.eldarel.ktools.kprint.boxes.PDualTable;
import de.eldarel.ktools.kprint.boxes.PHSpace;
import de.eldarel.ktools.kprint.boxes.PPageBreak;
import de.eldarel.ktools.kprint.boxes.PTextBox;
import de.eldarel.ktools.kprint.boxes.PTextStyle;
import de.eldarel.ktools.kprint.boxes.PVSpace;

import java.util.Calendar;
import java.util.List;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.printing.PrintDialog;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Creating an instance is what prints: the constructor builds the document and calls print(), so
 * there is nothing to call afterwards.
 */
public class CollectionList {

	/**
	 * Static, so it is shared by every instance and overwritten by each constructor call; the
	 * value written at the start of the constructor governs that call's slicing.
	 */
	private static int ITEMS_PER_PAGE = 10;

	public CollectionList(Race race, CollectionPane.Owner member, String clubName, List<RacingPigeon> pigeons) {
		// Clients whose country is RO get 30 pigeons per page, all others 10.
		ITEMS_PER_PAGE = "RO".equals(Context.getClientCountry()) ? 30 : 10;

		// The collection time shown on every footer is the assembly time of the last pigeon in the
		// list, and stays null for an empty list.
		Calendar collectionTime = null;
		if (pigeons.size() > 0) {
			collectionTime = pigeons.get(pigeons.size() - 1).getAssemblyTime();
		}

		// Ceiling division: 25 pigeons at 10 per page gives 25 / 10 = 2 with remainder 5, so 3
		// pages. An empty list gives 0 pages, so nothing is added to the document, but print()
		// still opens the dialog.
		int pages = pigeons.size() / ITEMS_PER_PAGE;
		if (pigeons.size() % ITEMS_PER_PAGE > 0) {
			pages++;
		}

		PDocument doc = new PDocument("Pigeon Colleciton List");
		for (int p = 0; p < pages; p++) {
			List<RacingPigeon> pigeonsOfPage;
			try {
				// On a last, partial page the upper bound passes the list size and subList throws,
				// so the catch cuts the slice at the size: for 25 pigeons, page index 2 tries
				// 20..30 and falls back to 20..25.
				pigeonsOfPage = pigeons.subList(p * ITEMS_PER_PAGE, (p + 1) * ITEMS_PER_PAGE);
			} catch (IndexOutOfBoundsException e) {
				pigeonsOfPage = pigeons.subList(p * ITEMS_PER_PAGE, pigeons.size());
			}

			drawHeader(race, member, doc);
			PDualTable table = new PDualTable(doc);
			// The page index goes to the model so its sequence column can continue numbering
			// across pages.
			table.setModel(new PigeonCollectionTableModel(pigeonsOfPage, p));
			table.setBoxProvider(new DualTableBoxProvider());

			// The footer receives the whole list, not the page slice, so its total is the count of
			// all pigeons on every page.
			drawFooter(clubName, pigeons, collectionTime, doc);
			new PPageBreak(doc);
		}

		print(doc);
	}

	/**
	 * Each header line is added twice, first with 13 and then with 14 as the box's second
	 * argument, with a 1.6 horizontal space between them. The title uses alignment 3 at size 20;
	 * the four member and race lines share a size 10 style with alignment 1.
	 */
	private void drawHeader(Race race, CollectionPane.Owner member, PDocument doc) {
		PTextStyle textStyle = PTextStyle.getDefaultStyle();
		textStyle.textAlign = 3;
		textStyle.fontName = "微软雅黑";
		textStyle.fontSize = 20;
		PTextBox t = new PTextBox(doc, 13, 0.0, 5.0);
		t.setTextStyle(textStyle);
		t.setText(Messages.getString("PigeonCollectionList.title"));
		new PHSpace(doc, 10, 1.6);
		t = new PTextBox(doc, 14, 0.0, 5.0);
		t.setTextStyle(textStyle);
		t.setText(Messages.getString("PigeonCollectionList.title"));
		new PVSpace(doc, 0.4);

		// A new default style is fetched here instead of changing the title style, which the title
		// boxes above already reference.
		textStyle = PTextStyle.getDefaultStyle();
		textStyle.fontName = "微软雅黑";
		textStyle.fontSize = 10;
		textStyle.textAlign = 1;
		t = new PTextBox(doc, 13, 0.0, 5.0);
		t.setTextStyle(textStyle);
		t.setText(String.format(Messages.getString("PigeonCollectionList.label.member_no"), member.getNumber()));
		new PHSpace(doc, 10, 1.6);
		t = new PTextBox(doc, 14, 0.0, 5.0);
		t.setTextStyle(textStyle);
		t.setText(String.format(Messages.getString("PigeonCollectionList.label.member_no"), member.getNumber()));

		t = new PTextBox(doc, 13, 0.0, 5.0);
		t.setTextStyle(textStyle);
		t.setText(String.format(Messages.getString("PigeonCollectionList.label.member_name"), member.getName()));
		new PHSpace(doc, 10, 1.6);
		t = new PTextBox(doc, 14, 0.0, 5.0);
		t.setTextStyle(textStyle);
		t.setText(String.format(Messages.getString("PigeonCollectionList.label.member_name"), member.getName()));

		t = new PTextBox(doc, 13, 0.0, 5.0);
		t.setTextStyle(textStyle);
		t.setText(String.format(Messages.getString("PigeonCollectionList.label.race_no"), race.getNumber()));
		new PHSpace(doc, 10, 1.6);
		t = new PTextBox(doc, 14, 0.0, 5.0);
		t.setTextStyle(textStyle);
		t.setText(String.format(Messages.getString("PigeonCollectionList.label.race_no"), race.getNumber()));

		t = new PTextBox(doc, 13, 0.0, 5.0);
		t.setTextStyle(textStyle);
		t.setText(String.format(Messages.getString("PigeonCollectionList.label.race_name"), race.getName()));
		new PHSpace(doc, 10, 1.6);
		t = new PTextBox(doc, 14, 0.0, 5.0);
		t.setTextStyle(textStyle);
		t.setText(String.format(Messages.getString("PigeonCollectionList.label.race_name"), race.getName()));

	}

	/**
	 * Uses the same paired layout as the header, with 1.7 spacing, for three lines: total pigeon
	 * count, collection time and club name.
	 */
	private void drawFooter(String clubName, List<RacingPigeon> pigeons, Calendar collectionTime, PDocument doc) {
		PTextStyle textStyle = PTextStyle.getDefaultStyle();
		textStyle.fontName = "微软雅黑";
		textStyle.fontSize = 10;
		textStyle.textAlign = 1;
		PTextBox t = new PTextBox(doc, 13, 0.0, 5.0);
		t.setTextStyle(textStyle);
		t.setText(String.format(Messages.getString("PigeonCollectionList.label.collection_total"), pigeons.size()));
		new PHSpace(doc, 10, 1.7);
		t = new PTextBox(doc, 14, 0.0, 5.0);
		t.setTextStyle(textStyle);
		t.setText(String.format(Messages.getString("PigeonCollectionList.label.collection_total"), pigeons.size()));

		t = new PTextBox(doc, 13, 0.0, 5.0);
		t.setTextStyle(textStyle);
		t.setText(String.format(Messages.getString("PigeonCollectionList.label.collection_time"), collectionTime));
		new PHSpace(doc, 10, 1.7);
		t = new PTextBox(doc, 14, 0.0, 5.0);
		t.setTextStyle(textStyle);
		t.setText(String.format(Messages.getString("PigeonCollectionList.label.collection_time"), collectionTime));

		t = new PTextBox(doc, 13, 0.0, 5.0);
		t.setTextStyle(textStyle);
		t.setText(clubName);
		new PHSpace(doc, 10, 1.7);
		t = new PTextBox(doc, 14, 0.0, 5.0);
		t.setTextStyle(textStyle);
		t.setText(clubName);
	}

	public void print(PDocument doc) {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		PrintDialog dialog = new PrintDialog(shell, 2048);
		PrinterData data = dialog.open();
		// A null result means the dialog was cancelled; at that point only the shell exists, so it
		// is the only thing disposed.
		if (data == null) {
			shell.dispose();
			return;
		}
		if (data.printToFile) {
			// Printing to file always writes to "print.out", relative to the working directory.
			// GTK takes only an absolute file name.
			data.fileName = new java.io.File("print.out").getAbsolutePath();
		}
		Printer printer = new Printer(data);
		// the GC is needed for font measuring: set the default scaling first,
		// then the document's scaling, and lay the document out for the printer.
		// GTK gives the printer its drawing surface only when the job starts, so the job starts first.
		boolean started = printer.startJob("Printing Reciept");
		GC gc = new GC(printer);
		PBox.setParameters(gc, printer, printer.getDPI(), 100); // default
		PBox.setParameters(gc, printer, printer.getDPI(), (int) (doc.getScale() * 100));
		doc.layout();

		// If the job did not start, no page is drawn, but the GC, printer and shell are still
		// disposed below.
		if (started) {
			if (data.scope == PrinterData.ALL_PAGES) {
				data.startPage = 1;
				data.endPage = doc.getNumOfPages();
			} else if (data.scope == PrinterData.SELECTION) {
				// Selection scope always prints only the first page.
				data.startPage = 1;
				data.endPage = 1;
			} else if (data.scope == PrinterData.PAGE_RANGE) {
				// clamp the requested range to the document
				if (data.startPage > doc.getNumOfPages()) {
					data.startPage = doc.getNumOfPages();
				}
				if (data.endPage > doc.getNumOfPages()) {
					data.endPage = doc.getNumOfPages();
				}
			}

			// Page numbers are 1-based, and both ends of the range are printed.
			for (int page = data.startPage; page <= data.endPage; page++) {
				printer.startPage();
				doc.draw(page);
				printer.endPage();
			}
			printer.endJob();
		}

		// The GC is disposed before the printer it was created on, and the shell last.
		gc.dispose();
		printer.dispose();
		shell.dispose();
	}
}
