// Stand-in for the KPrint library class PTableBoxProvider, which no registry serves.
package de.eldarel.ktools.kprint.boxes;

import org.eclipse.swt.SWT;

/**
 * Makes the text box of one {@link PTable} cell: a grid of thin lines, fixed cells in bold. Model
 * widths and heights count 0.03 cm per unit, as DualTableBoxProvider does.
 */
public class PTableBoxProvider {
	public PBox createBox(PContainer parent, int style, int col, int row, int widthFromModel, int heightFromModel,
			boolean fixed, boolean lastLine, Object content) {
		PLittleTextBox box = new PLittleTextBox(parent, style, 0, widthFromModel * 0.03);
		box.heightCm = heightFromModel * 0.03;
		PStyle boxStyle = PStyle.getDefaultStyle();
		// top and right of every cell, left of the first column, bottom of the last row
		boxStyle.lines = new double[] { 0.01, 0.01, lastLine ? 0.01 : 0, col == 0 ? 0.01 : 0 };
		box.setBoxStyle(boxStyle);
		PTextStyle textStyle = PTextStyle.getDefaultStyle();
		textStyle.setMarginLeft(0.08);
		textStyle.setMarginRight(0.08);
		textStyle.setMarginTop(0.1);
		textStyle.setMarginBottom(0.1);
		if (fixed)
			textStyle.fontStyle = SWT.BOLD;
		box.setTextStyle(textStyle);
		box.setText(content == null ? "" : content.toString());
		return box;
	}
}
