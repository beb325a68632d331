// Stand-in for the Nebula Gantt chart's AbstractSettings, which no registry serves: default settings
// that a caller subclasses to change some of them.
package org.eclipse.nebula.widgets.ganttchart;

public abstract class AbstractSettings implements ISettings {

	public boolean lockHeaderOnVerticalScroll() {
		return false;
	}

	public int getMinimumSectionHeight() {
		return 0;
	}
}
