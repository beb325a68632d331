// Stand-in for the KPrint library class PTextBox, which no registry serves.
package de.eldarel.ktools.kprint.boxes;

/** A text box whose text wraps into as many lines as it needs; it is not split across pages. */
public class PTextBox extends PLittleTextBox {
	public PTextBox(PContainer parent, int style, double hWeight, double minCm) {
		super(parent, style, hWeight, minCm);
	}
}
