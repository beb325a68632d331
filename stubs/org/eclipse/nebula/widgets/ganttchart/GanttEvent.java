// Stand-in for the Nebula Gantt chart's GanttEvent, which no registry serves: one bar of a GanttChart,
// from a start to an end time. Creating it adds it to the chart. The percent complete is not drawn.
package org.eclipse.nebula.widgets.ganttchart;

import java.util.Calendar;

import org.eclipse.swt.graphics.Color;

public class GanttEvent {

	private final GanttChart chart;
	private final Object data;
	private String name;
	private Calendar startDate;
	private Calendar endDate;
	private boolean moveable = true;
	private boolean resizable = true;
	private Color statusColor;
	private Calendar revisedStart;
	private Calendar revisedEnd;

	/**
	 * The percent complete is ignored here, while Nebula's GanttEvent keeps it and returns it from
	 * getPercentComplete.
	 */
	public GanttEvent(GanttChart chart, Object data, String name, Calendar start, Calendar end, int percentComplete) {
		this.chart = chart;
		this.data = data;
		this.name = name;
		this.startDate = start;
		this.endDate = end;
		chart.getGanttComposite().addEvent(this);
	}

	public GanttComposite getParentComposite() {
		return chart.getGanttComposite();
	}

	public Object getData() {
		return data;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Calendar getStartDate() {
		return startDate;
	}

	public void setStartDate(Calendar startDate) {
		this.startDate = startDate;
		revisedStart = null;
	}

	public Calendar getEndDate() {
		return endDate;
	}

	public void setEndDate(Calendar endDate) {
		this.endDate = endDate;
		revisedEnd = null;
	}

	public boolean isMoveable() {
		return moveable;
	}

	public void setMoveable(boolean moveable) {
		this.moveable = moveable;
	}

	public boolean isResizable() {
		return resizable;
	}

	public void setResizable(boolean resizable) {
		this.resizable = resizable;
	}

	public Color getStatusColor() {
		return statusColor;
	}

	public void setStatusColor(Color statusColor) {
		this.statusColor = statusColor;
	}

	/** The start after the last drag of this bar; the start date until it is dragged. */
	public Calendar getRevisedStart() {
		return revisedStart != null ? revisedStart : startDate;
	}

	/** The end after the last drag of this bar; the end date until it is dragged. */
	public Calendar getRevisedEnd() {
		return revisedEnd != null ? revisedEnd : endDate;
	}

	void setRevised(Calendar start, Calendar end) {
		revisedStart = start;
		revisedEnd = end;
	}
}
