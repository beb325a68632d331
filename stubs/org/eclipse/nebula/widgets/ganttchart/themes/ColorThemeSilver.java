// Stand-in for the Nebula Gantt chart's silver colour theme, which no registry serves: light greys with
// a blue-grey bar colour.
package org.eclipse.nebula.widgets.ganttchart.themes;

import org.eclipse.nebula.widgets.ganttchart.IColorManager;
import org.eclipse.swt.graphics.Color;

public class ColorThemeSilver implements IColorManager {

	private final Color background = new Color(250, 250, 252);
	private final Color header = new Color(222, 224, 230);
	private final Color line = new Color(205, 207, 214);
	private final Color text = new Color(40, 40, 48);
	private final Color event = new Color(160, 172, 196);
	private final Color border = new Color(90, 94, 110);
	private final Color selection = new Color(0, 84, 200);

	public Color getBackground() {
		return background;
	}

	public Color getHeaderBackground() {
		return header;
	}

	public Color getLineColor() {
		return line;
	}

	public Color getTextColor() {
		return text;
	}

	public Color getEventColor() {
		return event;
	}

	public Color getBorderColor() {
		return border;
	}

	public Color getSelectionColor() {
		return selection;
	}
}
