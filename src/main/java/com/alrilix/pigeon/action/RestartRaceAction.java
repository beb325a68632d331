/*
 * Lets the user edit a race's start settings in StartRaceDialog. On OK, a background thread
 * rewrites every stored score of that race with the race's name, departure position and departure
 * time. Score processing is paused while this runs. Progress updates are posted with asyncExec.
 * The final message, the controller update and the dialog close use syncExec, so the worker waits
 * for each of them before resuming score processing.
 */
package com.alrilix.pigeon.action;

import com.alrilix.pigeon.Application;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.NavigatorController;
import com.alrilix.pigeon.dialog.ProgressDialog;
import com.alrilix.pigeon.dialog.StartRaceDialog;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.Score;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;

import java.util.List;
import java.util.logging.Level;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class RestartRaceAction implements IAction {
	private IDataService service;
	private Race race;
	private NavigatorController controller;
	private ProgressDialog progress;

	public RestartRaceAction() {
		service = ServiceFactory.getService();
	}

	@Override
	public void perform() throws ActionException {
		Display display = Display.getDefault();
		StartRaceDialog dialog = new StartRaceDialog(display.getActiveShell(),  SWT.APPLICATION_MODAL |SWT.CLOSE);
		dialog.setRace(race);
		dialog.setText(Messages.getString("RestartRaceAction.title"));
		if(SWT.OK == dialog.open()) {
			progress = new ProgressDialog(display.getActiveShell(), SWT.APPLICATION_MODAL | SWT.RESIZE);
			// perform returns as soon as the thread starts; outcomes are reported through message
			// boxes, not through ActionException.
			Thread thread = new Thread(new StartRaceTask());
			thread.start();
		}
	}

	public void setRace(Race race) {
		this.race = race;
	}

	public void setNavigatorController(NavigatorController navigatorController) {
		this.controller = navigatorController;
	}

	class StartRaceTask implements Runnable {
		@Override
		public void run() {
			// Pausing before the scores are read and resuming only at the very end brackets every
			// score write in this task.
			Application.getScoreProcessingService().setPause(true);
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					progress.open();
				}
			});

			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					progress.setMessage(Messages.getString("RestartRaceAction.msg.restart_race"));
				}
			});
			try {
				// results is final so the UI runnables can read its size for the range and for the
				// update interval.
				final List<Score> results = service.getAllGameResultByRaceNumber(race.getNumber());
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						progress.setRange(0, results.size());
					}
				});

				int count = 0;
				for (Score result : results){
					result.setRaceName(race.getName());
					result.setDepartureLongitude(race.getLongitude());
					result.setDepartureLatitude(race.getLatitude());
					result.setDepartureTime(race.getDepartureTime());
					service.saveScore(result);

					count++;
					// count is copied into a final local for each iteration because the runnable
					// runs later on the UI thread.
					final int prog = count;
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							// Above 50 scores, the dialog updates only on multiples of 50: with
							// 120 scores it updates at 50 and 100, and the final 120 is not shown.
							if (results.size() > 50) {
								if (prog % 50 == 0) {
									progress.setMessage(Messages.getString("RestartRaceAction.msg.restart_race") + "\t" + prog);
									progress.setProgress(prog);
								}
							} else {
								progress.setMessage(Messages.getString("RestartRaceAction.msg.restart_race") + "\t" + prog);
								progress.setProgress(prog);
							}
						}
					});
				}

				// totalPigeons becomes the number of scores saved, which equals results.size()
				// when the loop finishes.
				race.setTotalPigeons(count);
				service.saveRace(race);

				race.setTotalPigeons(count);
				Util.getLogger().log(Level.INFO, "log.race_restart", new Object[]{
						race.getNumber(),
						race.getName(),
						race.getStart() == null ? "" : String.format("%1$tF %1$tT", race.getStart()),
						race.getEnd() == null ? "" : String.format("%1$tF %1$tT", race.getEnd()),
						race.getTotalPigeons(),
						race.getDepartureTime() == null ? "" : String.format("%1$tF %1$tT", race.getDepartureTime()),
						race.getLocation(),
						race.getLongitude(),
						race.getLatitude()
					});

				// The worker waits here until the navigator is updated, the confirmation is
				// dismissed and score listeners are informed.
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						controller.updateRace(race);
						Shell shell = new Shell();
						MessageBox m = new MessageBox(shell, SWT.APPLICATION_MODAL | SWT.ICON_INFORMATION | SWT.OK);
						m.setMessage(Messages.getString("message_race_restarted"));
						m.open();
						shell.dispose();
						Application.getScoreProcessingService().informScoreChanged(race);
					}
				});
			} catch (DataAccessException e) {
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						Shell shell = new Shell();
						MessageBox m = new MessageBox(shell, SWT.APPLICATION_MODAL | SWT.ICON_ERROR | SWT.OK);
						m.setMessage(Messages.getString("error_message_failed_to_save_object"));
						m.open();
						shell.dispose();
					}
				});
			}

			// Both the success path and the DataAccessException path reach this close.
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					progress.close();
				}
			});

			Application.getScoreProcessingService().setPause(false);
		}
	}
}
