/*
 * Opens a delay dialog for a race and, on OK, saves the race and refreshes it in the navigator. If
 * the end time differs from the one read before the dialog opened, a warning naming the race is
 * shown.
 */
package com.alrilix.pigeon.action;

import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.NavigatorController;
import com.alrilix.pigeon.dialog.DelayRaceDialog;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;

import java.util.Calendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;

public class ChangeRaceTimeAction implements IAction {
	private IDataService service = ServiceFactory.getService();
	private Race race;
	private NavigatorController controller;

	public void perform() throws ActionException {
		
		// Read before the dialog runs so it can be compared with the end afterwards; the race must
		// already have an end time, because it is dereferenced later.
		Calendar oldEndTime = race.getEnd();
		
		Display display = Display.getDefault();
		DelayRaceDialog dial = new DelayRaceDialog(display.getActiveShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
		dial.setRace(race);

		if (SWT.OK == dial.open()) {
			try {
				service.saveRace(race);
				controller.updateRace(race);
			} catch (DataAccessException e) {
				throw new ActionException(e);
			}
			
			// Both sides are compared as epoch milliseconds, so any difference, even one second,
			// triggers the warning.
			if (oldEndTime.getTimeInMillis() != race.getEnd().getTimeInMillis()) {
				//inform race change
				display.asyncExec(new Runnable() {
					public void run() {
						MessageBox mbox = new MessageBox(display.getActiveShell(),SWT.APPLICATION_MODAL | SWT.ICON_WARNING | SWT.OK);
						mbox.setMessage(String.format(Messages.getString("ChangeRaceTimeAction.prompt.race_time_change"), race.getName()));
						mbox.open();
					}
				});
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
