package org.eclipse.nebula.widgets.ganttchart;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Event;

/**
 * Ends a gesture on a bar as GanttComposite does: a drag (revised times set, then the move or
 * resize callbacks), a double-click, or the Delete key on the selected bar.
 */
public final class Gestures {

	private Gestures() {
	}

	public static void moved(GanttEvent bar, Calendar start, Calendar end) {
		// Revised times are set first, so the listeners already see the new start and end.
		bar.setRevised(start, end);
		for (IGanttEventListener l : listeners(bar))
			l.eventsMoveFinished(list(bar), mouse(bar));
	}

	public static void resized(GanttEvent bar, Calendar start, Calendar end) {
		bar.setRevised(start, end);
		for (IGanttEventListener l : listeners(bar))
			l.eventsResizeFinished(list(bar), mouse(bar));
	}

	public static void doubleClicked(GanttEvent bar) {
		for (IGanttEventListener l : listeners(bar))
			l.eventDoubleClicked(bar, mouse(bar));
	}

	public static void deleteRequested(GanttEvent bar) {
		for (IGanttEventListener l : listeners(bar))
			l.eventsDeleteRequest(list(bar), mouse(bar));
	}

	private static List<IGanttEventListener> listeners(GanttEvent bar) {
		// The bar's composite must sit in a GanttChart, or the cast throws.
		return ((GanttChart) bar.getParentComposite().getParent()).getListeners();
	}

	/**
	 * A new list for each call, so a listener that changes it touches no other.
	 */
	private static List<GanttEvent> list(GanttEvent bar) {
		List<GanttEvent> list = new ArrayList<>();
		list.add(bar);
		return list;
	}

	/**
	 * Only the widget is set; coordinates, button and state mask stay zero.
	 */
	private static MouseEvent mouse(GanttEvent bar) {
		Event e = new Event();
		e.widget = bar.getParentComposite();
		return new MouseEvent(e);
	}
}
