/*
 * Polls the data service for live races on a background thread and fires a property-change event
 * for a race whenever its count of unhomed pigeons changes. After a 7-second start delay, each
 * pass compares every live race's current count with the count saved on the previous pass, then
 * sleeps 10 seconds. terminate sets the stop flag and interrupts the sleep, so the loop ends at
 * its next check.
 */
package com.alrilix.pigeon.daemon;

import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class LiveRaceMonitoringService extends Thread{
	Logger log = Logger.getLogger(getClass().getName());

	public static final String PROP_GAME_RESULT_ADDED = "game_result_changeed";

	private PropertyChangeSupport changes = new PropertyChangeSupport(this);

	IDataService service = ServiceFactory.getService();

	private boolean stop;

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		this.changes.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		this.changes.removePropertyChangeListener(listener);
	}

	public void terminate() {
		this.stop = true;
		interrupt();
	}

	@Override
	public void run() {
		// Holds the last count per race id. A race's first sighting is only recorded, so its first
		// event can come no sooner than the second pass.
		Map<String, Long> liveRaceTotalUnhomedPigeons = new HashMap<String, Long>();
		try {
			Thread.sleep(7000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		long total = 0;
		while (!this.stop) {
			try {
				List<Race> liveRaces = service.getLiveRaces(); 
				for (Race liveRace : liveRaces) {
					// The count is fetched by race number, while the map below is keyed by race
					// id.
					total = service.countTotalUnhomedPigeonsOfRace(liveRace.getNumber());
					
					Long totalUnhomed = liveRaceTotalUnhomedPigeons.get(liveRace.getId());
					// only fire event when unhomed pigeon count is not equal to that of last time 
					if (totalUnhomed != null && totalUnhomed != total) {
						informScoreChanged(liveRace);
					}
					liveRaceTotalUnhomedPigeons.put(liveRace.getId(), total);
				}
			} catch (DataAccessException e) {
				e.printStackTrace();
			}
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				log.info("LiveRaceMonitoringService interupted");
			}
		}
	}

	public void informScoreChanged(Race race) {
		// Because the old value is null, PropertyChangeSupport delivers the event to the listeners
		// on every call.
		this.changes
			.firePropertyChange("game_result_changeed", null, race);
	}

}
