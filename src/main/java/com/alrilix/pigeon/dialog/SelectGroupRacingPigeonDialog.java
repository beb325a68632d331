/*
 * Lets the user choose between two lists of racing pigeons, one for a member and one for that
 * member's group, and returns the chosen list. Callers pass both lists with setPigeonGroups and
 * the member with setMember before open, because createContents reads the member's name and number
 * for the radio labels. Selecting a radio button sorts that list in place and redraws the table
 * and the total label through updateTable. The OK button copies the list behind the selected radio
 * into result and disposes the shell, which ends the event loop in open.
 */
package com.alrilix.pigeon.dialog;

import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.RacingPigeon;
import com.alrilix.pigeon.util.Util;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.wb.swt.SWTResourceManager;

public class SelectGroupRacingPigeonDialog extends Dialog {

	/**
	 * Holds the same list object that was passed in, not a copy; it stays null unless a radio
	 * button is selected when OK is pressed.
	 */
	protected List<RacingPigeon> result;
	protected Shell shell;
	private List<RacingPigeon> memberPigeons;
	private List<RacingPigeon> groupPigeons;
	private Member member;
	private Table table;
	private Label lbTotal;

	/**
	 * Create the dialog.
	 * 
	 * @param parent
	 * @param style
	 */
	public SelectGroupRacingPigeonDialog(Shell parent, int style) {
		super(parent, style);
		setText(Messages.getString("SelectGroupRacingPigeonDialog.title"));
	}

	/**
	 * Open the dialog.
	 * 
	 * @return the result
	 */
	public List<RacingPigeon> open() {
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// Runs the SWT event loop until a button handler disposes the shell, so open blocks and
		// returns result only after the dialog closes.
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
		shell.setSize(450, 480);
		shell.setText(getText());
		shell.setLayout(new GridLayout(1, false));
		Util.centerShell(shell.getDisplay(), shell);

		Group group = new Group(shell, SWT.NONE);
		group.setLayout(new GridLayout(1, false));
		group.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1,
				1));

		final Button radioMember = new Button(group, SWT.RADIO);
		radioMember.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));

		// Joins the name with the number in parentheses, so a member numbered 12 appears as
		// name(12) in both radio labels.
		String memberName = member.getName() + "(" + member.getNumber() + ")";

		radioMember.setText(String.format(String.format(
				Messages.getString("SelectGroupRacingPigeonDialog.member_pigeons.text"),
				memberName)));

		final Button radioGroup = new Button(group, SWT.RADIO);
		radioGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));
		radioGroup.setText(String.format(String.format(
				Messages.getString("SelectGroupRacingPigeonDialog.group_pigeons.text"),
				memberName)));

		table = new Table(shell, SWT.BORDER | SWT.FULL_SELECTION);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		TableColumn col_seq = new TableColumn(table, SWT.NONE);
		col_seq.setWidth(40);
		col_seq.setText(Messages.getString("SelectGroupRacingPigeonDialog.col_seq.text"));

		TableColumn col_member = new TableColumn(table, SWT.NONE);
		col_member.setWidth(100);
		col_member.setText(Messages.getString("SelectGroupRacingPigeonDialog.col_loft.text"));

		TableColumn col_owner = new TableColumn(table, SWT.NONE);
		col_owner.setWidth(160);
		col_owner.setText(Messages.getString("SelectGroupRacingPigeonDialog.col_owner.text"));

		TableColumn col_pigeon = new TableColumn(table, SWT.NONE);
		col_pigeon.setWidth(120);
		col_pigeon.setText(Messages.getString("SelectGroupRacingPigeonDialog.col_pigeon.text"));

		lbTotal = new Label(shell, SWT.NONE);
		lbTotal.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		lbTotal.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1,
				1));

		Button okBtn = new Button(shell, SWT.NONE);
		GridData gd_btnNewButton = new GridData(SWT.CENTER, SWT.CENTER, false,
				false, 1, 1);
		gd_btnNewButton.widthHint = 100;
		okBtn.setLayoutData(gd_btnNewButton);
		okBtn.setText(Messages.getString("button_face_OK"));

		// Reaches only the shell's direct children (group, table, total label and OK button); the
		// radio buttons nested inside the group are not visited by this loop.
		Control[] children = shell.getChildren();
		for (Control child : children) {
			child.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		}

		radioMember.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateTable(memberPigeons);
			}
		});

		radioGroup.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateTable(groupPigeons);
			}
		});

		// If neither radio is selected, result keeps its current value (null on a first open), yet
		// the dialog still closes.
		okBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (radioMember.getSelection()) {
					result = memberPigeons;
				} else if (radioGroup.getSelection()) {
					result = groupPigeons;
				}
				shell.dispose();
			}
		});
	}

	/**
	 * Sorts the given list in place, so the caller's list order changes too, then rewrites every
	 * row and counts distinct owners. The owner count depends on this sort: equal owner numbers
	 * become adjacent, so each change between consecutive pigeons marks exactly one new owner.
	 */
	private void updateTable(List<RacingPigeon> pigeons) {
		table.removeAll();
		// sort by owner number, then by ring number
		Collections.sort(pigeons, new Comparator<RacingPigeon>() {

			@Override
			public int compare(RacingPigeon o1, RacingPigeon o2) {

				int ownerNoComp = o1.getOwnerNumber().compareTo(
						o2.getOwnerNumber());
				if (ownerNoComp != 0)
					return ownerNoComp;

				// Reached only when owner numbers tie, so the pigeons of one owner are ordered by
				// ring number.
				return o1.getRingNumber().compareTo(o2.getRingNumber());
			}
		});

		// An empty list shows zero pigeons and zero owners; returning early also keeps get(0)
		// below from running on an empty list.
		if (pigeons.isEmpty()) {
			lbTotal.setText(String.format(Messages.getString("SelectGroupRacingPigeonDialog.total_msg.text"),
					0, 0));
			return;
		}

		// The count starts at one for the first owner; for example, owner numbers A, A, B, C after
		// sorting give 1 plus 2 changes, so 3 owners for 4 pigeons.
		String lastOwnerNo = pigeons.get(0).getOwnerNumber();
		int ownerCount = 0, seq = 0;
		ownerCount++;
		TableItem item;
		for (RacingPigeon p : pigeons) {
			item = new TableItem(table, SWT.LEFT);
			// The sequence column is 1-based because seq is incremented before it is read; the
			// columns are sequence, loft number, owner name and ring number.
			item.setText(new String[] { (++seq) + "", p.getLoftNumber(),
					p.getOwnerName(), p.getRingNumber() });

			String currOwnerNo = p.getOwnerNumber();
			if (!lastOwnerNo.equals(currOwnerNo)) {
				ownerCount++;
				lastOwnerNo = currOwnerNo;
			}
		}

		// The format receives the pigeon count first and the distinct owner count second.
		lbTotal.setText(String.format(Messages.getString("SelectGroupRacingPigeonDialog.total_msg.text"),
				pigeons.size(), ownerCount));
	}

	/**
	 * Stores both lists by reference; they must be set before a radio is selected, and updateTable
	 * later reorders them in place.
	 */
	public void setPigeonGroups(List<RacingPigeon> memberPigeons,
			List<RacingPigeon> groupPigeons) {
		this.memberPigeons = memberPigeons;
		this.groupPigeons = groupPigeons;
	}

	public void setMember(Member member) {
		this.member = member;
	}

}
