// Stand-in for the KPrint library class PDocument, which no registry serves.
package de.eldarel.ktools.kprint.boxes;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Point;

/**
 * An A4 document. Layout puts its boxes into rows in creation order (see {@link PBox} for the
 * style bits), makes every box of a row as high as the highest one, and starts a new page when a row does
 * not fit below the previous one or after a {@link PPageBreak}.
 */
public class PDocument extends PContainer {
	public double pageWidth = 21.0;
	public double pageHeight = 29.7;
	/** Margins in cm: top, right, bottom, left. */
	public double[] margins = { 1.5, 1.5, 1.5, 1.5 };
	protected String title;
	protected double scale = 1.0;
	private int numOfPages;

	public PDocument(String title) {
		this.title = title;
	}

	public double getScale() {
		return scale;
	}

	public double getPossibleWidth() {
		return pageWidth - margins[1] - margins[3];
	}

	public int getNumOfPages() {
		return numOfPages;
	}

	/** Measures with the GC given to {@link PBox#setParameters}; positions are in its pixels. */
	public void layout() {
		double possible = getPossibleWidth();
		List<List<PBox>> rows = new ArrayList<List<PBox>>();
		List<PBox> row = null;
		double used = 0;
		for (PBox box : children) {
			double w = box.getWidthCm();
			if (row == null || (box.style & PBox.NEW_LINE) != 0 || used + w > possible + 1e-6) {
				row = new ArrayList<PBox>();
				rows.add(row);
				used = 0;
			}
			row.add(box);
			used += w;
			box.page = 0;
			if (box instanceof PPageBreak)
				row = null;
		}
		int top = PBox.pixelY(margins[0]), bottom = PBox.pixelY(pageHeight - margins[2]);
		int y = top, page = 0;
		boolean newPage = true;
		for (List<PBox> r : rows) {
			if (r.get(0) instanceof PPageBreak) {
				newPage = true;
				continue;
			}
			double sum = 0;
			int grabbers = 0;
			for (PBox b : r) {
				sum += b.getWidthCm();
				if ((b.style & PBox.GRAB) != 0)
					grabbers++;
			}
			double extra = grabbers > 0 ? Math.max(0, possible - sum) / grabbers : 0;
			double x = margins[3];
			int rowHeight = 0;
			for (PBox b : r) {
				boolean grab = (b.style & PBox.GRAB) != 0;
				double w = b.getWidthCm() + (grab ? extra : 0);
				int px = PBox.pixelX(x);
				int wpx = PBox.pixelX(x + w) - px;
				b.grabWidth = grab ? wpx : 0;
				b.origin = new Point(px, 0);
				b.layoutBox(wpx);
				rowHeight = Math.max(rowHeight, b.height);
				x += w;
			}
			if (newPage || (y + rowHeight > bottom && y > top)) {
				page++;
				y = top;
				newPage = false;
			}
			for (PBox b : r) {
				b.origin.y = y;
				b.height = rowHeight;
				b.page = page;
			}
			y += rowHeight;
		}
		numOfPages = page;
	}

	/** Draws the boxes of a page (counted from 1) on the GC. */
	public void draw(int page) {
		for (PBox b : children)
			b.draw(page, new Point(0, 0));
	}
}
