/*
 * Withdraws a published race. It removes the published scores and the published race, clears the
 * net-cast flag on the race's result rows with native SQL, saves the race with its flag cleared,
 * logs the race's pigeon counts and informs the user. setRace must be called first, and service
 * exceptions reach the caller wrapped in ActionException.
 */
package com.alrilix.pigeon.action;

import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;

import java.rmi.RemoteException;
import java.util.logging.Level;

import javax.xml.rpc.ServiceException;

public class RevokeRaceAction implements IAction {
	private IDataService service = ServiceFactory.getService();
	private Race race;

	@Override
	public void perform() throws ActionException {
		try {
			// Both remote calls run before either result is checked, so removal of the race is
			// attempted even when removal of the scores failed.
			String scoresUnpublished = service.unpublishRace(race);
			String raceUnpublished = service.deleteRaceFromPublish(race);
			// The score result must equal "ok" exactly, while the race result is compared ignoring
			// case.
			if (!"ok".equals(scoresUnpublished)
					|| !"ok".equalsIgnoreCase(raceUnpublished)) {
				throw new ActionException("Publish failed, revoke scores: "
						+ scoresUnpublished + " revoke race: " + raceUnpublished);
			}
			// quotes in the race number are doubled so they stay inside the SQL literal
			String updateFlagSQL = "UPDATE T_GAMERESULT SET IS_NETCASED = 0 WHERE RACE_NO = '"
					+ String.valueOf(race.getNumber()).replace("'", "''") + "'";
			service.execNativeSQL(updateFlagSQL);
			
			race.setNetCastCreated(false);
			// Runs only after both results pass and the SQL update completes, so the race is saved
			// unflagged only after the withdrawal went through.
			service.saveRace(race);

			long totalCollected = service.countTotalCollectedPigeonsOfRace(race.getId()); 
			long total = service.countTotalPigeonsOfRace(race.getNumber());
			long nonHome = service.countTotalUnhomedPigeonsOfRace(race.getNumber());
			Util.getLogger().log(Level.INFO, 
					"log.web_publish_cancellation", 
					new Object[] {
							race.getName(),
							race.getName(),
							String.format("%1$tF %1$tT", race.getStart()),
							String.format("%1$tF %1$tT", race.getEnd()),
							totalCollected,
							total - nonHome
					});

			Util.showInformationBox(String.format(Messages.getString("PublishRaceAction.information.publish_stopped"),race.getName()));
		} catch (ServiceException | RemoteException
				| DataAccessException e) {
			throw new ActionException(e);
		}
	}

	public void setRace(Race race) {
		this.race = race;
	}

}
