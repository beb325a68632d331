/*
 * Reopens a finalized collection for editing once the user confirms it. It clears the race's
 * collected flag (which StartRaceAction sets on release), saves the race, marks the source
 * widget's data as ongoing and refreshes both the collection tree and the navigator. Every setter
 * must be called before perform, and a failed save is rethrown as ActionException before any view
 * is refreshed.
 */
package com.alrilix.pigeon.action;

import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.NavigatorController;
import com.alrilix.pigeon.control.CollectionPane;
import com.alrilix.pigeon.dialog.CollectionLockingDialog;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Widget;

/**
 * Unlock current collection to edit
 * 
 * 
 */
public class UnlockCollectionAction implements IAction {

	/**
	 * The marker string stored on the source widget when the collection is editable again.
	 */
	private static final String COLLECTION_ONGOING = "ongoing";//$NON-NLS-1$
	private Race race;
	private CollectionPane view;
	private IDataService service = ServiceFactory.getService();
	private NavigatorController controller;
	private Widget source;
	
	@Override
	public void perform() throws ActionException {
		CollectionLockingDialog dial = new CollectionLockingDialog(view.getShell(), SWT.DIALOG_TRIM);
		// The message reuses the LockCollectionAction unfinalize text, formatted with the race
		// number and name.
		dial.setMessage(String.format(Messages.getString("LockCollectionAction.msg.unfinalize_race"),race.getNumber(), race.getName())); //$NON-NLS-1$
		int result = dial.open();
		if (SWT.OK == result) { //yes
			try {
				race.setCollected(false);
				service.saveRace(race);
				source.setData(COLLECTION_ONGOING);
				view.updateTree(true);
				controller.updateRace(race);
			} catch (DataAccessException e) {
				throw new ActionException(e);
			}
		}
	}

	public void setRace(Race race) {
		this.race = race;
	}
	
	public void setView(CollectionPane assemblyPane) {
		this.view = assemblyPane;
	}

	public void setNavigatorController(NavigatorController navigatorController) {
		this.controller = navigatorController;
	}
	
	public void setSource(Widget source) {
		this.source = source;
	}
}
