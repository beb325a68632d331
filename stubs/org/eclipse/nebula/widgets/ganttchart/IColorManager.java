// Stand-in for the Nebula Gantt chart's IColorManager, which no registry serves: the colours a
// GanttChart draws with (themes implement it).
package org.eclipse.nebula.widgets.ganttchart;

import org.eclipse.swt.graphics.Color;

public interface IColorManager {

	Color getBackground();

	Color getHeaderBackground();

	Color getLineColor();

	Color getTextColor();

	/** Fill of a bar whose event has no status colour. */
	Color getEventColor();

	Color getBorderColor();

	/** Border of the selected bar. */
	Color getSelectionColor();
}
