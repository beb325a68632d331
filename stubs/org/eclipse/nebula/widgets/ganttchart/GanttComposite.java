// Stand-in for the Nebula GanttComposite, which no registry serves: the canvas of a GanttChart. It draws
// one row per GanttEvent (a bar from start to end in the event's status colour, and its name) under a
// date header, with the time axis fitted to all events. A click selects a bar; the Delete key asks to
// delete it; a double-click, a drag of a moveable bar and a drag of a resizable bar's edge fire the
// chart's listeners; before a drag's callback the event's revised start and end are set to the new
// times (snapped to whole hours or days, as the scale allows).
package org.eclipse.nebula.widgets.ganttchart;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ScrollBar;

public class GanttComposite extends Canvas {

	private static final int HEADER = 24, ROW = 24, BAR = 14, MARGIN = 10, EDGE = 4;
	private static final int NONE = 0, MOVE = 1, LEFT = 2, RIGHT = 3;
	private static final long HOUR = 3600000L, DAY = 24 * HOUR;
	private static final long[] STEPS = { HOUR, 2 * HOUR, 3 * HOUR, 6 * HOUR, 12 * HOUR, DAY, 2 * DAY, 7 * DAY,
			14 * DAY, 30 * DAY, 91 * DAY, 365 * DAY };

	private final GanttChart chart;
	private final List<GanttEvent> events = new ArrayList<>();
	private GanttEvent selected;
	private int mode = NONE;
	private int downX;
	private boolean dragging;
	private Calendar previewStart, previewEnd;
	private long t0, t1 = 1;

	GanttComposite(GanttChart chart, int style) {
		super(chart, style | SWT.V_SCROLL | SWT.DOUBLE_BUFFERED);
		this.chart = chart;
		addListener(SWT.Paint, e -> paint(e.gc));
		addListener(SWT.Resize, e -> refresh());
		getVerticalBar().addListener(SWT.Selection, e -> redraw());
		for (int type : new int[] { SWT.MouseDown, SWT.MouseMove, SWT.MouseUp, SWT.MouseDoubleClick, SWT.KeyDown })
			addListener(type, this::handle);
	}

	/** The live list of events, in row order. */
	public List<GanttEvent> getEvents() {
		return events;
	}

	void addEvent(GanttEvent event) {
		events.add(event);
		refresh();
	}

	public void removeEvent(GanttEvent event) {
		events.remove(event);
		if (selected == event)
			selected = null;
		refresh();
	}

	/** Fits the scroll bar to the rows and redraws. */
	public void refresh() {
		ScrollBar bar = getVerticalBar();
		int visible = Math.max(1, getClientArea().height - HEADER);
		int body = Math.max(events.size() * ROW + MARGIN, chart.getSettings().getMinimumSectionHeight());
		bar.setValues(bar.getSelection(), 0, Math.max(body, visible), visible, ROW, visible);
		redraw();
	}

	private static long ms(Calendar c) {
		return c.getTimeInMillis();
	}

	private static Calendar at(Calendar like, long millis) {
		Calendar c = (Calendar) like.clone();
		c.setTimeInMillis(millis);
		return c;
	}

	private static boolean drawable(GanttEvent ev) {
		return ev.getStartDate() != null && ev.getEndDate() != null;
	}

	/** Fits the axis to all events: from the midnight that begins the first start's day to the second midnight after the last end. */
	private void fitAxis() {
		long min = Long.MAX_VALUE, max = Long.MIN_VALUE;
		for (GanttEvent ev : events) {
			if (drawable(ev)) {
				min = Math.min(min, ms(ev.getStartDate()));
				max = Math.max(max, ms(ev.getEndDate()));
			}
		}
		if (min > max)
			min = max = System.currentTimeMillis();
		t0 = midnight(min, 0);
		t1 = midnight(max, 2);
	}

	private static long midnight(long t, int addDays) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(t);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DAY_OF_MONTH, addDays);
		return ms(c);
	}

	private double msPerPixel() {
		return (t1 - t0) / (double) Math.max(1, getClientArea().width - 2 * MARGIN);
	}

	private int x(long t) {
		return MARGIN + (int) Math.round((t - t0) / msPerPixel());
	}

	private int rowTop(int i) {
		return HEADER + i * ROW - getVerticalBar().getSelection();
	}

	private Rectangle bar(int i) {
		GanttEvent ev = events.get(i);
		boolean preview = dragging && ev == selected;
		int x0 = x(ms(preview ? previewStart : ev.getStartDate()));
		int x1 = x(ms(preview ? previewEnd : ev.getEndDate()));
		return new Rectangle(x0, rowTop(i) + (ROW - BAR) / 2, Math.max(2, x1 - x0), BAR);
	}

	private void paint(GC gc) {
		IColorManager colors = chart.getColorManager();
		Rectangle area = getClientArea();
		if (!dragging)
			fitAxis();
		gc.setBackground(colors.getBackground());
		gc.fillRectangle(area);
		long step = STEPS[STEPS.length - 1];
		for (long s : STEPS) {
			if (s / msPerPixel() >= gc.textExtent(s < DAY ? "00-00 00:00" : "00-00").x + 10) {
				step = s;
				break;
			}
		}
		gc.setForeground(colors.getLineColor());
		for (long t = t0; t <= t1; t += step)
			gc.drawLine(x(t), 0, x(t), area.height);
		for (int i = 0; i < events.size(); i++) {
			GanttEvent ev = events.get(i);
			int textX = MARGIN;
			if (drawable(ev)) {
				Rectangle r = bar(i);
				gc.setBackground(ev.getStatusColor() != null ? ev.getStatusColor() : colors.getEventColor());
				gc.fillRectangle(r);
				gc.setForeground(ev == selected ? colors.getSelectionColor() : colors.getBorderColor());
				gc.setLineWidth(ev == selected ? 2 : 1);
				gc.drawRectangle(r);
				gc.setLineWidth(1);
				int w = ev.getName() == null ? 0 : gc.textExtent(ev.getName()).x;
				textX = r.x + r.width + 6 + w <= area.width ? r.x + r.width + 6 : Math.max(0, r.x - w - 6);
			}
			if (ev.getName() != null) {
				gc.setForeground(colors.getTextColor());
				gc.drawString(ev.getName(), textX, rowTop(i) + (ROW - gc.getFontMetrics().getHeight()) / 2, true);
			}
		}
		int top = chart.getSettings().lockHeaderOnVerticalScroll() ? 0 : -getVerticalBar().getSelection();
		gc.setBackground(colors.getHeaderBackground());
		gc.fillRectangle(0, top, area.width, HEADER);
		gc.setForeground(colors.getLineColor());
		gc.drawLine(0, top + HEADER - 1, area.width, top + HEADER - 1);
		SimpleDateFormat format = new SimpleDateFormat(step < DAY ? "MM-dd HH:mm" : "MM-dd");
		gc.setForeground(colors.getTextColor());
		for (long t = t0; t < t1; t += step) {
			gc.drawLine(x(t), top, x(t), top + HEADER);
			gc.drawString(format.format(t), x(t) + 3, top + (HEADER - gc.getFontMetrics().getHeight()) / 2, true);
		}
	}

	/** The row of the drawable event whose bar (widened by the edge width) is under the point, or -1. */
	private int hit(int px, int py) {
		int top = chart.getSettings().lockHeaderOnVerticalScroll() ? 0 : -getVerticalBar().getSelection();
		if (py < top + HEADER)
			return -1;
		int i = Math.floorDiv(py - rowTop(0), ROW);
		if (i < 0 || i >= events.size() || !drawable(events.get(i)))
			return -1;
		Rectangle r = bar(i);
		return px >= r.x - EDGE && px <= r.x + r.width + EDGE ? i : -1;
	}

	/** What a drag from this point of the bar in row i would do. */
	private int part(int i, int px) {
		GanttEvent ev = events.get(i);
		Rectangle r = bar(i);
		if (ev.isResizable() && Math.abs(px - r.x) <= EDGE)
			return LEFT;
		if (ev.isResizable() && Math.abs(px - r.x - r.width) <= EDGE)
			return RIGHT;
		return ev.isMoveable() ? MOVE : NONE;
	}

	private void preview(int dx) {
		long unit = DAY / msPerPixel() >= 96 ? HOUR : DAY;
		long d = Math.round(dx * msPerPixel() / unit) * unit;
		long s = ms(selected.getStartDate()), e = ms(selected.getEndDate());
		if (mode == MOVE) {
			s += d;
			e += d;
		} else if (mode == LEFT) {
			s = Math.min(s + d, Math.max(s, e - unit));
		} else {
			e = Math.max(e + d, Math.min(e, s + unit));
		}
		previewStart = at(selected.getStartDate(), s);
		previewEnd = at(selected.getEndDate(), e);
	}

	private void handle(Event e) {
		int i;
		switch (e.type) {
		case SWT.MouseDown:
			if (e.button != 1)
				return;
			setFocus();
			i = hit(e.x, e.y);
			selected = i < 0 ? null : events.get(i);
			mode = i < 0 ? NONE : part(i, e.x);
			downX = e.x;
			dragging = false;
			redraw();
			break;
		case SWT.MouseMove:
			if (mode == NONE) {
				i = hit(e.x, e.y);
				int p = i < 0 ? NONE : part(i, e.x);
				setCursor(p == NONE ? null : getDisplay().getSystemCursor(p == MOVE ? SWT.CURSOR_SIZEALL : SWT.CURSOR_SIZEWE));
			} else if (dragging || Math.abs(e.x - downX) >= 3) {
				dragging = true;
				preview(e.x - downX);
				redraw();
			}
			break;
		case SWT.MouseUp:
			int finished = dragging ? mode : NONE;
			mode = NONE;
			dragging = false;
			GanttEvent ev = selected;
			if (finished != NONE && (ms(previewStart) != ms(ev.getStartDate()) || ms(previewEnd) != ms(ev.getEndDate()))) {
				ev.setRevised(previewStart, previewEnd);
				List<GanttEvent> list = new ArrayList<>();
				list.add(ev);
				for (IGanttEventListener l : chart.getListeners()) {
					if (finished == MOVE)
						l.eventsMoveFinished(list, new MouseEvent(e));
					else
						l.eventsResizeFinished(list, new MouseEvent(e));
				}
			}
			if (!isDisposed())
				redraw();
			break;
		case SWT.MouseDoubleClick:
			mode = NONE;
			dragging = false;
			i = hit(e.x, e.y);
			if (i >= 0) {
				GanttEvent clicked = events.get(i);
				for (IGanttEventListener l : chart.getListeners())
					l.eventDoubleClicked(clicked, new MouseEvent(e));
				if (!isDisposed())
					redraw();
			}
			break;
		case SWT.KeyDown:
			if (e.keyCode == SWT.DEL && selected != null && events.contains(selected)) {
				List<GanttEvent> list = new ArrayList<>();
				list.add(selected);
				for (IGanttEventListener l : chart.getListeners())
					l.eventsDeleteRequest(list, new MouseEvent(e));
			}
			break;
		}
	}
}
