package de.eldarel.ktools.kprint.boxes;

import de.eldarel.ktools.kprint.gui.MsgBox;

/**
 * Rendert eine Tabelle mit <code>model</code> im Hintergrund. Jede Zeile
 * wird zweimal nebeneinander gezeichnet.
 *
 */
public class PDualTable {
	protected KTableModel model;
	protected DualTableBoxProvider boxProvider;
	protected PContainer parent;
		
	public PDualTable(PContainer parent) {
		this.parent = parent;
	}
	
	/**
	 * Each row gets the model's columns, a spacer, then the same columns again. Both halves draw
	 * from one width budget that is reset for every row.
	 */
	protected void fillDocument() {
		// Spaltenbreiten zaehlen und uebertragen
		// Noch nicht: Umbruch
		boolean cut = false;
		for (int i = 0; i < model.getRowCount(); i ++) {
			// Hoehe merken
			int height = model.getRowHeight(i);
			// Breite zurueck setzen auf die Gesamtbreite 
			double width = parent.getPossibleWidth();
			int textAlign=1;
			for (int j = 0; j < model.getColumnCount(); j ++) {
				int style=10;
				if(j==0) {
					style = 9;
					textAlign = 2;
				}
				else
					textAlign = 1;
				// A cell counts as fixed when its column or row index is below the model's fixed
				// selectable counts.
				PBox box = boxProvider.createBox(parent, style, j, i, 
						model.getColumnWidth(j), 
						height, 
						model.getFixedSelectableColumnCount()>j || model.getFixedSelectableRowCount() > i,
						i==model.getRowCount()-1,
								textAlign,
						model.getContentAt(j, i));
				double boxWidth = Math.max(box.minCm,parent.getPossibleWidth()*box.hWeight);
				width -=boxWidth ;				
				// Wenn die Box nicht mehr in die verfuegbare Breite passt,
				// breche ab
				if (width < 0) {
					// A box that overflows is removed. The warning is shown once, after all rows.
					box.dispose();
					cut = true;
					break;
				}
			}
			// Abstand zwischen den beiden Tabellenhaelften

			new PHSpace(parent,10,1.7);
			// j skips the value of the column count, so the model index is j minus count+1; with 3
			// columns, j=4..6 gives model columns 0..2.
			for (int j = model.getColumnCount()+1; j < 2* model.getColumnCount() + 1; j ++) {
				int style=10;
				// The first column of the second half gets the same alignment as in the first
				// half.
				if(j==model.getColumnCount()+1)
					textAlign = 2;
				else
					textAlign = 1;
				PBox box = boxProvider.createBox(parent, style, j, i, 
						model.getColumnWidth(j-model.getColumnCount()-1), 
						height, 
						model.getFixedSelectableColumnCount() > j-model.getColumnCount()-1|| model.getFixedSelectableRowCount() > i,
						i==model.getRowCount()-1,
								textAlign,
						model.getContentAt(j-model.getColumnCount()-1, i));
				double boxWidth = Math.max(box.minCm,parent.getPossibleWidth()*box.hWeight);
				width -=boxWidth ;				
				// Wenn die Box nicht mehr in die verfuegbare Breite passt,
				// breche ab
				if (width < 0) {
					box.dispose();
					cut = true;
					break;
				}
			}
			
			
		}
		if (cut) {
			MsgBox.show(Messages.getString("PTable.0") + Messages.getString("PTable.1")); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	/**
	 * @return the boxProvider
	 */
	public DualTableBoxProvider getBoxProvider() {
		return boxProvider;
	}

	/**
	 * @return the model
	 */
	public KTableModel getModel() {
		return model;
	}

	/**
	 * @param boxProvider the boxProvider to set
	 */
	public void setBoxProvider(DualTableBoxProvider boxProvider) {
		this.boxProvider = boxProvider;
		// The table is filled as soon as both model and provider are set, and each later call adds
		// the boxes again.
		if (this.boxProvider != null && model != null)
			fillDocument();
	}

	/**
	 * @param model the model to set
	 */
	public void setModel(KTableModel model) {
		this.model = model;
		if (boxProvider != null && this.model != null)
			fillDocument();
	}
}
