// Stand-in for the KPrint library class PTextStyle, which no registry serves.
package de.eldarel.ktools.kprint.boxes;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;

/** Font and inner margins (in cm) of a text box; textAlign 1 = left, 2 = right, 3 = centred. */
public class PTextStyle {
	/** Fonts made for the current device, shared by all styles; size is in points times the zoom. */
	private static final Map<String, Font> fonts = new HashMap<String, Font>();
	private static Device fontDevice;

	public int textAlign = 1;
	public String fontName = "Sans";
	public int fontSize = 10;
	public int fontStyle = SWT.NORMAL;
	private double marginLeft, marginRight, marginTop, marginBottom;

	public static PTextStyle getDefaultStyle() {
		return new PTextStyle();
	}

	public Font getFont() {
		if (fontDevice != PBox.device) {
			fonts.clear();
			fontDevice = PBox.device;
		}
		int size = Math.max(1, Math.round(fontSize * PBox.percent / 100f));
		String key = fontName + "|" + size + "|" + fontStyle;
		Font font = fonts.get(key);
		if (font == null || font.isDisposed()) {
			font = new Font(PBox.device, fontName, size, fontStyle);
			fonts.put(key, font);
		}
		return font;
	}

	public double getMarginLeft() {
		return marginLeft;
	}

	public void setMarginLeft(double cm) {
		marginLeft = cm;
	}

	public double getMarginRight() {
		return marginRight;
	}

	public void setMarginRight(double cm) {
		marginRight = cm;
	}

	public double getMarginTop() {
		return marginTop;
	}

	public void setMarginTop(double cm) {
		marginTop = cm;
	}

	public double getMarginBottom() {
		return marginBottom;
	}

	public void setMarginBottom(double cm) {
		marginBottom = cm;
	}
}
