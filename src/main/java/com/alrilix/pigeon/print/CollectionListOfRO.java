/*
 * Builds and prints a collection list laid out as a single column, with 30 pigeons per page. The
 * constructor slices the list into pages, adds a header, a plain PTable backed by
 * PigeonCollectionTableModelOfRO, a footer and a page break for each page, then calls print().
 * print() lets the user pick a printer, lays the document out for it and draws the chosen page
 * range.
 */
package com.alrilix.pigeon.print;

import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.control.CollectionPane;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RacingPigeon;

import de.eldarel.ktools.kprint.boxes.PBox;
import de.eldarel.ktools.kprint.boxes.PDocument;
import de.eldarel.ktools.kprint.boxes.PPageBreak;
import de.eldarel.ktools.kprint.boxes.PTable;
import de.eldarel.ktools.kprint.boxes.PTableBoxProvider;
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
 * Instantiating the class runs the whole build and print sequence; no further calls are needed.
 */
public class CollectionListOfRO {

	/**
	 * Unlike the field in CollectionList, nothing in this class reassigns it, so pages always hold
	 * 30 pigeons.
	 */
	private static int ITEMS_PER_PAGE = 30;

	public CollectionListOfRO(Race race, CollectionPane.Owner member, String clubName, List<RacingPigeon> pigeons) {
		// The footer's collection time is the last pigeon's assembly time, or null when the list
		// is empty.
		Calendar collectionTime = null;
		if (pigeons.size() > 0) {
			collectionTime = pigeons.get(pigeons.size() - 1).getAssemblyTime();
		}

		// For example, 65 pigeons gives 65 / 30 = 2 with remainder 5, so 3 pages; an empty list
		// adds no pages.
		int pages = pigeons.size() / ITEMS_PER_PAGE;
		if (pigeons.size() % ITEMS_PER_PAGE > 0) {
			pages++;
		}

		PDocument doc = new PDocument("Pigeon Colleciton List");
		for (int p = 0; p < pages; p++) {
			List<RacingPigeon> pigeonsOfPage;
			try {
				// The final, shorter slice makes subList throw, and the catch cuts it at the list
				// size: 65 pigeons on page index 2 try 60..90 and get 60..65.
				pigeonsOfPage = pigeons.subList(p * ITEMS_PER_PAGE, (p + 1) * ITEMS_PER_PAGE);
			} catch (IndexOutOfBoundsException e) {
				pigeonsOfPage = pigeons.subList(p * ITEMS_PER_PAGE, pigeons.size());
			}

			drawHeader(race, member, doc);

			// A plain PTable with the standard box provider is used here, and the model supplies
			// the two extra chip ring and collection time columns.
			PTable table = new PTable(doc);
			table.setModel(new PigeonCollectionTableModelOfRO(pigeonsOfPage, p));
			table.setBoxProvider(new PTableBoxProvider());

			// The footer counts the full list, so every page shows the overall total.
			drawFooter(clubName, pigeons, collectionTime, doc);
			new PPageBreak(doc);
		}

		print(doc);
	}

	/**
	 * Each line is added once, with 13 as the box argument. The title is set at size 20 with
	 * alignment 3, and the member and race lines at size 10 with alignment 1.
	 */
	private void drawHeader(Race race, CollectionPane.Owner member, PDocument doc) {
		PTextStyle textStyle = PTextStyle.getDefaultStyle();
		textStyle.textAlign = 3;
		textStyle.fontName = "微软雅黑";
		textStyle.fontSize = 20;
		PTextBox t = new PTextBox(doc, 13, 0.0, 5.0);
		t.setTextStyle(textStyle);
		t.setText(Messages.getString("PigeonCollectionList.title"));
		new PVSpace(doc, 0.4);

		textStyle = PTextStyle.getDefaultStyle();
		textStyle.fontName = "微软雅黑";
		textStyle.fontSize = 10;
		textStyle.textAlign = 1;
		t = new PTextBox(doc, 13, 0.0, 5.0);
		t.setTextStyle(textStyle);
		t.setText(String.format(Messages.getString("PigeonCollectionList.label.member_no"), member.getNumber()));

		t = new PTextBox(doc, 13, 0.0, 5.0);
		t.setTextStyle(textStyle);
		t.setText(String.format(Messages.getString("PigeonCollectionList.label.member_name"), member.getName()));

		t = new PTextBox(doc, 13, 0.0, 5.0);
		t.setTextStyle(textStyle);
		t.setText(String.format(Messages.getString("PigeonCollectionList.label.race_no"), race.getNumber()));

		t = new PTextBox(doc, 13, 0.0, 5.0);
		t.setTextStyle(textStyle);
		t.setText(String.format(Messages.getString("PigeonCollectionList.label.race_name"), race.getName()));

	}

	/**
	 * Adds three size 10 lines in turn: total count, collection time and club name.
	 */
	private void drawFooter(String clubName, List<RacingPigeon> pigeons, Calendar collectionTime, PDocument doc) {
		PTextStyle textStyle = PTextStyle.getDefaultStyle();
		textStyle.fontName = "微软雅黑";
		textStyle.fontSize = 10;
		textStyle.textAlign = 1;
		PTextBox t = new PTextBox(doc, 13, 0.0, 5.0);
		t.setTextStyle(textStyle);
		t.setText(String.format(Messages.getString("PigeonCollectionList.label.collection_total"), pigeons.size()));

		t = new PTextBox(doc, 13, 0.0, 5.0);
		t.setTextStyle(textStyle);
		t.setText(String.format(Messages.getString("PigeonCollectionList.label.collection_time"), collectionTime));

		t = new PTextBox(doc, 13, 0.0, 5.0);
		t.setTextStyle(textStyle);
		t.setText(clubName);
	}

	public void print(PDocument doc) {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		PrintDialog dialog = new PrintDialog(shell, 2048);
		PrinterData data = dialog.open();
		// Cancelling the dialog yields null; only the shell has been created, so only it is
		// disposed.
		if (data == null) {
			shell.dispose();
			return;
		}
		if (data.printToFile) {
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

		// When startJob fails, drawing is skipped but cleanup below still runs.
		if (started) {
			if (data.scope == PrinterData.ALL_PAGES) {
				data.startPage = 1;
				data.endPage = doc.getNumOfPages();
			} else if (data.scope == PrinterData.SELECTION) {
				// Selection scope prints page 1 only.
				data.startPage = 1;
				data.endPage = 1;
			} else if (data.scope == PrinterData.PAGE_RANGE) {
				// clamp the requested range to the document
				if (data.startPage > doc.getNumOfPages()) {
					// Only values above the page count are changed, and they are lowered to that
					// count.
					data.startPage = doc.getNumOfPages();
				}
				if (data.endPage > doc.getNumOfPages()) {
					data.endPage = doc.getNumOfPages();
				}
			}

			// Pages are 1-based, and the range includes both ends.
			for (int page = data.startPage; page <= data.endPage; page++) {
				printer.startPage();
				doc.draw(page);
				printer.endPage();
			}
			printer.endJob();
		}

		gc.dispose();
		printer.dispose();
		shell.dispose();
	}
}
