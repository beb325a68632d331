// Stand-in for the Nebula Gantt chart's IGanttEventListener, which no registry serves: the callbacks a
// GanttChart fires (only those the project uses). Each list holds the GanttEvents concerned.
package org.eclipse.nebula.widgets.ganttchart;

import java.util.List;

import org.eclipse.swt.events.MouseEvent;

@SuppressWarnings("rawtypes")
public interface IGanttEventListener {

	/** A bar was double-clicked. */
	void eventDoubleClicked(GanttEvent event, MouseEvent me);

	/** The Delete key was pressed while these events were selected. */
	void eventsDeleteRequest(List events, MouseEvent me);

	/** A drag moved these events; their revised start and end hold the new times. */
	void eventsMoveFinished(List events, MouseEvent me);

	/** A drag moved one edge of these events; their revised start and end hold the new times. */
	void eventsResizeFinished(List events, MouseEvent me);
}
