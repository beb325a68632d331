/*
 * Uploads a race's collected pigeons to the data service in batches of 50 while a modal progress
 * dialog is shown. perform starts a worker thread and then opens the dialog. The worker shares
 * racingPigeons, batch, failed and progress with the runnables it posts to the UI thread. Once
 * every batch returns "ok", the race is marked collection-published, saved, and a page-generation
 * request is sent to the portal. perform throws if failed is set when progress.open() returns.
 */
package com.alrilix.pigeon.action;

import com.alrilix.pigeon.Config;
import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.dialog.ProgressDialog;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RacingPigeon;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.HttpRequester;
import com.alrilix.pigeon.util.HttpRespons;
import com.alrilix.pigeon.util.Util;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class PublishCollectionAction implements IAction {
	Logger log = Logger.getLogger(getClass().getName());

	final static int BATCH_SIZE = 50;
	
	private Control context;

	private Race race;

	private ProgressDialog progress;

	private IDataService service;

	private int batch = 0;
	
	/**
	 * The list starts empty, so a failed load leaves its size at 0 and the batch loop runs zero
	 * times.
	 */
	List<RacingPigeon> racingPigeons = Collections.emptyList();
	
	boolean failed = false;
	
	public PublishCollectionAction(Control context) {
		this.context = context;
	}

	public void setRace(Race race) {
		this.race = race;
	}

	@Override
	public void perform() throws ActionException {
		service = ServiceFactory.getService();
		
		progress = new ProgressDialog(context.getShell(), SWT.APPLICATION_MODAL | SWT.RESIZE);

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					racingPigeons = service.getAssemblyRacingPigeons(race.getId());
				} catch (DataAccessException e2) {
					Util.getErrorLogger().severe("failed to retrive pigeon collection");
					// Setting failed here also skips the publish-complete step below, because the
					// loop has no batches to run.
					failed = true;
				}
				
				// batch is the size divided by 50, rounded up: 120 pigeons give mod 20 and 3
				// batches; 100 pigeons give mod 0 and 2 batches.
				final int mod = racingPigeons.size() % BATCH_SIZE;
				if (mod == 0) {
					batch = racingPigeons.size()/BATCH_SIZE;
				} else {
					batch = racingPigeons.size()/BATCH_SIZE + 1;
				}
				
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						if (progress != null) {
							progress.setRange(0, batch);
							progress.setMessage(new StringBuilder().append(
										Messages.getString("PublishCollectionAction.publish.text")).append("\t").append(0).append(" / ").append(racingPigeons.size()).toString());
						}
					}
				});
				
				for (int prog = 0; prog < batch; prog++) {
					try {
						// The last partial batch ends at prog*50 + mod. With 120 pigeons, prog 2
						// takes subList(100, 120). When mod is 0, (prog+1)*50 never exceeds the
						// size.
						List<RacingPigeon> tmp = racingPigeons.subList(prog*BATCH_SIZE, (prog+1)*BATCH_SIZE > racingPigeons.size() ? prog*BATCH_SIZE + mod : (prog+1)*BATCH_SIZE);
						String result = service.publishAssembliedPigeons(race, tmp);
						// Only the exact reply "ok" counts as success; each pigeon in the batch is
						// then flagged as published and saved one at a time.
						if ("ok".equals(result)) {
							for (RacingPigeon rp : tmp) {
								rp.setPublished(true);
								service.saveRacingPigeon(rp);
							}
							// prog is copied into a final local because the runnable reads it
							// later on the UI thread.
							final int p = prog;
							Display.getDefault().asyncExec(new Runnable() {
								@Override
								public void run() {
									int total = racingPigeons.size();
									// The displayed count is capped at the total: for 120 pigeons,
									// batch index 2 gives 150, which is shown as 120.
									int t = (p+1) * BATCH_SIZE;
									t = t > total ? total : t;
									if (progress != null) {
										progress.setMessage(
											Messages.getString("PublishCollectionAction.publish.text") + "\t" + t + " / " + total);
										progress.setProgress(p);
									}
								}
							});
						} else {
							Util.getErrorLogger().severe(String.format("[%s] Can't publish pigeon collection of race : %s , publish result %s", Context.getClubNumber(), race, result));
							failed = true;
							// Publishing stops at the first rejected batch; pigeons in earlier
							// batches stay flagged as published.
							break;
						}
					} catch (Exception e) {
						Util.getErrorLogger().severe(String.format("[%s] Can't publish pigeon collection of race : %s , publish result %s", Context.getClubNumber(), race, e.toString()));
						failed = true;
						break;
					}
				}
				
				if (!failed) {
					try {
						race.setCollectionPublished(true);
						service.saveRace(race);
						generatePage(race);
					} catch (Exception e) {
						Util.getErrorLogger().severe(String.format("[%s] Can't publish pigeon collection of race : %s , publish result %s", Context.getClubNumber(), race, e.toString()));
						failed = true;
					}
				}
				
				// The dialog is closed through syncExec whether or not publishing failed, so the
				// worker waits until the close has run.
				Display.getDefault().syncExec(new Runnable() {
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
	
	private void generatePage(Race race) throws IOException {
		// The built-in URL is used when portal_genggp_url is not configured; the request carries
		// the race number, the club number and type "1".
		String urlString = Config.getInstance().getProperty("portal_genggp_url", "http://web.race-portal.example:8080/genGGGP.jsp");
		Map<String, String> params = new HashMap<String, String>();
		params.put("BS_BH", race.getNumber());
		params.put("GP_BH", Context.getClubNumber());
		params.put("type", "1");
		
		HttpRequester requester = new HttpRequester();
		HttpRespons resp = requester.sendGet(urlString, params);
		log.log(Level.INFO, "response for creating page from server: " + resp.getContent());
	}
	
}
