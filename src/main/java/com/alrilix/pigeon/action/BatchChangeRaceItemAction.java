/*
 * Asks for a race items value in a dialog and, if the user confirms, writes it to every score in
 * the target list and saves each score.
 */
package com.alrilix.pigeon.action;

import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.dialog.BatchEditRaceItemDialog;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.Score;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class BatchChangeRaceItemAction implements IAction {

	private List<Score> raceScores;
	private Race race;
	
	public BatchChangeRaceItemAction() {
	}
	
	public void perform() throws ActionException {
		Display disp = Display.getDefault();
		// A new Shell that is never opened serves as the dialog's parent and is disposed at the
		// end, whether or not the user confirmed.
		Shell shell = new Shell(disp);
		BatchEditRaceItemDialog dial = new BatchEditRaceItemDialog(shell, SWT.APPLICATION_MODAL | SWT.TITLE);
		dial.setRace(race);
		if (SWT.OK == dial.open()) {
			try {
				for (Score score:raceScores) {
					// The value is read from the dialog once for each score in the list.
					String raceItems = dial.getRaceItems();
					score.setRaceItems(raceItems);
					ServiceFactory.getService().saveScore(score);
				}
			} catch (DataAccessException e) {
				Util.showErrorBox(Messages.getString("LiveRacePane.error_msg.save_failed"), e); //$NON-NLS-1$
				e.printStackTrace();
			}
		}
		shell.dispose();
	}

	public void setTargetScores(List<Score> m_raceScores) {
		raceScores = m_raceScores;
	}

	public void setRace(Race race) {
		this.race = race;
	}
}
