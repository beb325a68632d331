// Stand-in for the Nebula Gantt chart's ISettings, which no registry serves: the settings a GanttChart
// reads while it draws (only those the project overrides).
package org.eclipse.nebula.widgets.ganttchart;

public interface ISettings {

	/** Whether the date header stays in place when the bars scroll vertically. */
	boolean lockHeaderOnVerticalScroll();

	/** The least height, in pixels, of the area below the header that holds the bars. */
	int getMinimumSectionHeight();
}
