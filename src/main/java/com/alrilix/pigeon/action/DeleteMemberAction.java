/*
 * Deletes one member in two stages. First, validateMemberRemove refuses when any of the member's
 * racing pigeons belongs to an ASSEMBLING or LIVE race; perform then shows an error box and stops.
 * Otherwise a confirmation box is shown, and OK removes the member from the data service, logs it
 * and removes it from the navigator.
 */
package com.alrilix.pigeon.action;

import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.NavigatorController;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RacePhase;
import com.alrilix.pigeon.entity.RacingPigeon;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;

import java.util.List;
import java.util.logging.Level;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;

/**
 * Removes a member unless it takes part in an assembling or live race.
 */
public class DeleteMemberAction implements IAction {

	private IDataService service = ServiceFactory.getService();
	private Member member;
	private NavigatorController controller;

	public void setMember(Member member) {
		this.member = member;
	}

	public void perform() throws ActionException {
		try {
			// A DataAccessException during the check aborts before any dialog is shown.
			boolean canRemove = validateMemberRemove(member);
			if (!canRemove) {
				MessageBox m = new MessageBox(Display.getDefault().getActiveShell(),SWT.APPLICATION_MODAL | SWT.ICON_ERROR | SWT.OK);
				m.setMessage(String.format(Messages.getString("DeleteMemberAction.prompt_cannot_remove_member"), member.getName()));
				m.open();
				// Returns normally, without an exception, so a blocked removal looks like a
				// completed action to the caller.
				return;
			}
		}
		catch (DataAccessException e1) {
			throw new ActionException(e1);
		}
		
		MessageBox mbox = new MessageBox(Display.getDefault().getActiveShell(), 
				SWT.APPLICATION_MODAL | SWT.ICON_WARNING | SWT.OK | SWT.CANCEL);
		// The name is passed twice, so the message template can use it at two places.
		mbox.setMessage(String.format(Messages.getString("DeleteMemberAction.prompt.confirm_remove_member"), 
				member.getName(),member.getNumber(), member.getName()));

		if (SWT.OK == mbox.open()) {
			try {
				// The member is removed from the service first; if that fails, nothing is logged
				// and the navigator keeps the member.
				service.removeMember(member);
				Util.getLogger().log(Level.INFO,"log.loft_removal", new Object[]{member.getNumber(),member.getName(),member.getLongitude(),member.getLatitude()});
				controller.removeMember(member);
			} catch (DataAccessException e) {
				throw new ActionException(e);
			} 
		}
	}

	private boolean validateMemberRemove(Member member) throws DataAccessException {
		// This local variable shadows the field and fetches the service again from ServiceFactory.
		IDataService service = ServiceFactory.getService();
		List<RacingPigeon> racingPigeons = service.getRacingPigeonsOfMember(member.getNumber());
		for (RacingPigeon racingPigeon : racingPigeons) {
			// Each racing pigeon's race is loaded, and the first one in a reserved phase returns
			// false. PLANNING or FINISHED races never block removal, and a member with no racing
			// pigeons always passes.
			Race race = service.getRace(racingPigeon.getRaceId());
			// validated in reserved race phases only (LIVE or ASSEMBLING race)
			if (RacePhase.ASSEMBLING.equals(race.getPhase()) || RacePhase.LIVE.equals(race.getPhase())) {
				return false;
			}
		}
		return true;
	}

	public void setNavigatorController(NavigatorController navigatorController) {
		this.controller = navigatorController;
	}

}
