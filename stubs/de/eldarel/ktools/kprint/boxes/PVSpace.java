// Stand-in for the KPrint library class PVSpace, which no registry serves.
package de.eldarel.ktools.kprint.boxes;

/** A row of its own, empty and of a fixed height in cm. */
public class PVSpace extends PBox {
	public PVSpace(PContainer parent, double cm) {
		super(parent, NEW_LINE, 0, 0);
		heightCm = cm;
	}
}
