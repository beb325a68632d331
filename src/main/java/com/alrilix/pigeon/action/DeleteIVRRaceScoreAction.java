/*
 * Removes a score that came from an IVR home message during a live race. It looks up the
 * originating home message, sets its race number to "unknown", saves it and passes it to the home
 * controller. It then removes the score and refreshes the race scores and team race sheets. All
 * three setters must be called before perform.
 */
package com.alrilix.pigeon.action;

import com.alrilix.pigeon.control.LiveRacePane;
import com.alrilix.pigeon.entity.HomeMessage;
import com.alrilix.pigeon.entity.Score;
import com.alrilix.pigeon.message.PigeonHomeController;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;

import java.util.logging.Logger;

public class DeleteIVRRaceScoreAction implements IAction {

	private IDataService service = ServiceFactory.getService();
	private Score ivrGameResult;
	private LiveRacePane.RaceManamger raceManamger;
	private PigeonHomeController controller;
	
	/* (non-Javadoc)
	 * @see com.alrilix.pigeon.action.IAction#perform()
	 */
	public void perform() throws ActionException {
		try {
			// must set to unknown, waiting for correction!
			HomeMessage msg = service.getIVRHomeMessage(ivrGameResult);
			// When the originating message is missing, only a warning is logged, and the score is
			// still removed below.
			if (msg == null) {
				Logger.getLogger(getClass().getName()).warning("ORIGIN IVR RECORD LOST!");
			}
			else {
				msg.setRaceNumber("unknown");
				service.saveHomeMessage(msg);
				// update the event
				controller.informIVRHomeMessageReceived(msg);
			}
			
			// Runs whether or not a message was found.
			service.removeGameResult(ivrGameResult);

			// update the race table consistent with service
			raceManamger.updateRaceScores();		
			raceManamger.updateTeamRaceDataSheets();
		} catch (DataAccessException e) {
			e.printStackTrace();
			// The stack trace is printed and the error is still rethrown, so the refresh is
			// skipped whenever a DataAccessException occurs.
			throw new ActionException(e);
		}
	}

	public void setIVRGameResult(Score ivrGameResult) {
		this.ivrGameResult = ivrGameResult;
	}
	
	public void setRaceManager(LiveRacePane.RaceManamger raceManamger) {
		this.raceManamger = raceManamger;
	}
	
	public void setPigeonHomeController(PigeonHomeController controller) {
		this.controller = controller;
	}
}
