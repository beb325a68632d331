/*
 * Records a fee payment for one member. perform builds a new fee tied to the member set through
 * setMember, shows it in a modal dialog in mode 0, and saves it through the data service only when
 * the dialog returns 32.
 */
package com.alrilix.pigeon.action;

import com.alrilix.pigeon.dialog.MemberFeeDialog;
import com.alrilix.pigeon.entity.EntityFactory;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.MemberFee;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

public class PayMemberFeeAction implements IAction {

	private Member member;
	private IDataService service;

	
	public PayMemberFeeAction()
	{
		service = ServiceFactory.getService();
	}
	@Override
	public void perform() throws ActionException {
		
		MemberFee newMemberFee = (MemberFee) EntityFactory.getNewObject(MemberFee.class);
		// setMember must be called first: a null member makes this line throw a
		// NullPointerException.
		newMemberFee.setMemberId(member.getId());
		
		MemberFeeDialog dial = new MemberFeeDialog(Display.getDefault().getActiveShell(),SWT.APPLICATION_MODAL|SWT.CLOSE);
		dial.setMemberFee(newMemberFee);
		dial.setMode(0);
		int res = dial.open();
		// Only a dialog result of exactly 32 saves the fee; any other result discards it unsaved.
		if(res == 32)
		{
			try {
				service.saveMemberFee(newMemberFee);
			} catch (DataAccessException de) {
				// Storage failures surface to the caller as ActionException, with the
				// DataAccessException kept as the cause.
				throw new ActionException(de);
			}
		}
	}

	public void setMember(Member member)
	{
		this.member = member;
	}
}
