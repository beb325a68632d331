// Stand-in for the KPrint library class PTable, which no registry serves.
package de.eldarel.ktools.kprint.boxes;

import de.eldarel.ktools.kprint.gui.MsgBox;

/**
 * Adds one box per cell of its model to its container, row by row, once both the model and the
 * box provider are set. Cells that no longer fit the width are left out, with a warning.
 */
public class PTable {
	protected KTableModel model;
	protected PTableBoxProvider boxProvider;
	protected PContainer parent;

	public PTable(PContainer parent) {
		this.parent = parent;
	}

	public void setModel(KTableModel model) {
		this.model = model;
		if (boxProvider != null && model != null)
			fillDocument();
	}

	public void setBoxProvider(PTableBoxProvider boxProvider) {
		this.boxProvider = boxProvider;
		if (boxProvider != null && model != null)
			fillDocument();
	}

	protected void fillDocument() {
		boolean cut = false;
		int fixedRows = model.getFixedHeaderRowCount() + model.getFixedSelectableRowCount();
		int fixedCols = model.getFixedHeaderColumnCount() + model.getFixedSelectableColumnCount();
		for (int row = 0; row < model.getRowCount(); row++) {
			double width = parent.getPossibleWidth();
			int height = Math.max(model.getRowHeight(row), model.getRowHeightMinimum());
			for (int col = 0; col < model.getColumnCount(); col++) {
				PBox box = boxProvider.createBox(parent, col == 0 ? 9 : 10, col, row, model.getColumnWidth(col), height,
						row < fixedRows || col < fixedCols, row == model.getRowCount() - 1, model.getContentAt(col, row));
				width -= Math.max(box.minCm, parent.getPossibleWidth() * box.hWeight);
				if (width < 0) {
					box.dispose();
					cut = true;
					break;
				}
			}
		}
		if (cut)
			MsgBox.show(Messages.getString("PTable.0") + Messages.getString("PTable.1"));
	}
}
