/*
 * Lets the user choose between two pigeon lists given to setPigeonGroups, the member's own and the
 * group's, and returns the chosen list from open. Selecting a radio button refills the table
 * through updateTable. That method sorts the list and shows one row per pigeon with its owner
 * looked up through the service, plus a count of pigeons and owners. setMember and setPigeonGroups
 * must both be called before open, because createContents reads the member's name and number and
 * the radio handlers pass the lists on.
 */
package com.alrilix.pigeon.dialog;

import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.Pigeon;
import com.alrilix.pigeon.service.local.ServiceFactory;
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

public class SelectGroupPigeonDialog extends Dialog {

	/**
	 * The list chosen on OK. It stays null if OK is pressed with no radio selected or the window
	 * is closed another way.
	 */
	protected List<Pigeon> result;
	protected Shell shell;
	private List<Pigeon> memberPigeons;
	private List<Pigeon> groupPigeons;
	private Member member;
	private Table table;
	private Label lbTotal;

	/**
	 * Create the dialog.
	 * @param parent
	 * @param style
	 */
	public SelectGroupPigeonDialog(Shell parent, int style) {
		super(parent, style);
		setText(Messages.getString("SelectGroupRacingPigeonDialog.title"));
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public List<Pigeon> open() {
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
		shell.setSize(450, 480);
		shell.setText(getText());
		shell.setLayout(new GridLayout(1, false));
		Util.centerShell(shell.getDisplay(), shell);
		
		Group group = new Group(shell, SWT.NONE);
		group.setLayout(new GridLayout(1, false));
		group.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Button radioMember = new Button(group, SWT.RADIO);
		radioMember.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Builds a label such as "A(12)" from name and number; this throws NullPointerException if
		// setMember was not called first.
		String memberName = (member.getName() + "(" + member.getNumber() + ")");
		radioMember.setText(String.format(String.format(Messages.getString("SelectGroupRacingPigeonDialog.member_pigeons.text"), memberName)));
		
		Button radioGroup = new Button(group, SWT.RADIO);
		radioGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		radioGroup.setText(String.format(String.format(Messages.getString("SelectGroupRacingPigeonDialog.group_pigeons.text"), memberName)));
		
		// Stays empty until a radio button is picked, since SWT radio buttons start unselected.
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
		lbTotal.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Button okBtn = new Button(shell, SWT.NONE);
		GridData gd_btnNewButton = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		gd_btnNewButton.widthHint = 100;
		okBtn.setLayoutData(gd_btnNewButton);
		okBtn.setText(Messages.getString("button_face_OK"));

		// Only the shell's direct children get the font; the radio buttons inside the group keep
		// the default.
		Control[] children = shell.getChildren();
		for(Control child : children){
			child.setFont(SWTResourceManager.getFont("微软雅黑", 10, 0));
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
		
		okBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				if(radioMember.getSelection()){
					// The returned list is the same object passed to setPigeonGroups, already
					// reordered if its table was shown.
					result = memberPigeons;
				}else if(radioGroup.getSelection()){
					result = groupPigeons;
				}
				
				shell.dispose();
			}
		});
		
	}

	private void updateTable(List<Pigeon> pigeons){
		
		table.removeAll();
		
		// An empty list clears the rows but leaves the total label showing its previous text.
		if(pigeons.size() == 0){
			return;
		}
		
		// Sorts the given list in place by member id, then by ring number. The lists held by this
		// dialog and by whoever passed them change order too.
		Collections.sort(pigeons, new Comparator<Pigeon>(){
			@Override
			public int compare(Pigeon o1, Pigeon o2) {
				
				int ownerNoComp = o1.getMemberId().compareTo(o2.getMemberId());
				if(ownerNoComp != 0){
					return ownerNoComp;
				}
				
				return o1.getRingNumber().compareTo(o2.getRingNumber());
			}
		});
		
		// Owner counting relies on the sort, which puts each owner's pigeons next to each other,
		// so each change of member id between neighbours marks a new owner. With ids A, A, B, C
		// the count starts at 1 and rises at B and C, giving 3.
		String lastOwnerId = pigeons.get(0).getMemberId();
		int ownerCount = 0;
		int seq = 0;
		++ownerCount;
		
		Member m = null;
		for(Pigeon p : pigeons){
			// One service lookup per row; a member that is not found shows "?" in both owner
			// columns.
			m = ServiceFactory.getService().getMember(p.getMemberId());
			TableItem item = new TableItem(table, SWT.LEFT);
			item.setText(new String[]{ 
					(++seq) + "",
					m == null ? "?" : m.getNumber(), 
					m == null ? "?" : m.getName(),
					p.getRingNumber() });
			
			String currOwnerId = p.getMemberId();
			if(!lastOwnerId.equals(currOwnerId)){
				++ownerCount;
				lastOwnerId = currOwnerId;
			}
		
		}
		
		// Passes the pigeon count and the owner count as format arguments, for example 4 and 3 for
		// the ids above.
		lbTotal.setText(String.format(Messages.getString("SelectGroupRacingPigeonDialog.total_msg.text"), pigeons.size(), ownerCount));
		
	}
	
	/**
	 * Both lists are kept by reference, and updateTable later sorts them in place.
	 */
	public void setPigeonGroups(List<Pigeon> memberPigeons, List<Pigeon> groupPigeons){
		this.memberPigeons = memberPigeons;
		this.groupPigeons = groupPigeons;
	}

	public void setMember(Member member){
		this.member = member;
	}
	
}
