/*
 * Paints a rounded counter panel that shows a current count at top left and a total at bottom
 * right, both as six-digit zero-padded numbers. setData picks which counts to fetch from the data
 * service according to the type of object it receives, stores them in the paint listener and
 * redraws. updateTotal changes only the total and can be called off the UI thread. The painting
 * helpers place text at margin r inside the composite's client area.
 */
package com.alrilix.pigeon.control;

import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RacePhase;
import com.alrilix.pigeon.entity.RacingPigeon;
import com.alrilix.pigeon.entity.Score;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;

import java.text.DecimalFormat;
import java.text.NumberFormat;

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
import org.eclipse.swt.widgets.Display;
import org.eclipse.wb.swt.SWTResourceManager;

public class TitleCounter extends Composite {
	/**
	 * Alias of this composite, used by the outer helper methods to read the client area.
	 */
	private Composite instance;
	
	private DefaultPaintListener paintListener = new DefaultPaintListener();
	/**
	 * Text margin from the edges, and half the corner size of the background. For example, r = 5
	 * gives 10-pixel arcs.
	 */
	private int r = 5;
	/**
	 * Pads to six digits, so 42 shows as 000042.
	 */
	private NumberFormat nf = new DecimalFormat("000000");
	
	/**
	 * Create the composite.
	 */
	public TitleCounter(Composite parent, int style) {
		super(parent, style);
		
		instance = this;

		setLayout(new GridLayout(1, false));

		addPaintListener(paintListener);
	}

	@Override
	public void setData(Object data) {
		// Stored on the widget before any query, so getData returns the object even if the counts
		// fail to load.
		super.setData(data);
		
		if (data == null) return;
		
		IDataService service = ServiceFactory.getService();
		// A pigeon shows its owner's collected count against the whole race's collected count.
		if (data instanceof RacingPigeon) {
			RacingPigeon p = (RacingPigeon)data;
			try {
				long ownerTotal = service.countTotalCollectedPigeonsOfOwner(p.getRaceId(), p.getOwnerId());
				long collectionTotal = service.countTotalCollectedPigeonsOfRace(p.getRaceId());
				paintListener.setCurrent(ownerTotal);
				paintListener.setTotal(collectionTotal);
				
				redraw();
			} catch (DataAccessException e) {
				e.printStackTrace();
			}
		} else if (data instanceof Score) {
			Score s = (Score)data;
			try {
				long unhomed = service.countTotalUnhomedPigeonsOfRace(s.getRaceNumber());
				long racingPigeonTotal = service.countTotalPigeonsOfRace(s.getRaceNumber());
				long homed = racingPigeonTotal - unhomed;
				paintListener.setCurrent(homed);
				paintListener.setTotal(racingPigeonTotal);
				
				redraw();
			} catch (DataAccessException e) {
				e.printStackTrace();
			}
		} else if (data instanceof Race) {
			Race r = (Race)data;
			// While assembling, both numbers are the collected count. In phases other than
			// assembling and live, nothing changes and no redraw happens.
			if (RacePhase.ASSEMBLING.equals(r.getPhase())) {
				try {
					long collectionTotal = service.countTotalCollectedPigeonsOfRace(r.getId());
					paintListener.setCurrent(collectionTotal);
					paintListener.setTotal(collectionTotal);
					
					redraw();
				} catch (DataAccessException e) {
					e.printStackTrace();
				}
			} else if (RacePhase.LIVE.equals(r.getPhase())) {
				try {
					long unhomed = service.countTotalUnhomedPigeonsOfRace(r.getNumber());
					long racingPigeonTotal = service.countTotalPigeonsOfRace(r.getNumber());
					long homed = racingPigeonTotal - unhomed;
					paintListener.setCurrent(homed);
					paintListener.setTotal(racingPigeonTotal);
					
					redraw();
				} catch (DataAccessException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Shows a new total only; may be called from any thread.
	 */
	public void updateTotal(final long total) {
		// asyncExec moves the update onto the UI thread. The dispose check covers a widget that
		// closed before the runnable ran.
		getDisplay().asyncExec(new Runnable() {
			public void run() {
				if (isDisposed()) return;
				paintListener.setTotal(total);
				redraw();
			}
		});
	}

	private void drawBackgrounpPattern(GC gc) {
		gc.setTextAntialias(SWT.ON);
		
		// Gray in an owned workspace, light green otherwise.
		Color background = Context.isOwnedWorkspace()?
				Display.getDefault().getSystemColor(SWT.COLOR_GRAY) :
				SWTResourceManager.getColor(196, 233, 155);
		gc.setBackground(background);

		Rectangle clientArea = instance.getClientArea();
		gc.fillRoundRectangle(0, 0, clientArea.width, clientArea.height, 2*r, 2*r);
	}
	
	private void leftTop(String s, GC gc, Font font, Color foreground, Color background) {
		gc.setFont(font);
		if(foreground != null)
			gc.setForeground(foreground);
		
		if(background != null)
			gc.setBackground(background);
		
		gc.drawText(s, r, r);
	}
	
	private void leftBottom(String s, GC gc, Font font, Color foreground, Color background) {
		gc.setFont(font);
		if(foreground != null)
			gc.setForeground(foreground);

		if(background != null)
			gc.setBackground(background);

		Point size = gc.textExtent(s);
		Rectangle area = instance.getClientArea();
		// Places the text so its bottom edge sits r pixels above the bottom of the client area.
		gc.drawText(s, r, area.height - size.y - r);
	}
	
	private void rightBottom(String s, GC gc, Font font, Color foreground, Color background) {
		gc.setFont(font);
		if(foreground != null)
			gc.setForeground(foreground);

		if(background != null)
			gc.setBackground(background);

		Point size = gc.textExtent(s);
		Rectangle area = instance.getClientArea();
		// Right-aligns by subtracting the text width and the margin from the client width.
		gc.drawText(s, area.width - size.x - r, area.height - size.y - r);
	}
	
	class DefaultPaintListener implements PaintListener {
		private long total = 0;
		private long current = 0;
		public void paintControl(PaintEvent event) {
			// The background is filled first, then the total label, the current count and the
			// total value are drawn over it.
			drawBackgrounpPattern(event.gc);
			
			Font font = SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL);
			leftBottom(Messages.getString("TitleCounter.label.total"), event.gc, font, null, null); 
			font = SWTResourceManager.getFont("DigifaceWide", 16, SWT.NORMAL);
			Color foreground = SWTResourceManager.getColor(SWT.COLOR_DARK_GREEN);
			leftTop(nf.format(current), event.gc, font, foreground, null);
			font = SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL);
			foreground = SWTResourceManager.getColor(SWT.COLOR_WHITE);
			Color background = SWTResourceManager.getColor(SWT.COLOR_DARK_GREEN);
			rightBottom(nf.format(total), event.gc, font, foreground, background);
		}
		
		public void setCurrent(long current) {
			if(this.current != current) {
				// Logs to standard output only when the value actually changes.
				System.out.println("race rchnaged");
			}
			this.current = current;
			
		}
		
		public void setTotal(long total) {
			this.total = total;
		}
	}

}
