package com.alrilix.pigeon.action;

import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RacePhase;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.ServiceFactory;

/**
 * Moves a race back to the ASSEMBLING phase and saves it; setRace must be called before perform.
 */
public class Back2CollectingAction implements IAction {

	private Race race;
	
	@Override
	public void perform() throws ActionException {
		try {
			race.setPhase(RacePhase.ASSEMBLING);
			ServiceFactory.getService().saveRace(race);
		}catch(DataAccessException e) {
			throw new ActionException(e);
		}
	}
	
	public void setRace(Race race) {
		this.race = race;
	}
	
}
