/*
 * Lets the user pick one member from all members loaded through the data service, while showing an
 * owner number, owner name and a conflicting member's name. Callers set these values and a message
 * through the setters before open, because createContents hands them to init to fill the header
 * labels. init loads and sorts the members, fills the list and wires the search box and OK button.
 * Typing selects the first matching row, OK returns the Member stored under that row's text, and
 * Cancel returns null.
 */
package com.alrilix.pigeon.dialog;

import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;

import java.util.Collections;
import java.util.Comparator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class SelectMemberDialog extends Dialog {

	/**
	 * Null after Cancel, or after OK with no row selected.
	 */
	protected Member result;
	protected Shell shell;
	private String ownerNumber;
	private String ownerName;
	private Text serachText;
	private Button okBtn;
	private String message;
	private Member member;

	/**
	 * Obtained once per dialog instance; init asks it for all members each time the contents are
	 * built.
	 */
	private IDataService service = ServiceFactory.getService();
	private List memberList;

	/**
	 * Create the dialog.
	 * 
	 * @param parent
	 * @param style
	 */
	public SelectMemberDialog(Shell parent, int style) {
		super(parent, style);
		setText(Messages.getString("SelectMemberDialog.title"));
	}

	/**
	 * Open the dialog.
	 * 
	 * @return the result
	 */
	public Member open() {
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
		shell.setSize(334, 475);
		shell.setText(getText());
		shell.setLayout(new GridLayout(1, false));
		Util.centerShell(getParent().getDisplay(), shell);

		Composite composite = new Composite(shell, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1,
				1));

		CLabel lbMember = new CLabel(composite, SWT.NONE);
		lbMember.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false,
				2, 1));
		lbMember.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));

		CLabel lbMsg = new CLabel(composite, SWT.NONE);
		lbMsg.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1));

		CLabel lbSearch = new CLabel(composite, SWT.NONE);

		serachText = new Text(composite, SWT.BORDER);
		GridData gd_serachText = new GridData(SWT.LEFT, SWT.CENTER, false,
				false, 1, 1);
		gd_serachText.widthHint = 182;
		serachText.setLayoutData(gd_serachText);

		memberList = new List(composite, SWT.BORDER);
		memberList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2,
				1));

		Composite buttonBar = new Composite(composite, SWT.NONE);
		buttonBar
				.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 2, 1));
		buttonBar.setLayout(new RowLayout(SWT.HORIZONTAL));

		okBtn = new Button(buttonBar, SWT.NONE);
		okBtn.setLayoutData(new RowData(100, SWT.DEFAULT));
		okBtn.setText(Messages.getString("button_face_OK"));
		// Starts disabled and is enabled only by the search handlers, so OK cannot be pressed
		// before a search has selected a row.
		okBtn.setEnabled(false);

		Button cancelBtn = new Button(buttonBar, SWT.NONE);
		cancelBtn.setLayoutData(new RowData(100, SWT.DEFAULT));
		cancelBtn.setText(Messages.getString("button_face_CANCEL"));
		cancelBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				result = null;
				shell.dispose();
			}
		});

		// Runs before the font loop, so the labels already hold their text when their sizes are
		// computed below.
		init(lbSearch, lbMember, lbMsg, member);

		Control[] children = composite.getChildren();
		for (int i = 0; i < children.length; i++) {
			children[i].setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));

			// First obtains the preferred size, then passes it back as hints and applies the
			// result with setSize.
			Point p = children[i].computeSize(SWT.DEFAULT, SWT.DEFAULT);
			p = children[i].computeSize(p.x, p.y);
			children[i].setSize(p);
		}
	}

	private void init(CLabel lbSearch, CLabel lbMember, CLabel lbMsg,
			Member member) {
		// The format receives the owner number, the owner name and the conflicting member's name,
		// in that order.
		lbMember.setText(String.format(
				Messages.getString("SelectMemberDialog.member_name_missmatch"),
				ownerNumber, ownerName, member.getName()));
		lbMsg.setText(message);
		lbSearch.setText(Messages.getString("SelectMemberDialog.lbSearch.text"));
		java.util.List<Member> members = service
				.getAllMembers(false);
		Collections.sort(members,
				new Comparator<Member>() {
					@Override
					public int compare(Member o1,
							Member o2) {
						// Numbers are compared as integers, so "10" sorts after "9"; a non-numeric
						// number throws NumberFormatException.
						return Integer.valueOf(o1.getNumber()).compareTo(Integer
								.valueOf(o2.getNumber()));
					}
				});

		// The display text doubles as the data key, so getData with a selected row's text returns
		// its Member; two members with the same name and number share one key, and the later
		// entry's data replaces the earlier.
		for (Member m : members) {
			memberList.setData(m.getName() + "        " + m.getNumber(), m);
			memberList.add(m.getName() + "        " + m.getNumber());
		}

		serachText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Matches by substring against the combined name and number text and selects the
				// first hit in sorted order; an empty key is contained in every item, so clearing
				// the box selects the first row.
				String key = SelectMemberDialog.this.serachText.getText();
				String[] items = memberList.getItems();
				for (int i = 0; i < items.length; i++) {
					if (items[i].contains(key)) {
						memberList.select(i);
						okBtn.setEnabled(true);
						return;
					}
				}
				memberList.deselectAll();
				okBtn.setEnabled(false);
			}
		});

		serachText.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				okBtn.setEnabled(true);
			}
		});

		okBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// With nothing selected, result stays as it was and the dialog still closes.
				if (memberList.getSelection().length > 0) {
					result = (Member) memberList.getData(memberList
							.getSelection()[0]);
				}
				shell.dispose();
			}
		});
	}

	/**
	 * This and the other setters only store values that init reads, so they take effect only when
	 * called before open.
	 */
	public void setMemberNo(String ownerNumber) {
		this.ownerNumber = ownerNumber;
	}

	public void setMemberName(String ownerName) {
		this.ownerName = ownerName;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setConflictMember(Member m) {
		this.member = m;
	}

}
