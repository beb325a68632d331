/*
 * Turns an RFID card read during race assembly into a saved racing pigeon entry. setRace must be
 * called first. collectRacingPigeon then checks the race phase, the clock, duplicates and the
 * card's race code, and looks up the pigeon and its member. It copies their data, with the race,
 * referee and login user, into a new RacingPigeon, saves it, locks the pigeon for the race and
 * writes a log entry. Every check throws or returns null before anything is saved.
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

import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.widgets.Display;

/**
 * Pigeon registration
 */
public class CollectionProcessor {

	private Logger log = Logger.getLogger(this.getClass().getName());
	private IDataService service;
	/**
	 * Null until setRace is called.
	 */
	private Race race;

	public CollectionProcessor() {
		service = ServiceFactory.getService();
	}

	public RacingPigeon collectRacingPigeon(RFIDCard card)
			throws ClockSyncException, DuplicatedAssemblyException,
			NoPigeonBindException, InvalidRaceRingException,
			DataAccessException {
		// A null result means the card is ignored without an error.
		if (race == null || !race.getPhase().equals(RacePhase.ASSEMBLING)) {
			return null;
		}

		// check clock
		if ("CN".equals(Context.getClientCountry()) && !Clock.isAdjusted()
				&& "YES".equals(Context.getForceTimeSyn())) {
			// The clock check applies only to CN clients whose clock is not adjusted and whose
			// forced time sync setting is YES.
			throw new ClockSyncException(Messages
					.getString("error_message_clock_not_synchronized"));
		}

		// check duplicated
		RacingPigeon rp = service.isDuplicatonAssembly(card);
		// The service returns the existing entry for this card, and the message shows its
		// formatted ring number.
		if (rp != null) {
			throw new DuplicatedAssemblyException(Messages
					.getString("error_message_duplicate_assembly")
					+ " : "
					+ Util.formatRingNo(rp.getRingNumber()));
		}

		// check race code
		try {
			// The card's extra info holds the race code. A null or non-numeric value throws
			// NumberFormatException and returns null with no message, while zero shows an error
			// box and waits for it.
			long raceCode = Long.valueOf(card.getExtraInfo());
			if (raceCode == 0) {
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						Util.showErrorBox(Messages
								.getString("error_message_race_code_is_empty"),
								null);
					}
				});
				return null;
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return null;
		}

		// get pigeon by racing ring number
		Pigeon pigeon = service.getPigeonByRaceRingNumber(card.getElecRingNo());

		// A card whose race ring is not bound to a known pigeon is logged and ignored.
		if (pigeon == null) {
			log.severe("Cannot find pigeon to be collected");
			return null;
		}

		RacingPigeon racingPigeon = EntityFactory
				.getNewObject(RacingPigeon.class);
		// assembly time
		Calendar tm = Calendar.getInstance();
		// A fresh Calendar is set from the clock's millis, so the stored assembly time does not
		// share the clock's object.
		tm.setTimeInMillis(Clock.getCurrentTime().getTimeInMillis());
		racingPigeon.setAssemblyTime(tm);
		// race id
		racingPigeon.setRaceId(race.getId());
		racingPigeon.setRaceNumber(race.getNumber());
		// Stores the raw card string, not the parsed number.
		racingPigeon.setRaceCode(card.getExtraInfo());
		// pigeon id
		racingPigeon.setPigeonId(pigeon.getId());
		racingPigeon.setRingNumber(pigeon.getRingNumber());
		racingPigeon.setColor(pigeon == null ? PigeonFeatherColor.GRAY : pigeon
				.getColor());
		racingPigeon.setGender(pigeon == null ? PigeonGender.MALE : pigeon
				.getGender());
		racingPigeon.setIris(pigeon == null ? PigeonIris.Y : pigeon.getIris());
		// When the race does not accept member race items, a fixed item string replaces the
		// pigeon's own.
		if (race.getAcceptMemberRaceItems()) {
			racingPigeon.setRaceItems(pigeon.getRaceItems());
		} else {
			racingPigeon.setRaceItems("1000000000000000");//$NON-NLS-1$
		}
		// owner
		Member member = service.getMember(pigeon.getMemberId());
		// A missing member returns null before saving, so no partial entry is stored.
		if (member == null) {
			return null;
		}
		racingPigeon.setOwnerId(member.getId());
		racingPigeon.setOwnerName(member.getName());
		racingPigeon.setOwnerNumber(member.getNumber());
		racingPigeon.setLoftNumber(member.getLoftNumber());
		racingPigeon.setHomeLongitude(member.getLongitude());
		racingPigeon.setHomeLatitude(member.getLatitude());
		racingPigeon.setHomed(false);
		racingPigeon.setTimeAdjustment(member.getTimeAdjustment());
		// ring number
		racingPigeon.setRaceRingId(pigeon.getRaceRingNumber());
		racingPigeon.setRaceRingNumber(pigeon.getRaceRingNumber());
		// collector
		User assemblyReferee = Application.getAssemblyReferees().get(
				race.getId());
		// A race with no assembly referee gets an empty id and name.
		racingPigeon.setAssemblyRefereeId(assemblyReferee == null ? ""
				: assemblyReferee.getId());
		racingPigeon.setAssemblyRefereeName(assemblyReferee == null ? ""
				: assemblyReferee.getName());
		racingPigeon.setAssemblyOperatorId(Context.getLoginUser().getId());
		racingPigeon.setAssemblyOperatorName(Context.getLoginUser().getName());
		racingPigeon.setRefereeName(""); //$NON-NLS-1$
		// Saves first, then locks the pigeon under the race number, then logs the race, member
		// position and ring numbers.
		service.saveRacingPigeon(racingPigeon);
		// try to lock pigeon if it's not locked
		service.lockPigeon(pigeon, race.getNumber());
		// log assembly action
		Util.getLogger().log(
				Level.INFO,
				"log.collecting_racing_pigeon", //$NON-NLS-1$
				new Object[] {
						race.getNumber(),
						race.getName(),
						race.getStart() == null ? "" : String.format(
								"%1$tF %1$tT", race.getStart()), //$NON-NLS-1$
						race.getEnd() == null ? "" : String.format(
								"%1$tF %1$tT", race.getEnd()), //$NON-NLS-1$
						member.getNumber(),
						member.getName(),
						Double.valueOf(member.getLongitude()),
						Double.valueOf(member.getLatitude()),
						racingPigeon.getRingNumber(),
						racingPigeon.getRaceRingNumber(), Integer.valueOf(0),
						Integer.valueOf(0) });
		return racingPigeon;
	}

	/**
	 * Replacing the race with null or with a race not in the assembling phase makes
	 * collectRacingPigeon return null.
	 */
	public void setRace(Race race) {
		this.race = race;
	}

}
