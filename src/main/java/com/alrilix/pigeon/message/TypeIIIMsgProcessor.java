/*
 * Resolves one stored home message of the third record type into a race score. go() looks up the
 * race by the message's race number and turns the encrypted payload into a fixed-width text record
 * through the workspace device. It then splits that record into chip ring, home time and race key.
 * A message that cannot be read or matched to a score entry has its failure counter raised and
 * saved, and is marked accepted once the counter is past nine. A matched score without a valid
 * home time receives the time, key, source phone, upload time and the member's current check
 * coordinates. main and the inner Task run only decoding and parsing on sample input.
 */
package com.alrilix.pigeon.message;

import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.device.pigeonclock.FABCFactory;
import com.alrilix.pigeon.device.pigeonclock.IFABC;
import com.alrilix.pigeon.device.pigeonclock.V11;
import com.alrilix.pigeon.device.pigeonclock.V15;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

public class TypeIIIMsgProcessor {
	static Logger logger = Util.getErrorLogger();
	private HomeMessage msg;
	/**
	 * Chosen from the workspace device version in the constructor; decrypt picks its parse call by
	 * this object's runtime class, and main replaces it through setDevice.
	 */
	private IFABC device;

	private IDataService service;

	/**
	 * The three widths add to 32, the shortest decoded record go() accepts; the fields sit at
	 * offsets 0–11, 12–23 and 24–31.
	 */
	private final int RFID_LEN = 12;
	private final int HOME_TIME_LEN = 12;
	private final int RACE_KEY_LEN = 8;

	/**
	 * Shared by every parseHomeTime call; SimpleDateFormat keeps mutable parse state, so it is
	 * only used inside that synchronized method.
	 */
	private SimpleDateFormat sdf;
	private Race race;

	public TypeIIIMsgProcessor(HomeMessage msg) {
		device = FABCFactory.getInstance().getDevice(Context.getWorkspaceDeviceVersion());

		this.service = ServiceFactory.getService();
		sdf = new SimpleDateFormat("yyMMddHHmmss");
		this.msg = msg;
	}

	public void go() {
		race = service.getRaceByRaceNumber(msg.getRaceNumber());
		// With no matching race the message is left untouched, so its failure count is not raised.
		if (race == null) {
			return;
		}
		String homeRec = decrypt(race.getRaceCode(), msg.getEncryptMessage());
		// A null result means the device call refused the record; a result shorter than 32
		// characters cannot hold all three fields, and both cases go to the retry count.
		if (homeRec == null || homeRec.length() < RFID_LEN + HOME_TIME_LEN
				+ RACE_KEY_LEN) {
			int failed = msg.getFailed();
			// With failed at 9 the count becomes 10 and is saved; a later call sees 10, logs the
			// payload and race code, and marks the message accepted instead of counting further.
			if (failed > 9) {
				logger.severe("[CLUB:" + msg.getClubNumber() + "]"
						+ "[RACE: " + msg.getRaceNumber() + "]"
						+ "[MSG: " + msg.getEncryptMessage() + "]"
						+ "[RACE_CODE: " + race.getRaceCode() + "]"
						+ " [REASON: can't resolve!]"
						+ "[TYPE III]");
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
		// record layout: ring id, home time, race key
		int pos = 0;
		int s = pos;
		pos += RFID_LEN;
		// Each field is trimmed, so padding inside its fixed width is dropped before the score
		// lookup and the time parse.
		String RFID = homeRec.substring(s, pos).trim();

		s = pos;
		pos += HOME_TIME_LEN;
		String homeTime = homeRec.substring(s, pos).trim();

		s = pos;
		pos += RACE_KEY_LEN;
		String raceKey = homeRec.substring(s, pos).trim();
		try {
			// An empty score lookup for this race and ring uses the same retry count and limit as
			// an unreadable record.
			Score score = service.getScore(msg.getRaceNumber(), RFID);
			if (score == null) {
				try{
					int failed = msg.getFailed();
					if (failed > 9) {
						msg.setAccepted(true);
						service.saveHomeMessage(msg);
						logger.severe("[CLUB:" + msg.getClubNumber() + "]"
								+ "[RACE: " + msg.getRaceNumber() + "]"
								+ "[MSG: " + msg.getEncryptMessage() + "]"
								+ "[RACE_CODE: " + race.getRaceCode() + "]"
								+ "[TYPE III: chip_ring: " + RFID + " race_key: "
								+ raceKey + " home_time: " + homeTime + "]"
								+ "[REASON: invalid score, can't find race entry with chip ring: "
								+ RFID + "]");
						return;
					}
					failed++;
					msg.setFailed(failed);
					service.saveHomeMessage(msg);
				}catch(DataAccessException e){
					e.printStackTrace();
				}
				return;
			}
			
			// Parsed before the member lookup, so a malformed time throws ParseException, which is
			// only printed: the message is neither counted as failed nor accepted.
			Calendar htm = parseHomeTime(homeTime);
			Member m = service.getMemberByNumber(score.getMemberNumber());
			// A score whose member is missing is accepted without any change to the score.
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
				// If this save throws, the accepted flag below is never stored, although the
				// pigeon may already be unlocked.
				service.saveScore(score);
				
				msg.setRaceRingId(RFID);
				msg.setRaceCode(raceKey);
				msg.setHomeTime(htm);
				msg.setMessageType("III");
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
	public synchronized String decrypt(String raceKey, String encryptedHomeRecord) {
		
		// Only the first 8 characters of the race code are passed, so a shorter code throws
		// StringIndexOutOfBoundsException. A V15 device uses PG_ParseRecordInfo5 and any other
		// uses PG_ParseRecordInfo3. On success the call fills the 256-byte buffer, which
		// Native.toString reads up to the first zero byte. The method is synchronized on the
		// processor, so Task threads sharing it reach the device one at a time.
		if(device instanceof V15) {
			byte[] lpRecordInfo = new byte[256];
			if (device.PG_ParseRecordInfo5(raceKey.substring(0, 8), encryptedHomeRecord, lpRecordInfo))
				return Native.toString(lpRecordInfo.clone());
		} else {
			byte[] lpRecordInfo = new byte[256];
			if (device.PG_ParseRecordInfo3(raceKey.substring(0, 8), encryptedHomeRecord, lpRecordInfo))
				return Native.toString(lpRecordInfo.clone());
		}

		return null;
		
	}

	/**
	 * Returns a Calendar in the default time zone set to the parsed instant.
	 */
	private synchronized Calendar parseHomeTime(String homeTime)
			throws ParseException {
		Calendar cal = Calendar.getInstance();
		Date tm = sdf.parse(homeTime);
		cal.setTime(tm);
		return cal;
	}
	
	// used by main to select the device
	private void setDevice(IFABC dev) {
		this.device = dev;
	}

	public static void main(String[] args) {
		// Points JNA at ALLUSERSPROFILE/.pigeon/lib before any native call, so the device library
		// loads from there.
		String systemName = "jna.library.path";
		String usersShare = System.getenv().get("ALLUSERSPROFILE");
		File libPath = new File(usersShare + File.separator + ".pigeon"
				+ File.separator + "lib");
		System.setProperty(systemName, libPath.getAbsolutePath());

		String raceCode = "D19C83EF";
		String[] records = {"DBF6260F60659C9C9F755197131F93C52D5A12F9ECE179A4F1" };

		// A single worker runs the tasks one after another; shutdown still lets queued tasks
		// finish.
		ExecutorService exec = Executors.newFixedThreadPool(1);
		
		// decrypt and parseHomeTime never read msg, so the processor is built without one.
		TypeIIIMsgProcessor processor = new TypeIIIMsgProcessor(null);
		processor.setDevice(new V11());

		for (int i = 0; i < records.length; i++) {
				
		// As an inner class, Task reaches this processor's device, formatter and synchronized
		// methods.
		Task t = processor.new Task("D19C83EF", records[i]);
		exec.execute(t);
		}
		exec.shutdown();
	}

	class Task implements Runnable {
		/**
		 * Per-task formatter, used only to print the parsed home time.
		 */
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		private String enc;
		private String key;

		Task(String key, String enc) {
			this.key = key;
			this.enc = enc;
		}

		public void run() {
			// Records containing this fixed marker are skipped without decoding.
			if (enc.contains("0102030405060708090A0B0C")) {
				return;
			}

			String homeRec = decrypt(key, enc);
			int pos = 0;

			int s = pos;
			pos += RFID_LEN;
			String RFID = homeRec.substring(s, pos).trim();

			s = pos;
			pos += HOME_TIME_LEN;
			String homeTime = homeRec.substring(s, pos).trim();

			s = pos;
			pos += RACE_KEY_LEN;
			String raceKey = homeRec.substring(s, pos).trim();

			// Any exception from parsing or printing is reported as an invalid message rather than
			// stopping the worker.
			Calendar htm = null;
			try {
				htm = parseHomeTime(homeTime);
				System.out.println(String.format(
						"[card id: %s][home time: %s][key: %s]", RFID,
						fmt.format(htm.getTime()), raceKey));
			} catch (Exception e1) {
				System.out.println("TypeIIIMsgProcessor : Invalid Message :"+ enc);
			}
		}
		
	}
	
}
