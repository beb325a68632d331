/*
 * Deletes a race after confirmation, unless the race is in the ASSEMBLING or LIVE phase. In that
 * case a DeleteLiveRaceException is thrown without any dialog. On OK the race is removed from the
 * data service, logged with its number, name, start and end, and removed from the navigator.
 */
package com.alrilix.pigeon.action;

import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.NavigatorController;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RacePhase;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;

import java.util.logging.Level;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;

public class DeleteRaceAction implements IAction {

	private Race race;
	private IDataService service = ServiceFactory.getService();
	private NavigatorController controller;

	public void perform() throws ActionException {
		// races in assembling or live phase cannot be removed

		if (!RacePhase.ASSEMBLING.equals(race.getPhase())
				&& !RacePhase.LIVE.equals(race.getPhase())) {
			Display display = Display.getDefault();
			MessageBox mbox = new MessageBox(display.getActiveShell(),
					SWT.APPLICATION_MODAL | SWT.ICON_WARNING | SWT.OK | SWT.CANCEL);
			mbox.setMessage(String.format(Messages
					.getString("DeleteRaceAction.msg.confirm_delete_race"),
					race.getName()));

			if (SWT.OK == mbox.open()) {
				try {
					service.removeRace(race);
					// Start and end are written as date then time of day with "%1$tF %1$tT", and
					// as empty text when null.
					Util.getLogger().log(
							Level.INFO,
							"log.race_removal",
							new Object[] {
									race.getNumber(),
									race.getName(),
									race.getStart() == null ? "" : String
											.format("%1$tF %1$tT",
													race.getStart()),
									race.getEnd() == null ? "" : String
											.format("%1$tF %1$tT",
													race.getEnd()) });
					// Reached only after the removal and the log call succeed; any exception,
					// checked or runtime, skips it and is wrapped in an ActionException.
					controller.removeRace(race);// remove race from UI
				} catch (Exception e) {
					throw new ActionException(e);
				}
			}
		} else {
			// No dialog is shown on this path.
			throw new DeleteLiveRaceException();
		}

	}

	public void setRace(Race race) {
		this.race = race;
	}

	public void setNavigatorController(NavigatorController navigatorController) {
		this.controller = navigatorController;
	}
}
