/*
 * Runs the official release of a race once the user confirms it in a start dialog. A worker thread
 * loads the race's collected racing pigeons, locks each one, and refreshes or creates its score
 * row with the race's departure position and time, saving both and reporting each step to a modal
 * progress dialog. Back on the UI thread it moves the race forward in the navigator, marks it LIVE
 * and collected, clears the collection race in Context and saves it, restoring the old phase if
 * the save fails. The calling thread waits in the progress dialog until the worker closes it, then
 * creates the online publishing race only for a LIVE race. setRace and setNavigatorController must
 * be called before perform.
 */
package com.alrilix.pigeon.action;

import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.NavigatorController;
import com.alrilix.pigeon.dialog.ProgressDialog;
import com.alrilix.pigeon.dialog.StartRaceDialog;
import com.alrilix.pigeon.entity.EntityFactory;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RacePhase;
import com.alrilix.pigeon.entity.RacingPigeon;
import com.alrilix.pigeon.entity.Score;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;

import java.util.Calendar;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Action to release race. After user put pigeons to basket and activate clocks, user will
 * ask to start race. This making database changes to start race in official way.
 * 
 */
public class StartRaceAction implements IAction {

	private static Logger log = Logger.getLogger(StartRaceAction.class.getName());
	
	private IDataService service = ServiceFactory.getService();
	private Race race;
	private NavigatorController controller;
	/**
	 * Created on the calling thread, then updated and closed by the worker through syncExec, so
	 * both threads share this one dialog.
	 */
	private ProgressDialog progress;
	
	@Override
	public void perform() throws ActionException {
		final Display display = Display.getDefault();
		StartRaceDialog dialog = new StartRaceDialog(display.getActiveShell(), SWT.APPLICATION_MODAL
				| SWT.CLOSE);
		dialog.setRace(race);
		dialog.setText(Messages.getString("StartRaceAction.title")); //$NON-NLS-1$
		int answer = dialog.open();
		if(SWT.OK == answer) {
			// A dedicated Shell parents the progress dialog, and the worker disposes of it on both
			// its success and failure paths.
			final Shell shell = new Shell(display);
			progress = new ProgressDialog(shell, SWT.APPLICATION_MODAL | SWT.ICON_WORKING);
			new Thread(new Runnable() {
				@Override
				public void run() {
					//Loading all racing pigeons of current race
					try {
						// If this load throws, control jumps straight to the outer catch and the
						// race itself is never changed.
						final List<RacingPigeon> collection = service.getAssemblyRacingPigeons(race.getId());
						display.syncExec(new Runnable() {
							@Override
							public void run() {
								// The range is one larger than the count: with 20 pigeons it spans
								// 1 to 21, and progress is then set to 1, 2, ... 20 as each pigeon
								// is saved.
								progress.setRange(1, collection.size() + 1);
							}
						});
						//Process row by row
						int index = 0;
						for (RacingPigeon rp : collection) {
							// The lock is only set in memory here and becomes persistent through
							// saveRacingPigeon below.
							rp.setLocked(true);
							// An existing score keeps every field except the three departure
							// values, which are overwritten with the race's current ones; only
							// pigeons without a score get a full new row from createScore.
							Score result = service.getScore(rp.getRaceNumber(), rp.getRaceRingNumber());
							if (result != null) { //Record already exists
								result.setDepartureLongitude(race.getLongitude());
								result.setDepartureLatitude(race.getLatitude());
								result.setDepartureTime(race.getDepartureTime());
							} else {
								result = createScore(rp);
								log.log(Level.FINEST, "Row score created. race: {0} {1} = {2}", //$NON-NLS-1$
										new Object[]{rp.getRaceNumber(), rp.getRingNumber(), rp.getRaceRingNumber()});
							}
							//Save
							service.saveScore(result);
							service.saveRacingPigeon(rp);
							index ++;
							// A final copy is needed because the anonymous Runnable cannot capture
							// the changing counter.
							final int prog = index;
							display.syncExec(new Runnable() {
								@Override
								public void run() {
									progress.setMessage(Messages.getString("StartRaceAction.msg.prepare_home") + "\t" + prog + " / " + collection.size()); //$NON-NLS-1$ //$NON-NLS-2$
									progress.setProgress(prog);
								}
							});
						}
						// Any exception inside the loop leaves this method, so when this line runs
						// index equals the number of pigeons loaded.
						race.setTotalPigeons(index);
						display.syncExec(new Runnable() {
							@Override
							public void run() {
								// The phase is captured before any change so the catch below can
								// put it back.
								RacePhase phase = race.getPhase();
								try {
									// The navigator is moved before the database save, which is
									// why the catch must call moveRaceBackward if saving fails.
									controller.moveRaceForward(race);
									race.setPhase(RacePhase.LIVE);
									race.setCollected(true);
									Context.setCollectionRace(null);
									service.saveRace(race);
									controller.updateRace(race);
									// Each timestamp is formatted as year-month-day plus
									// hour:minute:second, and a null timestamp is logged as an
									// empty string.
									Util.getLogger().log(Level.INFO, "log.race_release", new Object[]{race.getNumber(), //$NON-NLS-1$
										race.getName(), race.getStart() == null ? "" : String.format("%1$tF %1$tT", race.getStart()), //$NON-NLS-1$ //$NON-NLS-2$
										race.getEnd() == null ? "" : String.format("%1$tF %1$tT", race.getEnd()), //$NON-NLS-1$ //$NON-NLS-2$
										race.getTotalPigeons(), race.getDepartureTime() == null ? "" : String.format("%1$tF %1$tT", race.getDepartureTime()), //$NON-NLS-1$ //$NON-NLS-2$
										race.getLocation(), race.getLongitude(), race.getLatitude()});
								} catch (DataAccessException e) {
									// Rolls back the navigator move and the phase, so the phase
									// check after progress.open sees a race that is not LIVE and
									// skips publishing.
									controller.moveRaceBackward(race);
									race.setPhase(phase);
									controller.updateRace(race);
									log.log(Level.WARNING, "Saving released race failed", e); //$NON-NLS-1$
									Util.showErrorBox(Messages.getString("StartRaceAction.error.fail_to_start_race"), e);//$NON-NLS-1$
								}
							}
						});
						// Closing the dialog lets progress.open return on the calling thread.
						display.syncExec(new Runnable() {
							@Override
							public void run() {
								progress.close();
								shell.dispose();
							} 
						});
					} catch(final DataAccessException e) {
						//Invalid data
						log.warning("Create Game Result Complete with error, not all collecting copied"); //$NON-NLS-1$
						// Pigeons and scores saved before the failing call stay saved; the race
						// phase is untouched, so no publishing follows.
						display.syncExec(new Runnable() {
							@Override
							public void run() {
								progress.close();
								shell.dispose();
								Util.showErrorBox(Messages.getString("StartRaceAction.error.fail_to_start_race"), e);//$NON-NLS-1$
							}
						});
						e.printStackTrace();
					}
				}
			}, "Race Release Thread").start(); //$NON-NLS-1$
			// open() blocks until the worker closes the dialog, so publishing below starts only
			// after the release loop ends, and only when the race was released.
			progress.open();
			// The phase is LIVE here only if saveRace succeeded, because the catch above restores
			// the previous phase on failure.
			if (!RacePhase.LIVE.equals(race.getPhase())) {
				return;
			}
			//create race for online publishing
			try {
				// A publishing failure is reported on its own; the race stays released.
				ServiceFactory.getService().createRaceForPublish(race);
				display.syncExec(new Runnable() {
					@Override
					public void run() {
						Util.showInfomationBox(Messages.getString("StartRaceAction.msg.create_publish_race_success")); //$NON-NLS-1$
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				display.syncExec(new Runnable() {
					@Override
					public void run() {
						Util.showErrorBox(Messages.getString("StartRaceAction.msg.create_publish_race_failure"), e); //$NON-NLS-1$
					}
				});
			}
		}
	}

	/**
	 * Builds a new score row for the given racing pigeon using the departure data of the race.
	 */
	private Score createScore(RacingPigeon rp) {
		// The initial home time is millisecond 0 of the epoch, not the current time.
		Calendar homeTime = Calendar.getInstance();
		homeTime.setTimeInMillis(0);
		
		Score result = (Score) EntityFactory.getNewObject(Score.class);
		result.setPigeonId(rp.getPigeonId());
		result.setColor(rp.getColor());
		result.setCollectingId(rp.getId());
		result.setChipRingNumber(rp.getRaceRingNumber());
		result.setDepartureLatitude(race.getLatitude());
		result.setDepartureLongitude(race.getLongitude());
		result.setDepartureTime(race.getDepartureTime());
		result.setGender(rp.getGender());
		result.setIris(rp.getIris());
		result.setHomeTime(homeTime);
		result.setPublished(false);
		//Registered?
		Member m = service.getMemberByNumber(rp.getOwnerNumber());
		result.setRegisterPhone(m == null ? "" : m.getRegisterPhone()); //$NON-NLS-1$
		if(m == null) {
			result.setHomeLatitude(rp.getHomeLatitude());
			result.setHomeLongitude(rp.getHomeLongitude());
			result.setTimeAdjustment(rp.getTimeAdjustment());
		} else {
			result.setHomeLatitude(m.getLatitude());
			result.setHomeLongitude(m.getLongitude());
			result.setTimeAdjustment(m.getTimeAdjustment());
		}
		result.setMemberNumber(rp.getOwnerNumber());
		result.setMemberName(rp.getOwnerName());
		result.setRaceNumber(race.getNumber());
		result.setRaceName(race.getName());
		result.setRingNumber(rp.getRingNumber());
		// A null or empty value on the racing pigeon is replaced by a fixed default string.
		if(rp.getRaceItems() != null && !"".equals(rp.getRaceItems())){
			result.setRaceItems(rp.getRaceItems());
		} else {
			result.setRaceItems("1000000000000000"); //$NON-NLS-1$
		}
		result.setAssemblyTimeKey(rp.getRaceCode());
		return result;
	}
	
	/**
	 * Read by the worker thread and by createScore, so it must be set before perform runs.
	 */
	public void setRace(Race race) {
		this.race = race;
	}

	public void setNavigatorController(NavigatorController navigatorController) {
		this.controller = navigatorController;
	}
}
