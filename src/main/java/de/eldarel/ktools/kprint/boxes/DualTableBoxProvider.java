/*
 * Builds one styled text box per table cell, with a fixed width taken from the model width, line
 * weights chosen by row position, and bold text for fixed cells.
 */
package de.eldarel.ktools.kprint.boxes;

import org.eclipse.swt.SWT;

/**
 * Erzeugt die Textboxen fuer die Zellen einer {@link PDualTable}.
 * 
 */
public class DualTableBoxProvider {
	public PBox createBox(PContainer parent, int style, int col, int row, int widthFromModel, int heightFromModel, boolean fixed,boolean lastLine,int alignment,Object content){
		// hWeight 0 means the width comes only from minWidth, so a model width of 100 gives 3 cm.
		PLittleTextBox box = new PLittleTextBox(parent,style,0,widthFromModel * 0.03);
		PStyle boxStyle = PStyle.getDefaultStyle();
		boxStyle.lines=new double[]{0.005,0,0,0};
		if (row == 0) {
			boxStyle.lines[0]=0.05;
			boxStyle.lines[2]=0.05;
		}
		// This is checked after the row 0 case, so in a one-row table index 0 ends at 0.005.
		if (lastLine){
			boxStyle.lines[0]=0.005;
			boxStyle.lines[2]=0.05;
		}
		
		box.setBoxStyle(boxStyle);
		PTextStyle textStyle = PTextStyle.getDefaultStyle();
		// Both branches differ only in the bold font style.
		if(fixed){
			textStyle.setMarginLeft(0.08);
			textStyle.setMarginRight(0.08);
			textStyle.setMarginTop(0.1);
			textStyle.setMarginBottom(0.1);
			textStyle.fontName="微软雅黑";
			textStyle.fontSize=10;
			textStyle.fontStyle=SWT.BOLD;
			textStyle.textAlign = alignment;
		}
		else{
			textStyle.setMarginLeft(0.08);
			textStyle.setMarginRight(0.08);
			textStyle.setMarginTop(0.1);
			textStyle.setMarginBottom(0.1);
			textStyle.fontName="微软雅黑";
			textStyle.fontSize=10;
			textStyle.textAlign = alignment;
		}
		box.setTextStyle(textStyle);
		// content must be non-null.
		box.setText(content.toString());
		return box;
	}
	
	
}
