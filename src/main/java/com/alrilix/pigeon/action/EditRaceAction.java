/*
 * Opens a modal race dialog on the given race and, when the user confirms, saves the race and
 * selects it in the navigator. It then adds or removes series scores when the series flag changed,
 * and logs the values from before and after. setRace and setNavigatorController must both be
 * called before perform.
 */
package com.alrilix.pigeon.action;

import com.alrilix.pigeon.NavigatorController;
import com.alrilix.pigeon.dialog.RaceDialog;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;

import java.util.logging.Level;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

public class EditRaceAction implements IAction {

	private IDataService service = ServiceFactory.getService();
	private Race race;
	private NavigatorController controller;
	
	@Override
	public void perform() throws ActionException {
		Display display = Display.getDefault();
		RaceDialog dial = new RaceDialog(display.getActiveShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
		dial.setDialogStyle(SWT.NULL);
		try {
			// The clone keeps the values from before the dialog, because the same race object is
			// handed to the dialog and then saved; the series comparison and the log below read
			// the old values from it.
			Race old = (Race) race.clone();
			dial.setRace(race);
			if(dial.open() == SWT.OK) {
				service.saveRace(race);
				controller.selectRace(race);
				//check if changed to series.
				if (old.getSeries() != race.getSeries()) {
					// If the flag went from on to off, the race's series scores are removed; if it
					// went from off to on, they are added.
					if (old.getSeries()) {
						service.removePigeionSeriesGameScore(race);
					} else {
						service.addPigoenSeriesGameScore(race);
					}
				}
				// The message takes eight arguments: the old number, name, start and end, then the
				// new ones. Times are written as date then time (%tF %tT), and a null time becomes
				// an empty string.
				Util.getLogger().log(
						Level.INFO,
						"log.race_change",
						new Object[] {
								old.getNumber(),
								old.getName(),
								(old.getStart() == null ? "" : String.format(
										"%1$tF %1$tT", old.getStart())),
								(old.getEnd() == null ? "" : String.format(
										"%1$tF %1$tT", old.getEnd())),
								race.getNumber(),
								race.getName(),
								(race.getStart() == null ? "" : String.format(
										"%1$tF %1$tT", race.getStart())),
								(race.getEnd() == null ? "" : String.format(
										"%1$tF %1$tT", race.getEnd())) });
			}
		} catch (Exception e) {
			// Any failure, including a failed clone or save, reaches the caller as
			// ActionException.
			throw new ActionException(e);
		}
	}
	public void setRace(Race race) {
		this.race = race;
	}
	public void setNavigatorController(NavigatorController navigatorController) {
		this.controller = navigatorController;
		
	}
}
