/*
 * Reads a member number and a position from a homing record, converts the position to degrees and
 * stores it on the matching member via the data service, which must be set before run.
 */
package com.alrilix.pigeon.message;

import com.alrilix.pigeon.device.pigeonclock.IFABC;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.IDataService;

import jxl.common.Logger;

/**
 * This class is the message processor for location information received 
 */
public class LocationMsgProcessor implements Runnable {
	
	private PigeonHomeController controller;
	
	private PigeonClockHomeMessage msg;
	
	private IFABC device;
	
	private IDataService service;
	
	public LocationMsgProcessor(PigeonHomeController controller,PigeonClockHomeMessage msg){
		this.controller = controller;
		this.msg = msg;
	}
	
	public void setDevice(IFABC device){
		this.device = device;
	}

	
	public void setDataService(IDataService service){
		this.service = service;
	}
	
	/**
	 * parse the location from the record
	 * store the location to match member database
	 */
	public void run() {
		
		String homingRecord = msg.getHomingRecord();
		// These stay 0 when the record is too short or not hex, so a bad record stores position 0,
		// 0.
		long tmpLongitude = 0;
		long tmpLatitude = 0;
		try {
			// longitude and latitude are 8 hex digits each, scaled by 10^7
			tmpLongitude = Long.parseLong(homingRecord.substring(8,16), 16);
			tmpLatitude = Long.parseLong(homingRecord.substring(16,24), 16);
		} catch (Exception e) {
			Logger.getLogger(getClass()).info("");
			e.printStackTrace();
		}

		// Example: "45243200" is 1160000000, giving 116.0 degrees; "FFFFFFFF" gives 429.4967295,
		// out of range, so both values are reset to 0.
		double validateLongitude = tmpLongitude / 10000000.0;
		double validateLatitude = tmpLatitude / 10000000.0;
		if (validateLongitude <= -180 || validateLongitude >= 180) {
			validateLongitude = 0; 
			validateLatitude = 0; 
		}
		
		if (validateLatitude <= -90 || validateLatitude >= 90){ 
			validateLongitude = 0; 
			validateLatitude = 0; 
		}
		
		
		// Outside the try, so a record shorter than 8 characters throws out of run; if no member
		// is found, nothing is saved.
		String memberNo = homingRecord.substring(0, 8);
		Member member = service.getMemberByNumber(memberNo);
		if (member != null){
			member.setCurrentValidateLongitude(validateLongitude);
			member.setCurrentValidateLatitude(validateLatitude);
			try {
				service.saveMember(member);
			} catch (DataAccessException e) {
				e.printStackTrace();
			}
		}
	    }
}
