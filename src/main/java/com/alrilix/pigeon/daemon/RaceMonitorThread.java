package com.alrilix.pigeon.daemon;

import com.alrilix.pigeon.Application;
import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.action.ActionException;
import com.alrilix.pigeon.action.ActionFactory;
import com.alrilix.pigeon.action.IAction;
import com.alrilix.pigeon.control.Clock;
import com.alrilix.pigeon.entity.Pigeon;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RacePhase;
import com.alrilix.pigeon.entity.RacingPigeon;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;

import java.util.Calendar;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Polls every ten minutes for expired live and assembling races and for the authorisation due
 * date, posting dialogs to the display thread.
 */
public class RaceMonitorThread extends Thread {

	private boolean stop = false;
	private IDataService service = ServiceFactory.getService();

	// This is a flag to indicate if the message has been shown.
	private boolean isShown;
	private boolean isLicenseOverTimePromptShown = false;

	public RaceMonitorThread(String name) {
		super(name);
	}

	@Override
	public void run() {
		// The stop flag is not volatile, so the interrupt from stopRaceMonitorThread is what
		// reliably wakes the sleep.
		while (!stop) {
			List<Race> liveRaces = service.getLiveRaces();
			checkLiveRaces(liveRaces);

			List<Race> assemblingRaces = service.getAssemblingRaces();
			checkAssemblyRaces(assemblingRaces);

			checkAuth();

			try {
				// Ten minutes, 600000 ms; an interrupt ends the sleep early and the loop rechecks
				// stop.
				Thread.sleep(10 * 60 * 1000);
			} catch (InterruptedException e) {
			}
		}
	}

	private void checkAuth() {
		Calendar dueDate = Context.getAuthDueDate();
		// Checked only once the clock is adjusted, so an unsynchronised local time cannot expire
		// the authorisation.
		if (dueDate != null && Clock.isAdjusted()) {
			if (dueDate.before(Clock.getCurrentTime())) {
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						Util.showErrorBox(
								Messages.getString("RaceMonitorThread.checkAuth.msg.auth_over_time"), null); //$NON-NLS-1$
						// Exit runs after the error box closes, inside syncExec, so the user sees
						// the reason first.
						Application.exit();
					}
				});
			} else {
				final long validTimesLeft = dueDate.getTimeInMillis()
						- Clock.getCurrentTime().getTimeInMillis();
				// 604800000 ms fits in int arithmetic before widening, since it is below
				// Integer.MAX_VALUE.
				final long oneWeekTime = 7 * 24 * 60 * 60 * 1000;
				// Warned at most once per thread lifetime, tracked by
				// isLicenseOverTimePromptShown.
				if (validTimesLeft < oneWeekTime	&& !isLicenseOverTimePromptShown) {

					Display.getDefault().syncExec(new Runnable() {
						@Override
						public void run() {
							Util.showWarningBox(String.format(
									Messages.getString("RaceMonitorThread.checkAuth.msg.auth_closing_over_time"), //$NON-NLS-1$
									(int) (validTimesLeft / 1000 / 60 / 60 / 24)));
						}
					});
					isLicenseOverTimePromptShown = true;
				}
			}
		}
	}

	/**
	 * Check for a list of assembling races, for each race, if current datetime
	 * is after race end datetime, a dialog will be popup to request user
	 * confirm that the race should be canceled.
	 * 
	 * @param assemblingRaces
	 */
	private void checkAssemblyRaces(List<Race> assemblingRaces) {
		for (Race race : assemblingRaces) {
			if (Calendar.getInstance().after(race.getEnd())) {
				cancelAssemblingRace(race);
			}
		}
	}

	private void cancelAssemblingRace(final Race race) {
		// Skips when a dialog is already flagged as open, so only one cancel prompt shows at a
		// time.
		if (!isShown) {
			Display display = Display.getDefault();
			display.syncExec(new Runnable() {
				@Override
				public void run() {

					Shell shell = new Shell(display);
					MessageBox m = new MessageBox(shell, SWT.OK | SWT.CANCEL
							| SWT.ICON_QUESTION | SWT.APPLICATION_MODAL);

					m.setMessage(String
						.format(
							Messages.getString("RaceMonitorThread.msg.confirm_cancel_race"),
							race.getName(), race.getNumber()));
					// Set before open blocks, so the monitor thread does not queue another prompt
					// meanwhile.
					isShown = true;
					if (SWT.OK == m.open()) {
						try {
							// remove from navigator tree
							Application.getNavigatorController().removeRace(race);

							race.setPhase(RacePhase.FINISHED);

							// unlock the pigeons
							List<RacingPigeon> racingPigeons = service
									.getAssemblyRacingPigeons(race.getId());
							for (RacingPigeon rp : racingPigeons) {
								Pigeon p = service.getPigeon(rp
										.getPigeonId());
								// Only pigeons whose lock equals this race number are unlocked;
								// pigeons locked by another race stay locked.
								if (p != null	&& race.getNumber().equals(p.getLock())) {
									service.unlockPigeon(p);
									Util.getErrorLogger().log(Level.INFO,
											"pigeons of race {0} unlocked", p.getRingNumber());
								}
							}

							// The race is saved as finished only after the unlocks; a
							// DataAccessException skips re-adding it to the tree.
							service.saveRace(race);

							// add to navigator tree as finished race
							Application.getNavigatorController().addFinishedRace(race);

						} catch (DataAccessException e) {
							Util.getErrorLogger().log(Level.SEVERE, e.toString(), e);
						}
					}
					shell.dispose();
					isShown = false;
				}
			});
		}
	}

	/**
	 * This method checks the live races to see if anyone should be terminated.
	 * If the race end time is before current time, the terminate race
	 * action will be invoked to terminate the race.
	 * 
	 * @param liveRaces
	 */
	private void checkLiveRaces(List<Race> liveRaces) {
		for (Race race : liveRaces) {
			// asyncExec returns at once, so the same race can be queued again on the next pass if
			// the action has not run yet.
			if (!isShown && Calendar.getInstance().after(race.getEnd())) {
				final IAction action = ActionFactory
						.getTerminateRaceAction(race, Application
								.getNavigatorController());
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						// Flagged while the action runs; only a failed terminate leaves it set.
						isShown = true;
						try {
							action.perform();
							isShown = false;
						} catch (ActionException e) {
							Shell shell = new Shell();
							MessageBox m = new MessageBox(shell, SWT.OK
									| SWT.ICON_ERROR);
							m.setMessage(Messages
							.getString("error_message_failed_to_terminate_race"));
							m.open();
							shell.dispose();
						}
					}
				});
			}
		}
	}

	public void stopRaceMonitorThread() {
		this.stop = true;
		this.interrupt();
	}

}
