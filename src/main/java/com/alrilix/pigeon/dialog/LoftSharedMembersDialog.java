/*
 * A modal SWT dialog that lists the members sharing one loft in a two-column table of member
 * number and name. The title names the loft by taking it from the first member. setMembers must be
 * called before open, and the list needs at least one entry because setValue reads index 0. OK
 * only disposes the shell; result is never assigned, so open returns null.
 */
package com.alrilix.pigeon.dialog;

import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.util.Util;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.wb.swt.SWTResourceManager;

public class LoftSharedMembersDialog extends Dialog {
	/**
	 * Never assigned, so open always returns null.
	 */
	protected Object result;
	protected Shell shell;

	private List<Member> members;
	private Table table;
	private CLabel lb_title;
	private Button okBtn;

	/**
	 * Create the dialog.
	 * 
	 * @param parent
	 * @param style
	 */
	public LoftSharedMembersDialog(Shell parent, int style) {
		super(parent, style);
		// The shell copies this title at creation time.
		setText(Messages.getString("LoftSharedMembersDialog.title"));
	}

	/**
	 * Open the dialog.
	 * 
	 * @return the result
	 */
	public Object open() {
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		shell.setSize(450, 300);
		shell.setText(getText());
		shell.setLayout(new GridLayout(1, false));
		// The shell is centred after its size is set.
		Util.centerShell(shell.getDisplay(), shell);

		// Title.
		lb_title = new CLabel(shell, SWT.NONE);
		lb_title.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));

		// Table.
		table = new Table(shell, SWT.BORDER | SWT.FULL_SELECTION);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		TableColumn col_loftNumber = new TableColumn(table, SWT.NONE);
		col_loftNumber.setWidth(120);
		col_loftNumber.setText(Messages.getString("LoftSharedMembersDialog.col_loftNumber"));
		TableColumn col_memberName = new TableColumn(table, SWT.NONE);
		col_memberName.setWidth(240);
		col_memberName.setText(Messages.getString("LoftSharedMembersDialog.col_memberName"));

		// Button.
		okBtn = new Button(shell, SWT.NONE);
		GridData gd_btnNewButton = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		gd_btnNewButton.widthHint = 100;
		okBtn.setLayoutData(gd_btnNewButton);
		okBtn.setText(Messages.getString("button_face_OK"));

		// Rows are filled before the font loop and before the OK listener is attached.
		setValue();

		// Set font for components inside shell
		Control[] children = shell.getChildren();
		// Only direct children of the shell get the font: the title, the table and OK.
		for (Control child : children) {
			child.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		}

		okBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.dispose();
			}
		});
	}

	/**
	 * Set value to components in the Shell.
	 */
	private void setValue() {
		// The loft name comes from the first member alone; the other members' loft names are not
		// compared.
		String sharedLoftNo = (members.get(0)).getLoftName();
		lb_title.setText(String.format(Messages.getString("LoftSharedMembersDialog.label"), sharedLoftNo));
		for (Member m : members) {
			TableItem item = new TableItem(table, SWT.LEFT);
			// One row per member, in list order: number first, then name.
			item.setText(new String[] { m.getNumber(), m.getName() });
		}
	}

	public void setMembers(List<Member> members) {
		this.members = members;
	}
}
