// Stand-in for the KPrint library class PHSpace, which no registry serves.
package de.eldarel.ktools.kprint.boxes;

/** An empty box of a fixed width in cm and no height. */
public class PHSpace extends PBox {
	public PHSpace(PContainer parent, int style, double cm) {
		super(parent, style, 0, cm);
	}
}
