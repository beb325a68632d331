/*
 * Turns one manually entered homing report into a stored home message and notifies the home
 * controller about it. run normalises the loft and ring numbers and discards the report if either
 * is empty or the home time is not positive. It then looks up the member and pigeon, stops if no
 * member matches, and builds the message, shifting the home time when the locale country is CN and
 * the default zone reads as UTC. setDataService must be called before run. The controller is
 * notified only when the save succeeds.
 */
package com.alrilix.pigeon.message;

import com.alrilix.pigeon.Config;
import com.alrilix.pigeon.control.Clock;
import com.alrilix.pigeon.entity.EntityFactory;
import com.alrilix.pigeon.entity.HomeMessage;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.Pigeon;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.IDataService;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Logger;

public class MenualHomeMessageProcessor implements Runnable {

	Logger log = Logger.getLogger(MenualHomeMessageProcessor.class.getName());
	private PigeonHomeController controller;
	private MenualHomeMessage msg;
	private IDataService service;

	public MenualHomeMessageProcessor(PigeonHomeController controller,
			MenualHomeMessage msg) {
		this.controller = controller;
		this.msg = msg;
	}

	public void setDataService(IDataService service) {
		this.service = service;
	}

	@Override
	public void run() {
		log.info(String.format("Processing IVR msg: %s", msg));
		String loftNo = msg.getLoftNumber();
		String ringNo = msg.getRingNumber();
		long ht = msg.getHomeTime();

		loftNo = formatLoftNo(loftNo);
		ringNo = formatRingNo(ringNo);

		// validate message;
		if (loftNo == null || "".equals(loftNo) || ringNo == null
				|| "".equals(ringNo) || ht <= 0) {
			// The format helpers return "" rather than null for bad input, so this check also
			// catches unsupported ring lengths and non-numeric or over-long loft numbers.
			return;
		}

		Member m = null;
		Pigeon p = null;

		try {
			m = service.getMemberByNumber(loftNo);
			p = service.getPigeonByRingNumber(ringNo);
		} catch (DataAccessException e1) {
			e1.printStackTrace();
		}

		// A lookup failure also leaves m null and ends processing here.
		if (m == null) {
			log.info("can not match existing Member or Pigeon");
			return;
		}

		HomeMessage hmmsg = (HomeMessage) EntityFactory
				.getNewObject(HomeMessage.class);
		hmmsg.setOriginId(msg.getOriginalId());

		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(msg.getTimeStamp());
		hmmsg.setMsgTime(c);

		hmmsg.setClubNumber(msg.getClubNumber());
		hmmsg.setLoftNo(loftNo);
		// The race is not resolved here; the message is stored as not yet accepted, with a
		// placeholder race number.
		hmmsg.setRaceNumber("unknown");
		hmmsg.setRaceCode(msg.getEncryptCode());
		hmmsg.setRaceRingId(ringNo);
		Calendar hmtm = Calendar.getInstance();
		
		Locale locale = Locale.getDefault();
		long utc = msg.getHomeTime();
		// When the locale country is CN but the default zone has zero offset, the instant is moved
		// by the GMT+8 offset of 28,800,000 ms, so 09:00 UTC is stored as 17:00.
		if("CN".equals(locale.getCountry())) {
			if(Calendar.getInstance(locale).getTimeZone().getOffset(utc) == 0) {
				TimeZone tz = TimeZone.getTimeZone("GMT+8");
				int offset = tz.getOffset(utc);
				utc += offset;
			}
		}
		hmtm.setTimeInMillis(utc);
		
		hmmsg.setHomeTime(hmtm);
		hmmsg.setEncryptMessage("");
		hmmsg.setSource(msg.getSource());
		// The receive date is today's date on this machine, independent of the home time.
		String today = new SimpleDateFormat("yyMMdd").format(new Date()); 
		hmmsg.setReceiveDate(today);
		hmmsg.setAccepted(false);

		try {
			service.saveHomeMessage(hmmsg);
			controller.informIVRHomeMessageReceived(hmmsg);
		} catch (DataAccessException e) {
			log.severe(String.format("can not save IVR homing message : %s",
					hmmsg));
			e.printStackTrace();
		}

	}

	/**
	 * Ring numbers of 12 or 13 characters pass through, 8 or 9 are expanded to 12 or 13 by
	 * inserting the century and the club's area code, and any other length gives "". In 2024, with
	 * a club number starting "35", "14234567" becomes "20" + "14" + "35" + "234567" =
	 * "201435234567".
	 */
	private synchronized String formatRingNo(String ringNo) {
		if (ringNo == null) {
			return "";
		}
		final int len = ringNo.length();
		if (len != 12 && len != 13 && len != 8 && len != 9) {
			return "";
		} else if (len == 8 || len == 9) {
			StringBuffer sb = new StringBuffer();
			// Century digits come from the clock's year, e.g. 2024 / 100 = 20.
			int c = Clock.getCurrentTime().get(Calendar.YEAR) / 100;
			String areaCode = msg.getClubNumber().substring(0, 2);
			String part1 = ringNo.substring(0, 2);
			String part2 = ringNo.substring(2, len);
			ringNo = sb.append(c).append(part1).append(areaCode).append(part2)
					.toString();
		}
		return ringNo;
	}

	/**
	 * Left-pads a numeric loft number with zeros to the configured member-number length; with
	 * length 6, "12" becomes "000012". Longer input, or input Long.valueOf cannot parse, gives "".
	 */
	private synchronized String formatLoftNo(String loftNo) {
		if (loftNo == null) {
			return "";
		}
		int loftNoLen = Config.getInstance().getLenOfMemberNo();
		if (loftNo.length() > loftNoLen) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		long tmp = 0;
		try {
			tmp = Long.valueOf(loftNo);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return "";
		}
		for (int i = 0; i < loftNoLen; i++) {
			sb.append('0');
		}
		// A pattern made only of zeros forces exactly that many integer digits.
		NumberFormat nf = new DecimalFormat(sb.toString());
		loftNo = nf.format(tmp);
		return loftNo;
	}

	public static void main(String args[]) {
		MenualHomeMessage msg = new MenualHomeMessage();
		msg.setHomeTime(Calendar.getInstance().getTimeInMillis());
		msg.setRingNumber("14234567");
		msg.setLoftNumber("12");
		MenualHomeMessageProcessor p = new MenualHomeMessageProcessor(null, msg);
		p.run();
	}
}
