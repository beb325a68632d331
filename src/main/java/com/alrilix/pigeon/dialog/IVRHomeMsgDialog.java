/*
 * Shows one home message's ring id, home time, loft number and race code in a two-column grid of
 * read-only labels, with a checkbox for its accepted flag. setMessage must be called before open,
 * because building the contents reads the message straight away to fill the widgets. open runs its
 * own event loop until the shell is disposed. OK copies the checkbox state back into the message
 * and returns SWT.OK. Cancel returns SWT.CANCEL and leaves the message untouched.
 */
package com.alrilix.pigeon.dialog;

import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.entity.HomeMessage;
import com.alrilix.pigeon.util.Util;

import java.text.SimpleDateFormat;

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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

public class IVRHomeMsgDialog extends Dialog {

	/**
	 * Stays at the int default of 0 when the shell is closed without pressing either button.
	 */
	protected int result;
	protected Shell shell;
	/**
	 * Set only through setMessage; a null value here makes setValues throw while the dialog is
	 * being built.
	 */
	private HomeMessage msg;
	
	private CLabel lbRingNo;
	private CLabel lbHomeTime;
	private CLabel lbLoftNo;
	private CLabel lbRaceCode;
	private Button acceptButton;
	private Button okBtn;
	
	/**
	 * Create the dialog.
	 * @param parent
	 * @param style
	 */
	public IVRHomeMsgDialog(Shell parent, int style) {
		super(parent, style);
		setText(Messages.getString("MessageView.tab.info"));
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public int open() {
		createContents();
		this.shell.open();
		this.shell.layout();
		Display display = getParent().getDisplay();
		// Blocks the caller by pumping UI events until a button handler or the window manager
		// disposes the shell.
		while (!this.shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return this.result;
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		this.shell = new Shell(getParent(), getStyle());
		this.shell.setSize(450, 330);
		this.shell.setText(getText());
		this.shell.setLayout(new GridLayout(2, false));
		Util.centerShell(getParent().getDisplay(), shell);
		
		Label lblNewLabel = new Label(this.shell, SWT.NONE);
		lblNewLabel.setText(Messages.getString("IVRHomeMsgDialog.lbRingNo.title"));
		
		this.lbRingNo = new CLabel(this.shell, SWT.NONE);
		this.lbRingNo.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		this.lbRingNo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblNewLabel_1 = new Label(this.shell, SWT.NONE);
		lblNewLabel_1.setText(Messages.getString("IVRHomeMsgDialog.lbHomeTime.title"));
		
		this.lbHomeTime = new CLabel(this.shell, SWT.NONE);
		this.lbHomeTime.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		this.lbHomeTime.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblNewLabel_2 = new Label(this.shell, SWT.NONE);
		lblNewLabel_2.setText(Messages.getString("IVRHomeMsgDialog.lbLoftNo.title"));
		
		this.lbLoftNo = new CLabel(this.shell, SWT.NONE);
		this.lbLoftNo.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		this.lbLoftNo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblNewLabel_3 = new Label(this.shell, SWT.NONE);
		lblNewLabel_3.setText(Messages.getString("IVRHomeMsgDialog.lbRaceNo.title"));
		
		this.lbRaceCode = new CLabel(this.shell, SWT.NONE);
		this.lbRaceCode.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		this.lbRaceCode.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		
		this.acceptButton = new Button(this.shell, SWT.CHECK);
		// Spans both grid columns so the checkbox sits on its own row beneath the label pairs.
		this.acceptButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		this.acceptButton.setText(Messages.getString("IVRHomeMsgDialog.accept.check"));
		
		Composite buttonBar = new Composite(this.shell, SWT.NONE);
		buttonBar.setLayout(new RowLayout(SWT.HORIZONTAL));
		// Spans both columns and grabs the spare space, which pushes the buttons to the
		// bottom-right corner.
		buttonBar.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, true, true, 2, 1));
		
	this.okBtn = new Button(buttonBar, SWT.NONE);
	this.okBtn.addSelectionListener(new SelectionAdapter() {
		@Override
		public void widgetSelected(SelectionEvent e) {
			// Reads the checkbox before dispose; once the shell is disposed its widgets can no
			// longer be queried.
			getValue();
			result = SWT.OK;
			shell.dispose();
		}
	});
	// Fixes the button width at 100 pixels; -1 leaves the height at its default.
	this.okBtn.setLayoutData(new RowData(100, -1));
	this.okBtn.setText(Messages.getString("button_face_OK"));
	
	Button cancelBtn = new Button(buttonBar, SWT.NONE);
	cancelBtn.setLayoutData(new RowData(100, -1));
	cancelBtn.addSelectionListener(new SelectionAdapter() {
		@Override
		public void widgetSelected(SelectionEvent e) {
			result=SWT.CANCEL;
			shell.dispose();			
		}
	});
	cancelBtn.setText(Messages.getString("button_face_CANCEL"));
	
		// getChildren returns only the shell's direct children, so the OK and Cancel buttons
		// inside buttonBar keep their default font.
		Control[] children=shell.getChildren();
		for (int i = 0; i < children.length; i++) {
			children[i].setFont( SWTResourceManager.getFont("微软雅黑", 10, SWT.NONE));
			}
		// Runs last so every label and the checkbox exist before their values are set.
		setValues();
	}
	
	/**
	 * Writes only the accepted flag into the shared message; the other fields are display-only.
	 */
	protected void getValue() {
		this.msg.setAccepted(this.acceptButton.getSelection());
	}
	
	/**
	 * Set the value of the page.
	 */
	private void setValues() {
		SimpleDateFormat msgTimeFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		this.lbRingNo.setText(this.msg.getRaceRingId());
		// Formats the home time's getTime() value with a 24-hour pattern, for example 5 pm as
		// 17:00:00.
		this.lbHomeTime.setText(msgTimeFmt.format(this.msg.getHomeTime().getTime()));
		this.lbLoftNo.setText(this.msg.getLoftNo());
		this.lbRaceCode.setText(this.msg.getRaceCode());
		this.acceptButton.setSelection(this.msg.getAccepted());
	}
	
	/**
	 * Set the IVR HomeMessage to the dialog.
	 * 
	 * @param data
	 */
	public void setMessage(HomeMessage data) {
		this.msg = data;
	}
}
