/*
 * Records a pigeon's arrival from an encoded clock message. The caller sets msg, then calls go
 * with the matching race. The subclass's decrypt turns the message payload into a chip ring, race
 * key and home time, and go uses the chip ring to find the pigeon's score. The message is rejected
 * if there is no race or score, if the score already has a valid home time, or if the decoded time
 * is later than the clock. Otherwise the score gets the home and upload times and verification
 * data and is saved. Then the pigeon is unlocked and the race's homed count is raised.
 */
package com.alrilix.pigeon.message;

import com.alrilix.pigeon.control.Clock;
import com.alrilix.pigeon.entity.HomeMessage;
import com.alrilix.pigeon.entity.HomeRecordSource;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.Pigeon;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RacingPigeon;
import com.alrilix.pigeon.entity.Score;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;

import java.util.Calendar;
import java.util.logging.Level;

/**
 * Base service message processor. 
 *
 */
public abstract class PigeonClockMsgProcessor {
		
	/**
	 * Must be set before go(); go also writes the loft number, ring number and home time back into
	 * it.
	 */
	protected HomeMessage msg; //service message 
	
	private IDataService service = ServiceFactory.getService();
	
	/**
	 * Process server message.
	 * 
	 * @param race Collection object related to the server message.
	 * @return Returns true if successfully processed.
	 * @throws ScoreDecodingException
	 * @throws NoCollectionException
	 * @throws DuplicatedHomeRecordException
	 * @throws OutOfSyncException
	 * @throws DataAccessException
	 */
	public boolean go(Race race) 
			throws ScoreDecodingException, NoCollectionException, DuplicatedHomeRecordException, OutOfSyncException, DataAccessException {
		
		if (race == null) {
			throw new NoCollectionException(msg.toString());
		}
		
		DecodedData data = decrypt(race.getRaceCode(), msg.getEncryptMessage());		
		Util.getLogger().log(Level.INFO, "raceData: {0}", data); //$NON-NLS-1$
		
		// The score is found by the message's race number and the decoded chip ring.
		Score score = service.getScore(msg.getRaceNumber(), data.chipRing);
		// With no score, a racing pigeon still registered to this race means the race has not been
		// released, so the message is out of sync. Otherwise no collection record exists at all.
		if (score == null) {
			RacingPigeon rp = service.getRacingPigeonByElecRingNo(race.getId(), data.chipRing);
			if (rp == null) {
				Util.getLogger().log(Level.SEVERE, "Common mode: No collection record found  {0}", msg); //$NON-NLS-1$
				throw new NoCollectionException(msg.toString());
			} else {
				throw new OutOfSyncException("Race is not released"); //$NON-NLS-1$				
			}
		}

		
		// An existing valid home time is kept, and the new message is rejected as a duplicate.
		if (score.isValidHomeTime()) {
			Util.getLogger().log(Level.INFO, "Pigeon already has a valid home time {0}", score); //$NON-NLS-1$
			throw new DuplicatedHomeRecordException(String.format("Ring number: %1$s Previous Home time:  %2$tF %2$tT.%2$tL", score.getRingNumber(), score.getHomeTime())); //$NON-NLS-1$
		} 

		Calendar homeTime = Calendar.getInstance();
		homeTime.setTimeInMillis(data.homeTime.getTime());
		msg.setLoftNo(score.getMemberNumber()); 
		msg.setRingNumber(score.getRingNumber());
		msg.setHomeTime(homeTime);
		
		// Thrown after msg has already been updated, so msg carries the rejected home time.
		if (homeTime.getTimeInMillis() > Clock.getCurrentTime().getTimeInMillis()) {
			throw new OutOfSyncException(String.format("Pad malfunction: home time: %1$tF %1$tT.%1$tL current time: %2$tF %2$tT.%2$tL ", homeTime, Clock.getCurrentTime())); //$NON-NLS-1$
		}

		// Use the message time as upload time, unless it is not after the home time.
		Calendar uploadTime = msg.getMsgTime().after(homeTime) ? msg.getMsgTime(): getNewUploadTime(homeTime);
						
		score.setHomeTime(homeTime);
		score.setHomeTimeKey(data.raceKey);
		score.setVerifyPhone(msg.getSource());
		score.setUploadTime(uploadTime);
		score.setSource(HomeRecordSource.AUTO);
		Member m = service.getMemberByNumber(score.getMemberNumber());
		// When no member is found, both verification coordinates are saved as 0.
		score.setVerifyLongitude(m==null? 0:m.getCurrentValidateLongitude());
		score.setVerifyLatitude(m==null? 0:m.getCurrentValidateLatitude());
		service.saveScore(score);

		unlockPigeon(race, score);
		
		// Only raises the count on the race object; this method does not save the race.
		race.setTotalHomedPigeons(race.getTotalHomedPigeons() + 1);		
		//Save pigeon log
		Util.logScore(score, race, msg.getMsgTime().getTime());
		
		return true;
	}
	
	abstract DecodedData decrypt(String raceCode, String encryptData) 
			throws ScoreDecodingException;

	/**
	 * Copies the home time, adds 3 seconds, then adds its millisecond field again. For example,
	 * 10:00:00.250 becomes 10:00:03.250 and then 10:00:03.500.
	 */
	private Calendar getNewUploadTime(Calendar cal) {
		Calendar calendar= Calendar.getInstance();
		calendar.setTimeInMillis(cal.getTimeInMillis());
		
		calendar.add(Calendar.SECOND, 3);
		calendar.add(Calendar.MILLISECOND, cal.get(Calendar.MILLISECOND));
		
		return calendar;
	}
	
	private void unlockPigeon(Race race, Score score) throws DataAccessException {
		Pigeon pigeon = service.getPigeon(score.getPigeonId());
		// Unlocks the pigeon only when its lock equals this race's number.
		if (pigeon != null && race.getNumber().equals(pigeon.getLock())) {						
			service.unlockPigeon(pigeon);
			Util.getLogger().log(Level.INFO, "pigeons of race {0} unlocked", pigeon.getRingNumber()); //$NON-NLS-1$
		}
	}
}
