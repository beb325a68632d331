/*
 * Saves each checked pigeon under a parent tree item with a fixed race items value, then unchecks
 * its box.
 */
package com.alrilix.pigeon.action;

import com.alrilix.pigeon.entity.RacingPigeon;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;

import org.eclipse.swt.widgets.TreeItem;

public class AssignRacingPigeonToFirstGroupAction implements IAction {

	private TreeItem parentItem;
	private IDataService service;
	
	public AssignRacingPigeonToFirstGroupAction() {
		service = ServiceFactory.getService();
	}
	
	/**
	 * setParentItem must be called before perform, which reads the tree item's children directly.
	 */
	public void perform() throws ActionException {
		TreeItem[] racingPigeonItems = parentItem.getItems();
		if (racingPigeonItems == null) return;
		try {
			for (int i = 0; i < racingPigeonItems.length; i++) {
				if (racingPigeonItems[i].getChecked()) {
					RacingPigeon pigeon = (RacingPigeon)racingPigeonItems[i].getData();
					// Every checked pigeon gets the same literal.
					pigeon.setRaceItems("11");
					// The box is cleared only after the save returns, so on a failure the loop
					// stops, the failing item stays checked, and earlier pigeons are already
					// saved.
					service.saveRacingPigeon(pigeon);
					//取消勾选
					racingPigeonItems[i].setChecked(false);
				}
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
			throw new ActionException(e);
		}
		
	}

	public void setParentItem(TreeItem parentItem) {
		this.parentItem = parentItem;
	}

}
