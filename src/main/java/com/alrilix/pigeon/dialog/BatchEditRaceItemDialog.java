package com.alrilix.pigeon.dialog;

import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.entity.Race;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Lets the user tick the race items that a whole list of scores gets at once, in a
 * ChooseRaceItemDialog. setRace must be called before open; after SWT.OK, getRaceItems holds the
 * '0'/'1' string with the character for sequence n at index n-1.
 */
public class BatchEditRaceItemDialog extends Dialog {

	private ChooseRaceItemDialog chooser;
	private String raceItems;

	public BatchEditRaceItemDialog(Shell parent, int style) {
		super(parent, style);
		// Created here so that setRace can reach the chooser before open. The chooser shows this
		// dialog's title.
		chooser = new ChooseRaceItemDialog(parent, style);
		chooser.setText(Messages.getString("BatchEditRaceItemDialog.title"));
	}

	/**
	 * Returns SWT.OK when race items were chosen, SWT.CANCEL when the dialog was closed or the race
	 * has no active race items (an empty string never reaches the scores).
	 */
	public int open() {
		// null when the chooser was closed, empty when the race has no active race items. Both
		// count as cancel.
		raceItems = chooser.open();
		return raceItems == null || raceItems.isEmpty() ? SWT.CANCEL : SWT.OK;
	}

	public void setRace(Race race) {
		chooser.setRace(race);
	}

	public String getRaceItems() {
		return raceItems;
	}
}
