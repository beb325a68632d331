/*
 * Creates a race in the PLANNING phase for the current year. It takes the next race number from
 * the data service, derives a race code from it, and lets the user edit the race in a dialog. On
 * OK it saves the race, then saves a fixed set of race items linked to the race's id, logs the
 * creation and adds the race to the navigator. If no number is available, an ActionException with
 * NO_AVAILABLE_RACE_NO is thrown and no dialog opens. The class also holds a standalone main for
 * printing a generated code and validateCode, a prefix check against stored race codes.
 */
package com.alrilix.pigeon.action;

import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.NavigatorController;
import com.alrilix.pigeon.control.Clock;
import com.alrilix.pigeon.dialog.RaceDialog;
import com.alrilix.pigeon.entity.EntityFactory;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RaceItem;
import com.alrilix.pigeon.entity.RacePhase;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

public class CreateRaceAction implements IAction {

	/**
	 * Message of the ActionException thrown when the service returns no race number.
	 */
	public static final String NO_AVAILABLE_RACE_NO = "no_available_race_no";
	/**
	 * Number of race items saved for each new race; their sequences run from 1 to 100.
	 */
	private static final int MAX_RACE_ITEMS = 100;
	private IDataService service = ServiceFactory.getService();
	private Race race;
	private NavigatorController controller;
	
	public void perform() throws ActionException {
		RaceDialog dial = new RaceDialog(Display.getDefault().getActiveShell(),SWT.APPLICATION_MODAL | SWT.CLOSE);
		dial.setDialogStyle(1);
		//set the phase of the race to PLANNING before editing
		race.setPhase(RacePhase.PLANNING);
		//set annual of the race to the current year
		race.setAnnual(Integer.toString(Clock.getCurrentTime().get(Calendar.YEAR)));
		
		String raceNo = service.getNextRaceNumber();
		String raceCode = Util.createRaceCode(raceNo);
		
		// With a null number the else branch throws; phase and year have already been set on the
		// race object.
		if (raceNo != null) {
			race.setNumber(raceNo);
			race.setRaceCode(raceCode);
			
			dial.setRace(race);
			if(dial.open() == SWT.OK){
				try {
					// save the race
					service.saveRace(race);
					// create team race race items
					for (int i = 0; i < MAX_RACE_ITEMS; i++) {
						RaceItem item = EntityFactory.getNewObject(RaceItem.class);
						item.setRaceId(race.getId());
						item.setSequence(i + 1);
						// Item 1 gets the translated team race name and is active. Every other
						// item is inactive and named "(" + race item text + sequence + ")"; for
						// example, i = 4 gives the race item text followed by 5, inside
						// parentheses.
						if (i == 0) {
							// first line is translated
							item.setName(Messages.getString("text.team.race"));
							item.setActive(true);
						}
						else {
							item.setName("(" + Messages.getString("text.race_item") + (i+1) + ")");
							item.setActive(false);
						}
						
						// Checked after the if/else, so for client country RO it overrides the
						// default name and inactive flag of item 2.
						if (i == 1 && "RO".equals(Context.getClientCountry())) {
							// in Romania the second line can be pre-filled
							item.setName("ECHIPA"); //TODO read from RaceType? 
							item.setActive(true);
						}
						service.saveRaceItem(item);
					}
					
					Util.getLogger().log(Level.INFO,"log.race_creation",new Object[]{race.getNumber(), race.getName(), race.getStart() == null ? "" : String.format("%1$tF %1$tT",race.getStart()), race.getEnd() == null ? "" : String.format("%1$tF %1$tT", race.getEnd())});
					
					controller.addNewRace(race);
				} catch (Exception e) {
					throw new ActionException(e);
				} 
			}
		}else {
			throw new ActionException(NO_AVAILABLE_RACE_NO);
		}

	}
			
	public void setRace(Race race) {
		this.race = race;
	}
	
	public void setNavigatorController(NavigatorController navigatorController) {
		this.controller = navigatorController;
	}
	
	//test function
	public static void main (String[] args) {
		// Builds the library folder from the ALLUSERSPROFILE environment variable and sets
		// jna.library.path to it before the code is generated and printed.
		String usersShare = System.getenv().get("ALLUSERSPROFILE");
		File libPath = new File(usersShare + File.separator + ".pigeon" + File.separator + "lib");
		System.setProperty("jna.library.path", libPath.getAbsolutePath());
		
		String code = Util.createRaceCode("FFFFFFFFFFFFFFFF");
		System.out.println(code);
	}
	
	/**
	 * Returns false when a stored race code longer than 3 characters starts with the same 3
	 * characters as code; for example, "ABC12" against a stored "ABCX" gives false. Races with
	 * null or shorter codes are ignored. code must have at least 3 characters, or substring
	 * throws.
	 */
	private static boolean validateCode(String code) {
		List<Race> races = ServiceFactory.getService().getAllRaces();
		for (Race race : races) {
			if (race.getRaceCode() != null) {
				if (race.getRaceCode().length() > 3) {
					if (race.getRaceCode().substring(0, 3).equals(code.substring(0, 3))) return false;
				}
			}
		}
		return true;
	}
}
