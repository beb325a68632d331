package com.alrilix.pigeon.action;

import com.alrilix.pigeon.NavigatorController;
import com.alrilix.pigeon.control.LiveRacePane;
import com.alrilix.pigeon.dialog.InputHomingRecordDialog;
import com.alrilix.pigeon.entity.Race;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

/**
 * Opens the homing record dialog for the race and, on OK, refreshes the navigator, scores and team
 * sheets. All three setters must be called first.
 */
public class InputHomingRecordAction implements IAction {
	
	private Race race;
	private NavigatorController navigatorController;
	private LiveRacePane liveRacePane;
	
	@Override
	public void perform() throws ActionException {
		Display display = Display.getDefault(); 
		InputHomingRecordDialog dial = new InputHomingRecordDialog(display.getActiveShell(), SWT.APPLICATION_MODAL | SWT.CLOSE | SWT.TITLE);
		dial.setRace(race);				
		// Cancel or close skips every refresh.
		if(SWT.OK == dial.open()) {
			navigatorController.updateRace(race);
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
	
	void setLiveRacePane(LiveRacePane liveRacePane) {
		this.liveRacePane = liveRacePane;	
	}
}
