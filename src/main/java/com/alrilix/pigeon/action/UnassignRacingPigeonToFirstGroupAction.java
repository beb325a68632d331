/*
 * Resets every checked racing pigeon under parentItem to a fixed race items string, saves it and
 * unchecks its tree item. Each child item's data must be a RacingPigeon. The first
 * DataAccessException stops the loop, leaving earlier items saved and unchecked, and is rethrown
 * as ActionException.
 */
package com.alrilix.pigeon.action;

import com.alrilix.pigeon.entity.RacingPigeon;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;

import org.eclipse.swt.widgets.TreeItem;

public class UnassignRacingPigeonToFirstGroupAction implements IAction {

	private TreeItem parentItem;
	private IDataService service = ServiceFactory.getService();
	
	@Override
	public void perform() throws ActionException {
		TreeItem[] racingPigeonItems = parentItem.getItems();
		if (racingPigeonItems == null) return;
		
		try {
			for (int i = 0; i < racingPigeonItems.length; i++) {
				if (racingPigeonItems[i].getChecked()) {
					RacingPigeon pigeon = (RacingPigeon) racingPigeonItems[i].getData();
					pigeon.setRaceItems("10000000"); //$NON-NLS-1$
					service.saveRacingPigeon(pigeon);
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
