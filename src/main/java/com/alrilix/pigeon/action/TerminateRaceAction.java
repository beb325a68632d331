/*
 * Ends a race after a referee confirmation dialog: the race moves from its current list into the
 * navigator's finished races, is marked FINISHED, and every existing pigeon assembled for it is
 * unlocked. Series races also get their series scores added before the race is saved and selected.
 * Navigator changes happen before any database write and are not undone if a later step throws,
 * and any DataAccessException is rethrown as ActionException.
 */
package com.alrilix.pigeon.action;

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

/**
 * Action to terminate race
 * 
 */
public class TerminateRaceAction implements IAction {

	private IDataService service = ServiceFactory.getService();
	
	private Race race;
	
	private NavigatorController view;

	@Override
	public void perform() throws ActionException {
		Display display = Display.getDefault();
		RefereeConfirmDialog mbox = new RefereeConfirmDialog(display.getActiveShell(), SWT.DIALOG_TRIM);
		mbox.setMessage(
				String.format(Messages.getString("TerminateRaceAction.msg.confirm_race_finish"), //$NON-NLS-1$
						(race.getName().length() > 10 ?  race.getName().substring(0, 10) + "..." : race.getName()), //$NON-NLS-1$
						race.getNumber()));
		int result = mbox.open();
		if (SWT.OK == result) {
			try {
				view.removeRace(race);
				//move back to finished race view
				race.setPhase(RacePhase.FINISHED);
				view.addFinishedRace(race);
				List<RacingPigeon> racingPigeons = service.getAssemblyRacingPigeons(race.getId());
				
				for (RacingPigeon rp : racingPigeons) {
					// Racing pigeons whose pigeon record cannot be found are skipped rather than
					// stopping the loop.
					Pigeon p = service.getPigeon(rp.getPigeonId());
					if (p != null) {
						service.unlockPigeon(p);
					}
				}
				
				if (race.getSeries()) {
					service.addPigoenSeriesGameScore(race);
				}
				service.saveRace(race);
				view.selectRace(race);
			} catch (DataAccessException e) {
				throw new ActionException(e);
			}
		}
	}
	
	public void setRace(Race race) {
		this.race = race;
	}

	public void setView(NavigatorController harnessView) {
		this.view = harnessView;
	}
}
