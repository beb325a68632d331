/*
 * Shows a warning dialog with a message, a referee picker and a password field, and asks for a
 * referee's approval before OK can be used. setMessage should be called before open(), which
 * builds the widgets and loads the referee list from the service. It then runs the event loop
 * until a button disposes the shell. OK starts disabled. The Verify button enables it only when
 * the typed password equals the stored password of the chosen referee. The dialog returns SWT.OK
 * or SWT.CANCEL, and 0 if the shell is closed another way.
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
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class CollectionLockingDialog extends Dialog {
    protected int result;
    protected Shell shell;
    private String message;
    private Text passwordText;
    
    public CollectionLockingDialog(Shell parent, int style) {
        super(parent, style);
        // Replaces a null title with "", so later getText() calls used for the shell title are
        // never null.
        setText(getText() == null ? "" : getText());
    }

    public int open() {
        createContents();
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

    public void setMessage(String msg){
    	this.message = msg;
    }
    
    private void createContents() {
        shell = new Shell(getParent(), getStyle());
        shell.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        shell.setSize(397, 309);
        shell.setText(getText());
        shell.setLayout(new FormLayout());
        // The size is already set, so shellBounds gives the 397x309 shell size.
        Rectangle displayBounds = shell.getDisplay().getPrimaryMonitor().getBounds();
        Rectangle shellBounds = shell.getBounds();
        // In Java, + binds tighter than >>, so the whole sum, monitor origin included, is halved.
        // Example: origin 0, width 1920 and shell width 397 give (0+1523)>>1 = 761.
        int x = displayBounds.x + (displayBounds.width - shellBounds.width) >> 1;
        int y = displayBounds.y + (displayBounds.height - shellBounds.height) >> 1;
        shell.setLocation(x, y);
        
        // Forms a bottom strip that starts 225 px from the top and is 391 px wide. It holds the OK
        // and Cancel buttons.
        Composite composite = new Composite(shell, SWT.NONE);
        composite.setLayout(new FormLayout());
        FormData fd_composite = new FormData();
        fd_composite.bottom = new FormAttachment(100);
        fd_composite.left = new FormAttachment(0);
        fd_composite.right = new FormAttachment(0, 391);
        fd_composite.top = new FormAttachment(0, 225);
        composite.setLayoutData(fd_composite);
        
        CLabel img = new CLabel(shell, SWT.NONE);
        img.setBackground(SWTResourceManager.getImage(RefereeConfirmDialog.class, "/com/alrilix/pigeon/icons/warn_64.png"));
        FormData fd_img = new FormData();
        fd_img.top = new FormAttachment(0, 23);
        fd_img.left = new FormAttachment(0, 20);
        img.setLayoutData(fd_img);
        
        Button okButton = new Button(composite, SWT.NONE);
        okButton.addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent e) {
        		result = SWT.OK;
        		shell.dispose();
        	}
        });
        FormData fd_okButton = new FormData();
        // OK is anchored 180 px from the right edge. Its right side is set further down to 100 px
        // from the edge, and Cancel then runs from 10 px past OK to 10 px from the edge.
        fd_okButton.left = new FormAttachment(100, -180);
        fd_okButton.bottom = new FormAttachment(100, -10);
        okButton.setLayoutData(fd_okButton);
        okButton.setText(Messages.getString("button_face_OK"));
        // Stays disabled until the Verify handler confirms a password.
        okButton.setEnabled(false);
        
        Button cancelButton = new Button(composite, SWT.NONE);
        cancelButton.addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent e) {
        		result = SWT.CANCEL;
        		shell.dispose();
        	}
        });
        fd_okButton.right = new FormAttachment(100, -100);
        FormData fd_cancelButton = new FormData();
        fd_cancelButton.bottom = new FormAttachment(100, -10);
        fd_cancelButton.left = new FormAttachment(okButton, 10);
        fd_cancelButton.right = new FormAttachment(100, -10);
        cancelButton.setLayoutData(fd_cancelButton);
        cancelButton.setText(Messages.getString("button_face_CANCEL"));
        
        CLabel messageLabel = new CLabel(shell, SWT.NONE);
        // FormData is read at layout time, so fields set after setLayoutData, as here and for
        // fd_img.bottom below, still take effect.
        fd_img.right = new FormAttachment(100, -335);
        messageLabel.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        FormData fd_messageLabel = new FormData();
        fd_messageLabel.top = new FormAttachment(0, 25);
        fd_messageLabel.left = new FormAttachment(img, 6);
        fd_messageLabel.right = new FormAttachment(100, -22);
        messageLabel.setLayoutData(fd_messageLabel);
        // A null message is turned into "", and also stored back in the field, so the label always
        // gets a string.
        String s = null;
        if(message==null){
        	message = "";
        	s = message;
        }
        else{
        	s = message;
        }
        messageLabel.setText(s);
        
        passwordText = new Text(shell, SWT.BORDER | SWT.PASSWORD);
        passwordText.setText("");
        FormData fd_text = new FormData();
        fd_text.right = new FormAttachment(100, -92);
        
        passwordText.setLayoutData(fd_text);
        
        Button verifyButton = new Button(shell, SWT.NONE);
        FormData fd_verifyButton = new FormData();
        // Verify is placed 14 px under the password field and given the same left and right edges.
        fd_verifyButton.right = new FormAttachment(passwordText, 0, SWT.RIGHT);
        fd_verifyButton.top = new FormAttachment(passwordText, 14);
        fd_verifyButton.left = new FormAttachment(passwordText, 0, SWT.LEFT);
        verifyButton.setLayoutData(fd_verifyButton);
        verifyButton.setText(Messages.getString("ConfirmCancelRaceDialog.button.sign_up"));
        
        Label lbRefree = new Label(shell, SWT.NONE);
        fd_img.bottom = new FormAttachment(lbRefree, -28);
        lbRefree.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        FormData fd_lbRefree = new FormData();
        lbRefree.setLayoutData(fd_lbRefree);
        lbRefree.setText(Messages.getString("ConfirmCancelRaceDialog.label_refree"));   
        
        Label lbPasswd = new Label(shell, SWT.NONE);
        // Uses the same left offset of 95 as the combo, so the field lines up under it.
        fd_text.left = new FormAttachment(0, 95);
        lbPasswd.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        lbPasswd.setText(Messages.getString("ConfirmCancelRaceDialog.label_password"));   
        FormData fd_lbPasswd = new FormData();
        fd_lbPasswd.top = new FormAttachment(passwordText, 3, SWT.TOP);
        fd_lbPasswd.right = new FormAttachment(passwordText, -6);
        fd_lbPasswd.left = new FormAttachment(0, 53);
        lbPasswd.setLayoutData(fd_lbPasswd);
        
        Combo refreeCombo = new Combo(shell, SWT.READ_ONLY);
        // The referee label is aligned to the combo. The combo's own place is fixed by its bottom
        // edge, 172 px above the shell's bottom.
        fd_lbRefree.top = new FormAttachment(refreeCombo, 3, SWT.TOP);
        fd_lbRefree.right = new FormAttachment(refreeCombo, -18);
        // Puts the password field 13 px below the combo. Its right edge matches the combo's at 92
        // px from the right.
        fd_text.top = new FormAttachment(refreeCombo, 13);
        FormData fd_refreeCombo = new FormData();
        fd_refreeCombo.bottom = new FormAttachment(100, -172);
        fd_refreeCombo.right = new FormAttachment(100, -92);
        fd_refreeCombo.left = new FormAttachment(0, 95);
        refreeCombo.setLayoutData(fd_refreeCombo);
        
        
        final CLabel errorMsg = new CLabel(shell, SWT.NONE);
        errorMsg.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        FormData fd_errorMsg = new FormData();
        fd_errorMsg.right = new FormAttachment(passwordText, 0, SWT.RIGHT);
        fd_errorMsg.top = new FormAttachment(verifyButton, 6);
        fd_errorMsg.left = new FormAttachment(passwordText, 0, SWT.LEFT);
        errorMsg.setLayoutData(fd_errorMsg);
        
        // Each referee is stored under its display name as the data key. If two referees share a
        // name, both entries show, but lookup returns the one added last.
        List<User> refs = ServiceFactory.getService().getRefrees();
        if(refs!=null){
	        for(User refree: refs){
	        	refreeCombo.add(refree.getName());
	        	refreeCombo.setData(refree.getName(), refree);
	        }
        }
        
        // OK is enabled only after the selected referee's password is verified
        verifyButton.addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent e) {
        		// In a read-only combo with nothing chosen, the text matches no stored key, so the
        		// handler returns below and OK stays as it was.
        		String selectItem = refreeCombo.getText();
        		if( selectItem == null){
        			return;
        		}
        		User referee = (User)refreeCombo.getData(refreeCombo.getText());
        		if(referee == null){
        			return;
        		}
        		String pass = passwordText.getText();
        		// Uses an exact, case-sensitive match. Nothing listens for combo changes, so once
        		// enabled, OK stays enabled until Verify is pressed again and the password fails
        		// to match.
        		if(referee.getPassword().equals(pass)){
        			okButton.setEnabled(true);
        			errorMsg.setText("");
        		} else {
        			okButton.setEnabled(false);
        			errorMsg.setText(Messages.getString("ConfirmCancelRaceDialog.error.passwd_mismatch"));
        		}
        	}
        });

    }

}
