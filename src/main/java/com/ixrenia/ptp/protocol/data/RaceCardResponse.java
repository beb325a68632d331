/*
 * Decodes a 38-byte race card response. It begins with a state byte, and only when that byte is
 * 0xAA does it go on to read an 8-byte numeric id, an 8-byte RFID in hex, a 3-byte pigeon feature,
 * and two DeviceTime values for fly and home time. The 38-byte size fits when each DeviceTime
 * takes 9 bytes. The numeric id holds the race id and the organization id together and is split
 * after decoding.
 */
package com.ixrenia.ptp.protocol.data;

import com.ixrenia.ptp.protocol.BinaryUtil;
import com.ixrenia.ptp.protocol.InvalidDataFormatException;

/**
 * Race card response
 * 
 */
public class RaceCardResponse {
    public static final int SIZE = 38;

	private int  state = 0xff;
	private String raceId = "";
	private String orgId = "";
	private String cardRFID = "";
	private PigeonFeature feature = null;
	private DeviceTime flyTime = null;
	private DeviceTime homeTime = null;

	public RaceCardResponse(int state, String raceId, String orgId,
			String cardRFID, PigeonFeature feature, DeviceTime flyTime,
			DeviceTime homeTime) {
		this.state = state;
		this.raceId = raceId;
		this.orgId = orgId;
		this.cardRFID = cardRFID;
		this.feature = feature;
		this.flyTime = flyTime;
		this.homeTime = homeTime;
	}

	public String getRaceId() {

		return this.raceId;
	}

	public String getOrgId() {
		return this.orgId;
	}

	public String getCardRFID() {
		return this.cardRFID;
	}

	public PigeonFeature getFeature() {
		return this.feature;
	}

	public DeviceTime getFlyTime() {
		return this.flyTime;
	}

	public DeviceTime getHomeTime() {
		return this.homeTime;
	}

	public static RaceCardResponse parseRaceCardResponse(byte[] binary)
			throws InvalidDataFormatException {
		// The locals start at what a non-0xAA response returns: empty id and RFID strings, and a
		// null feature and times.
		int state=0xff;
		String raceId="";
		String orgId="";
		String cardRFID="";
		PigeonFeature feature=null;
		DeviceTime flyTime=null;
		DeviceTime homeTime=null;
		
		String composedRaceId="";

		int p = 0;

        // The state is stored sign-extended, so 0xAA is kept and printed as -86; the comparison
        // masks it back to 170.
        state = (int)binary[p++];
        if((state & 0xff) == 170){
            int idStart = p;
            p += 8;
            composedRaceId = BinaryUtil.bytes2NumericString(BinaryUtil
                    .getSubArray(binary, idStart, p));

            int rfidStart = p;
            p += 8;
            cardRFID = BinaryUtil.bytes2HexString(BinaryUtil.getSubArray(
                    binary, rfidStart, p));

            int featureStart = p;
            p += 3;

            feature = PigeonFeature.parsePigeonFeature(BinaryUtil.getSubArray(
                    binary, featureStart, p));

            int flyStart = p;
            p += DeviceTime.SIZE;
            flyTime = DeviceTime.parseDeviceTime(BinaryUtil.getSubArray(binary,
                    flyStart, p));

            int homeStart = p;
            p += DeviceTime.SIZE;
            homeTime = DeviceTime.parseDeviceTime(BinaryUtil.getSubArray(
                    binary, homeStart, p));

            //split race_id and org_id
            if (composedRaceId.length() >= 8)
                raceId = composedRaceId.substring(0, 8);
            // Digits 8–12 become the organization id, so "12345678901234567890" gives race id
            // "12345678" and org id "90123". Fewer than 13 digits leave the org id empty, and
            // fewer than 8 leave both ids empty.
            if (composedRaceId.length() >= 13) {
                orgId = composedRaceId.substring(8, 13);
            }
        }
		return new RaceCardResponse(state, raceId, orgId, cardRFID, feature,
				flyTime, homeTime);

	}

	public String toString() {
		return "[RaceCardResponse:" + "[state: " + state + "]" + "[race_id: " + raceId + "]"
				+ "[card_phy_id: " + cardRFID + "]" + feature + "[fly_time: "
				+ flyTime + "]" + "[home_time: " + homeTime + "]]";
	}
}
