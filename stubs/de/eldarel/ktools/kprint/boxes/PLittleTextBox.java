// Stand-in for the KPrint library class PLittleTextBox, which no registry serves.
package de.eldarel.ktools.kprint.boxes;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;

/**
 * A box of text. Layout splits the text into lines that fit the box width and makes the box as
 * high as its lines plus the text style's top and bottom margins. Text alignment: 1 = left,
 * 2 = right, 3 = centred.
 */
public class PLittleTextBox extends PBox {
	protected String text = "";
	protected PTextStyle textStyle = PTextStyle.getDefaultStyle();
	protected List<String> textLines = new ArrayList<String>();

	/** A box on a new row, as wide as its container. */
	public PLittleTextBox(PContainer parent) {
		this(parent, NEW_LINE);
	}

	public PLittleTextBox(PContainer parent, int style) {
		this(parent, style, 1.0, 0);
	}

	public PLittleTextBox(PContainer parent, int style, double hWeight, double minCm) {
		super(parent, style, hWeight, minCm);
	}

	public void setTextStyle(PTextStyle textStyle) {
		this.textStyle = textStyle;
	}

	public void setText(String text) {
		this.text = text == null ? "" : text;
	}

	protected void layoutBox(int widthPx) {
		width = widthPx;
		textLines.clear();
		splitIntoLines();
		gc.setFont(textStyle.getFont());
		height = textLines.size() * gc.getFontMetrics().getHeight()
				+ pixelY(textStyle.getMarginTop()) + pixelY(textStyle.getMarginBottom());
		height = Math.max(height, pixelY(heightCm));
	}

	/** Wraps each paragraph at the last space that fits, or inside a word that alone is too wide. */
	protected void splitIntoLines() {
		gc.setFont(textStyle.getFont());
		int max = width - pixelX(textStyle.getMarginLeft()) - pixelX(textStyle.getMarginRight());
		for (String rest : text.split("\n", -1)) {
			while (rest.length() > 1 && gc.stringExtent(rest).x > max) {
				int n = rest.length() - 1;
				while (n > 1 && gc.stringExtent(rest.substring(0, n)).x > max)
					n--;
				int space = rest.lastIndexOf(' ', n);
				if (space > 0)
					n = space;
				textLines.add(rest.substring(0, n));
				rest = rest.substring(n).stripLeading();
			}
			textLines.add(rest);
		}
	}

	public void draw(int page, Point offset) {
		if (!layoutIsOnPage(page))
			return;
		super.draw(page, offset);
		gc.setFont(textStyle.getFont());
		gc.setForeground(device.getSystemColor(SWT.COLOR_BLACK));
		int left = origin.x + offset.x + pixelX(textStyle.getMarginLeft());
		int right = origin.x + offset.x + width - pixelX(textStyle.getMarginRight());
		int y = origin.y + offset.y + pixelY(textStyle.getMarginTop());
		int lineHeight = gc.getFontMetrics().getHeight();
		for (String line : textLines) {
			int w = gc.stringExtent(line).x;
			int x = textStyle.textAlign == 2 ? right - w : textStyle.textAlign == 3 ? (left + right - w) / 2 : left;
			gc.drawString(line, x, y, true);
			y += lineHeight;
		}
	}
}
