/*
 * Deletes a list of members after a single confirmation. Each member is checked and removed on its
 * own: a member with a pigeon in an ASSEMBLING or LIVE race gets an error box and is skipped, and
 * the loop carries on with the rest. Removed members are taken out of the navigator and logged.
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
 * Removes multiple members, skipping those taking part in an assembling or live race.
 */
public class DeleteMembersAction implements IAction {

	private IDataService service = ServiceFactory.getService();
	private List<Member> members;
	private NavigatorController controller;

	public void perform() throws ActionException {
		// A null or empty list returns at once, with no dialog.
		if (members == null || members.size() < 1) return;
		Display display = Display.getDefault();

		MessageBox mbox = new MessageBox(display.getActiveShell(), 
				SWT.APPLICATION_MODAL | SWT.ICON_WARNING | SWT.OK | SWT.CANCEL);
		// Only the first member's name and number are shown, plus the list size; for three
		// selected members the text names the first one and the count 3.
		mbox.setMessage(String.format(Messages.getString("DeleteMembersAction.prompt.delete_users_confirm"), 
				members.get(0).getName(),members.get(0).getNumber(), members.size()));

		if (SWT.OK == mbox.open()) {
			// Members are processed in list order. A DataAccessException from removeMember ends
			// the loop, and members removed before it stay removed.
			for (Member member : members) {
				try {
					if (validateMemberRemove(member)) {
						service.removeMember(member);
						//remove the member from UI
						controller.removeMember(member);
						Util.getLogger().log(Level.INFO,"log.loft_removal", new Object[]{member.getNumber(),member.getName(),member.getLongitude(),member.getLatitude()});
					}
				} catch (DataAccessException e) {
					throw new ActionException(e);
				}			
			}		
		}
	}

	public void setMembers(List<Member> mems) {
		this.members = mems;
	}

	/**
	 * Unlike the single-member check, this one shows its own error box, and it turns a
	 * DataAccessException into false after printing the stack trace, so a failed lookup just skips
	 * that member.
	 */
	private boolean validateMemberRemove(Member member) {
		List<RacingPigeon> racingPigeons;
		try {
			racingPigeons = service.getRacingPigeonsOfMember(member.getNumber());
			for (RacingPigeon racingPigeon : racingPigeons) {
				Race race = service.getRace(racingPigeon.getRaceId());
				// validated in reserved race phases only (LIVE or ASSEMBLING race)
				if (RacePhase.ASSEMBLING.equals(race.getPhase()) || RacePhase.LIVE.equals(race.getPhase())) {
					MessageBox m = new MessageBox(Display.getDefault().getActiveShell(),SWT.APPLICATION_MODAL | SWT.ICON_ERROR | SWT.OK);
					m.setMessage(String.format(Messages.getString("DeleteMemberAction.prompt_cannot_remove_member"), member.getName()));
					m.open();
					// Stops at the first reserved race found, so each blocked member gets exactly
					// one error box.
					return false;
				}
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public void setNavigatorController(NavigatorController navigatorController) {
		this.controller = navigatorController;
	}

}
