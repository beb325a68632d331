/*
 * Initialises a connected timing device for a member. For a pigeon clock, it compares the member
 * number stored in the clock with the chosen owner's number, and asks before taking over a clock
 * that holds another member. After a second confirmation, it writes a fresh setting built from the
 * owner's details. For a pad controller it asks once and calls format; any other controller type
 * does nothing. setPigeonClockOwner and setController must be called first.
 */
package com.alrilix.pigeon.action;

import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.device.IDeviceViewController;
import com.alrilix.pigeon.device.antinapad.PadViewController;
import com.alrilix.pigeon.device.pigeonclock.PigeonClockController;
import com.alrilix.pigeon.device.pigeonclock.PigeonClockSetting;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.Xtude;
import com.alrilix.pigeon.util.Util;

public class FormatPigeonClockAction implements IAction {
	private Member owner;
	private IDeviceViewController controller;
	@Override
	public void perform() throws ActionException {
		if (controller instanceof PigeonClockController) {
			PigeonClockController pg = (PigeonClockController) controller;
			PigeonClockSetting setting = pg.getSettings();
			// A clock with no settings, or with a blank member number, counts as unowned and goes
			// straight to the format confirmation.
			if(setting == null) {
				doFormatPigeonClock(pg);
			} else {
				String mn = setting.getMemberNo() == null ? null : setting.getMemberNo().trim();
				if (mn == null || "".equals(mn)) {
					doFormatPigeonClock(pg);
				} else {
					// Both numbers are compared as integers, so "007" and "7" count as the same
					// member. A non-numeric value on either side throws NumberFormatException out
					// of perform.
					int pgcMemberNo = Integer.parseInt(mn);
					int pcMemberNo = Integer.parseInt(owner.getNumber());
					// the clock belongs to another member: ask before taking it over
					if (pgcMemberNo != pcMemberNo) {
						// Declining here ends the action. Accepting still leads to the separate
						// format confirmation in doFormatPigeonClock.
						if (Util.showConfirmBox(String.format(
								Messages.getString("FormatPigeonClockAction.msg_change_owner_confirm"), 
								mn, 
								owner.getName(), 
								owner.getNumber()))) {
							doFormatPigeonClock(pg);
						}
					} else {
						doFormatPigeonClock(pg);
					}
				}
			}
			
		} else if(controller instanceof PadViewController) {
			PadViewController td = (PadViewController) controller;
			doFormatTreadle(td);
		}
	}

	private void doFormatTreadle(PadViewController td) {
		if (Util.showConfirmBox(Messages.getString("FormatPigeonClockAction.msg.confirm_antina_pad_init"))) {
			td.format();
		}
	}

	private void doFormatPigeonClock(PigeonClockController pg) {
		if (Util.showConfirmBox(Messages.getString("FormatPigeonClockAction.msg.confirm_pigeon_clock_init"))) {
			PigeonClockSetting setting = new PigeonClockSetting();
			// The member number goes through Util.reformMemberNo, while the loft number below
			// takes the owner's number as it is.
			setting.setMemberNo(Util.reformMemberNo(owner.getNumber()));
			setting.setMemberName(owner.getName());
			setting.setPhone(owner.getRegisterPhone());
			setting.setMobilePhone(owner.getMobilePhone());
			
			// If the owner's call-center phone is null or empty, the workspace call-center phone
			// is used instead.
			String callCenterPhone = (owner.getCallCenterPhone() != null) && !"".equals(owner.getCallCenterPhone())
					? owner.getCallCenterPhone()
					: Context.getWorkspaceCallCenterPhone();
			
			setting.setCallCenterNumber(callCenterPhone);
			setting.setLoftNumber(owner.getNumber());
			// Longitude is tagged E and latitude N.
			setting.setLongitude(new Xtude(owner.getLongitude(), 'E'));
			setting.setLatitude(new Xtude(owner.getLatitude(), 'N'));
			pg.format(setting);
		}
	}

	public void setPigeonClockOwner(Member owner) {
		this.owner = owner;
	}

	public void setController(IDeviceViewController controller) {
		this.controller = controller;
	}
}
