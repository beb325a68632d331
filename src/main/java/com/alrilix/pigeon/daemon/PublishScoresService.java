/*
 * Publishes homed-pigeon scores for live races in batches on a background thread. After a
 * 10-second start delay, each pass lists the live races and sets the pause between races. For each
 * race with a net cast created, it gathers unpublished scores that have a valid home time, sends
 * them through publishHomedPigeons and, on an "ok" reply, marks each one published and saves it.
 * pauseService and resumeService toggle a flag that makes the loop only sleep, and terminate ends
 * the loop and interrupts any sleep.
 */
package com.alrilix.pigeon.daemon;

import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.Score;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

public class PublishScoresService extends Thread {

	Logger log = Logger.getLogger(PublishScoresService.class.getName());
	Logger errorlog = Util.getErrorLogger();
	private static final int PUBLISH_BATCH_SIZE = 100;
	IDataService service = ServiceFactory.getService();
	boolean stop = false;
	int interval = 0;
	private boolean isPaused;

	@Override
	public void run() {
		try {
			Thread.sleep(10000);
		} catch (InterruptedException e) {
		}

		while (!stop) {
			if (isPaused) {
				try {
					Thread.sleep(interval);
				} catch (InterruptedException e) {
				}
				continue;
			}
			List<Race> liveRaces = service.getLiveRaces();
			// Polls faster when many races are live: 6 live races give 1000 ms between races, and
			// 5 or fewer give 5000 ms.
			interval = liveRaces.size() > 5 ? 1000 : 5000;
			boolean slept = false;

			for (Race race : liveRaces) {
				if (!race.getNetCastCreated()) {
					continue;
				}
				// The list stays empty if the query fails, so that race is skipped below.
				List<Score> results = Collections.emptyList();
				try {
					results = service.getUnpublishedGameResultByRaceNumber(race.getNumber());
					if (results.size() > 0) {
						log.info(String.format("Number of scores to publish: %d", results.size()));
					}
				} catch (DataAccessException e1) {
					e1.printStackTrace();
				}
				List<Score> publishList = new ArrayList<>(PUBLISH_BATCH_SIZE);
				int counter = 0;
				for (Score result : results) {
					if (!result.isValidHomeTime()) {
						continue;
					}
					publishList.add(result);
					// counter is checked after the add, so the break comes once the 101st valid
					// score is in. Any further scores wait for later passes.
					if (++counter > PUBLISH_BATCH_SIZE) {
						break;
					}
				}

				if (publishList.size() == 0) {
					continue;
				}
				// Any reply other than exactly "ok", or any exception, leaves the batch unmarked,
				// so the same scores are selected again on the next pass.
				boolean isPublished = false;
				try {
					String result = service.publishHomedPigeons(race, publishList);
					if ("ok".equals(result)) {
						log.info("Score Published: [race: " + race.getName() + "(" + race.getNumber() + ")][Total: "
								+ publishList.size() + "]");
						isPublished = true;
					} else {
						errorlog.severe("Publish failed without exception: [race: " + race.getName() + "("
								+ race.getNumber() + ")][Total: " + publishList.size() + "][Reason: " + result + "]");
					}
				} catch (Exception e1) {
					errorlog.severe("Publish failed with exception: [race: " + race.getName() + "("
							+ race.getNumber() + ")][Total: " + publishList.size() + "][Reason: " + e1.toString()
							+ "]");
				}
				if (isPublished) {
					// Each score is saved on its own, and a failed save is only logged, so the
					// remaining scores are still saved.
					for (Score score : publishList) {
						score.setPublished(true);
						try {
							service.saveScore(score);
						} catch (DataAccessException e) {
							errorlog.severe("Save publish state failed: [Race No.: " + score.getRaceNumber()
									+ "\tRing No." + score.getRingNumber() + "\tChip ring: " + score.getChipRingNumber()
									+ "]");
						}
					}
				}

				try {
					Thread.sleep(interval);
				} catch (InterruptedException e) {
				}
				// Records that a race reached the publish step and had its own pause, so the
				// end-of-pass wait is skipped.
				slept = true;
			}

			// wait before polling again when nothing was published in this pass
			if (!slept) {
				try {
					Thread.sleep(interval);
				} catch (InterruptedException e) {
				}
			}

		}
	}

	public void terminate() {
		stop = true;
		interrupt();
	}

	public void pauseService() {
		isPaused = true;
	}

	public void resumeService() {
		isPaused = false;
	}
}
