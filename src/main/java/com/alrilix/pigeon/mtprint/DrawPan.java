/*
 * Empty JPanel subclass carrying size fields and a ruler width of 20.
 */
package com.alrilix.pigeon.mtprint;

import javax.swing.JPanel;

public class DrawPan extends JPanel {
	public DrawPan() {
	}

	int Org_width = 0;
	int Org_height = 0;
	int rulerWith = 20;
}
