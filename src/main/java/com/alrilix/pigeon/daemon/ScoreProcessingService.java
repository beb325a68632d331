/*
 * Turns stored raw home messages into race results on a background thread and tells listeners that
 * scores may have changed. After a 7-second start delay, each pass sets a lock flag on the message
 * table through the data service and reads the unparsed messages. It marks some messages accepted
 * without parsing, stores location messages on the member, and sends the rest by string length to
 * the Type II, III or V processors. It then clears the lock, fires an event for every live race
 * and sleeps 10 seconds.
 */
package com.alrilix.pigeon.daemon;

import com.alrilix.pigeon.Config;
import com.alrilix.pigeon.entity.HomeMessage;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RacePhase;
import com.alrilix.pigeon.message.TypeIIIMsgProcessor;
import com.alrilix.pigeon.message.TypeIIMsgProcessor;
import com.alrilix.pigeon.message.TypeVMsgProcessor;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;
import java.util.logging.Logger;

public class ScoreProcessingService extends Thread {
	Logger log = Logger.getLogger(getClass().getName());
	private static final int BATCH_SIZE = 50;
	/**
	 * Messages are told apart only by the length of the encrypted string. The length sets do not
	 * overlap, so at most one type check matches.
	 */
	private static final int[] TYPE_II_HOME_MESSAGE_LENGTHS = { 40, 42 };
	private static final int[] TYPE_III_HOME_MESSAGE_LENGTHS = { 48, 50, 58 };
	private static final int[] TYPE_V_HOME_MESSAGE_LENGTHS = { 96, 54 };

	public static final String PROP_GAME_RESULT_ADDED = "game_result_changeed";

	public static final String PROP_IVR_MESSAGE_RECEIVED = "ivr_home_message_receive";

	private PropertyChangeSupport changes = new PropertyChangeSupport(this);

	IDataService service = ServiceFactory.getService();

	private boolean stop;
	private boolean pause = false;

	// skips firing a new event while another one is still being fired
	private volatile boolean lock = false;

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		this.changes.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		this.changes.removePropertyChangeListener(listener);
	}

	public void terminate() {
		this.stop = true;
		interrupt();
	}

	public void setPause(boolean pause) {
		this.pause = pause;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(7000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		while (!this.stop) {

			if (this.pause) {
				try {
					Thread.sleep(5000);
					// The continue sits inside the try, so an interrupt during the pause sleep
					// logs a line and falls through into a full processing pass.
					continue;
				} catch (InterruptedException e) {
					log.info("Score processing service interupted");
				}
			}
			// see if there is any unprocessed message
			try {
				if (service.isMessageTableLocked()) {
					// If the table is already locked, the pass ends at once and skips both the
					// unlock below and the 10-second sleep.
					continue;
				}
				service.setMessageTableLocked(true);
				List<HomeMessage> results = service.getUnparsedHomeMessages();
				if (results.size() > 0) {
					log.info("got " + results.size() + " scores to be handle. ");
				}
				int count = 0;
				// In broadcast mode every unparsed message is handled in one pass. Otherwise at
				// most 50 are handled, and the rest wait for later passes.
				int batchSize = Config.getInstance().isScoreBroadcast() ? results.size() : BATCH_SIZE;

				for (HomeMessage msg : results) {
					count++;
					if (count > batchSize) {
						break;
					}

					Race race = service.getRaceByRaceNumber(msg.getRaceNumber());

					if (msg.getRaceNumber() != null && msg.getRaceNumber().equals("unknown")) {
						// Messages whose race number is "unknown" are neither parsed nor accepted,
						// and undoing the count keeps them from using up a batch slot.
						count--;
						continue;
					} else if (race == null ) {
						// In broadcast mode a message with no matching race falls through and is
						// parsed like any other.
						if (!Config.getInstance().isScoreBroadcast()) {
							msg.setAccepted(true);
							service.saveHomeMessage(msg);
							continue;
						}
					} else if (RacePhase.FINISHED.equals(race.getPhase())) {
						msg.setAccepted(true);
						service.saveHomeMessage(msg);
						continue;
					}
					
					
					String encryptedScore = msg.getEncryptMessage();
					// Messages containing this fixed run are marked accepted and never parsed.
					if (encryptedScore.contains("01010101010101010101010101010101010101")) {
						msg.setAccepted(true);
						service.saveHomeMessage(msg);
						continue;
					}

					// The location marker is tested before the length checks, so a message
					// carrying it is handled as a location message whatever its length.
					if (isLocationMessage(encryptedScore)) {
						// record down location for member
						handleLocationMessage(msg);
					} else if (isTypeIIMessage(encryptedScore)) {
						TypeIIMsgProcessor processor = new TypeIIMsgProcessor(msg);
						processor.go();
					} else if (isTypeIIIMessage(encryptedScore)) {
						TypeIIIMsgProcessor typeIIIMsgProcessor = new TypeIIIMsgProcessor(msg);
						typeIIIMsgProcessor.go();
					} else if (isFVMessage(encryptedScore)) {
						TypeVMsgProcessor processor = new TypeVMsgProcessor(msg);
						processor.go();
					} else {
						// invalid messages that cannot be handled
						Util.getErrorLogger().severe(
								"invalid message: [Club:" + msg.getClubNumber() + "][msg: " + msg.getEncryptMessage()
										+ "]");
						// consider it handled and mark it accepted here
						msg.setAccepted(true);
						service.saveHomeMessage(msg);
					}
				}
				// The lock is cleared here and again after the catch blocks, so an exception that
				// ends the batch early still releases it.
				service.setMessageTableLocked(false);

				// broadcast the event

				List<Race> races = ServiceFactory.getService().getLiveRaces();
				if (races.size() > 0) {
					for (Race race : races) {
						informScoreChanged(race);
					}
				}

			} catch (DataAccessException e) {
				e.printStackTrace();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			service.setMessageTableLocked(false);

			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				log.info("Score processing service interrupted");
			}
		}
	}

	public void informScoreChanged(Race race) {
		// A call made while an event is still being delivered, for example by a listener calling
		// back on the same thread, is dropped rather than queued.
		if (!lock) {
			lock = true;
			this.changes.firePropertyChange(PROP_GAME_RESULT_ADDED, null, race);
			lock = false;
		}
	}

	public void handleLocationMessage(HomeMessage msg) {
		// The first 8 characters are the member number, and characters 8–16 and 16–24 hold
		// longitude and latitude as 8 hex digits each.
		String m = msg.getEncryptMessage();
		long tmpLongitude = 0;
		long tmpLatitude = 0;

		try {
			// longitude/latitude are hex values scaled by 10^7
			tmpLongitude = Long.parseLong(m.substring(8, 16), 16);
			tmpLatitude = Long.parseLong(m.substring(16, 24), 16);
		} catch (Exception e1) {
			// If parsing fails, the coordinates keep the value 0 and are saved as 0,0.
			e1.printStackTrace();
		}
		// Example: hex 47868C00 parses to 1200000000, which divides to 120.0 degrees.
		double validateLongitude = tmpLongitude / 10000000d;
		double validateLatitude = tmpLatitude / 10000000d;

		// An out-of-range value such as FFFFFFFF, which gives 429.4967295, resets both coordinates
		// to 0.
		if (validateLongitude <= -180 || validateLongitude >= 180 || validateLatitude <= -90 || validateLatitude >= 90) {
			// too abnormal, ignore
			validateLongitude = 0;
			validateLatitude = 0;
		}
		String memberNo = m.substring(0, 8);
		Member member = service.getMemberByNumber(memberNo);
		// The message is marked accepted only when the member exists and its save succeeds.
		// Otherwise it stays unparsed and is read again on the next pass.
		if (member != null) {
			member.setCurrentValidateLongitude(validateLongitude);
			member.setCurrentValidateLatitude(validateLatitude);
			try {
				service.saveMember(member);
				msg.setAccepted(true);
				service.saveHomeMessage(msg);
			} catch (DataAccessException e) {
				e.printStackTrace();
			}
		}
	}

	private boolean isFVMessage(String homeMsg) {
		int len = homeMsg.length();
		for (int i = 0; i < TYPE_V_HOME_MESSAGE_LENGTHS.length; i++) {
			if (len == TYPE_V_HOME_MESSAGE_LENGTHS[i]) {
				return true;
			}
		}
		return false;
	}

	private boolean isLocationMessage(String homeMsg) {
		// location messages carry the marker "0102030405060708090A0B0C"
		return homeMsg.contains("0102030405060708090A0B0C");
	}

	private boolean isTypeIIIMessage(String homeMsg) {
		int len = homeMsg.length();
		for (int i = 0; i < TYPE_III_HOME_MESSAGE_LENGTHS.length; i++) {
			if (len == TYPE_III_HOME_MESSAGE_LENGTHS[i]) {
				return true;
			}
		}
		return false;
	}

	private boolean isTypeIIMessage(String homeMsg) {
		int len = homeMsg.length();
		for (int i = 0; i < TYPE_II_HOME_MESSAGE_LENGTHS.length; i++) {
			if (len == TYPE_II_HOME_MESSAGE_LENGTHS[i]) {
				return true;
			}
		}
		return false;
	}

}
