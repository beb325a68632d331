/*
 * Registers a pigeon for the current race when its RFID card is read during assembly. The checks
 * run in order: race phase, clock sync policy, duplicate assembly, race ring validity, and the
 * pigeon bound to the card. The method then builds a RacingPigeon from the pigeon, its owner, the
 * race's assembly referee and the logged-in user, saves it through the data service, and returns
 * it. setRace must be called first, and the race and the last created record are kept as instance
 * state.
 */
package com.alrilix.pigeon;

import com.alrilix.pigeon.control.Clock;
import com.alrilix.pigeon.device.cardreader.RFIDCard;
import com.alrilix.pigeon.entity.EntityFactory;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.Pigeon;
import com.alrilix.pigeon.entity.PigeonFeatherColor;
import com.alrilix.pigeon.entity.PigeonGender;
import com.alrilix.pigeon.entity.PigeonIris;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RacePhase;
import com.alrilix.pigeon.entity.RacingPigeon;
import com.alrilix.pigeon.entity.User;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;

import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Logger;

public class AssemblyProcessor {
	
	private Logger log = Logger.getLogger(this.getClass().getName());
	
	/**
	 * Loaded once for the class and used only for localized exception messages.
	 */
	private static ResourceBundle bundle = ResourceBundle.getBundle("com.alrilix.pigeon.club_pigeon");
	
	private IDataService service;
	
	/**
	 * Overwritten by each call to assembly that gets past the binding check.
	 */
	private RacingPigeon racingPigeon;
	
	private Race race;
	
	public AssemblyProcessor(){
		service = ServiceFactory.getService();
	}
	
	/**
	 * Returns null without checking the card when no race is set or the race is not in the
	 * ASSEMBLING phase; each failed check throws its own exception.
	 */
	public RacingPigeon assembly(RFIDCard card) throws ClockSyncException, DuplicatedAssemblyException, NoPigeonBindException, InvalidRaceRingException, DataAccessException{
		if(race == null || !race.getPhase().equals(RacePhase.ASSEMBLING)) return null;
		// An unadjusted clock blocks assembly only when the force-time-sync setting is exactly
		// "YES"; any other value lets assembly go ahead.
		if(!Clock.isAdjusted() && "YES".equals(ApplicationHelper.getForceTimeSyn()))throw new ClockSyncException(bundle.getString("error_message_clock_not_synchronized"));
		// A non-null result is the existing entry for this card, and its formatted ring number
		// goes into the message.
		RacingPigeon rp = service.isDuplicatonAssembly(card);
		if(rp != null){
			throw new DuplicatedAssemblyException(bundle.getString("error_message_duplicate_assembly") + " : " + Util.formatRingNo(rp.getRingNumber()));
		}
		
		// Only the first 8 characters of the high tag are checked; a shorter tag makes substring
		// throw StringIndexOutOfBoundsException.
		if(!service.validateRaceRing(card.getHighTag().substring(0, 8))){
			throw new InvalidRaceRingException(bundle.getString("error_message_invalid_race_ring_for_racing"));
		}
		
		Pigeon found = service.getPigeonByRaceRingNumber(card.getElecRingNo());
		// The single lookup result is wrapped so that a null pigeon leads to
		// NoPigeonBindException.
		List<Pigeon> pigeons = found == null ? null : java.util.Collections.singletonList(found);
		if(pigeons == null || pigeons.size() == 0){
			throw new NoPigeonBindException(bundle.getString("error_message_not_bind_with_a_pigeon"));
		}else{
			Pigeon pigeon = pigeons.get(0);
			racingPigeon = (RacingPigeon)EntityFactory.getNewObject(RacingPigeon.class);
			// Calendar.clone gives the record its own copy of the time Clock returned.
			racingPigeon.setAssemblyTime((java.util.Calendar) Clock.getCurrentTime().clone());
			racingPigeon.setRaceId(race.getId());
			racingPigeon.setRaceNumber(race.getNumber());
			racingPigeon.setRaceCode(card.getExtraInfo());
			racingPigeon.setPigeonId(pigeon.getId());
			racingPigeon.setRingNumber(pigeon.getRingNumber());
			racingPigeon.setColor(pigeon == null ? PigeonFeatherColor.GRAY : pigeon.getColor());
			racingPigeon.setGender(pigeon == null ? PigeonGender.MALE : pigeon.getGender());
			racingPigeon.setIris(pigeon == null ? PigeonIris.Y : pigeon.getIris());
			
			// A null member from the service would throw NullPointerException on the next line.
			Member member = service.getMember(pigeon.getMemberId());
			racingPigeon.setOwnerId(member.getId());
			racingPigeon.setOwnerName(member.getName());
			racingPigeon.setOwnerNumber(member.getNumber());
			racingPigeon.setLoftNumber(member.getLoftNumber());
			racingPigeon.setHomeLongitude(member.getLongitude());
			racingPigeon.setHomeLatitude(member.getLatitude());
			racingPigeon.setHomed(false);
			
			// The pigeon's race ring number is used for both the ring id and the ring number.
			racingPigeon.setRaceRingId(pigeon.getRaceRingNumber());
			racingPigeon.setRaceRingNumber(pigeon.getRaceRingNumber());
			
			// The referee is looked up by race id, and a missing entry gives empty id and name
			// strings.
			User assemblyReferee = Application.getAssemblyReferees().get(race.getId());
			racingPigeon.setAssemblyRefereeId(assemblyReferee == null ? "" : assemblyReferee.getId());
			racingPigeon.setAssemblyRefereeName(assemblyReferee == null ? "" : assemblyReferee.getName());
			
			racingPigeon.setAssemblyOperatorId(Context.getLoginUser().getId());
			racingPigeon.setAssemblyOperatorName(Context.getLoginUser().getName());
			
			racingPigeon.setRefereeName("");
			
			// The record is saved before logging, so a DataAccessException from the save skips the
			// log line.
			service.saveRacingPigeon(racingPigeon);
			log.info("Assembing Processor: race pigeon " + racingPigeon.getRingNumber() + "<=>" + racingPigeon.getRaceRingNumber() + "Race Key:" + racingPigeon.getRaceCode() + "created.");
			return racingPigeon;
		}
	}

	/**
	 * Must be called before assembly, which returns null until a race in the ASSEMBLING phase is
	 * set.
	 */
	public void setRace(Race race) {
		this.race = race;
	}
}
