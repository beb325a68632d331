/*
 * Shows a modal SWT dialog with a user's name, account and role, and lets that user set a new
 * password after typing the old one. setUser must be called before open(), because setValue and
 * validate both read the user. open() builds the widgets, fills them through setValue, then runs
 * the event loop until the shell is disposed. OK runs validate on the three password fields. Only
 * when validate passes does getValue write the new password into the User object passed in, and
 * the dialog returns SWT.OK. Cancel returns SWT.CANCEL.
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

public class ChangePasswordDialog extends Dialog {
    /**
     * Set to SWT.OK or SWT.CANCEL by the button handlers. If the shell is closed any other way, it
     * keeps the int default of 0.
     */
    protected int result;
    protected Shell shell;
    private Text oldPass;
    private Text newPass1;
    private Text newPass2;
    private CLabel name;
    private CLabel role;
    private CLabel userName;
    private User user;
    private CLabel errorMessage;

    public ChangePasswordDialog(Shell parent, int style) {
        super(parent, style);
        setText(Messages.getString("ChangePasswordDialog.title"));
    }

    /**
     * setValue must follow createContents, because it writes into the widgets created there. The
     * call blocks until a button handler or the window close disposes the shell.
     */
    public int open() {
        createContents();
        setValue();
        shell.open();
        shell.layout();
        Display display = getParent().getDisplay();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()){
                display.sleep();
            }
        }
        return result;
    }

    private void createContents() {
        shell = new Shell(getParent(), getStyle());
        shell.setSize(360, 300);
        shell.setText(getText());
        shell.setLayout(new GridLayout(1, false));
        Util.centerShell(getParent().getDisplay(), shell);
        
        Composite composite = new Composite(shell, SWT.NONE);
        // Uses two columns, so each caption label is followed by its value label or input field.
        // errorMessage spans both columns, on its own row.
        composite.setLayout(new GridLayout(2, false));
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        
        CLabel label = new CLabel(composite, SWT.NONE);
        label.setText(Messages.getString("ChangePasswordDialog.label.user"));
        
        name = new CLabel(composite, SWT.NONE);
        name.setText("-");
        
        CLabel label_1 = new CLabel(composite, SWT.NONE);
        label_1.setText(Messages.getString("ChangePasswordDialog.label.account"));
        
        userName = new CLabel(composite, SWT.NONE);
        userName.setText("-");
        
        CLabel label_2 = new CLabel(composite, SWT.NONE);
        label_2.setText(Messages.getString("ChangePasswordDialog.label.authorize"));
        
        role = new CLabel(composite, SWT.NONE);
        role.setText("-");
        
        CLabel label_6 = new CLabel(composite, SWT.NONE);
        label_6.setText(Messages.getString("ChangePasswordDialog.label.old_password"));
        
        oldPass = new Text(composite, SWT.BORDER|SWT.PASSWORD);
        oldPass.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        
        CLabel label_7 = new CLabel(composite, SWT.NONE);
        label_7.setText(Messages.getString("ChangePasswordDialog.label.new_password"));
        
        newPass1 = new Text(composite, SWT.BORDER|SWT.PASSWORD);
        newPass1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        
        CLabel label_8 = new CLabel(composite, SWT.NONE);
        label_8.setText(Messages.getString("ChangePasswordDialog.label.confirm_new_password"));
        
        newPass2 = new Text(composite, SWT.BORDER|SWT.PASSWORD);
        newPass2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        
        errorMessage = new CLabel(composite, SWT.NONE);
        errorMessage.setForeground(SWTResourceManager.getColor(SWT.COLOR_RED));
        errorMessage.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        errorMessage.setText("");

        Composite buttonBar = new Composite(shell, SWT.NONE);
        RowLayout rl_buttonBar = new RowLayout(SWT.HORIZONTAL);
        buttonBar.setLayout(rl_buttonBar);
        buttonBar.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, true, false, 1, 1));
        
        Button okBtn = new Button(buttonBar, SWT.NONE);
        okBtn.addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent e) {
        		// On failure, validate has already put the reason into errorMessage, and the
        		// dialog stays open for another try.
        		if(validate(oldPass.getText(), newPass1.getText(), newPass2.getText())){
        			// getValue reads newPass1, so it has to run before dispose(). Reading a
        			// disposed SWT widget throws.
        			getValue();
            		result = SWT.OK;
            		shell.dispose();
        		}
        	}
        });
        okBtn.setLayoutData(new RowData(100, SWT.DEFAULT));
        okBtn.setText(Messages.getString("button_face_OK"));
        
        Button cancelBtn = new Button(buttonBar, SWT.NONE);
        cancelBtn.setLayoutData(new RowData(100, SWT.DEFAULT));
        cancelBtn.addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent e) {
        		result = SWT.CANCEL;
        		shell.dispose();
        	}
        });
        cancelBtn.setText(Messages.getString("button_face_CANCEL"));
        
        // Only the direct children of composite get this font, which covers the labels, fields and
        // error line. The buttons sit in buttonBar and keep the default font.
        Control[] children = composite.getChildren();
		for(int i=0; i<children.length; i++){
			children[i].setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));;
		}
    }
    
    /**
     * Checks run in a fixed order and stop at the first failure, so only one message is shown. A
     * null or empty field wins over every other check. Example: if the stored password is "a" and
     * the fields are "a", "b", "c", the first two checks pass and the third sets
     * error_new_pass_mismatch.
     */
    private boolean validate(String oldPass, String newPass1, String newPass2){
    	if( (oldPass == null || "".equals(oldPass)) || (newPass1 == null || "".equals(newPass1)) 
    			|| (newPass2 == null || "".equals(newPass2)) ){
    		errorMessage.setText(Messages.getString("error_empty_password"));
    		return false;
    	}
    	// If the stored password is null, equals returns false, so any typed old password counts
    	// as a mismatch.
    	if(!oldPass.equals(user.getPassword())){
    		errorMessage.setText(Messages.getString("error_old_pass_mismatch"));
    		return false;
    	}
    	if(!newPass1.equals(newPass2)){
    		errorMessage.setText(Messages.getString("error_new_pass_mismatch"));
    		return false;
    	}
    	return true;
    }
    
    /**
     * newPass1 is used because validate has already confirmed that it equals newPass2. Only the
     * in-memory User changes; nothing here saves it.
     */
    private void getValue(){
  
    	user.setPassword(newPass1.getText());
    }
    
    public void setUser(User user){
        this.user = user;
    }
    
    /**
     * Clears all three password fields on every open. The role label shows the role's toString()
     * form.
     */
    protected void setValue(){
    	oldPass.setText("");
        newPass1.setText("");
        newPass2.setText("");
        name.setText(user.getName());
        role.setText(user.getRole().toString());
        userName.setText(user.getUserName());
    }

}
