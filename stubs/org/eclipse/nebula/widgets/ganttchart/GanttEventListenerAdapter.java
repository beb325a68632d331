// Stand-in for the Nebula Gantt chart's GanttEventListenerAdapter, which no registry serves: an
// IGanttEventListener that does nothing, for callers to override what they need.
package org.eclipse.nebula.widgets.ganttchart;

import java.util.List;

import org.eclipse.swt.events.MouseEvent;

@SuppressWarnings("rawtypes")
public class GanttEventListenerAdapter implements IGanttEventListener {

	public void eventDoubleClicked(GanttEvent event, MouseEvent me) {
	}

	public void eventsDeleteRequest(List events, MouseEvent me) {
	}

	public void eventsMoveFinished(List events, MouseEvent me) {
	}

	public void eventsResizeFinished(List events, MouseEvent me) {
	}
}
