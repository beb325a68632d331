/*
 * Withdraws a race's published pigeon collection. A worker thread asks the service to unpublish it
 * and, only when the answer is "ok", clears the published flag on every racing pigeon, clears the
 * race's collectionPublished flag, saves the race and requests deletion of the collection page
 * from the portal. Progress updates are queued with asyncExec, and the worker always closes the
 * dialog with syncExec, which releases progress.open in perform. perform then throws
 * ActionException if the worker recorded a failure.
 */
package com.alrilix.pigeon.action;

import com.alrilix.pigeon.Config;
import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.dialog.ProgressDialog;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RacingPigeon;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.HttpRequester;
import com.alrilix.pigeon.util.HttpRespons;
import com.alrilix.pigeon.util.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class UnPublishCollectionAction implements IAction {
	Logger log = Logger.getLogger(getClass().getName());
	
	/**
	 * Only its shell is used, as the parent of the progress dialog.
	 */
	private Control context;
	private Race race;
	private IDataService service;
	private ProgressDialog progress;
	/**
	 * Reset at the start of each perform, set by the worker, and read only after progress.open
	 * returns.
	 */
	private boolean failed = false;
	
	public UnPublishCollectionAction(Control context) {
		this.context = context;
	}

	public void setRace(Race race) {
		this.race = race;
	}

	@Override
	public void perform() throws ActionException {
		service = ServiceFactory.getService();
		failed = false;
		progress = new ProgressDialog(context.getShell(), SWT.APPLICATION_MODAL | SWT.ICON_WORKING);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Any other answer, including null, marks the run as failed without changing
					// any pigeon.
					String result = service.unPublishAssembliedPigeons(race);
					if ("ok".equals(result)) { //$NON-NLS-1$
						final List<RacingPigeon> racingPigeons = service.getAssemblyRacingPigeons(race.getId());
						Display.getDefault().asyncExec(new Runnable(){
							@Override
							public void run() {
								if (progress != null) {
									// The range starts at 0 and the message starts at "0 / n", so
									// each saved pigeon advances the bar by one.
									progress.setRange(0, racingPigeons.size());
									progress.setMessage(Messages.getString("UnPublishCollectionAction.publish.text") + "\t" + 0  + " / " + racingPigeons.size()); //$NON-NLS-1$
								}
							}
						});
						
						int index = 0;
						for (RacingPigeon rp : racingPigeons) {
							rp.setPublished(false);
							service.saveRacingPigeon(rp);
							index += 1;
							final int i = index;
							Display.getDefault().asyncExec(new Runnable(){
								@Override
								public void run() {
									if (progress != null) {
										progress.setMessage(Messages.getString("UnPublishCollectionAction.publish.text") + "\t" + i  + " / " + racingPigeons.size()); //$NON-NLS-1$
										progress.setProgress(i);
									}
								}
							});
						}
						
						// Cleared only after every pigeon has been saved as unpublished.
						race.setCollectionPublished(false);
						service.saveRace(race);
						deletePage(race);
					} else {
						failed = true;
					}
				} catch (Exception e) {
					// Catches failures from the service and from deletePage alike; pigeons already
					// saved stay unpublished.
					Util.getErrorLogger().severe(String.format("[%s] Can't publish pigeon collection of race : %s , publish result %s", Context.getClubNumber(), race, e.toString())); //$NON-NLS-1$
					failed = true;
				}

				// Runs on both the success and failure paths, so progress.open in perform always
				// returns.
				Display.getDefault().syncExec(new Runnable(){
					@Override
					public void run() {
						progress.close();
					}
				});
			}
		}).start();
		
		progress.open();		
		if (failed) {
			throw new ActionException();
		}
		
	}

	//delete collecting page from web site
	private void deletePage(Race race) throws IOException {
		// The URL comes from the portal_delggfile_url config property, with a built-in default
		// when it is absent.
		String urlString = Config.getInstance().getProperty("portal_delggfile_url", "http://web.racing-portal.example:8080/delGGFile.jsp"); //$NON-NLS-1$
        Map<String, String> params = new HashMap<String, String>();
        params.put("GP_BH", Context.getClubNumber()); //$NON-NLS-1$
        params.put("BS_BH", race.getNumber()); //$NON-NLS-1$
        HttpRequester requester = new HttpRequester();
        HttpRespons resp = requester.sendGet(urlString, params);
        // The response is only logged and has no effect on the failed flag.
        log.log(Level.INFO, "response for deleting page from server: " + resp.getContent());	 //$NON-NLS-1$
	}
	

}
