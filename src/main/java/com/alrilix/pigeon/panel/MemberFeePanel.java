/*
 * Shows a member's fee payments in a three-column table with a status label beneath it, and lets
 * the user edit or delete a row through a popup menu. setMember must be called before updatePanel,
 * which reloads the fees from the data service, fills the table and derives the status from the
 * latest membership due date. The edit and delete handlers write through the service and then call
 * the same reload, so the table is rebuilt from stored data after each successful change. A
 * DataAccessException from any of these paths is reported in an error message box.
 */
package com.alrilix.pigeon.panel;

import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.dialog.MemberFeeDialog;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.MemberFee;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.ServiceFactory;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Panel that displays member fee
 */
public class MemberFeePanel extends Composite {

	/**
	 * Formatter shared by all instances, used for the pay date column and for the date in the
	 * status label, in year.month.day form.
	 */
	private static SimpleDateFormat df = new java.text.SimpleDateFormat(
			"yyyy.MM.dd");

	/**
	 * Must be set before any reload; updateMemberFeeTable dereferences it without a null check.
	 */
	private Member member;

	private Table memberFeeTable;
	private CLabel feeStatusLabel;

	/**
	 * Create the composite.
	 * 
	 * @param parent
	 * @param style
	 */
	public MemberFeePanel(Composite parent, int style) {
		super(parent, style);
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		setLayout(gridLayout);

		// Each row's data holds its MemberFee object, which the popup menu handlers read back.
		memberFeeTable = new Table(this, SWT.FULL_SELECTION);
		memberFeeTable.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		memberFeeTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true, 2, 1));
		memberFeeTable.setHeaderVisible(true);
		memberFeeTable.setLinesVisible(true);

		// Popup menu attached to the table; both of its items act on the current selection.
		final Menu popUp = new Menu(getShell(), SWT.POP_UP);
		memberFeeTable.setMenu(popUp);

		MenuItem menuitem0 = new MenuItem(popUp, SWT.PUSH);
		menuitem0.setText(Messages.getString("MemberFeePanel.menuitem.edit"));
		menuitem0.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				MemberFeeDialog dial = new MemberFeeDialog(getShell(),
						SWT.CLOSE | SWT.APPLICATION_MODAL);
				TableItem[] selection = memberFeeTable.getSelection();
				if (selection.length == 0) {
					return;
				}
				// Takes only the first selected row; with no selection the menu item does
				// nothing.
				MemberFee fee = (MemberFee) selection[0].getData();

				// edit mode
				dial.setMode(1);
				dial.setMemberFee(fee);

				// The same fee object handed to the dialog is saved on OK and the table is then
				// rebuilt; any other result saves nothing.
				if (SWT.OK == dial.open()) {
					try {
						ServiceFactory.getService().saveMemberFee(fee);
						updateMemberFeeTable();
					} catch (DataAccessException e) {
						// TODO handle exception
						MessageBox messageBox = new MessageBox(parent.getShell(),
								SWT.ICON_ERROR | SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
						messageBox
								.setMessage(Messages.getString("MemberFeePanel.error_msg_cannot_save"));
						messageBox.open();
					}
				}
			}
		});
		MenuItem menuitem1 = new MenuItem(popUp, SWT.PUSH);
		menuitem1.setText(Messages.getString("MemberFeePanel.menuitem.delete"));
		menuitem1.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {

				MessageBox mbox = new MessageBox(getShell(), SWT.ICON_INFORMATION
						| SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);

				// The title shows how many rows were selected, so it is computed before the rows
				// are removed below.
				mbox.setText(String.format(
						Messages.getString("MemberFeePanel.prompt.deleted"),
						memberFeeTable.getSelectionCount()));

				try {
					TableItem[] selection = memberFeeTable.getSelection();
					// Only the first selected row's fee is passed to the service for removal.
					if (selection != null && selection.length > 0) {
						ServiceFactory.getService().removeMemberFee(
								(MemberFee) selection[0].getData());
					}
					// The table is rebuilt right after this, so its final rows come from the
					// service's list.
					memberFeeTable
							.remove(memberFeeTable.getSelectionIndices());
					updateMemberFeeTable();
					// The confirmation opens only after removal and reload succeed; a
					// DataAccessException skips it and shows the error box instead.
					mbox.open();
				} catch (DataAccessException de) {
					// TODO handle exception
					MessageBox messageBox = new MessageBox(parent.getShell(),
							SWT.ICON_ERROR | SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
					messageBox
							.setMessage(Messages.getString("MemberFeePanel.error_msg_cannot_save"));
					messageBox.open();
				}

			}
		});

		TableColumn tblclmnNewColumn = new TableColumn(memberFeeTable, SWT.NONE);
		tblclmnNewColumn.setWidth(100);
		tblclmnNewColumn.setText(Messages.getString("MemberFeePanel.tabe_header_annual"));

		TableColumn tblclmnNewColumn_7 = new TableColumn(memberFeeTable,
				SWT.NONE);
		tblclmnNewColumn_7.setWidth(100);
		tblclmnNewColumn_7.setText(Messages.getString("MemberFeePanel.table_header_amount"));

		TableColumn tblclmnNewColumn_6 = new TableColumn(memberFeeTable,
				SWT.NONE);
		tblclmnNewColumn_6.setWidth(100);
		tblclmnNewColumn_6.setText(Messages.getString("MemberFeePanel.table_header_pay_date"));

		feeStatusLabel = new CLabel(this, SWT.NONE);
		feeStatusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));
		feeStatusLabel.setText("-");

		// Gives the same font to both children created above, the table and the status label.
		Control[] children = getChildren();
		for (int i = 0; i < children.length; i++) {
			children[i]
					.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		}

	}

	public void setMember(Member member) {
		this.member = member;
	}

	/**
	 * Clears and refills the table from the service, then sets the status label text and icon;
	 * requires a non-null member.
	 */
	private void updateMemberFeeTable() {
		memberFeeTable.removeAll();
		try {
			List<MemberFee> fees = ServiceFactory.getService().getMemberFees(
					member.getId());
			// Starts at epoch millisecond 0, so any later due date replaces it; a null due date,
			// or one not after the current maximum, leaves it unchanged. For example due dates A
			// then B, with B after A, end with B.
			Calendar latestDueDate = Calendar.getInstance();
			latestDueDate.setTimeInMillis(0L);
			// Turns false only when some fee has a due date after the epoch, so rows whose due
			// dates are all null still give the no-record label.
			boolean noFeeRecord = true;
			for (MemberFee fee : fees) {
				TableItem item = new TableItem(memberFeeTable, SWT.RIGHT);

				// The pay date is a Calendar formatted through getTime(), so each fee needs a
				// non-null pay date.
				item.setText(new String[] { "" + fee.getAnnual(),
						"" + fee.getAmount(), df.format(fee.getPayDate()
								.getTime()) });
				item.setData(fee);

				if ((fee.getMembershipDueDate() != null)
						&& fee.getMembershipDueDate().after(latestDueDate)) {
					latestDueDate = fee.getMembershipDueDate();
					noFeeRecord = false;
				}

			}
			if (noFeeRecord) {
				feeStatusLabel.setText(Messages.getString("MemberFeePanel.label.no_record"));
				feeStatusLabel.setImage(SWTResourceManager.getImage(getClass(),
						"/com/alrilix/pigeon/icons/warning.png"));
			} else {
				// A latest due date later than now shows the normal text plus that date with a
				// checkbox icon; a date at or before now shows the alert text plus the date with a
				// warning icon.
				if (latestDueDate.after(Calendar.getInstance())) {
					feeStatusLabel.setText(Messages.getString("MemberFeePanel.label.normal") + df.format(latestDueDate.getTime()));
					feeStatusLabel
							.setImage(SWTResourceManager
									.getImage(getClass(),
											"/com/alrilix/pigeon/icons/checkbox.png"));
				} else {
					feeStatusLabel.setText(Messages.getString("MemberFeePanel.label.alert")+ df.format(latestDueDate.getTime()));
					feeStatusLabel.setImage(SWTResourceManager.getImage(
							getClass(),
							"/com/alrilix/pigeon/icons/warning.png"));
				}
			}
		} catch (DataAccessException e) {
			// TODO handle exception
			MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR
					| SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
			messageBox
					.setMessage(Messages.getString("MemberFeePanel.error_msg_cannot_save"));
			messageBox.open();
		}
	}

	/**
	 * Does nothing until setMember has supplied a member, so the panel keeps its empty table and
	 * the initial "-" status.
	 */
	public void updatePanel() {
		if (member != null) {
			updateMemberFeeTable();
		}

	}
}
