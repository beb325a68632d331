/*
 * Writes a member's number, name, phones and loft coordinates to a connected pigeon clock. perform
 * does nothing unless the controller is a PigeonClockController. When the clock already holds a
 * non-blank member number, the user must confirm the owner change first. The new setting is built
 * and sent on the UI thread through syncExec, so setPigeonClockOwner and setController must be
 * called beforehand.
 */
package com.alrilix.pigeon.action;

import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.device.IDeviceViewController;
import com.alrilix.pigeon.device.pigeonclock.PigeonClockController;
import com.alrilix.pigeon.device.pigeonclock.PigeonClockSetting;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.Xtude;
import com.alrilix.pigeon.util.Util;

import org.eclipse.swt.widgets.Display;

public class SetupPigeonClockAction implements IAction {

	private Member owner;

	private IDeviceViewController controller;

	public void setPigeonClockOwner(Member member) {
		this.owner = member;
	}

	@Override
	public void perform() throws ActionException {
		if (!(controller instanceof PigeonClockController)) {
			return;
		}
		final PigeonClockController pg = (PigeonClockController) controller;
		PigeonClockSetting setting = pg.getSettings();
		// A clock that returns no settings is set up without asking.
		if (setting == null) {
			doSetup(pg);
		} else {
			// The confirmation is shown only when the clock already holds a member number.
			final String mn = setting.getMemberNo() == null ? null : setting.getMemberNo().trim();
			if (mn != null && !"".equals(mn)) {
				// The confirmation runs on the UI thread; declining it leaves the clock unchanged.
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						if (Util.showConfirmBox(String.format(Messages.getString("FormatPigeonClockAction.msg_change_owner_confirm"), mn,
								owner.getName(), owner.getNumber()))) {
							doSetup(pg);
						}
					}
				});
			} else {
				doSetup(pg);
			}
		}
	}

	private void doSetup(final PigeonClockController pg) {
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				PigeonClockSetting setting = new PigeonClockSetting();
				// The member number is reformatted through Util.reformMemberNo, while the loft
				// number below takes the owner's number unchanged.
				setting.setMemberNo(Util.reformMemberNo(owner.getNumber()));
				setting.setMemberName(owner.getName());
				setting.setPhone(owner.getRegisterPhone());
				setting.setMobilePhone(owner.getMobilePhone());
				// The owner's own call-centre number wins; when it is null or empty, the
				// workspace-wide number is used instead.
				String callCenterPhone = owner.getCallCenterPhone() != null
						&& !"".equals(owner.getCallCenterPhone()) ? owner.getCallCenterPhone() : Context
						.getWorkspaceCallCenterPhone();
				setting.setCallCenterNumber(callCenterPhone);
				setting.setLoftNumber(owner.getNumber());
				// The hemisphere letters are fixed: longitude is tagged 'E' and latitude 'N'.
				setting.setLongitude(new Xtude(owner.getLongitude(), 'E'));
				setting.setLatitude(new Xtude(owner.getLatitude(), 'N'));

				pg.setup(setting);
			}
		});
	}

	public void setController(IDeviceViewController controller) {
		this.controller = controller;
	}

}
