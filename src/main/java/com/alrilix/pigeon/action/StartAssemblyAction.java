/*
 * Moves a race into the assembling phase after the user confirms. The race is refused when its
 * start-to-end span is under 48 hours. On OK, the navigator advances the race, the phase and
 * collection start time are set, and the race is saved and logged. If saving fails, the navigator
 * step is undone and the error is rethrown.
 */
package com.alrilix.pigeon.action;

import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.NavigatorController;
import com.alrilix.pigeon.control.Clock;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RacePhase;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;

import java.util.logging.Level;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;

public class StartAssemblyAction implements IAction {
	private IDataService service;
	private Race race;
	private NavigatorController controller;

	public StartAssemblyAction() {
		service = ServiceFactory.getService();
	}

	@Override
	public void perform() throws ActionException {
		Display display = Display.getDefault();

		// getStart and getEnd must both be non-null here, although the log call below checks them
		// for null.
		long len = race.getEnd().getTimeInMillis() - race.getStart().getTimeInMillis();
		// 少于48小时,不能启动集鸽单元
		if (len < 2 * 24 * 3600 * 1000) {
			// The threshold is 172,800,000 ms, which fits in an int. For example, a span of 47 h
			// 59 min falls below it and only shows this error box.
			MessageBox mbox = new MessageBox(display.getActiveShell(), SWT.ABORT | SWT.ICON_ERROR);
			mbox.setMessage(String.format(
					Messages.getString("StartAssemblyAction.msg.cannot_start_collect_pigeons"), race.getName(),
					race.getNumber(), race.getStart(), race.getEnd()));
			mbox.open();
		} else {
			MessageBox mbox = new MessageBox(display.getActiveShell(), SWT.APPLICATION_MODAL | SWT.OK | SWT.CANCEL | SWT.ICON_WARNING);
			mbox.setMessage(String.format(
					Messages.getString("StartAssemblyAction.msg.confirm_start_collect_pigeons"), race.getName(),
					race.getNumber(), race.getStart(), race.getEnd()));
			// Choosing Cancel leaves the race and the navigator untouched.
			if (SWT.OK == mbox.open()) {
				try {
					controller.moveRaceForward(race);
					race.setPhase(RacePhase.ASSEMBLING);
					// The stored value is a copy of the current time, not the Calendar object that
					// Clock returns.
					race.setCollectionStarted((java.util.Calendar) Clock.getCurrentTime().clone());
					service.saveRace(race);
					controller.updateRace(race);
					Util.getLogger().log(Level.INFO, "log.collecting_begin", new Object[] {
							race.getNumber(),
							race.getName(),
							race.getStart() == null ? "" : String.format("%1$tF %1$tT", race.getStart()),
							race.getEnd() == null ? "" : String.format("%1$tF %1$tT", race.getEnd())
						});
				} catch (DataAccessException e) {
					// The navigator step taken above is reversed so that the view matches the
					// unsaved race before the error is passed on.
					controller.moveRaceBackward(race);
					controller.updateRace(race);
					throw new ActionException(e);
				}
			}
		}
	}

	public void setRace(Race race) {
		this.race = race;
	}

	public void setNavigatorController(NavigatorController navigatorController) {
		this.controller = navigatorController;
	}

}
