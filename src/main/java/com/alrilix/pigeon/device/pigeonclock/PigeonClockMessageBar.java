/*
 * An SWT composite that paints a dark rounded status bar with one centred line of text, an
 * optional version string in its top-left corner and a thin progress bar along its bottom edge.
 * The show methods store the text and call redraw, and the inner paint listener draws everything
 * from the stored fields on the next paint. showProgress also drives the progress bar and clears
 * itself once the count reaches the total, and reset returns the bar to its empty state.
 */
package com.alrilix.pigeon.device.pigeonclock;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.wb.swt.SWTResourceManager;

public class PigeonClockMessageBar extends Composite {
	/**
	 * Lets the inner listener read this composite's client area.
	 */
	private PigeonClockMessageBar instance;
	private DefaultPaintListener defaultPaintListener = new DefaultPaintListener();
	/**
	 * Arc width and height, in pixels, of the background's rounded corners.
	 */
	private final int r = 5;
	private String text = "";
	private StringBuffer sb = new StringBuffer();
	private ProgressBar progressBar;
	private String version;

	/**
	 * Create the composite.
	 * 
	 * @param parent
	 * @param style
	 */
	public PigeonClockMessageBar(Composite parent, int style) {
		// Double buffering keeps the full repaint on each redraw from flickering.
		super(parent, SWT.DOUBLE_BUFFERED);
		instance = this;
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 0;
		setLayout(gridLayout);

		// This empty label grabs the spare vertical space, which pushes the 3-pixel progress bar
		// down to the bottom edge.
		Label lblNewLabel = new Label(this, SWT.NONE);
		lblNewLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));
		lblNewLabel.setText("");

		progressBar = new ProgressBar(this, SWT.NONE);
		GridData gd_progressBar = new GridData(SWT.FILL, SWT.BOTTOM, true, false, 1, 1);
		gd_progressBar.heightHint = 3;
		progressBar.setLayoutData(gd_progressBar);
		progressBar.setVisible(false);

		addPaintListener(defaultPaintListener);
		redraw();
	}

	public void showMessage(String text) {
		this.text = text;
		redraw();
	}

	/**
	 * Same as showMessage: the colours are fixed in the paint listener, so success and failure
	 * look alike.
	 */
	public void showSuccess(String text) {
		this.text = text;
		redraw();
	}

	public void showFailure(String text) {
		this.text = text;
		redraw();
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Example: showProgress("Reading", 10, 3) shows "Reading 3 / 10" with the bar at 3 of 10; a
	 * later call with current 10 hides the bar and clears the text. Equal arguments such as 0 and
	 * 0 hide it at once.
	 */
	public void showProgress(String msg, int total, int current) {
		sb.delete(0, sb.length());
		sb.append(msg).append(" ").append(current).append(" / ").append(total);
		this.text = sb.toString();
		progressBar.setVisible(true);
		progressBar.setMaximum(total);
		progressBar.setSelection(current);
		if (current == total) {
			progressBar.setVisible(false);
			this.text = "";
		}
		redraw();
	}

	class DefaultPaintListener implements PaintListener {
		Color foreground;
		Color background;
		Font font;

		@Override
		public void paintControl(PaintEvent event) {
			drawBackgrounpPattern(event.gc);
			if (version != null && !"".equals(version)) {
				font = SWTResourceManager.getFont("Arial", 8, SWT.NORMAL);
				foreground = SWTResourceManager.getColor(SWT.COLOR_BLACK);
				background = SWTResourceManager.getColor(SWT.COLOR_GRAY);
				leftTop(version, event.gc, font, foreground, background);
			}
			foreground = SWTResourceManager.getColor(SWT.COLOR_WHITE);
			background = SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY);
			font = SWTResourceManager.getFont("微软雅黑", 12, SWT.NORMAL);
			center(text == null ? "" : text, event.gc, font, foreground, background);
		}

		private void leftTop(String s, GC gc, Font font, Color foreground, Color background) {
			gc.setFont(font);
			if (foreground != null) {
				gc.setForeground(foreground);
			}
			if (background != null) {
				gc.setBackground(background);
			}
			gc.drawText(s, 5, 5);
		}

		private void center(String s, GC gc, Font font, Color foreground, Color background) {
			gc.setFont(font);
			Point size = gc.textExtent(s);
			Rectangle area = instance.getClientArea();
			if (foreground != null) {
				gc.setForeground(foreground);
			}
			if (background != null) {
				gc.setBackground(background);
			}
			// With a 200x30 client area and an 80x16 text extent the text starts at (60, 7); text
			// wider than the area gets a negative x and is cut on both sides.
			gc.drawText(s, (area.width - size.x) / 2, (area.height - size.y) / 2);
		}

		private void drawBackgrounpPattern(GC gc) {
			gc.setTextAntialias(SWT.ON);
			Rectangle clientArea = instance.getClientArea();
			gc.setBackground(SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY));
			gc.fillRoundRectangle(0, 0, clientArea.width, clientArea.height, r, r);
		}

	}

	public void reset() {
		this.text = "";
		progressBar.setMinimum(0);
		progressBar.setMaximum(0);
		progressBar.setSelection(0);
		progressBar.setVisible(false);
		redraw();
	}
}
