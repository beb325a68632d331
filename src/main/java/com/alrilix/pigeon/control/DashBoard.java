/*
 * Draws a summary card for whatever object was last selected: a race, a member, a racing pigeon, a
 * pigeon, or club-wide defaults. Selection events whose item carries a data object arrive in
 * widgetSelected, which may first load race totals from the service. It then calls
 * setActiveObject, which gives the object to the matching inner paint listener and stores that
 * listener in active. updatePaintListener swaps the attached listener, removing the one recorded
 * in old, and requests a redraw. Each listener paints the shared rounded background and places
 * text through the edge-positioning helpers, which all use the field r as their margin.
 */
package com.alrilix.pigeon.control;

import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.Pigeon;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RacePhase;
import com.alrilix.pigeon.entity.RacingPigeon;
import com.alrilix.pigeon.entity.Score;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Implements SelectionListener so it can follow selections; only widgetSelected reacts, and
 * default selection events are ignored.
 */
public class DashBoard extends Composite implements SelectionListener {
	/**
	 * Same object as this, set in the constructor; the drawing helpers read the client area
	 * through it.
	 */
	private Composite instance;
	/**
	 * The listener most recently attached by updatePaintListener, kept so the next call can remove
	 * it before adding another; null only before the first call.
	 */
	private PaintListener old;
	/**
	 * Listener to attach on the next updatePaintListener call; null means the default card. The
	 * setters near the end of the class change only this field and show nothing until
	 * updatePaintListener runs.
	 */
	private PaintListener active;
	/**
	 * One instance of each card kind is created up front and reused; selecting a new object only
	 * replaces the object the instance holds.
	 */
	private RacePaintListener racePaintListener = new RacePaintListener();
	private MemberPaintListener memberPaintListener = new MemberPaintListener();
	private PigeonPaintListener pigeonPaintListener = new PigeonPaintListener();
	private RacingPigeonPaintListener racingPigeonPaintListener = new RacingPigeonPaintListener();
	private DefaultPaintListener defaultPaintListener = new DefaultPaintListener();

	/**
	 * Margin in pixels between text and the control's edges, and half the arc size of the
	 * background corners.
	 */
	private int r = 5;
	/**
	 * Pads counts to at least six digits: 42 prints as 000042, while 1234567 prints in full.
	 */
	private NumberFormat nf = new DecimalFormat("000000");

	public DashBoard(Composite parent, int style) {
		super(parent, style);
		instance = this;
		this.setLayout(new GridLayout(1, false));
		// active is still null at this point, so this attaches the default card.
		updatePaintListener();
	}

	/**
	 * Every branch ends in updatePaintListener, so the new card is painted straight away. The
	 * instanceof tests run in order, so an object matching more than one type goes to the first
	 * listener listed. Null and unknown types both show the default card.
	 */
	private void setActiveObject(Object obj) {
		if (obj == null) {
			active = defaultPaintListener;
			updatePaintListener();
		} else if (obj instanceof Race) {
			Race race = (Race) obj;
			racePaintListener.setRace(race);
			active = racePaintListener;
			updatePaintListener();
		} else if (obj instanceof Member) {
			Member member = (Member) obj;
			memberPaintListener.setMember(member);
			active = memberPaintListener;
			updatePaintListener();
		} else if (obj instanceof RacingPigeon) {
			RacingPigeon racingPigeon = (RacingPigeon) obj;
			racingPigeonPaintListener.setRacingPigeon(racingPigeon);
			active = racingPigeonPaintListener;
			updatePaintListener();
		} else if (obj instanceof Pigeon) {
			Pigeon pigeon = (Pigeon) obj;
			pigeonPaintListener.setPigeon(pigeon);
			active = pigeonPaintListener;
			updatePaintListener();
		} else {
			active = defaultPaintListener;
			updatePaintListener();
		}
	}

	/**
	 * Fills the whole client area with a rounded rectangle whose corners have radius 5. It is gray
	 * for an owned workspace and light green otherwise. The background colour it leaves on the GC
	 * is also what text drawn later with a null bc sits on, because drawText fills the area behind
	 * the text with the GC background.
	 */
	private void drawBackgrounpPattern(GC gc) {
		gc.setTextAntialias(SWT.ON);

		Rectangle r = instance.getClientArea();

		if (Context.isOwnedWorkspace()) {
			Color bg = Display.getDefault().getSystemColor(SWT.COLOR_GRAY);
			gc.setBackground(bg);
		} else {
			Color bg = SWTResourceManager.getColor(196, 233, 155);
			gc.setBackground(bg);
		}

		gc.fillRoundRectangle(0, 0, r.width, r.height, 2 * this.r, 2 * this.r);
	}

	/**
	 * Places text in the middle of the client area: for a 400x60 area and 100x20 text it starts at
	 * x 150, y 20. A null fc or bc keeps the colour already on the GC, so colours set by an
	 * earlier call carry over. The local Rectangle r hides the margin field, which is why the
	 * margin is read as this.r in these helpers.
	 */
	private void center(String text, GC gc, Font font, Color fc, Color bc) {
		gc.setFont(font);

		if (fc != null)
			gc.setForeground(fc);

		if (bc != null)
			gc.setBackground(bc);

		Point p = gc.textExtent(text);
		Rectangle r = instance.getClientArea();
		gc.drawText(text, (r.width - p.x) / 2, (r.height - p.y) / 2);
	}

	/**
	 * Anchors text at the margin in the top-left corner without measuring it.
	 */
	private void leftTop(String text, GC gc, Font font, Color fc, Color bc) {
		gc.setFont(font);

		if (fc != null)
			gc.setForeground(fc);

		if (bc != null)
			gc.setBackground(bc);

		gc.drawText(text, this.r, this.r);
	}

	/**
	 * Vertically centred against the left margin: with a height of 60 and a text height of 20, y
	 * is 20.
	 */
	private void left(String text, GC gc, Font font, Color fc, Color bc) {
		gc.setFont(font);

		Point p = gc.textExtent(text);
		Rectangle r = instance.getClientArea();

		if (fc != null)
			gc.setForeground(fc);

		if (bc != null)
			gc.setBackground(bc);

		gc.drawText(text, this.r, (r.height - p.y) / 2);
	}

	/**
	 * Horizontally centred, one margin below the top edge.
	 */
	private void top(String text, GC gc, Font font, Color fc, Color bc) {
		gc.setFont(font);
		Point p = gc.textExtent(text);
		Rectangle r = instance.getClientArea();

		if (fc != null)
			gc.setForeground(fc);

		if (bc != null)
			gc.setBackground(bc);

		gc.drawText(text, (r.width - p.x) / 2, this.r);
	}

	/**
	 * Horizontally centred; y is the height minus the text height minus the margin, so 60 - 20 - 5
	 * gives 35.
	 */
	private void bottom(String text, GC gc, Font font, Color fc, Color bc) {
		gc.setFont(font);
		Point p = gc.textExtent(text);
		Rectangle r = instance.getClientArea();

		if (fc != null)
			gc.setForeground(fc);

		if (bc != null)
			gc.setBackground(bc);

		gc.drawText(text, (r.width - p.x) / 2, r.height - p.y - this.r);
	}

	/**
	 * Pinned to the left margin with the same bottom offset as bottom.
	 */
	private void leftBottom(String text, GC gc, Font font, Color fc, Color bc) {
		gc.setFont(font);
		Point p = gc.textExtent(text);
		Rectangle r = instance.getClientArea();

		if (fc != null)
			gc.setForeground(fc);

		if (bc != null)
			gc.setBackground(bc);

		gc.drawText(text, this.r, r.height - p.y - this.r);
	}

	/**
	 * x is the width minus the text width minus the margin, so 100-pixel text in a 400-pixel area
	 * starts at 295.
	 */
	private void rightTop(String text, GC gc, Font font, Color fc, Color bc) {
		gc.setFont(font);

		gc.setFont(font);
		Point p = gc.textExtent(text);
		Rectangle r = instance.getClientArea();

		if (fc != null)
			gc.setForeground(fc);

		if (bc != null)
			gc.setBackground(bc);

		gc.drawText(text, r.width - p.x - this.r, this.r);
	}

	/**
	 * Right-aligned like rightTop and vertically centred like left.
	 */
	private void right(String text, GC gc, Font font, Color fc, Color bc) {
		gc.setFont(font);
		Point p = gc.textExtent(text);
		Rectangle r = instance.getClientArea();

		if (fc != null)
			gc.setForeground(fc);

		if (bc != null)
			gc.setBackground(bc);

		gc.drawText(text, r.width - p.x - this.r, (r.height - p.y) / 2);
	}

	/**
	 * Combines the right and bottom offsets: 400x60 area with 100x20 text gives x 295, y 35.
	 */
	private void rightBottom(String text, GC gc, Font font, Color fc, Color bc) {
		gc.setFont(font);

		if (fc != null)
			gc.setForeground(fc);

		if (bc != null)
			gc.setBackground(bc);

		Point p = gc.textExtent(text);
		Rectangle r = instance.getClientArea();
		gc.drawText(text, r.width - p.x - this.r, r.height - p.y - this.r);
	}

	/**
	 * Keeps exactly one card listener attached through this method. It removes the listener
	 * recorded in old, adds active (or the default card when active is null), records that as old,
	 * and asks for a repaint. Without the removal, each call would stack another listener and the
	 * cards would paint over each other.
	 */
	public void updatePaintListener() {

		if (old != null)
			removePaintListener(old);

		if (active != null) {
			old = active;
			addPaintListener(active);
		} else {
			old = defaultPaintListener;
			addPaintListener(defaultPaintListener);
		}

		redraw();
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// Items without a data object leave the current card as it is.
		if (e.item == null || e.item.getData() == null) {
			return;
		}

		if (e.item.getData() instanceof Race) {
			Race race = (Race) e.item.getData();

			// The second count is of unhomed pigeons, so the homed total is the difference: 120
			// entered with 20 unhomed gives 100 homed.
			long total = 0, totalHomed = 0;
			// Both setters run only after both counts succeed. If either count throws, the race
			// keeps whatever totals it already had and is still shown.
			try {
				total = ServiceFactory.getService().countTotalPigeonsOfRace(race.getNumber());
				totalHomed = ServiceFactory.getService().countTotalUnhomedPigeonsOfRace(race.getNumber());
				race.setTotalPigeons(total);
				race.setTotalHomedPigeons(total - totalHomed);
			} catch (DataAccessException e1) {
				e1.printStackTrace();
			}

			setActiveObject(race);
		} else if (e.item.getData() instanceof Score) {
			// A score is shown as its race, looked up by race number; if no race matches, the card
			// stays unchanged.
			Score result = (Score) e.item.getData();
			Race race = ServiceFactory.getService().getRaceByNumber(result.getRaceNumber());

			if (race == null) {
				return;
			}

			long total = 0, totalHomed = 0;
			try {
				total = ServiceFactory.getService().countTotalPigeonsOfRace(race.getNumber());
				totalHomed = ServiceFactory.getService().countTotalUnhomedPigeonsOfRace(race.getNumber());
				race.setTotalPigeons(total);
				race.setTotalHomedPigeons(total - totalHomed);
			} catch (DataAccessException e1) {
				e1.printStackTrace();
			}

			setActiveObject(race);
		} else if (e.item.getData() instanceof RacingPigeon) {
			setActiveObject(e.item.getData());
		} else if (e.item.getData() instanceof Pigeon) {
			setActiveObject(e.item.getData());
		} else {
			setActiveObject(e.item.getData());
		}
	}

	/**
	 * Card for a pigeon entered in a race. Ring number, chip ring and owner go down the left side,
	 * home coordinates top right, and the race name bottom right. The large formatted ring number
	 * goes on top, with gender, colour and iris at the bottom. setRacingPigeon supplies the pigeon
	 * it paints.
	 */
	class RacingPigeonPaintListener implements PaintListener {
		private RacingPigeon racingPigeon;

		@Override
		public void paintControl(PaintEvent e) {
			drawBackgrounpPattern(e.gc);
			// Fonts and colours come from SWTResourceManager, which caches them, so they are not
			// disposed after painting.
			Font font = SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL);
			Color fc = SWTResourceManager.getColor(SWT.COLOR_BLACK);

			leftTop(Messages.getString("DashBoard.text.ring_no") + racingPigeon.getRingNumber(), e.gc, font, fc, null);

			// chip ring number is shown with at most 12 characters
			String chipRingNo = racingPigeon.getRaceRingNumber();
			String temp = "";
			// Null shows as empty; a 15-character chip number is cut to its first 12, and 12
			// characters or fewer pass unchanged.
			if (chipRingNo == null) {
				temp = "";
			} else if (chipRingNo.length() >= 12) {
				temp = chipRingNo.substring(0, 12);
			} else {
				temp = chipRingNo;
			}

			left(Messages.getString("DashBoard.text.chip_ring") + temp, e.gc, font, fc, null);
			leftBottom(Messages.getString("DashBoard.text.pigeon_owner") + racingPigeon.getOwnerName(), e.gc, font, fc, null);

			// The race is looked up again on every repaint. Its name is cut to at most 16
			// characters, so a 20-character name shows only its first 16.
			Race race = ServiceFactory.getService().getRace(racingPigeon.getRaceId());
			String raceName = race.getName();
			rightBottom((raceName == null ? "" : raceName.substring(0, Math.min(16, raceName.length()))), e.gc, font, fc, null);
			rightTop(Util.getLongitudeText(racingPigeon.getHomeLongitude()) + " " + Util.getLatitudeText(racingPigeon.getHomeLatitude()), e.gc,
					font, fc, null);

			font = SWTResourceManager.getFont("微软雅黑", 20, SWT.NORMAL);
			top(Util.formatRingNo(racingPigeon.getRingNumber()), e.gc, font, fc, null);

			font = SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL);
			// Fields are tab separated. When gender is null the whole line is empty, and a null
			// colour or iris becomes an empty field.
			bottom(racingPigeon.getGender() == null ? "" : (racingPigeon.getGender().toString() + "\t"
					+ (racingPigeon.getColor() == null ? "" : racingPigeon.getColor().toString()) + "\t" + (racingPigeon.getIris() == null ? "" : racingPigeon.getIris().toString())), e.gc,
					font, fc, null);
		}

		public void setRacingPigeon(RacingPigeon racingPigeon) {
			this.racingPigeon = racingPigeon;
		}
	}

	/**
	 * Card for a registered pigeon. The owner name is top left, the ring number on the left and
	 * the chip ring bottom left. A bold racing note appears bottom right when the pigeon holds a
	 * lock. The large ring number is on top, with gender, colour and iris at the bottom.
	 */
	class PigeonPaintListener implements PaintListener {
		private Pigeon pigeon;

		@Override
		public void paintControl(PaintEvent e) {
			drawBackgrounpPattern(e.gc);
			Font font = SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL);
			Color fc = SWTResourceManager.getColor(SWT.COLOR_BLACK);

			// The owner is looked up by member id; if no member is found, the name is empty.
			leftTop(Messages.getString("DashBoard.text.pigeon_owner")
					+ (ServiceFactory.getService().getMember(pigeon.getMemberId()) == null ? "" : ServiceFactory.getService().getMember(pigeon.getMemberId()).getName()), e.gc, font, fc, null);
			left(Messages.getString("DashBoard.text.ring_no") + pigeon.getRingNumber(), e.gc, font, fc, null);

			// chip ring number is shown with at most 12 characters
			String chipRingNo = pigeon.getRaceRingNumber();
			String temp = "";
			if (chipRingNo == null) {
				temp = "";
			} else if (chipRingNo.length() >= 12) {
				temp = chipRingNo.substring(0, 12);
			} else {
				temp = chipRingNo;
			}
			leftBottom(Messages.getString("DashBoard.text.chip_ring") + temp, e.gc, font, fc, null);

			// A non-empty lock value marks the pigeon as racing. It is inserted into the localized
			// message with String.format, and the font is set back to normal afterwards.
			String onRacing = pigeon.getLock();
			if (onRacing != null && !"".equals(onRacing)) {
				font = SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD);
				rightBottom(String.format(Messages.getString("DashBoard.text.racing"), onRacing), e.gc, font, fc, null);
				font = SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL);
			}

			font = SWTResourceManager.getFont("微软雅黑", 20, SWT.NORMAL);
			top(Util.formatRingNo(pigeon.getRingNumber()), e.gc, font, fc, null);

			font = SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL);
			bottom(pigeon.getGender().toString() + "\t" + pigeon.getColor().toString() + "\t" + pigeon.getIris().toString(), e.gc, font, fc, null);
		}

		public void setPigeon(Pigeon pigeon) {
			this.pigeon = pigeon;
		}
	}

	/**
	 * Club-level card shown when nothing specific is selected. Club number and client country are
	 * on the left, the club name is centred in large type, and six-digit member and pigeon totals
	 * are on the right. The totals are read from the service on every repaint.
	 */
	class DefaultPaintListener implements PaintListener {
		@Override
		public void paintControl(PaintEvent e) {
			drawBackgrounpPattern(e.gc);

			Font font = SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL);
			Color fc = SWTResourceManager.getColor(SWT.COLOR_BLACK);

			// A missing club number or club name is drawn as empty text.
			leftTop(Messages.getString("DashBoard.text.club_number") + (Context.getWorkspaceClubNumber() == null ? "" : Context.getWorkspaceClubNumber()), e.gc, font,
					fc, null);
			leftBottom(Context.getClientCountry(), e.gc, font, fc, null);
			font = SWTResourceManager.getFont("微软雅黑", 20, SWT.NORMAL);
			center(Context.getWorkspaceClubName() == null ? "" : Context.getWorkspaceClubName(), e.gc, font, fc, null);

			font = SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL);
			right(Messages.getString("DashBoard.text.num_of_member") + nf.format(ServiceFactory.getService().getMemberTotal()), e.gc, font, fc, null);
			rightBottom(Messages.getString("DashBoard.text.num_of_pigeon") + nf.format(ServiceFactory.getService().getPigeonTotal()), e.gc, font, fc,
					null);
		}
	}

	/**
	 * Race card: race number top left, name centred in large type, and phase in small white text
	 * bottom right. Passing dark green as bc gives the phase its own coloured box instead of the
	 * background fill.
	 */
	class RacePaintListener implements PaintListener {
		private Race race;

		@Override
		public void paintControl(PaintEvent e) {
			drawBackgrounpPattern(e.gc);

			Font font = SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL);
			Color fc = SWTResourceManager.getColor(SWT.COLOR_BLACK);

			leftTop(Messages.getString("DashBoard.text.race_no") + race.getNumber(), e.gc, font, fc, null);

			font = SWTResourceManager.getFont("微软雅黑", 20, SWT.NORMAL);
			center(race.getName(), e.gc, font, fc, null);

			font = SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL);

			font = SWTResourceManager.getFont("微软雅黑", 9, SWT.NORMAL);
			fc = SWTResourceManager.getColor(SWT.COLOR_WHITE);
			Color bc = SWTResourceManager.getColor(SWT.COLOR_DARK_GREEN);
			rightBottom(race.getPhase().toString(), e.gc, font, fc, bc);
		}

		/**
		 * Sets the race the next paint reads; the race is shown as passed in and not reloaded.
		 */
		public void setRace(Race race) {
			this.race = race;
		}
	}

	/**
	 * Member card: member number top left and name centred. The pigeon count from the service is
	 * on the left. The registered phone and the loft longitude and latitude are stacked on the
	 * right. The right-hand labels are literal strings, not message keys.
	 */
	class MemberPaintListener implements PaintListener {
		private Member member;

		@Override
		public void paintControl(PaintEvent e) {
			drawBackgrounpPattern(e.gc);

			Font font = SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL);
			Color fc = SWTResourceManager.getColor(SWT.COLOR_BLACK);

			leftTop(Messages.getString("DashBoard.text.member_no") + member.getNumber(), e.gc, font, fc, null);

			font = SWTResourceManager.getFont("微软雅黑", 20, SWT.NORMAL);
			center(member.getName(), e.gc, font, fc, null);

			font = SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL);
			left(Messages.getString("DashBoard.text.num_of_pigeon") + ServiceFactory.getService().getMemberPigeonTotal(member), e.gc, font, fc, null);

			rightTop("上报电话：" + member.getRegisterPhone(), e.gc, font, fc, null);
			right("鸽棚经度：" + Util.getLongitudeText(member.getLongitude()), e.gc, font, fc, null);
			rightBottom("鸽棚纬度：" + Util.getLatitudeText(member.getLatitude()), e.gc, font, fc, null);
		}

		public void setMember(Member member) {
			this.member = member;
		}
	}

	/**
	 * These return the shared listener instances, so callers can change the object a card shows;
	 * the change appears on the next paint.
	 */
	public RacePaintListener getRacePaintListener() {
		return racePaintListener;
	}

	public MemberPaintListener getMemberPaintListener() {
		return memberPaintListener;
	}

	public PigeonPaintListener getPigeonPaintListener() {
		return pigeonPaintListener;
	}

	public RacingPigeonPaintListener getRacingPigeonPaintListener() {
		return racingPigeonPaintListener;
	}

	public DefaultPaintListener getDefaultPaintListener() {
		return defaultPaintListener;
	}

	public PaintListener getActive() {
		return active;
	}

	public void setActive(PaintListener active) {
		this.active = active;
	}

	/**
	 * Stand-alone demo. It loads two font files from a relative Fonts directory and places a
	 * 60-pixel-high double-buffered dashboard in a 400x200 shell. Two buttons show a sample race
	 * and a sample member. It runs the usual SWT event loop until the shell is disposed, then
	 * exits the JVM.
	 */
	public static void main(String[] args) {
		Display display = Display.getDefault();

		display.loadFont("Fonts/LCDMN___.TTF");
		display.loadFont("Fonts/MSYH.TTF");
		final Shell shell = new Shell();

		shell.setSize(400, 200);

		shell.setLayout(new GridLayout(1, false));

		final DashBoard db = new DashBoard(shell, SWT.DOUBLE_BUFFERED);
		GridData gd = new GridData(SWT.FILL, SWT.TOP, true, true);
		gd.heightHint = 60;

		db.setLayoutData(gd);

		Button btn = new Button(shell, SWT.NONE);

		btn.setText("race");

		btn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Built in memory with no totals loaded; the race card does not draw totals.
				Race race = new Race();
				race.setNumber("200312121");
				race.setName("2003 春季 500 公里");
				race.setPhase(RacePhase.ASSEMBLING);

				db.setActiveObject(race);
			}
		});

		Button btn1 = new Button(shell, SWT.NONE);

		btn1.setText("member");

		btn1.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Member m = new Member();

				m.setNumber("00000001");
				m.setName("张三");

				db.setActiveObject(m);
			}
		});

		shell.open();
		shell.layout();

		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		System.exit(0);
	}

	/**
	 * These set active to one shared listener without giving it an object, so it paints whatever
	 * object it already holds once updatePaintListener attaches it.
	 */
	public void setDefaultPaintListener() {
		active = defaultPaintListener;
	}

	public void setRacePaintListener() {
		active = racePaintListener;
	}

	public void setMemberPaintListener() {
		active = memberPaintListener;
	}

	public void setRacingPigeonPaintListener() {
		active = racingPigeonPaintListener;
	}

	public void setPigeonPaintListener() {
		active = pigeonPaintListener;
	}
}
