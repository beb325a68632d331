/*
 * Action object holding a race given through setRace; its perform method takes no steps.
 */
package com.alrilix.pigeon.action;

import com.alrilix.pigeon.entity.Race;

public class PublishAssemblyAction implements IAction {
	
	private Race race;

	@Override
	public void perform() throws ActionException {
	}
	
	public void setRace(Race race)
	{
		this.race = race;
	}
	

}
