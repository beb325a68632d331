/*
 * Edits an existing member in place. The member is cloned before the dialog so its old values are
 * kept. On OK it saves the member, logs the old and new number, name, longitude and latitude, and
 * updates the member in the navigator.
 */
package com.alrilix.pigeon.action;

import com.alrilix.pigeon.NavigatorController;
import com.alrilix.pigeon.dialog.MemberDialog;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;

import java.util.logging.Level;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Updates the member and saves it into the database
 *
 */

public class EditMemberAction implements IAction {
	private IDataService service = ServiceFactory.getService();
	private Member member;
	private NavigatorController controller;
	
	/* (non-Javadoc)
	 * 
	 * @see com.alrilix.pigeon.action.IAction#perform()
	 */
	public void perform() throws ActionException {
		Display display = Display.getDefault();
		// This shell is disposed at the end of perform; the dialog is parented to the active
		// shell, not to this one.
		Shell shell = new Shell(display);
		MemberDialog dial = new MemberDialog(display.getActiveShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
		
		try {
			// Cloned before the dialog edits the member, so the log line can report the values
			// from before the edit.
			Member old = (Member)member.clone();
			dial.setMember(member);
			// Style 1, while CreateMemberAction passes 0 to the same dialog.
			dial.setDialogStyle(1);
			if(dial.open() == SWT.OK){
				service.saveMember(member);
				Util.getLogger().log(Level.INFO,"log.loft_change",new Object[]{old.getNumber(),old.getName(),old.getLongitude(),old.getLatitude(),member.getNumber(),member.getName(),member.getLongitude(),member.getLatitude()});
				controller.updateMember(member);
			}			
		} catch (Exception e) {
			// Any failure from cloning, saving or logging is wrapped, and the navigator update is
			// skipped.
			throw new ActionException(e);
		}
		shell.dispose();
	}

	public void setMember(Member member) {
		this.member = member;
	}

	public void setNavigatorController(NavigatorController navigatorController) {
		this.controller = navigatorController;
	}

}
