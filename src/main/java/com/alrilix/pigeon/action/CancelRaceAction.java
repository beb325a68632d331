/*
 * Cancels a race once the user confirms it in a dialog. The race is moved forward twice through
 * the navigator and marked finished. Pigeons whose lock matches the race number are then unlocked,
 * and the race is saved. setRace and setNavigatorController must both be called before perform. If
 * data access fails, both navigator moves are reversed and the error is rethrown as an
 * ActionException.
 */
package com.alrilix.pigeon.action;

import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.NavigatorController;
import com.alrilix.pigeon.dialog.RefereeConfirmDialog;
import com.alrilix.pigeon.entity.Pigeon;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RacePhase;
import com.alrilix.pigeon.entity.RacingPigeon;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

public class CancelRaceAction implements IAction {
	private IDataService service;
	private Race race;
	private NavigatorController controller;
	
	public CancelRaceAction() {
		// The data service is fetched once, when the action is built, and reused for every call to
		// perform.
		service = ServiceFactory.getService();
	}

	public void perform() throws ActionException {
		Display display = Display.getDefault();
		RefereeConfirmDialog mbox = new RefereeConfirmDialog(display.getActiveShell(), 2144);
		mbox.setMessage(
			String.format(Messages.getString("CancelRaceAction.prompt.cancel_race_confirm"),
				race.getName(), race.getNumber()));

		// Only an OK result goes ahead; any other result leaves the race and its pigeons
		// untouched.
		if (SWT.OK == mbox.open()) {
			try {
				// do the move to the live phase in the navigator
				controller.moveRaceForward(race);
				race.setPhase(RacePhase.LIVE);
				// move forward a second time, with the phase set in between
				controller.moveRaceForward(race);
				race.setPhase(RacePhase.FINISHED);
				
				// release all locked pigeons
				List<RacingPigeon> racingPigeons = service.getAssemblyRacingPigeons(race.getId());		
				for (RacingPigeon rp : racingPigeons) {
					Pigeon p = service.getPigeon(rp.getPigeonId());
					// A pigeon the service does not return, or one locked under a different race
					// number, is skipped.
					if (p != null  && race.getNumber().equals(p.getLock())) {
						service.unlockPigeon(p);
					}
				}

				// change to finished
				controller.updateRace(race);
				service.saveRace(race);
				// The finished race should no longer be the context's collection race.
				Context.setCollectionRace(null);
			} catch (DataAccessException e) {
				// need to roll back navigator state changes
				controller.moveRaceBackward(race);
				// One backward move for each of the two forward moves made above.
				controller.moveRaceBackward(race);
				controller.updateRace(race);
				throw new ActionException(e);
			}
		}
	}
	
	public void setRace(Race race) {
		this.race = race;
	}

	public void setNavigatorController(NavigatorController navigatorController) {
		this.controller = navigatorController;
	}
}
