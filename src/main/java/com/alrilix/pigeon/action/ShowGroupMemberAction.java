/*
 * Shows the members sharing a loft number. perform looks the members up through the data service,
 * then lists them in a modal dialog under a temporary shell.
 */
package com.alrilix.pigeon.action;

import com.alrilix.pigeon.dialog.LoftSharedMembersDialog;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class ShowGroupMemberAction implements IAction {

	IDataService data;
	private String sharedLoftNo;
	
	public ShowGroupMemberAction()
	{
		data = ServiceFactory.getService();
	}
	@Override
	public void perform() throws ActionException {
		// The lookup uses whatever setSharedLoftNo stored, which is null if it was never called.
		List<Member> members = data.getLoftShareMembers(sharedLoftNo);
		Display display = Display.getDefault();
		// A new shell is created as the dialog's parent and disposed once open returns.
		Shell shell = new Shell(display);
		LoftSharedMembersDialog dial = new LoftSharedMembersDialog(shell,SWT.TITLE|SWT.APPLICATION_MODAL);
		dial.setMembers(members);
		dial.open();
		shell.dispose();
	}
	
	public void setSharedLoftNo(String sharedLoftNo)
	{
		this.sharedLoftNo = sharedLoftNo;
	}

}
