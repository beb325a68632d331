/*
 * Runs a background loop that, every five minutes, asks the data service for live and assembling
 * races, offers to close any race whose end time has passed, and checks the license due date. Each
 * closing goes through a modal OK/Cancel box run on the SWT display thread with syncExec, so the
 * loop blocks until the user answers. On OK the race is removed from the navigator, marked
 * FINISHED, its locked pigeons are released, and it is saved and re-added as a finished race. The
 * stop flag, set by stopRaceMonitorThread, ends the loop at its next check.
 */
package com.alrilix.pigeon;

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
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * This class represents a thread to monitor the race state
 * 
 */
public class RaceMonitorThread extends Thread {

	private Logger log = Logger.getLogger(this.getClass().getName());

	/**
	 * Read once per pass at the top of the loop, so a stop request takes effect only after the
	 * current checks and sleep have finished.
	 */
	private boolean stop = false;

	private IDataService service;

	/**
	 * Read by both closing methods, which return at once while it is true; a race skipped this way
	 * is offered again on a later pass, since it still matches the expiry test.
	 */
	private boolean isShowned = false;

	/**
	 * Keeps the near-expiry warning to at most one display for the life of this thread.
	 */
	private boolean isLicenseOverTimePromptShown = false;

	public RaceMonitorThread(String name) {
		super(name);

		service = ServiceFactory.getService();
	}

	@Override
	public void run() {
		while (!stop) {
			// update live races
			List<Race> liveRaces = service.getLiveRaces();
			checkLiveRaces(liveRaces);

			// check assembling races
			List<Race> assemblingRaces = service.getAssemblingRaces();
			checkAssemblyRaces(assemblingRaces);

			checkAuth();

			// sleep 5 mins.
			try {
				// 60 * 5 * 1000 = 300,000 ms, i.e. five minutes between passes; an interrupt is
				// only logged and the loop goes on.
				Thread.sleep(60 * 5 * 1000);
			} catch (InterruptedException e) {
				log.severe(e.getMessage());
			}
		}
	}

	/**
	 * Does nothing unless Clock reports an adjusted clock. A due date already past shows an error
	 * and exits the application on the display thread; otherwise a warning is shown once if less
	 * than a week remains.
	 */
	private void checkAuth() {
		final Calendar dueDate = Context.getAuthDueDate();

		// if system clock are correctable
		if (Clock.isAdjusted()) {
			if (dueDate.before(Clock.getCurrentTime())) {
				Display.getDefault().syncExec(new Runnable() {

					@Override
					public void run() {
						Util.showErrorBox(Messages.getString("RaceMonitorThread.checkAuth.msg.auth_over_time"), null); //$NON-NLS-1$
						Application.exit();
					}

				});
			} else {
				// Milliseconds until the due date; the week limit is 7 * 24 * 60 * 60 * 1000 =
				// 604,800,000 ms, and the 7L literal keeps that product in long arithmetic.
				final long validTimesLeft = dueDate.getTimeInMillis() - Clock.getCurrentTime().getTimeInMillis();
				// warn once when less than a week is left
				if ((validTimesLeft < 7L * 24 * 60 * 60 * 1000) && !isLicenseOverTimePromptShown) {
					Display.getDefault().syncExec(new Runnable() {

						@Override
						public void run() {
							// Days are truncated by integer division: 3.5 days left (302,400,000
							// ms) shows as 3.
							Util.showWarningBox(String.format(Messages.getString("RaceMonitorThread.checkAuth.msg.auth_closing_over_time"), //$NON-NLS-1$
									(int) (validTimesLeft / 1000 / 60 / 60 / 24)));
						}

					});
					isLicenseOverTimePromptShown = true;
				}
			}
		}
	}

	private void checkAssemblyRaces(List<Race> assemblingRaces) {
		for (Race race : assemblingRaces) {
			// A race counts as expired as soon as the current time is past its end time; live
			// races use the same test.
			if (Calendar.getInstance().after(race.getEnd())) {
				cancelAssemblingRace(race);
			}
		}
	}

	private void cancelAssemblingRace(final Race race) {
		// if a race dialog is already shown, ignore.
		if (isShowned) {
			return;
		}

		final Display display = Display.getDefault();
		display.syncExec(new Runnable() {

			@Override
			public void run() {
				Shell shell = new Shell(display);
				int style = SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL | SWT.APPLICATION_MODAL;
				final MessageBox m = new MessageBox(shell, style);
				m.setMessage(String.format(Messages.getString("RaceMonitorThread.msg.confirm_cancel_race"), race.getName(), race.getNumber())); //$NON-NLS-1$

				// Raised just before open() blocks and cleared after dispose, so the guard at the
				// top of the method covers the whole time the box is open.
				isShowned = true;
				if (SWT.OK == m.open()) {
					try {
						// race to be cancelled
						Application.getNavigatorController().removeRace(race);
						race.setPhase(RacePhase.FINISHED);

						// unlock the pigeons which are locked by the race
						List<RacingPigeon> racingPigeons = service.getAssemblyRacingPigeons(race.getId());
						for (RacingPigeon rp : racingPigeons) {
							Pigeon p = service.getPigeon(rp.getPigeonId());
							// Only pigeons whose lock equals this race's number are unlocked, so
							// pigeons locked by another race stay locked; pigeons not found are
							// skipped.
							if ((p != null) && race.getNumber().equals(p.getLock())) {
								service.unlockPigeon(p);
							}
						}

						// save race
						service.saveRace(race);

						Application.getNavigatorController().addFinishedRace(race);
					} catch (DataAccessException e) {
						log.severe("update race failed: " + e.getMessage()); //$NON-NLS-1$
					}
				}

				// Runs whether the user confirmed, cancelled, or a data access step threw.
				shell.dispose();

				isShowned = false;
			}
		});
	}

	private void checkLiveRaces(List<Race> liveRaces) {
		for (Race race : liveRaces) {
			if (Calendar.getInstance().after(race.getEnd())) {
				terminateLiveRace(race);
			}
		}
	}

	/**
	 * Follows the same confirm-and-finish flow as cancelAssemblingRace and also adds series scores
	 * for series races. Removal from the navigator and the phase change come before the try, so
	 * they stand even if a later data step throws.
	 */
	private void terminateLiveRace(final Race race) {
		// if a race dialog is already shown, ignore.
		if (isShowned) {
			return;
		}

		final Display display = Display.getDefault();
		display.syncExec(new Runnable() {

			@Override
			public void run() {
				Shell shell = new Shell(display);
				int style = SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL | SWT.APPLICATION_MODAL;
				final MessageBox m = new MessageBox(shell, style);
				m.setMessage(String.format(Messages.getString("RaceMonitorThread.confirm.terminate.race"), race.getName(), race.getNumber())); //$NON-NLS-1$

				if (SWT.OK == m.open()) {
					// race to be terminated.
					Application.getNavigatorController().removeRace(race);
					race.setPhase(RacePhase.FINISHED);

					try {
						// unlock the pigeons which are locked by the race
						List<RacingPigeon> racingPigeons = service.getAssemblyRacingPigeons(race.getId());
						for (RacingPigeon rp : racingPigeons) {
							Pigeon p = service.getPigeon(rp.getPigeonId());
							if ((p != null) && race.getNumber().equals(p.getLock())) {
								service.unlockPigeon(p);
							}
						}

						// save race
						service.saveRace(race);

						// update series game score
						if (race.getSeries()) {
							service.addPigoenSeriesGameScore(race);
						}

						Display.getDefault().syncExec(new Runnable() {

							@Override
							public void run() {
								Application.getNavigatorController().addFinishedRace(race);
							}

						});
					} catch (DataAccessException e) {
						log.severe("update race failed: " + e.getMessage()); //$NON-NLS-1$
					}
				}
			}
		});
	}

	/**
	 * stop race monitor thread gracefully.
	 */
	public void stopRaceMonitorThread() {
		// Only sets the flag; a thread in the middle of its five-minute sleep finishes that wait
		// before the loop ends.
		stop = true;
	}

}
