package de.eldarel.ktools.kprint.boxes;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Eine einzeilige Textbox, die ihren Inhalt auf die verfuegbare Breite
 * kuerzt und beim Zeichnen auf ihre eigene Gr&ouml;&szlig;e beschneidet.
 *
 */
public class PClippingTextBox extends PLittleTextBox {

	/**
	 * Neue, leere Textbox.
	 * @param parent Eine Box, die dieses Element enthaelt.
	 */
	public PClippingTextBox(PContainer parent) {
		super(parent);
	}

	/**
	 * Neue, leere Textbox.
	 * @param parent Eine Box, die dieses Element enthaelt.
	 * @param style das Format der Box.
	 * @see PAbstractBox#setAlignment(int)
	 */
	public PClippingTextBox(PContainer parent, int style) {
		super(parent,style);
	}

	/**
	 * Neue, leere Textbox.
	 * @param parent Eine Box, die dieses Element enthaelt.
	 * @param style das Format der Box.
	 * @param hWeight Anteil an der Gesamtbreite von parent (zwischen 0 und 1).
	 * @param minWidth minimale Breite (in Zentimetern)
	 * @see PAbstractBox#setAlignment(int)
	 */
	public PClippingTextBox(PContainer parent, int style, double hWeight, double minWidth) {
		super(parent, style, hWeight, minWidth);
	}

	/**
	 * Teilt den Text in eine Zeile auf, die abgeschnitten wird, falls
	 * sie nicht mehr in die Box passt.
	 */
	protected void splitIntoLines() {
		// Newlines become spaces, so the text always stays on one line.
		String txt = text.replace('\n',' ');
		gc.setFont(textStyle.getFont());
		// If there is no grabWidth and hWeight is outside 0..1, no line is added at all.
		if (grabWidth > 0 || (hWeight >= 0 && hWeight <= 1)) {
			PDocument myDoc = getDocument();
			// maxWidthCm: verfuegbare Breite in Zentimetern
			// maxWidth: verfuegbare Breite in Pixeln
			// textLength: Laenge des anzuzeigenden Strings in Pixeln
			int maxWidth;
			// A positive grabWidth takes precedence over the weight-based width.
			if (grabWidth > 0) {
				maxWidth = grabWidth;
			} else {
				double maxWidthCm = (myDoc.pageWidth - myDoc.margins[1] - myDoc.margins[3]) * hWeight;
				// The weighted page width never drops below the minimum width.
				maxWidth = Math.max(pixelX(maxWidthCm), pixelX(minCm));
			}
			
			// Abzug der Raender links und rechts
			maxWidth -= pixelX(textStyle.getMarginLeft());
			maxWidth -= pixelX(textStyle.getMarginRight());
			
			int textLength = gc.stringExtent(txt).x;
			if (textLength <= maxWidth) {
				textLines.add(txt);
				return;
			}
			// Room for the ".." suffix is reserved before searching for a prefix.
			maxWidth -= gc.stringExtent("..").x;
			// Prefixes are tried from longest to shortest, and the first one strictly narrower
			// than the remaining width is kept.
			for (int i = txt.length(); i > 0; i--) {
				if (gc.stringExtent(txt.substring(0,i)).x < maxWidth) {
					textLines.add(txt.substring(0,i) + "..");
					return;
				}				
			}
			// Not even one character fits, so the line is empty.
			textLines.add("");
		}
	}
	
	/* (non-Javadoc)
	 * @see de.eldarel.ktools.kprint.boxes.PLittleTextBox#draw(int, org.eclipse.swt.graphics.Point)
	 */
	public void draw(int page, Point originOffset) {
		if (layoutIsOnPage(page)) {
			// The previous clipping is restored afterwards, so later drawing on the same gc is not
			// clipped to this box.
			Rectangle tmp = gc.getClipping();
			gc.setClipping(origin.x + originOffset.x, 
					       origin.y + originOffset.y,
					       getWidth(),
					       getHeight());
			super.draw(page, originOffset);
			gc.setClipping(tmp);
		}
	}
		
}
