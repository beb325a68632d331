/*
 * Draws a dark-gray rounded bar with its text centered in white. setText stores the text and
 * queues a repaint, which the inner paint listener carries out by filling the background and then
 * the text. showHighlight and hideHighlight draw straight onto the control with a temporary GC, in
 * green or gray, outside the paint cycle. Any later paint event therefore repaints the bar gray.
 */
package com.alrilix.pigeon.device.antinapad;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.wb.swt.SWTResourceManager;

public class PadMessageBar extends Composite {
	private PadMessageBar instance;
	private DefaultPaintListener defaultPaintListener = new DefaultPaintListener();
	/**
	 * Arc width and height, in pixels, of the rounded corners in every background fill.
	 */
	private int r = 5;
	/**
	 * Text shown in the bar; the paint listener draws null as an empty string.
	 */
	private String text = "";
	/**
	 * Create the composite.
	 */
	public PadMessageBar(Composite parent, int style) {
		// SWT.DOUBLE_BUFFERED paints into an off-screen image first, so the fill and the text
		// appear together without flicker.
		super(parent, SWT.DOUBLE_BUFFERED);
		instance = this;
		setLayout(new GridLayout(1, false));
		addPaintListener(defaultPaintListener);
		redraw();
	}	

	public void setText(String text) {
		this.text = text;
		// redraw only queues a paint; the new text shows once the listener runs.
		redraw();
	}

	public void showSuccess(String message) {
	}

	public void showFailure(String message) {
	}

	public void update(String message, int size, int index) {
	}

	public void reset() {
	}

	class DefaultPaintListener implements PaintListener
	{
		private Color foreground;
		private Font font;

		public void paintControl(PaintEvent event) {
			// The background is filled first so the text lands on top of it.
			drawBackgrounpPattern(event.gc);

			foreground = SWTResourceManager
			.getColor(SWT.COLOR_WHITE);
			font = SWTResourceManager.getFont("微软雅黑",
					12, SWT.NORMAL);

			center(PadMessageBar.this.text == null ? "" : (PadMessageBar.this.text), event.gc,
					font, foreground, null);	  		 

		}
		private void center(String s, GC gc, Font font, Color foreground,
				Color background) {
			gc.setFont(font);
			Point size = gc.textExtent(s);
			Rectangle area = instance.getClientArea();
			if (foreground != null)
				gc.setForeground(foreground);

			if (background != null)
				gc.setBackground(background);

			// Example: an area 200 wide and text 80 wide give x = 60; text wider than the area
			// gives a negative x and is clipped on both sides.
			gc.drawText(s, (area.width - size.x) / 2, (area.height - size.y) / 2);
		}
		private void drawBackgrounpPattern(GC gc) {
			gc.setTextAntialias(SWT.ON);
			Rectangle clientArea = instance.getClientArea();
			gc.setBackground(SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY));
			gc.fillRoundRectangle(0,0, clientArea.width, clientArea.height,r ,r);
		}
	}

	public void showHighlight() {
		// This drawing is not kept: the next paint event replaces the green bar with gray.
		GC gc = new GC(this);
		gc.setTextAntialias(SWT.ON);
		Rectangle clientArea = instance.getClientArea();
		gc.setBackground(SWTResourceManager.getColor(SWT.COLOR_DARK_GREEN));
		gc.fillRoundRectangle(0,0, clientArea.width, clientArea.height,r ,r);
		
		Color foreground = SWTResourceManager.getColor(SWT.COLOR_WHITE);
		Font font = SWTResourceManager.getFont("微软雅黑",
				12, SWT.NORMAL);

		gc.setFont(font);
		Point size = gc.textExtent(text);
		Rectangle area = instance.getClientArea();
		if (foreground != null)
			gc.setForeground(foreground);

		gc.drawText(text, (area.width - size.x) / 2, (area.height - size.y) / 2);
		
		// The GC was created here, so it is disposed here to free its native handle.
		gc.dispose();
	}

	public void hideHighlight() {
		GC gc = new GC(this);
		gc.setTextAntialias(SWT.ON);
		Rectangle clientArea = instance.getClientArea();
		gc.setBackground(SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY));
		gc.fillRoundRectangle(0,0, clientArea.width, clientArea.height,r ,r);
		Color foreground = SWTResourceManager.getColor(SWT.COLOR_WHITE);
		Font font = SWTResourceManager.getFont("微软雅黑",
				12, SWT.NORMAL);

		gc.setFont(font);
		Point size = gc.textExtent(text);
		Rectangle area = instance.getClientArea();
		if (foreground != null)
			gc.setForeground(foreground);

		gc.drawText(text, (area.width - size.x) / 2, (area.height - size.y) / 2);
		
		gc.dispose();
	}
}
