// Stand-in for the KPrint library class PContainer, which no registry serves.
package de.eldarel.ktools.kprint.boxes;

import java.util.ArrayList;
import java.util.List;

/** Holds boxes in the order they were created. */
public abstract class PContainer {
	protected final List<PBox> children = new ArrayList<PBox>();

	/** The width in cm that the children share. */
	public abstract double getPossibleWidth();
}
