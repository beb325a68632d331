// Stand-in for the KPrint library class PBox, which no registry serves.
package de.eldarel.ktools.kprint.boxes;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;

/**
 * A rectangle in the flow of a {@link PDocument}. Style bits (as the callers use them: 9/10 for
 * table cells, 13/14 for text boxes, 10 for spaces):
 * 1 = the box starts a new row; without it the box goes right of the previous one (2 marks that
 * explicitly), and moves to a new row only if it no longer fits;
 * 4 = the box grabs an equal share of what its row leaves free of the page width;
 * 8 = set on every box by the callers, no meaning here.
 * A box is max(minCm, hWeight * possible width) wide; sizes are in cm, layout results in pixels.
 */
public class PBox {
	public static final int NEW_LINE = 1, GRAB = 4;

	protected static GC gc;
	protected static Device device;
	protected static Point dpi = new Point(72, 72);
	protected static int percent = 100;

	public double minCm;
	public double hWeight;
	/** Least height in cm. */
	protected double heightCm;
	protected PContainer parent;
	protected int style;
	protected PStyle boxStyle = PStyle.getDefaultStyle();
	protected int grabWidth;
	protected Point origin = new Point(0, 0);
	protected int width, height, page;

	public PBox(PContainer parent, int style, double hWeight, double minCm) {
		this.parent = parent;
		this.style = style;
		this.hWeight = hWeight;
		this.minCm = minCm;
		parent.children.add(this);
	}

	/** The GC and device to measure and draw on, their dpi, and the zoom in percent. */
	public static void setParameters(GC gc, Device device, Point dpi, int percent) {
		PBox.gc = gc;
		PBox.device = device;
		PBox.dpi = dpi;
		PBox.percent = percent;
	}

	public void dispose() {
		parent.children.remove(this);
	}

	public void setBoxStyle(PStyle boxStyle) {
		this.boxStyle = boxStyle;
	}

	public PDocument getDocument() {
		return parent instanceof PDocument ? (PDocument) parent : null;
	}

	public static int pixelX(double cm) {
		return (int) Math.round(cm / 2.54 * dpi.x * percent / 100.0);
	}

	public static int pixelY(double cm) {
		return (int) Math.round(cm / 2.54 * dpi.y * percent / 100.0);
	}

	/** Width in cm before any grabbed share. */
	protected double getWidthCm() {
		return Math.max(minCm, parent.getPossibleWidth() * hWeight);
	}

	/** Called by the document with the final width in pixels; sets the height. */
	protected void layoutBox(int widthPx) {
		width = widthPx;
		height = pixelY(heightCm);
	}

	public boolean layoutIsOnPage(int page) {
		return this.page == page;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/** Draws the border lines (widths in cm: top, right, bottom, left) inside the box. */
	public void draw(int page, Point offset) {
		if (!layoutIsOnPage(page) || boxStyle == null || boxStyle.lines == null)
			return;
		int x = origin.x + offset.x, y = origin.y + offset.y;
		double[] l = boxStyle.lines;
		gc.setBackground(device.getSystemColor(SWT.COLOR_BLACK));
		if (l[0] > 0)
			gc.fillRectangle(x, y, width, Math.max(1, pixelY(l[0])));
		if (l[1] > 0)
			gc.fillRectangle(x + width - Math.max(1, pixelX(l[1])), y, Math.max(1, pixelX(l[1])), height);
		if (l[2] > 0)
			gc.fillRectangle(x, y + height - Math.max(1, pixelY(l[2])), width, Math.max(1, pixelY(l[2])));
		if (l[3] > 0)
			gc.fillRectangle(x, y, Math.max(1, pixelX(l[3])), height);
	}
}
