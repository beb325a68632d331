/*
 * Opens the homing record dialog for a race and, on OK, passes the race to the navigator's
 * updateRace. It then refreshes the live pane's race scores and its team race data sheets. All
 * three setters must be called first; on cancel nothing is refreshed.
 */
package com.alrilix.pigeon.action;

import com.alrilix.pigeon.NavigatorController;
import com.alrilix.pigeon.control.LiveRacePane;
import com.alrilix.pigeon.dialog.InputHomingRecordDialog;
import com.alrilix.pigeon.entity.Race;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

public class InputHomingRecordAciton implements IAction {
	private Race race;
	private NavigatorController navigatorController;
	private LiveRacePane liveRacePane;

	@Override
	public void perform() throws ActionException {

		Display display = Display.getDefault();

		// The dialog's parent is the active shell of the default display.
		InputHomingRecordDialog dial = new InputHomingRecordDialog(display.getActiveShell(), SWT.APPLICATION_MODAL | SWT.TITLE | SWT.CLOSE);
		dial.setRace(race);
		if (SWT.OK == dial.open()) {
			navigatorController.updateRace(race);
			// Both refreshes go through the pane's manager, scores first and then team data
			// sheets.
			liveRacePane.getManager().updateRaceScores();
			liveRacePane.getManager().updateTeamRaceDataSheets();
		}
	}

	public void setRace(Race race) {
		this.race = race;
	}

	public void setNavigatorController(NavigatorController navigatorController) {
		this.navigatorController = navigatorController;
	}
	
	public void setLiveRacePane(LiveRacePane liveRacePane) {
		this.liveRacePane = liveRacePane;
	}
}
