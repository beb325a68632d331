/*
 * Opens a modal dialog for importing pigeon timer data into a race, parented to the active shell.
 * The race given through setRace is handed to the dialog before it opens.
 */
package com.alrilix.pigeon.action;

import com.alrilix.pigeon.dialog.ImportPigeonTimerDialog;
import com.alrilix.pigeon.entity.Race;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

public class ImportPigeonTimerAciton implements IAction {

	private Race race;
	@Override
	public void perform() throws ActionException {
		Display display = Display.getDefault();
		ImportPigeonTimerDialog dial = new ImportPigeonTimerDialog(display.getActiveShell(),SWT.TITLE|SWT.APPLICATION_MODAL|SWT.CLOSE);
		
		// The race must be set before open, since the dialog receives it only at this point.
		dial.setRace(race);
		dial.open();
	}
	
	public void setRace(Race race)
	{
		this.race = race;
	}
}
