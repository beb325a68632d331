/*
 * Shows the state of an RFID card scanner as a clickable, rounded panel and relays the cards it
 * reads to registered listeners. The panel's colour and text come from two fields: status
 * (offline, scanning or paused) and mode (normal or assembling). Clicking toggles between scanning
 * and paused, and enabling or disabling the widget sets it online or offline. Connection and
 * navigator events arrive through propertyChange, which restarts the scanning worker and picks the
 * mode from the selected race's phase. Repeated cards and duplicate pigeons are passed on only
 * once within a three-second window.
 */
package com.alrilix.pigeon.device.cardreader;

import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.NavigatorController;
import com.alrilix.pigeon.device.ICardReaderConnection;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RacePhase;
import com.alrilix.pigeon.entity.RacingPigeon;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.wb.swt.SWTResourceManager;

public class CardReaderViewer extends Composite implements SelectionListener, PropertyChangeListener {
	Logger log = Logger.getLogger(this.getClass().getName());

	public static final String PROP_CURRENT_CARD = "current_card";
	public static final String PROP_DUPLICATED_RACEPIGEON = "dup_race_card";

	private Composite instance;
	private DefaultPaintListener defaultPaintListener = new DefaultPaintListener();
	/**
	 * Corner radius of the background and also the margin used when placing the title and the mode
	 * label.
	 */
	private int r = 5;
	private Status status = Status.PLAYING;
	private ScannerMode mode = ScannerMode.NORMAL;
	private CardReaderWorkThread worker = null;
	/**
	 * Volatile because background timer threads reset it to null while other threads compare
	 * against it in fireCard.
	 */
	private volatile RFIDCard oldCard = null;
	private PropertyChangeSupport changes = new PropertyChangeSupport(this);
	private Race activeRace = null;
	private String text = "";
	private RacingPigeon oldDuplicateCollection = null;

	private ICardReaderConnection cardReaderConn;

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		this.changes.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		this.changes.removePropertyChangeListener(listener);
	}

	/**
	 * Create the composite.
	 * @param parent
	 * @param style
	 */
	public CardReaderViewer(Composite parent, int style) {
		// The composite is always created double-buffered so repaints do not flicker; the style
		// argument is not used.
		super(parent, SWT.DOUBLE_BUFFERED);
		instance = this;

		setLayout(new GridLayout(1, false));
		this.addPaintListener(this.defaultPaintListener);
		// Starts offline: setEnabled(false) sets status to OFF_LINE, so the panel shows the
		// offline label until it is enabled.
		setEnabled(false);
		redraw();

		addMouseListener(new MouseListener() {

			@Override
			public void mouseUp(MouseEvent arg0) {
				// Clicking only toggles between PLAYING and PAUSED; an OFF_LINE panel stays
				// offline, because swipeStatus leaves that status unchanged.
				swipeStatus();
				redraw();
			}

			@Override
			public void mouseDown(MouseEvent arg0) {
			}

			@Override
			public void mouseDoubleClick(MouseEvent arg0) {
			}
		});

		addMouseTrackListener(new MouseTrackListener() {

			@Override
			public void mouseHover(MouseEvent arg0) {

			}

			@Override
			public void mouseExit(MouseEvent arg0) {
				Cursor c = SWTResourceManager.getCursor(SWT.CURSOR_ARROW);
				CardReaderViewer.this.setCursor(c);
			}

			@Override
			public void mouseEnter(MouseEvent arg0) {
				Cursor c = SWTResourceManager.getCursor(SWT.CURSOR_HAND);
				CardReaderViewer.this.setCursor(c);
			}
		});
		// forget the last card after a delay
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(3000);

					oldCard = null;

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Flips PLAYING and PAUSED; OFF_LINE is left alone, so only setEnabled can bring the panel
	 * back online.
	 */
	private void swipeStatus() {
		if (status.equals(Status.PAUSED))
			status = Status.PLAYING;
		else if (status.equals(Status.PLAYING))
			status = Status.PAUSED;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Enabling always resumes scanning, even if the panel was paused before it was disabled.
		if (!enabled) {
			status = Status.OFF_LINE;
		} else {
			status = Status.PLAYING;
		}
		redraw();
	}

	private void drawBackgrounpPattern(GC gc) {

		gc.setTextAntialias(SWT.ON);
		Rectangle clientArea = instance.getClientArea();

		// A disabled widget is grey whatever its status; when enabled, paused is yellow, and
		// scanning is red in assembling mode or green in normal mode.
		if (!isEnabled()) {
			gc.setBackground(ColorPattern.DISABLE_BACKGROUND);
		} else {
			if (Status.PAUSED.equals(status)) {
				gc.setBackground(ColorPattern.PAUSED_BACKGROUND);
			} else if (Status.PLAYING.equals(status)) {
				if (mode.equals(ScannerMode.ASSEMBLING))
					gc.setBackground(ColorPattern.ASSEMBLING_MODE_BACKGROUND);
				else if (mode.equals(ScannerMode.NORMAL))
					gc.setBackground(ColorPattern.NORMAL_MODE_BACKGROUND);
			}
		}
		gc.fillRoundRectangle(0, 0, clientArea.width, clientArea.height, r, r);
	}

	private void center(String s, GC gc, Font font, Color foreground, Color background) {
		gc.setFont(font);
		Point size = gc.textExtent(s);
		Rectangle area = instance.getClientArea();
		if (foreground != null)
			gc.setForeground(foreground);
		if (background != null)
			gc.setBackground(background);
		// Centres the text in the client area, for example area width 200 and text width 80 give x
		// = (200 - 80) / 2 = 60.
		gc.drawText(s, (area.width - (size.x)) / 2, (area.height - (size.y)) / 2);
	}

	private void leftTop(String s, GC gc, Font font, Color foreground, Color background) {
		gc.setFont(font);

		if (foreground != null)
			gc.setForeground(foreground);
		if (background != null)
			gc.setBackground(background);
		// Draws the text r pixels in from the top-left corner.
		gc.drawText(s, r, r);
	}

	private void rightBottom(String s, GC gc, Font font, Color foreground, Color background) {
		gc.setFont(font);
		Point size = gc.textExtent(s);
		Rectangle area = instance.getClientArea();
		if (foreground != null)
			gc.setForeground(foreground);
		if (background != null)
			gc.setBackground(background);
		// Keeps r pixels of margin from the bottom-right corner, for example an area of 200x100
		// and text of 60x15 give (135, 80).
		gc.drawText(s, (area.width - (size.x) - r), (area.height - (size.y) - r));
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent event) {
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
	}

	public ScannerMode getMode() {
		return mode;
	}

	public void setMode(ScannerMode mode) {
		this.mode = mode;
		// Any message set through setShowMessage is cleared when the mode changes, so the scanning
		// label comes back.
		this.text = "";
		redraw();
	}

	enum Status {
		PLAYING, PAUSED, OFF_LINE
	}

	public enum ScannerMode {
		NORMAL, ASSEMBLING;
	}

	interface ColorPattern {
		Color DISABLE_BACKGROUND = SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY);
		Color ASSEMBLING_MODE_BACKGROUND = SWTResourceManager.getColor(SWT.COLOR_DARK_RED);
		Color NORMAL_MODE_BACKGROUND = SWTResourceManager.getColor(SWT.COLOR_DARK_GREEN);
		Color PAUSED_BACKGROUND = SWTResourceManager.getColor(SWT.COLOR_DARK_YELLOW);
	}

	class DefaultPaintListener implements PaintListener {

		@Override
		public void paintControl(PaintEvent event) {
			// The background must be filled first, because the text drawn afterwards goes on top
			// of it.
			drawBackgrounpPattern(event.gc);

			//title
			Font font = SWTResourceManager.getFont("微软雅黑", 9, SWT.NORMAL);
			Color foreground = SWTResourceManager.getColor(SWT.COLOR_WHITE);
			leftTop(Messages.getString("CardReaderViewer.label.scanner"), event.gc, font, foreground, null); //$NON-NLS-1$

			//info
			foreground = SWTResourceManager.getColor(SWT.COLOR_WHITE);
			font = SWTResourceManager.getFont("微软雅黑", 12, SWT.NORMAL);
			if (status.equals(Status.PAUSED))
				center(Messages.getString("CardReaderViewer.label.pausing"), event.gc, font, foreground, null); //$NON-NLS-1$
			else if (status.equals(Status.PLAYING)) {
				// A custom message replaces the scanning label only while scanning; a null or
				// empty message falls back to the label.
				if (text != null && !("".equals(text))) {
					center(text, event.gc, font, foreground, null);
				} else
					center(Messages.getString("CardReaderViewer.label.scanning"), event.gc, font, foreground, null); //$NON-NLS-1$
			} else if (status.equals(Status.OFF_LINE))
				center(Messages.getString("CardReaderViewer.label.offline"), event.gc, font, foreground, null); //$NON-NLS-1$

			//status
			font = SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL);
			// The mode label is hidden while offline but still shown while paused.
			if (!status.equals(Status.OFF_LINE)) {
				if (mode.equals(ScannerMode.ASSEMBLING)) {
					rightBottom(Messages.getString("CardReaderViewer.label.collection_mode"), event.gc, font, foreground, null); //$NON-NLS-1$
				}
				if (mode.equals(ScannerMode.NORMAL)) {
					rightBottom(Messages.getString("CardReaderViewer.label.normal_mode"), event.gc, font, foreground, null); //$NON-NLS-1$
				}
			}
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getPropertyName().equals("card_reader_conn")) {
			// If the new value is neither connection type, the previous connection is kept and the
			// new worker below still uses it.
			if (evt.getNewValue() instanceof CardReaderConnection) {
				this.cardReaderConn = (CardReaderConnection) evt.getNewValue();
			} else if (evt.getNewValue() instanceof CardReaderNGConnection) {
				this.cardReaderConn = (CardReaderNGConnection) evt.getNewValue();
			}

			// The old worker is stopped before a new one is made, so only one worker reads from
			// the connection that this panel holds.
			if (this.worker != null)
				this.worker.stopWorking();

			this.worker = new CardReaderWorkThread(this, "Card Scanner Scanning Thread");
			// The new worker gets the current race before it starts, so it does not run without
			// one when a race was already selected.
			if (this.activeRace != null)
				this.worker.setActiveRace(this.activeRace);
			this.worker.setConnection(cardReaderConn);
			this.worker.start();

			// pick the mode matching the active race's phase
			Display.getDefault().asyncExec(new Runnable() {

				@Override
				public void run() {
					if (activeRace != null && RacePhase.ASSEMBLING.equals(activeRace.getPhase())) {
						setMode(ScannerMode.ASSEMBLING);
					} else {
						setMode(ScannerMode.NORMAL);
					}
				}
			});
		}

		// Not an else branch: every event reaches this check, but only navigator events named
		// nav_sel get past it.
		if (evt.getSource() instanceof NavigatorController) {
			if (!evt.getPropertyName().equals("nav_sel"))
				return;

			Object navigatorSelection = evt.getNewValue();

			if (navigatorSelection instanceof Race) {
				Race race = (Race) navigatorSelection;
				this.activeRace = race;
				if (this.worker != null)
					this.worker.setActiveRace(activeRace);
				log.finest("active race of assembling changed to : " + this.activeRace.getNumber()); //$NON-NLS-1$
				if (RacePhase.ASSEMBLING.equals(race.getPhase())) {
					setMode(ScannerMode.ASSEMBLING);
				} else {
					setMode(ScannerMode.NORMAL);
				}
			} else {
				setMode(ScannerMode.NORMAL);
			}

		}
	}

	public Status getStatus() {
		return status;
	}

	public void fireCard(RFIDCard newCard) {
		// The same card read again within three seconds is ignored; the timer thread started below
		// clears oldCard so the card can be reported again after that.
		if (!newCard.equals(oldCard)) {
			// Listeners get the previous card as the old value and the new card as the new value.
			changes.firePropertyChange(PROP_CURRENT_CARD, this.oldCard, newCard);
			oldCard = newCard;
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Thread.sleep(3000);

						oldCard = null;

					} catch (InterruptedException e) {
					}
				}
			}).start();
		}

	}

	public void fireDuplicateRacingPigeon(RacingPigeon p) {
		// Duplicates are recognised by pigeon id, so the same pigeon is reported once per
		// three-second window, even when it comes as a different object.
		if (this.oldDuplicateCollection != null && p.getId().equals(this.oldDuplicateCollection.getId()))
			return;
		// PropertyChangeSupport sends no event when the old and new values are equal and non-null,
		// which is another reason for the id check above.
		changes.firePropertyChange(PROP_DUPLICATED_RACEPIGEON, this.oldDuplicateCollection, p);
		this.oldDuplicateCollection = p;

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(3000);

					oldDuplicateCollection = null;

				} catch (InterruptedException e) {
				}
			}
		}).start();
	}

	public void setShowMessage(String text) {
		// Shown only while the status is PLAYING; call with null or an empty string to bring back
		// the default scanning label.
		this.text = text;
		redraw();
	}

	public CardReaderWorkThread getWorker() {
		return this.worker;
	}

	public ScannerMode getWorkMode() {
		return this.mode;
	}

	// ring the bell
	public void DoBell() {
		// Only the CardReaderConnection type can ring the bell; with any other connection, or with
		// none, the call does nothing.
		if (this.cardReaderConn != null && this.cardReaderConn instanceof CardReaderConnection) {
			((CardReaderConnection) this.cardReaderConn).bellRing();
		}
	}
}
