/*
 * Finalizes a race's pigeon collection once the user confirms in a dialog. The race is marked
 * collected with a finish time and saved. Every pigeon in its assembly is then locked and saved,
 * and the source widget, tree view and navigator are updated. setRace, setView,
 * setNavigatorController and setSource must all be called before perform runs.
 */
package com.alrilix.pigeon.action;

import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.NavigatorController;
import com.alrilix.pigeon.control.Clock;
import com.alrilix.pigeon.control.CollectionPane;
import com.alrilix.pigeon.dialog.CollectionLockingDialog;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RacingPigeon;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.LogManager;

import java.util.List;
import java.util.logging.Level;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Widget;

public class LockCollectionAction implements IAction {

	/**
	 * Marker stored as the source widget's data once the collection is locked.
	 */
	private static final String COLLECTION_TERMINATED = "terminated";
	private Race race;
	private CollectionPane view;
	private IDataService service = ServiceFactory.getService();
	private NavigatorController controller;
	private Widget source;

	@Override
	public void perform() throws ActionException {
		CollectionLockingDialog dial = new CollectionLockingDialog(view.getShell(),
				SWT.DIALOG_TRIM);
		dial.setMessage(String.format(Messages.getString(
				"LockCollectionAction.msg.finalize_race"), race.getNumber(), race.getName()));
		
		// Cancelling the dialog leaves the race and its pigeons untouched.
		if (SWT.OK == dial.open()){
			try {
				race.setCollected(true);
				// Cloned so the race keeps its own Calendar rather than the instance the clock
				// returns.
				race.setCollectionFinished((java.util.Calendar) Clock.getCurrentTime().clone());
				LogManager.getLogger(LockCollectionAction.class).log(Level.INFO,
						"[{0}]Pigeon collection of {1} finished and locked at {2} by {3}", new Object[]{
								Context.getWorkspaceClubNumber(), race, race.getCollectionFinished(), Context.getLoginUser()});
				// The race is saved before the pigeons. A DataAccessException while locking
				// pigeons therefore leaves the race already saved as collected and skips the UI
				// updates.
				service.saveRace(race);
				List<RacingPigeon> collection = service.getAssemblyRacingPigeons(race.getId());
				for (RacingPigeon p: collection){
					p.setLocked(true); 
					service.saveRacingPigeon(p);
				}
				source.setData(COLLECTION_TERMINATED);
				view.updateTree(true);
				controller.updateRace(race);
			} catch (DataAccessException e) {
				throw new ActionException(e);
			}
		}
	}

	/**
	 * @param race
	 *            the race to set
	 */
	public void setRace(Race race) {
		this.race = race;
	}

	public void setView(CollectionPane assemblyPane) {
		this.view = assemblyPane;
	}

	public void setNavigatorController(NavigatorController navigatorController) {
		this.controller = navigatorController;	
	}

	/**
	 * @param source the source to set
	 */
	public void setSource(Widget source) {
		this.source = source;
	}

}
