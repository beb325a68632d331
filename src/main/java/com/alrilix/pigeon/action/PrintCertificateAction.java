package com.alrilix.pigeon.action;

import com.alrilix.pigeon.certificate.PrintCertificationDialog;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RaceItem;
import com.alrilix.pigeon.entity.Score;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;

/**
 * Print Certificate and scoring
 *
 */
public class PrintCertificateAction implements IAction {

	private Race race;
	private IDataService service;
	private RaceItem raceItem;
	private Control context;
	
	public PrintCertificateAction() {
		this.service = ServiceFactory.getService();
	}
	
	@Override
	public void perform() throws ActionException {
	try {
		List<Score> scores = service.getAllGameResultByRaceNumber(race);
		List<Score> subRaceScores = new ArrayList<Score>();
		for(Score s : scores) {
			// Deleted scores are skipped, as are scores with an invalid device or race key
			// mismatch unless errors are overridden.
			if(s.getDeleted()) continue;
			if((s.getValidDevice() == -1 || !s.isRaceKeyMatches()) && !s.getOverrideErrors())
				continue;
			
			if(Util.matchRaceItem(s, raceItem)) 
				subRaceScores.add(s);
		}
		
		//sort by speed
		Util.sortScores(subRaceScores, race);
		
		//get total pigeons		
		long total = service.countTotalPigeonsOfRace(race.getNumber());	
		//get total homed pigeons	
		long totalHomed = total - service.countTotalUnhomedPigeonsOfRace(race.getNumber());				
		race.setTotalPigeons(total);
		race.setTotalHomedPigeons(totalHomed);
		
		// setContext must be called first; its shell owns the dialog.
		PrintCertificationDialog dial = new PrintCertificationDialog(this.context.getShell(), SWT.DIALOG_TRIM | SWT.RESIZE);
		dial.setRace(race);
		dial.setEntries(subRaceScores);
		dial.open();
		}catch(DataAccessException e) {
			e.printStackTrace();
		}
	}
	
	public void setRace(Race race) {
		this.race = race;
	}
	
	
	public void setRaceItem(RaceItem rItme) {
		this.raceItem = rItme;
	}
	
	public void setContext(Control context) {
		this.context = context;
	}
}
