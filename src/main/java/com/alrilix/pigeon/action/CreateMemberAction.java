/*
 * Shows the member dialog for a caller-supplied Member. On OK it saves the member, adds it to the
 * navigator tree and writes a creation log entry. On cancel it throws an ActionException whose
 * message is EXCEPTION_CANCELED_BY_USER.
 */
package com.alrilix.pigeon.action;

import com.alrilix.pigeon.NavigatorController;
import com.alrilix.pigeon.dialog.MemberDialog;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Creates a new member, plus add it in to current tree.
 *
 */
public class CreateMemberAction implements IAction {
	/**
	 * Message of the ActionException thrown on cancel; callers can compare against it to tell a
	 * cancellation apart from a data failure.
	 */
	public static final String EXCEPTION_CANCELED_BY_USER = "cancel_by_user";
	
	private IDataService service = ServiceFactory.getService();
	private Member member;
	private NavigatorController controller;
	Logger log = Logger.getLogger(CreateMemberAction.class.getName());
	
	public void perform() throws ActionException {
		
		Display display = Display.getDefault();
		Shell shell = display.getActiveShell();
		MemberDialog dial = new MemberDialog(shell,SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
		dial.setMember(member);
		// Style 0 here, while EditMemberAction passes 1 to the same dialog.
		dial.setDialogStyle(SWT.NULL);
		
		if(dial.open()==SWT.OK){
			try {
				// The member is saved first, so a DataAccessException stops the method before it
				// is added to the tree or logged.
				service.saveMember(member); 
				log.info(member + "created.");
				controller.addNewMember(member); //add the newly created item into the list
				Util.getLogger().log(Level.INFO, "log.loft_creation", new Object[]{member.getNumber(),member.getName(),member.getLongitude(),member.getLatitude()});
			} catch (DataAccessException e) {
				throw new ActionException(e);
			}

		}else {
			// Thrown for every non-OK result, so callers must expect an exception even on a normal
			// cancel.
			throw new ActionException(EXCEPTION_CANCELED_BY_USER);
		}
	}
	
	public void setMember(Member member) {
		this.member = member;
	}

	public void setNavigatorController(NavigatorController navigatorController) {
		this.controller = navigatorController;
	}
	
}
