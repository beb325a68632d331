// Stand-in for the Nebula GanttChart widget, which no registry serves: a composite holding the
// GanttComposite that draws the bars, with the settings, colours and listeners it uses.
package org.eclipse.nebula.widgets.ganttchart;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class GanttChart extends Composite {

	private final ISettings settings;
	private final IColorManager colorManager;
	private final List<IGanttEventListener> listeners = new ArrayList<>();
	private final GanttComposite ganttComposite;

	public GanttChart(Composite parent, int style, ISettings settings, IColorManager colorManager) {
		super(parent, style);
		this.settings = settings;
		this.colorManager = colorManager;
		setLayout(new FillLayout());
		ganttComposite = new GanttComposite(this, SWT.NONE);
	}

	public GanttComposite getGanttComposite() {
		return ganttComposite;
	}

	public void addGanttEventListener(IGanttEventListener listener) {
		listeners.add(listener);
	}

	ISettings getSettings() {
		return settings;
	}

	IColorManager getColorManager() {
		return colorManager;
	}

	/** A copy, so a callback may add or remove listeners. */
	List<IGanttEventListener> getListeners() {
		return new ArrayList<>(listeners);
	}
}
