/*
 * Cancels a live race once the user confirms in a referee dialog. It steps the race forward
 * through the navigator controller, forces the FINISHED phase, and releases every pigeon that is
 * still locked to this race number. It then refreshes the navigator, saves the race, logs the
 * cancellation and clears the collection race held in Context. setRace and setNavigatorController
 * must both be called before perform. If any data access fails, the race is stepped back twice and
 * refreshed, and the error is rethrown as an ActionException.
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
import com.alrilix.pigeon.util.Util;

import java.util.List;
import java.util.logging.Level;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

public class CancelLiveRaceAction implements IAction {
	private IDataService service = ServiceFactory.getService();
	private Race race;
	private NavigatorController controller;
	
	public void perform() throws ActionException {
		
		Display display = Display.getDefault();
		
		RefereeConfirmDialog mbox = new RefereeConfirmDialog(display.getActiveShell(),SWT.DIALOG_TRIM);
		// Names longer than 10 characters are cut to their first 10 plus "...", so "Spring
		// Classic" (14 characters) is shown as "Spring Cla...".
		mbox.setMessage(String.format(Messages.getString("CancelLiveRaceAction.prompt.cancel_live_race"), 
				race.getName().length() > 10 ? race.getName().substring(0, 10) + "..." : race.getName(),race.getNumber()));
		
		// Only OK continues; any other return closes the dialog with nothing changed.
		if (SWT.OK == mbox.open()) {
			try {
				controller.moveRaceForward(race);
				race.setPhase(RacePhase.FINISHED); //to force writing independent to previous state
				// unlock the birds of this race
				List<RacingPigeon> racingPigeons = service.getAssemblyRacingPigeons(race.getId());
				for (RacingPigeon rp : racingPigeons) {
					Pigeon p = service.getPigeon(rp.getPigeonId());
					// A pigeon is unlocked only when its lock equals this race's number, so birds
					// locked by other races stay locked; racing pigeons with no matching stored
					// pigeon are skipped.
					if (p != null && race.getNumber().equals(p.getLock()))
						service.unlockPigeon(p);
				}
				controller.updateRace(race);
				service.saveRace(race);
				Util.getLogger().log(Level.INFO,"log.race_cancellation",new Object[]{race.getNumber(), race.getName(), race.getStart() == null ? "" : String.format("%1$tF %1$tT",race.getStart()), race.getEnd() == null ? "" : String.format("%1$tF %1$tT", race.getEnd())});
				// Reached only after the save succeeds, so a failed cancellation keeps the current
				// collection race.
				Context.setCollectionRace(null);
			} catch (DataAccessException e) {
				// The step back undoes the moveRaceForward call made before the failure.
				controller.moveRaceBackward(race);//1 time is not enough
				//since the successor state is inactive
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
