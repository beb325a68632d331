/*
 * Resolves one stored home message of the second record type into a race score, following the same
 * steps as the type III processor. Those steps are race lookup, device decoding of the payload, a
 * fixed-width field split, score lookup by chip ring, and a failure counter that accepts the
 * message once ten failures are recorded. In this record the race key comes before the home time,
 * and the fields are not trimmed. decrypt picks the parse call from the device class: V16 and V7
 * each have one, and any other device is logged as a wrong version and yields null, which go()
 * treats as an unreadable record. main decodes sample payloads with a fixed key and prints the
 * fields.
 */
package com.alrilix.pigeon.message;

import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.device.pigeonclock.FABCFactory;
import com.alrilix.pigeon.device.pigeonclock.IFABC;
import com.alrilix.pigeon.device.pigeonclock.V16;
import com.alrilix.pigeon.device.pigeonclock.V7;
import com.alrilix.pigeon.entity.HomeMessage;
import com.alrilix.pigeon.entity.HomeRecordSource;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.Pigeon;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.Score;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;
import com.sun.jna.Native;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Logger;

public class TypeIIMsgProcessor {
	static Logger logger = Util.getErrorLogger();
	private HomeMessage msg;
	/**
	 * Fixed at construction from the workspace device version; decrypt switches on its runtime
	 * class.
	 */
	private IFABC device;
	private IDataService service;
	/**
	 * Fields lie at offsets 0–11 (ring), 12–19 (race key) and 20–31 (home time); the sum, 32, is
	 * the shortest record go() accepts.
	 */
	private static final int RACERING_NO_LEN = 12;
	private static final int HOME_TIME_LEN = 12;
	private static final int RACE_KEY_LEN = 8;
	/**
	 * Shared by every parseHomeTime call; SimpleDateFormat is not safe for concurrent use, so it
	 * is reached only through that synchronized method.
	 */
	private SimpleDateFormat sdf;
	private Race race;

	public TypeIIMsgProcessor(HomeMessage msg) {
		device = FABCFactory.getInstance().getDevice(Context.getWorkspaceDeviceVersion());
		
		this.service = ServiceFactory.getService();
		// The home time field holds HOME_TIME_LEN (12) characters, a two-digit year first.
		sdf = new SimpleDateFormat("yyMMddHHmmss");
		this.msg = msg;
	}

	public void go() {
		race = service.getRaceByRaceNumber(msg.getRaceNumber());
		// With no matching race the message is left unchanged and its failure count is not raised.
		if (race == null) {
			return;
		}
		
		String homeRec = decrypt(race.getRaceCode(), msg.getEncryptMessage());
		// Null from decrypt or a record under 32 characters cannot be split into the three fields
		// and counts as a failed attempt.
		if (homeRec == null || homeRec.length() < RACERING_NO_LEN
				+ HOME_TIME_LEN + RACE_KEY_LEN) {
			int failed = msg.getFailed();
			// With failed at 9 the count becomes 10 and is saved; the next call sees 10, logs the
			// payload and marks the message accepted.
			if (failed > 9) {
				logger.severe("[CLUB:" + msg.getClubNumber() + "]" + "[RACE: "
						+ msg.getRaceNumber() + "]" + "[MSG: "
						+ msg.getEncryptMessage() + "]" + "[RACE_CODE: "
						+ race.getRaceCode() + "]"
						+ " [REASON: can't resolve!]" + "[TYPE II]");
				try {
					msg.setAccepted(true);
					service.saveHomeMessage(msg);
				} catch (DataAccessException e) {
					e.printStackTrace();
				}
			} else {
				try {
					failed++;
					msg.setFailed(failed);
					service.saveHomeMessage(msg);
				} catch (DataAccessException e) {
					e.printStackTrace();
				}
			}
			return;
		}
		// record layout: ring id, race key, home time
		int pos = 0;

		int s = pos;
		pos += RACERING_NO_LEN;
		// Fields are used untrimmed, so any padding stays part of the ring used in the score
		// lookup and of the saved race key.
		String RFID = homeRec.substring(s, pos);

		s = pos;
		pos += RACE_KEY_LEN;
		String raceKey = homeRec.substring(s, pos);

		s = pos;
		pos += HOME_TIME_LEN;
		String homeTime = homeRec.substring(s, pos);
		try {
			// 1. get score
			Score score = service.getScore(msg.getRaceNumber(), RFID);
			if (score == null) {
				// failed branch
				try {
					int failed = msg.getFailed();
					// This uses the same limit as an unreadable record: past nine failures the
					// message is logged and accepted, otherwise the raised count is saved.
					if (failed > 9) {
						msg.setAccepted(true);
						service.saveHomeMessage(msg);
						logger.severe("[CLUB:" + msg.getClubNumber() + "]"
								+ "[RACE: " + msg.getRaceNumber() + "]"
								+ "[MSG: " + msg.getEncryptMessage() + "]"
								+ "[RACE_CODE: " + race.getRaceCode() + "]"
								+ "[TYPE II: chip_ring: " + RFID + " race_key: "
								+ raceKey + " home_time: " + homeTime + "]"
								+ "[REASON: invalid score!]");
						return;
					}
					failed++;
					msg.setFailed(failed);
					service.saveHomeMessage(msg);
				} catch (DataAccessException e) {
					e.printStackTrace();
				}
				return;
			}
			// The time is parsed before the member lookup, so a ParseException here is only
			// printed and the message is neither counted nor accepted.
			Calendar htm = parseHomeTime(homeTime);
			Member m = service.getMemberByNumber(score.getMemberNumber());
			// A score whose member is missing is accepted without updating the score.
			if (m == null) {
				msg.setAccepted(true);
				service.saveHomeMessage(msg);
				return;
			}
			// save the score
			if (score != null && !score.isValidHomeTime()) {
				score.setHomeTime(htm);
				score.setHomeTimeKey(raceKey);
				score.setVerifyPhone(msg.getSource());
				score.setUploadTime(msg.getMsgTime());
				score.setSource(HomeRecordSource.AUTO);

				double verifyLongitude = m.getCurrentValidateLongitude();
				double verifyLatitude = m.getCurrentValidateLatitude();

				score.setVerifyLatitude(verifyLatitude);
				score.setVerifyLongitude(verifyLongitude);

				Pigeon pigeon = service.getPigeon(score.getPigeonId());
				// release this pigeon
				if ((pigeon != null) && race.getNumber().equals(pigeon.getLock())) {
					service.unlockPigeon(pigeon);
				}
				// The score is saved before the message, so a failed score save leaves the stored
				// message unaccepted.
				service.saveScore(score);
				msg.setRaceRingId(RFID);
				msg.setRaceCode(raceKey);
				msg.setHomeTime(htm);
				msg.setMessageType("II");
				msg.setAccepted(true);
				service.saveHomeMessage(msg);
			}
			else if (score != null && score.isValidHomeTime()) {
				msg.setAccepted(true);
				service.saveHomeMessage(msg);
			}
		} catch (ParseException e1) {
			e1.printStackTrace();
		} catch (DataAccessException e) {
			e.printStackTrace();
		}

	}

	// decrypt helper
	private String decrypt(String raceCode, String encryptedHomeRecord) {
		
		// Only the first 8 characters of the race code are passed. V16 uses PG_ParseRecordInfo3
		// and V7 uses PG_ParseRecordInfo2, and each fills the 256-byte buffer that Native.toString
		// reads up to the first zero byte.
		if(device instanceof V16) {
			byte[] lpRecordInfo = new byte[256];
			if (device.PG_ParseRecordInfo3(raceCode.substring(0, 8), encryptedHomeRecord, lpRecordInfo))
				return Native.toString(lpRecordInfo.clone());
			
		} else if (device instanceof V7) {
			byte[] lpRecordInfo = new byte[256];
			if (device.PG_ParseRecordInfo2(raceCode.substring(0, 8), encryptedHomeRecord, lpRecordInfo))
				return Native.toString(lpRecordInfo.clone());
			else
				Logger.getLogger(getClass().getName()).info("cannot decrypt: " + encryptedHomeRecord);
		} else {
			// Any other device class is logged with the payload, its length, the club and the
			// message source, and null is returned.
			Util.getErrorLogger().severe(String.format("WRONG DEVICE VERSION: TYPEII message %s (length %d), but version is not V7 [club: %s (%s)][source: %s]", encryptedHomeRecord, encryptedHomeRecord.length(), Context.getClubNumber(), Context.getClubName(), msg.getSource()));
		}
		
		return null;
		
	}

	/**
	 * Returns a Calendar in the default time zone set to the instant parsed with the shared
	 * formatter.
	 */
	private synchronized Calendar parseHomeTime(String homeTime)
			throws ParseException {
		Calendar cal = Calendar.getInstance();
		Date tm = sdf.parse(homeTime);
		cal.setTime(tm);
		return cal;
	}

	public static void main(String[] args) {
		// Points JNA at ALLUSERSPROFILE/.pigeon/lib before the device library is first used.
		String systemName = "jna.library.path";
		String usersShare = System.getenv().get("ALLUSERSPROFILE");
		File libPath = new File(usersShare + File.separator + ".pigeon"
				+ File.separator + "lib");
		System.setProperty(systemName, libPath.getAbsolutePath());

		String[] enc = { "890263A176E79C9C996A6BB3244FF3BF2D5A12F9" };

		// Only decrypt and parseHomeTime are called, with a fixed key in place of a race's code.
		TypeIIMsgProcessor processor = new TypeIIMsgProcessor(null);
		String key = "D19C83EF";
		for (String encMsg : enc) {
			String homeRec = processor.decrypt(key, encMsg);

			int pos = 0;

			int s = pos;
			pos += RACERING_NO_LEN;
			String RFID = homeRec.substring(s, pos);

			s = pos;
			pos += RACE_KEY_LEN;
			String raceKey = homeRec.substring(s, pos);

			s = pos;
			pos += HOME_TIME_LEN;
			String homeTime = homeRec.substring(s, pos);

			System.out.println("RFID:" + RFID);
			System.out.println("raceKey:" + raceKey);
			try {
				// Converted back to a Date so the instant prints in the default time zone.
				System.out.println("homeTime:"
						+ new Date(processor.parseHomeTime(homeTime)
								.getTimeInMillis()));
			} catch (ParseException e) {
				e.printStackTrace();
			}

			System.out.println();
		}

	}

}
