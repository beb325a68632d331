/*
 * Turns one Score into a row of display strings for a race record sheet. A score counts as homed
 * only if it is homed, has a valid home time and is not deleted. It must also either come from a
 * device other than -1 with a matching race key, or have its errors overridden. Only such a score
 * gets a sequence number, speed and home times; any other gets blanks and "N/A". Pigeon details,
 * distance and the two positions are filled in every case.
 */
package com.alrilix.pigeon.excel;

import com.alrilix.pigeon.entity.Score;
import com.alrilix.pigeon.entity.Xtude;
import com.alrilix.pigeon.util.Util;

class RaceRecordItem {
	String seq;
	String memberNo;
	String memberName;
	String ringNo;
	String chipRing; //电子环号
	String gender;
	String iris;
	String color;
	String homeTime; //原始入笼时间
	String adjustedHomeTime; //调整入笼时间
	String distance;
	String speed;
	String releasePosition;
	String homePosition;
	
	static RaceRecordItem getRaceRecordItem(Score score, int index) {
		RaceRecordItem rec = new RaceRecordItem();
		
		// The parentheses make an override stand in for the device-and-key test, but never for the
		// homed, valid-time or not-deleted tests.
		if (score.isHomed() && score.isValidHomeTime() && !score.getDeleted() && (score.getValidDevice()!=-1 && score.isRaceKeyMatches() ||
				score.getOverrideErrors())) {
			// The sequence number is 1-based, so index 0 becomes "1".
			rec.seq = (index + 1 )+"";
			rec.speed = String.format("%8.4f", score.getSpeed());
			rec.homeTime = String.format("%1$tF %1$tT", score.getHomeTime().getTime());
			rec.adjustedHomeTime = String.format("%1$tF %1$tT", score.getAdjustedHomeTime().getTime());
		} else {
			rec.seq = "";
			rec.speed = "N/A";
			rec.homeTime = "N/A";
			rec.adjustedHomeTime = "N/A";
		}
		
		rec.memberNo = score.getMemberNumber();
		rec.memberName = score.getMemberName();
		rec.ringNo = score.getRingNumber();
		rec.gender = (score.getGender()==null)?"":score.getGender().toString();
		rec.iris = (score.getIris()==null)?"":score.getIris().toString();
		rec.color = (score.getColor()==null)?"":score.getColor().toString();
		rec.distance = String.format("%8.4f", score.getDistance());
		
		rec.chipRing = Util.formatChipRingNo(score.getChipRingNumber());
		
		Xtude x = new Xtude(score.getDepartureLongitude(), 'E');
		Xtude y = new Xtude(score.getDepartureLatitude(), 'N');
		// Writes the longitude, then the latitude, each as degree, minute and second taken from
		// Xtude. The %2.0f rounds the seconds to a whole number.
		rec.releasePosition = String.format("%d\u63b3%d\"%2.0f' / %d\u63b3%d\"%2.0f'", x.getDegree(), x.getMinute(), x.getSecond(), y.getDegree(), y.getMinute(), y.getSecond());
		
		x = new Xtude(score.getHomeLongitude(), 'E');
		y = new Xtude(score.getHomeLatitude(), 'N');
		rec.homePosition = String.format("%d\u63b3%d\"%2.0f' / %d\u63b3%d\"%2.0f'", x.getDegree(), x.getMinute(), x.getSecond(), y.getDegree(), y.getMinute(), y.getSecond());
		
		return rec;
	}
}
