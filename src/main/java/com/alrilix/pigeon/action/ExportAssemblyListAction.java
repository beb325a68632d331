/*
 * Serializes a race's assembled pigeons to a file: the race object, then the pigeon count as an
 * int, then each pigeon. Callers set the race and file name before perform, and a reader must
 * follow that same order.
 */
package com.alrilix.pigeon.action;

import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RacePhase;
import com.alrilix.pigeon.entity.RacingPigeon;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.List;

public class ExportAssemblyListAction implements IAction {

	private IDataService service = ServiceFactory.getService();
	private Race race;
	private String fileName;

	@Override
	public void perform() throws ActionException {
		
		// Phases are compared by ordinal, and any phase other than assembling returns without
		// writing anything.
		if(!(RacePhase.ASSEMBLING.ordinal() == race.getPhase().ordinal())){	// 赛事不在集鸽阶段
			return;
		}
		
		try{
			List<RacingPigeon> conlletionOfRace = service.getAssemblyRacingPigeons(race.getId());
			// An empty pigeon list also returns early, so no file is created.
			if (conlletionOfRace.size() == 0) {	// 赛事下没有参赛鸽
				return;
			}
	    	File f = new File(fileName);
	    	ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(f));
	    	oos.writeObject(race);
	    	oos.writeInt(conlletionOfRace.size());
	    	for(RacingPigeon racingPigeon:conlletionOfRace){
	    		oos.writeObject(racingPigeon);
	    	}
			oos.flush();
			oos.close();
		} catch (Exception e) {
			// Any failure, including opening or writing the file, is wrapped in ActionException.
			throw new ActionException(e);
		}
	}

	public void setRace(Race race) {
		this.race = race;
	}
	
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
