/*
 * Prints certificates for one race item. The MasKPrint dialog first collects the text to print and
 * the chosen ranks. The race's scores that match raceItem are then sorted with the race's
 * comparator, logged to the console, and passed with those inputs to JFontChooser.
 * DataAccessException and any failure in the printing step are printed and swallowed, so perform
 * does not throw them.
 */
package com.alrilix.pigeon.action;

import com.alrilix.pigeon.MasKPrint;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RaceItem;
import com.alrilix.pigeon.entity.Score;
import com.alrilix.pigeon.mtprint.JFontChooser;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JFrame;

/**
 * 打印证书
 *
 */
public class PrintCertificateAciton implements IAction {
	private Race race;
	private IDataService service = ServiceFactory.getService();
	private RaceItem raceItem;

	public void perform() throws ActionException {
		//读取提示信息
		MasKPrint mp = new MasKPrint(new JFrame(), true);
		mp.showDialog();
		String input = mp.getInputString();
		// Ranks are 1-based and are turned into list indexes with pages[y]-1; for example rank 3
		// reads index 2.
		int[]pages = mp.getPages();	
		
		try {
			List<Score> scores = service.getAllGameResultByRaceNumber(race.getNumber());
			List<Score> subRaceScores = new ArrayList<Score>();
			for (Score s : scores) {
				if (Util.matchRaceItem(s, raceItem)) {
					subRaceScores.add(s);
				}
			}
			Collections.sort(subRaceScores, Util.getScoreComparator(race));
			
			int x = 0;
			for (Score score : subRaceScores) {
				// Scores whose speed is exactly -999.0 are left out of this log only; they stay in
				// the list given to the chooser.
				if(score.getSpeed() == -999.0){
					continue;
				}
				System.out.printf("%s\t%s\t%s\n", score.getRingNumber(), score.getMemberName(), score.getSpeed());
				System.out.printf("%s\t%s\t%s\t%s\n", x, subRaceScores.get(x).getRingNumber(), subRaceScores.get(x).getMemberName(), subRaceScores.get(x).getSpeed());
				x += 1;
			}

	
			System.out.println("===============================");
			
			int y =0;
			// A rank outside the list raises an exception that is caught below, and in that case
			// the chooser is never shown.
			try{
				for(; y< pages.length; y++){
					System.out.println("名次：" + pages[y]);
	
					System.out.printf("%s\t%s\t%s\t%s\n", y, subRaceScores.get(pages[y]-1).getRingNumber(), 
							subRaceScores.get(pages[y]-1).getMemberName(), 
							subRaceScores.get(pages[y]-1).getSpeed());				
				}
	
				JFontChooser chooser = new JFontChooser(input, pages, subRaceScores);
				chooser.showDialog(null, 500, 200);
			}catch(Exception ex){
				ex.printStackTrace();
			}
				
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param race
	 *            the race to set
	 */
	public void setRace(Race race) {
		this.race = race;
	}

	/**
	 * @param rItme
	 *            the raceItem to set
	 */
	public void setRaceItem(RaceItem rItme) {
		this.raceItem = rItme;
	}

}
