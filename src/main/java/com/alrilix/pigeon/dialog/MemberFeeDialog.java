/*
 * Edits one MemberFee for a member. The caller hands in the fee with setMemberFee and sets the
 * mode with setMode; open then builds the form, fills it and runs the event loop until OK or
 * Cancel disposes the shell. In edit mode the form is loaded from the fee. In create mode it keeps
 * its defaults: the current year, the configured annual fee and a due date derived from the chosen
 * year. OK copies the form back into the same fee object; the dialog itself saves nothing.
 */
package com.alrilix.pigeon.dialog;

import com.alrilix.pigeon.Config;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.MemberFee;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * 经费信息输入界面
 * 
 */
public class MemberFeeDialog extends Dialog {
	public static final int MODE_CREATE = 0;
	public static final int MODE_EDIT = 1;

	/** Returned value, the id of the button pressed. */
	protected int result;

	/** The dialog shell. */
	protected Shell shell;

	/** The currently edited feeing. */
	private MemberFee fee;
	private Text amountText;
	private DateTime dueDate;
	private CLabel memberNo;
	private CLabel memberName;
	private Member member;
	private Combo annualCombo;

	/**
	 * The default is edit, so a caller creating a new fee must call setMode(MODE_CREATE), or
	 * setValue overwrites the defaults with the fee's fields.
	 */
	int mode = MODE_EDIT;

	/**
	 * Constructor.
	 * 
	 * @param parent
	 *            The parent composite to generate the dialog for.
	 * @param style
	 *            The SWT style to use.
	 */
	public MemberFeeDialog(Shell parent, int style) {
		super(parent, style);
	}

	/**
	 * Opens the feeing dialog.
	 * 
	 * @return Integer id of the button pressed.
	 */
	public int open() {
		// setValue needs the widgets that createContents builds, and fee must already be set
		// because setValue reads its member id.
		createContents();
		setValue();

		shell.open();
		shell.layout();

		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		// The buttons set SWT.OK or SWT.CANCEL; closing by the title bar disposes the shell
		// without assigning result, so it stays 0.
		return result;
	}

	/**
	 * Initializes and creates the dialog window and all its children.
	 */
	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		shell.setSize(372, 240);
		shell.setText(Messages.getString("MemberFeeDialog.title")); //$NON-NLS-1$
		shell.setLayout(new GridLayout(1, false));
		Util.centerShell(getParent().getDisplay(), shell);

		Composite composite = new Composite(shell, 0);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1,
				1));

		CLabel memberNoLabel = new CLabel(composite, 0);
		memberNoLabel.setText(Messages.getString("MemberFeeDialog.label.member_no")); //$NON-NLS-1$

		memberNo = new CLabel(composite, 0);
		memberNo.setText("-"); //$NON-NLS-1$

		CLabel memberNameLabel = new CLabel(composite, 0);
		memberNameLabel.setText(Messages.getString("MemberFeeDialog.label.member_name")); //$NON-NLS-1$

		memberName = new CLabel(composite, 0);
		memberName.setText("-"); //$NON-NLS-1$

		CLabel annualLabel = new CLabel(composite, 0);
		annualLabel.setText(Messages.getString("MemberFeeDialog.label.annual")); //$NON-NLS-1$

		annualCombo = new Combo(composite, SWT.READ_ONLY);
		annualCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));
		// The ten years run from three before the current year, so index 3 holds currentYear + 3 -
		// 3, the current year, which is the default selection.
		int[] annuals = getAnnuals(Calendar.getInstance().get(Calendar.YEAR));
		for (int i = 0; i < 10; i++) {
			annualCombo.add("" + annuals.clone()[i]); //$NON-NLS-1$
		}
		annualCombo.select(3);
		annualCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Changing the year recomputes the due date and discards any date the user had
				// picked.
				Calendar defaultDueDate = getDefaultDueDate();
				dueDate.setDate(defaultDueDate.get(Calendar.YEAR),
						defaultDueDate.get(Calendar.MONTH),
						defaultDueDate.get(Calendar.DATE));
			}
		});

		CLabel amountLabel = new CLabel(composite, 0);
		amountLabel.setText(Messages.getString("MemberFeeDialog.label.amount")); //$NON-NLS-1$

		amountText = new Text(composite, SWT.BORDER);
		amountText.setText(new Integer(Config.getInstance().getAnnualFee())
				.toString());
		amountText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));

		// Accepts only digit input; an empty string is allowed so deletions still go through.
		// Clearing the field fully is rejected when OK is pressed.
		amountText.addVerifyListener(new VerifyListener() {
			@Override
			public void verifyText(VerifyEvent e) {
				// The pattern needs one or more digits, so a pasted block is accepted only if
				// every character is a digit; "12a" is refused as a whole.
				Pattern pattern = Pattern.compile("[0-9]\\d*"); //$NON-NLS-1$
				Matcher matcher = pattern.matcher(e.text);
				if (matcher.matches()) {
					e.doit = true;
				} else if (e.text.length() > 0) {
					e.doit = false;
				} else {
					e.doit = true;
				}
			}
		});

		CLabel dueDateLabel = new CLabel(composite, 0);
		dueDateLabel.setText(Messages.getString("MemberFeeDialog.label.membership_due_date")); //$NON-NLS-1$

		dueDate = new DateTime(composite, SWT.BORDER);

		// This must come after the combo has a selection, because getDefaultDueDate parses the
		// combo text and would throw on an empty string.
		Calendar defaultDueDate = getDefaultDueDate();
		dueDate.setDate(defaultDueDate.get(Calendar.YEAR),
				defaultDueDate.get(Calendar.MONTH),
				defaultDueDate.get(Calendar.DATE));

		Composite buttonBar = new Composite(shell, 0);
		buttonBar.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		buttonBar.setLayout(new RowLayout(SWT.HORIZONTAL));

		Button okBtn = new Button(buttonBar, 0);
		okBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					// parseInt also fails for values above Integer.MAX_VALUE, so an oversized
					// amount keeps the dialog open with focus on the field.
					Integer.parseInt(amountText.getText());
				} catch (NumberFormatException ex) {
					amountText.setFocus();
					return;
				}
				getValue();
				result = SWT.OK;
				shell.dispose();
			}
		});
		okBtn.setLayoutData(new RowData(100, -1));
		okBtn.setText(Messages.getString("button_face_OK")); //$NON-NLS-1$

		Button cancelBtn = new Button(buttonBar, 0);
		cancelBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				result = SWT.CANCEL;
				shell.dispose();
			}
		});
		cancelBtn.setLayoutData(new RowData(100, -1));
		cancelBtn.setText(Messages.getString("button_face_CANCEL")); //$NON-NLS-1$

		Control[] children = composite.getChildren();
		for (int i = 0; i < children.length; i++) {
			// Only the form composite's children get the 10-point font; the button bar keeps the
			// default.
			children[i].setFont(SWTResourceManager.getFont("微软雅黑", 10,
					SWT.NORMAL)); //$NON-NLS-1$
		}
	}

	/**
	 * For current year Y this returns Y-3 through Y+6 in ascending order.
	 */
	private int[] getAnnuals(int currentYear) {
		int[] years = new int[10];
		for (int i = 0; i < years.length; i++) {
			years[i] = currentYear + i - 3;
		}
		return years;
	}

	/**
	 * For a chosen year Y, the calendar is set to January 1 of Y+2 and stepped back one day, which
	 * gives December 31 of Y+1. The time of day stays at the current time; getValue rebuilds the
	 * date at midnight.
	 */
	private Calendar getDefaultDueDate() {
		String annual = annualCombo.getText();
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, Integer.parseInt(annual) + 2);
		c.set(Calendar.MONTH, Calendar.JANUARY);
		c.set(Calendar.DATE, 1);
		// Rolling back from January 1 reaches the last day of the previous year without any
		// month-length arithmetic.
		c.add(Calendar.DATE, -1);

		return c;
	}

	/**
	 * Copy the currently entered data back into the feeing object.
	 */
	protected void getValue() {
		// member is null when setValue found no member for the fee's id; in that case the fee
		// keeps its existing member fields.
		if (member != null) {
			fee.setMemberId(member.getId());
			fee.setMemberNumber(member.getNumber());
		}
		fee.setAnnual(Integer.parseInt(annualCombo.getText()));
		fee.setAmount(Integer.parseInt(amountText.getText()));

		// The start date and the pay date are both reset to the current moment on every OK, in
		// edit mode too, replacing stored values.
		Calendar start = Calendar.getInstance();
		fee.setMembershipStartDate(start);
	

		Calendar due = Calendar.getInstance();
		// DateTime months are zero-based like Calendar months, so getMonth is passed straight
		// through.
		due.set(dueDate.getYear(), dueDate.getMonth(), dueDate.getDay(), 0, 0,
				0);
		fee.setMembershipDueDate(due);
		
		fee.setPayDate(Calendar.getInstance());
	}

	/**
	 * Display the currently edited feeing objects values in the dialog.
	 */
	private void setValue() {
		// If no member matches, the labels keep "-" and, even in edit mode, none of the fee's
		// values are loaded into the form.
		member = ServiceFactory.getService().getMember(fee.getMemberId());
		if (member == null) {
			return;
		}
		memberNo.setText(member.getNumber());
		memberName.setText(member.getName());
		if (mode == MODE_EDIT) {
			annualCombo.setText("" + fee.getAnnual()); //$NON-NLS-1$
			amountText.setText(new Integer(fee.getAmount()).toString());
			dueDate.setDate(fee.getMembershipDueDate().get(Calendar.YEAR), fee.getMembershipDueDate().get(Calendar.MONTH), fee.getMembershipDueDate().get(Calendar.DAY_OF_MONTH));
		}


	}

	/**
	 * Must be called before open; on OK the dialog writes into this same object.
	 */
	public void setMemberFee(MemberFee fee) {
		this.fee = fee;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

}
