/*
 * Shows an SWT dialog that collects an account name, a display name and a password typed twice for
 * a User given through setUser, and shows that user's role. setUser must be called before open,
 * because open runs setValue and that reads the user's role. open builds the widgets, clears the
 * inputs and then runs the event loop until a button or the window close disposes the shell. On OK
 * the inputs are checked by validate and written into the same User object before open returns
 * SWT.OK.
 */
package com.alrilix.pigeon.dialog;

import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.entity.User;
import com.alrilix.pigeon.util.Util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class UserDialog extends Dialog {
	/**
	 * Set to SWT.OK or SWT.CANCEL by the buttons. It stays at its int default of 0 if the shell is
	 * closed any other way, such as the title bar close.
	 */
	protected int result;
	protected Shell shell;

	private CLabel roleLabel;
	/**
	 * Must be non-null before open. getValue changes this object in place rather than making a new
	 * one.
	 */
	private User user;
	private Text username;
	private Text pass1;
	private Text pass2;
	private Text name;
	/**
	 * 显示错误信息。
	 */
	private CLabel errorMessage;
	
	public UserDialog(Shell parent, int style) {
		super(parent, style);
		setText(Messages.getString("UserDialog.title"));
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public int open() {
		// Must come before setValue, because the Text and CLabel fields stay null until
		// createContents builds them.
		createContents();
		setValue();
		
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// Keeps open blocked, pumping events until a button handler or the window close disposes
		// the shell.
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
		GridLayout gl_shell = new GridLayout(1, false);
		shell.setLayout(gl_shell);
		
		Util.centerShell(getParent().getDisplay(), shell);

		final Composite composite = new Composite(shell, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// role name
		CLabel labelAuthorize = new CLabel(composite, SWT.NONE);
		labelAuthorize.setText(Messages.getString("UserDialog.label.authorize"));
		
		roleLabel = new CLabel(composite, SWT.NONE);
		// Left empty here; setValue fills it from the user's role.
		roleLabel.setText("");
		
		// user name
		CLabel labelAccount = new CLabel(composite, SWT.NONE);
		labelAccount.setText(Messages.getString("UserDialog.label.account"));
		
		username = new Text(composite, SWT.BORDER);
		username.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		// name 
		CLabel labelName = new CLabel(composite, SWT.NONE);
		labelName.setText(Messages.getString("UserDialog.label.name"));
		
		name = new Text(composite, SWT.BORDER);
		name.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		// password
		CLabel labelPassword = new CLabel(composite, SWT.NONE);
		labelPassword.setText(Messages.getString("UserDialog.label.password"));
		
		pass1 = new Text(composite, SWT.BORDER | SWT.PASSWORD);
		pass1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		// confirm password
		CLabel labelConfirmPassword = new CLabel(composite, SWT.NONE);
		labelConfirmPassword.setText(Messages.getString("UserDialog.label.confirm_password"));
		
		pass2 = new Text(composite, SWT.BORDER | SWT.PASSWORD);
		pass2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// error message
		errorMessage = new CLabel(composite, SWT.NONE);
		errorMessage.setForeground(SWTResourceManager.getColor(SWT.COLOR_RED));
		// Spans both grid columns, so the red message runs under the label and field pairs.
		errorMessage.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		errorMessage.setText("");

		// button bar
		Composite buttonBar = new Composite(shell, SWT.NONE);
		RowLayout rl_buttonBar = new RowLayout(SWT.HORIZONTAL);
		buttonBar.setLayout(rl_buttonBar);
		GridData gd_buttonBar = new GridData(SWT.RIGHT, SWT.BOTTOM, true, false, 1, 1);
		buttonBar.setLayoutData(gd_buttonBar);
		
		Button okBtn = new Button(buttonBar, SWT.NONE);
		okBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Reads the current texts. If validation fails, the shell stays open with the
				// error shown, and getValue and the result are left alone.
				if (validate(username.getText(), name.getText(), pass1.getText(), pass2.getText())) {
					getValue(); 
					result = SWT.OK;
					// Disposing ends the loop in open, which then returns the result just set.
					shell.dispose();
				}
			}
		});
		okBtn.setLayoutData(new RowData(100, SWT.DEFAULT));
		okBtn.setText(Messages.getString("button_face_OK"));

		Button cancelBtn = new Button(buttonBar, SWT.NONE);
		cancelBtn.setLayoutData(new RowData(100, SWT.DEFAULT));
		cancelBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				result = SWT.CANCEL;
				shell.dispose();
			}
		});
		cancelBtn.setText(Messages.getString("button_face_CANCEL"));
		
		// Only the composite's direct children get this font. The OK and Cancel buttons sit in
		// buttonBar and keep the default font.
		Control[] children = composite.getChildren();
		for (int i = 0;i < children.length; i ++) {
			children[i].setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		}
	}

	public void setUser(User user) {
		this.user = user;
	}

	private void setValue() {
		// Uses the role's toString, so a null role here throws before the dialog appears.
		roleLabel.setText(user.getRole().toString());
		// Every field is cleared, so an existing user's name and account are not prefilled.
		username.setText("");
		pass1.setText("");
		pass2.setText("");
		name.setText("");
	}
	
	protected void getValue() {
		user.setName(name.getText());
		user.setUserName(username.getText());
		// Only the first password is stored; pass2 serves only the match check in validate.
		user.setPassword(pass1.getText());
	}
	
	/**
	 * Checks run in order and the first failure wins. For example, ("a","b","x","") gives the
	 * empty-field message, while ("a","b","x","y") passes that check and gives the mismatch
	 * message.
	 */
	private boolean validate(String username, String name, String pass1, String pass2) {
		if (username == null || "".equals(username)
			|| name == null || "".equals(name)
			|| pass1 == null || "".equals(pass1)
			|| pass2 == null || "".equals(pass2)) {
			errorMessage.setText(Messages.getString("error_empty_username_password"));
			return false;
		} 
		
		// An exact, case-sensitive comparison, so "Abc" and "abc" count as a mismatch.
		if (!pass1.equals(pass2)) {
			errorMessage.setText(Messages.getString("error_pass_mismatch"));
			return false;
		}
		
		return true;
	}
	
}
