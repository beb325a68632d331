// Stand-in for the KPrint library class PPageBreak, which no registry serves.
package de.eldarel.ktools.kprint.boxes;

/** The rows after this box start on a new page. A break at the end adds no empty page. */
public class PPageBreak extends PBox {
	public PPageBreak(PContainer parent) {
		super(parent, NEW_LINE, 0, 0);
	}
}
