// Stand-in for the KPrint library class PStyle, which no registry serves.
package de.eldarel.ktools.kprint.boxes;

/** The frame of a box. */
public class PStyle {
	/** Border line widths in cm: top, right, bottom, left; 0 draws no line. */
	public double[] lines = { 0, 0, 0, 0 };

	public static PStyle getDefaultStyle() {
		return new PStyle();
	}
}
