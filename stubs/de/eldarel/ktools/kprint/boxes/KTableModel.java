// Stand-in for the KPrint library interface KTableModel, which no registry serves.
package de.eldarel.ktools.kprint.boxes;

import org.eclipse.swt.graphics.Point;

/** The cells, sizes and fixed rows/columns of a table; columns come first in (col, row). */
public interface KTableModel {
	Object getContentAt(int col, int row);

	void setContentAt(int col, int row, Object value);

	int getRowCount();

	int getColumnCount();

	int getColumnWidth(int col);

	boolean isColumnResizable(int col);

	void setColumnWidth(int col, int value);

	int getRowHeightMinimum();

	int getRowHeight(int row);

	boolean isRowResizable(int row);

	void setRowHeight(int row, int value);

	String getTooltipAt(int col, int row);

	Point belongsToCell(int col, int row);

	int getFixedHeaderRowCount();

	int getFixedSelectableRowCount();

	int getFixedHeaderColumnCount();

	int getFixedSelectableColumnCount();
}
