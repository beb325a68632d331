/*
 * Sends a race and its racing pigeons to the pigeon clock through PigeonClockController on a
 * background thread. A member who is not shared, or whose loft has no share members, gets the
 * given pigeons written directly. For a shared member with group members, the collected pigeons of
 * each group member for this race are gathered, a dialog lets the user pick the ones to write, and
 * the sync state of each group member is refreshed. Each refresh is posted with asyncExec right
 * after the thread starts, so it may run before the write completes.
 */
package com.alrilix.pigeon.action;

import com.alrilix.pigeon.Application;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.control.CollectionPane;
import com.alrilix.pigeon.device.pigeonclock.PigeonClockController;
import com.alrilix.pigeon.dialog.SelectGroupRacingPigeonDialog;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RacingPigeon;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;

public class WriteRaceAction implements IAction {

	private Member member;
	private Race race;
	private List<RacingPigeon> racingPigeons;
	private PigeonClockController controller = Application.getPigeonClockController();
	private IDataService service = ServiceFactory.getService();
	private CollectionPane view;

	@Override
	public void perform() throws ActionException {
		// Filled only in the shared branch with group members.
		List<RacingPigeon> groupPigeons = new ArrayList<RacingPigeon>();
		if(!member.getShared()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					controller.writeRace(member, race, racingPigeons);
				}
			}).start();
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					view.updateRacingPigeonsSynState(member);
				}
			});
		} else {
			//member is in collection group
			final List<Member> groupMembers = service.getLoftShareMembers(member.getLoftName());
			// An empty share list is handled exactly like a member who is not shared.
			if (groupMembers.size() == 0) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						controller.writeRace(member, race, racingPigeons);
					}
				}).start();
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						view.updateRacingPigeonsSynState(member);
					}
				});
			} else {
				try {
					//1. check all pigeons which is recorded to group member
					for (Member m : groupMembers) {
						// Collects the pigeons already recorded for this race under each group
						// member, which the dialog shows next to the member's own pigeons.
						groupPigeons.addAll(service.getCollectedRacingPigeons(race.getId(), m.getId()));
					}
					//Show dialog, select mode
					SelectGroupRacingPigeonDialog dial = new SelectGroupRacingPigeonDialog(view.getShell(), SWT.DIALOG_TRIM);
					dial.setPigeonGroups(racingPigeons, groupPigeons);
					dial.setMember(member);
					final List<RacingPigeon> selection = dial.open();
					// A null or empty selection writes nothing and refreshes no view.
					if (selection != null && selection.size() > 0) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								controller.writeRace(member, race, selection);
							}
						}).start();
						Display.getDefault().asyncExec(new Runnable() {
							@Override
							public void run() {
								for (Member m : groupMembers) {
									view.updateRacingPigeonsSynState(m);
								}
							}
						});
					}
				} catch (DataAccessException e) {
					// The read failure is shown and logged but not rethrown, so perform returns
					// normally.
					MessageBox box = new MessageBox(view.getShell(), SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR);
					box.setMessage(String.format(Messages.getString("AssembingPane.error_msg_cannot_read_pigeon"), member.getName())); //$NON-NLS-1$
					box.open();
					Logger.getLogger(getClass().getName()).severe(e.getMessage());
				}
			}
		}
	}
	
	public void setMember(Member member) {
		this.member = member;
	}
	
	public void setRace(Race race) {
		this.race = race;
	}

	public void setRacingPigeons(List<RacingPigeon> racingPigeons) {
		this.racingPigeons = racingPigeons;
	}
	
	public void setView(CollectionPane view) {
		this.view = view;
	}
}
