/*
 * Publishes one race to the remote service. It first tries to withdraw any earlier publication,
 * then creates the published race, marks the race as net-cast and saves it, logs the race's pigeon
 * counts and informs the user. setRace must be called before perform, since perform reads the race
 * field throughout.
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

public class PublishRaceAction implements IAction {
	private IDataService service = ServiceFactory.getService();
	private Race race;

	@Override
	public void perform() throws ActionException {

		try {
			// A failure here is only printed, so publishing still goes ahead when there was
			// nothing to withdraw or the call failed.
			String result = service.unpublishRace(race);
			System.out.printf("Unpublish race %s first, result = %s\n",
					race.getNumber(), result);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			System.out.printf("publish race %s\n", race.getNumber());
			String result = service.createRaceForPublish(race);
			// Any result other than exactly "ok", including null, stops the action before the race
			// is flagged or saved.
			if (!"ok".equals(result)) {
				throw new ActionException("Publish failed, result: " + result);
			}
			race.setNetCastCreated(true);
			service.saveRace(race);
			
			long totalCollected = service.countTotalCollectedPigeonsOfRace(race.getId()); 
			// The last log argument is total minus unhomed, e.g. 120 entered and 20 unhomed log
			// 100.
			long total = service.countTotalPigeonsOfRace(race.getNumber());
			long nonHome = service.countTotalUnhomedPigeonsOfRace(race.getNumber());
			Util.getLogger().log(Level.INFO, 
					"log.web_publish_start",
					new Object[] {
							race.getName(),
							race.getName(),
							String.format("%1$tF %1$tT", race.getStart()),
							String.format("%1$tF %1$tT", race.getEnd()),
							totalCollected,
							total - nonHome
					});

			Util.showInformationBox(String.format(Messages
					.getString("PublishRaceAction.information.publish_started"),
					race.getName()));
		} catch (ServiceException | RemoteException | DataAccessException e) {
			e.printStackTrace();
			throw new ActionException(e);
		}
	}

	public void setRace(Race race) {
		this.race = race;
	}

}
