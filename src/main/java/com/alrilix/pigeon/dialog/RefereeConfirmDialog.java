/*
 * Shows a window where a referee is picked from a combo filled by the service's referee list and
 * their password is typed and checked against the stored User password. Only a match enables OK.
 * open builds the widgets, then runs the event loop until a button disposes the shell. It returns
 * SWT.OK, SWT.CANCEL, or the field's initial 0 if the window is closed another way. setMessage
 * must be called before open, since createContents reads message only once.
 */
package com.alrilix.pigeon.dialog;

import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.entity.User;
import com.alrilix.pigeon.service.local.ServiceFactory;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class RefereeConfirmDialog extends Dialog {

	/**
	 * Set to SWT.OK or SWT.CANCEL by the two buttons; stays 0 when the shell is closed without
	 * using either.
	 */
	protected int result;
	protected Shell shell;
	private String message;
	private Text passwordText;
	/**
	 * Create the dialog.
	 * @param parent
	 * @param style
	 */
	public RefereeConfirmDialog(Shell parent, int style) {
		super(parent, style);
		setText((getText() == null) ? "" : getText());
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public int open() {
		// The widgets must exist before the shell opens. The loop below then blocks this call,
		// dispatching events until a listener disposes the shell.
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
	 * Only takes effect if called before open, because the label text is copied once inside
	 * createContents.
	 */
	public void setMessage(String msg){
		this.message = msg;
	}
	
	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		shell.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		shell.setSize(400, 333);
		shell.setText(getText());
		
		Rectangle displayBounds=shell.getDisplay().getPrimaryMonitor().getBounds();  
        Rectangle shellBounds=shell.getBounds();  
        int x=displayBounds.x+(displayBounds.width-shellBounds.width)>>1;  
        int y=displayBounds.y+(displayBounds.height-shellBounds.height)>>1;  
        shell.setLocation(x,y);
		GridLayout gl_shell = new GridLayout(1, false);
		gl_shell.verticalSpacing = 0;
		gl_shell.marginWidth = 0;
		gl_shell.marginHeight = 0;
		gl_shell.horizontalSpacing = 0;
		shell.setLayout(gl_shell);
		
		// Three-column grid filled row by row, with empty Labels as placeholders. Row 1 holds the
		// icon, message and a spacer. Row 2 holds the warning in the middle column and row 3 is
		// blank. Rows 4 and 5 hold the referee and password label plus input. Rows 6 and 7 put
		// errorMsg and the verify button in the middle column.
		Composite composite_1 = new Composite(shell, SWT.NONE);
		composite_1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		composite_1.setLayout(new GridLayout(3, false));
		composite_1.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		
		CLabel img = new CLabel(composite_1, SWT.NONE);
		GridData gd_img = new GridData(SWT.END, SWT.CENTER, false, false, 1, 1);
		gd_img.heightHint = 36;
		gd_img.widthHint = 36;
		img.setLayoutData(gd_img);
		img.setBackground(SWTResourceManager.getImage(RefereeConfirmDialog.class, "/com/alrilix/pigeon/icons/warn_64.png"));
		
		CLabel messageLabel = new CLabel(composite_1, SWT.NONE);
		messageLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		messageLabel.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		String s;
		// A null message becomes empty text, and the field itself is also set to empty.
		if(message == null)s=message="";
		else s=message;
		messageLabel.setText(s);
		
		Label lblNewLabel = new Label(composite_1, SWT.NONE);
		lblNewLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		new Label(composite_1, SWT.NONE);
		
		CLabel warningMsg = new CLabel(composite_1, SWT.NONE);
		warningMsg.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		warningMsg.setText(Messages.getString("ConfirmCancelRaceDialog.warning_msg_will_not_recieve_scores"));
		warningMsg.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		warningMsg.setForeground(SWTResourceManager.getColor(SWT.COLOR_RED));
		new Label(composite_1, SWT.NONE);
		new Label(composite_1, SWT.NONE);
		new Label(composite_1, SWT.NONE);
		new Label(composite_1, SWT.NONE);
		
		Label lbRefree = new Label(composite_1, SWT.NONE);
		lbRefree.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		lbRefree.setText(Messages.getString("ConfirmCancelRaceDialog.label_refree"));
		
		// Read-only, so the text can only be one of the added referee names; that name is the key
		// used to look up the User when verifying.
		Combo refreeCombo = new Combo(composite_1, SWT.READ_ONLY);
		GridData gd_refreeCombo = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_refreeCombo.widthHint = 120;
		refreeCombo.setLayoutData(gd_refreeCombo);
		new Label(composite_1, SWT.NONE);
		
		Label lbPasswd = new Label(composite_1, SWT.NONE);
		lbPasswd.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		lbPasswd.setText(Messages.getString("ConfirmCancelRaceDialog.label_password"));
		
		passwordText = new Text(composite_1, SWT.BORDER | SWT.PASSWORD);
		GridData gd_passwordText = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_passwordText.widthHint = 120;
		passwordText.setLayoutData(gd_passwordText);
		passwordText.setText("");
		new Label(composite_1, SWT.NONE);
		new Label(composite_1, SWT.NONE);
		
		CLabel errorMsg = new CLabel(composite_1, SWT.NONE);
		errorMsg.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		errorMsg.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		new Label(composite_1, SWT.NONE);
		new Label(composite_1, SWT.NONE);
		
		Button verifyButton = new Button(composite_1, SWT.NONE);
		GridData gd_verifyButton = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		gd_verifyButton.widthHint = 120;
		verifyButton.setLayoutData(gd_verifyButton);
		verifyButton.setText(Messages.getString("ConfirmCancelRaceDialog.button.sign_up"));
		new Label(composite_1, SWT.NONE);
		
		Composite composite = new Composite(shell, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false, 1, 1));
		composite.setLayout(new GridLayout(2, false));
		composite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		
		Button okButton = new Button(composite, SWT.NONE);
		GridData gd_okButton = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_okButton.widthHint = 116;
		okButton.setLayoutData(gd_okButton);
		okButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				result = SWT.OK;
				shell.dispose();
			}
		});
		okButton.setText(Messages.getString("button_face_OK"));
		// OK starts disabled and is enabled only by a matching verify. A later mismatched verify
		// disables it again, but editing the password alone does not.
		okButton.setEnabled(false);
		
		Button cancelButton = new Button(composite, SWT.NONE);
		GridData gd_cancelButton = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_cancelButton.widthHint = 109;
		cancelButton.setLayoutData(gd_cancelButton);
		cancelButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				result = SWT.CANCEL;
				shell.dispose();
			}
		});
		cancelButton.setText(Messages.getString("button_face_CANCEL"));
		
		// Added after okButton and errorMsg are created because the listener refers to both
		// locals.
		verifyButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				if(refreeCombo.getText() == null){
					return;
				}
				
				// Fetches the User stored under the selected name. It is null when nothing is
				// selected or the text is not a registered key, and then the click does nothing.
				User referee = (User)refreeCombo.getData(refreeCombo.getText());
				if(referee == null){
					return;
				}
				
				String pass = passwordText.getText();
				// Plain string equality between the stored and typed password. Stored "abc" with
				// typed "abc" enables OK and clears the error. Typed "abd" disables OK and shows
				// the mismatch text.
				if(referee.getPassword().equals(pass)){
					okButton.setEnabled(true);
					errorMsg.setText("");
				}else{
					okButton.setEnabled(false);
					errorMsg.setText(Messages.getString("ConfirmCancelRaceDialog.error.passwd_mismatch"));
				}
				
			}
		});
		
		
		
		// Each referee's name is both the combo entry and the data key. Two referees with the same
		// name therefore appear twice, but both resolve to the one added last.
		List<User> refs = ServiceFactory.getService().getRefrees();
		if(refs != null){
			for(User refree : refs){
				refreeCombo.add(refree.getName());
				refreeCombo.setData(refree.getName(), refree);
				
			}
		}
		
		// Fonts are set only after every widget exists, so each direct child of both composites
		// gets the same font.
		Control[] children = composite.getChildren();
		for(Control control: children){
			control.setFont(SWTResourceManager.getFont("微软雅黑", 10, 0));
		}
		
		children = composite_1.getChildren();
		for(Control control : children){
			control.setFont(SWTResourceManager.getFont("微软雅黑", 10, 0));
		}
		
	}

}
