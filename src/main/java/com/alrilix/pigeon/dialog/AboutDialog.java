/*
 * Shows an information window with the application name, a fixed version string, the club name and
 * license due date from Context, the device version and a host id, plus one OK button that closes
 * it. open builds the widgets in createContents, runs the event loop until the shell is disposed,
 * and returns result. The labels are laid out as caption and value pairs in a two-column grid. A
 * final loop gives every child of that grid the same font and a white background.
 */
package com.alrilix.pigeon.dialog;

import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.util.HardWareUtils;
import com.alrilix.pigeon.util.Util;

import org.eclipse.swt.SWT;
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

public class AboutDialog extends Dialog {

	/**
	 * Stays null unless the OK button sets it to SWT.OK, so closing the window any other way makes
	 * open return null.
	 */
	protected Object result;
	protected Shell shell;
	
	public AboutDialog(Shell parent, int style) {
		super(parent, style);
		setText(Messages.getString("application_name") + parent.getText());
	}

	/**
	 * Blocks the caller by pumping the display's events until the shell is disposed, then returns
	 * whatever the OK handler stored in result.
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

	private void createContents() {
		
		shell = new Shell(getParent(), getStyle());
		shell.setSize(600, 400);
		shell.setText(Display.getAppName());
		shell.setLayout(new GridLayout(1, false));
		Util.centerShell(getParent().getDisplay(), shell);
		
		Composite composite = new Composite(shell, SWT.NONE);
		composite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		// Two columns put each caption label to the left of its value label; widgets fill cells in
		// creation order, so adding or removing one label shifts every later pair.
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
			
		Label nameLabel = new Label(composite, SWT.NONE);
		// Spans both columns so the name sits alone on the first row.
		nameLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		nameLabel.setFont(SWTResourceManager.getFont("Microsoft YaHei UI", 12, SWT.NORMAL));
		nameLabel.setText(Messages.getString("application_name"));
			
		Label versionCaption = new Label(composite, SWT.NONE);
		versionCaption.setText(Messages.getString("application_version"));	
			
		Label version = new Label(composite, SWT.NONE);
		version.setText("2.1.3");
		
		Label authToCaption = new Label(composite, SWT.NONE);
		authToCaption.setText(Messages.getString("application_auth_to"));
		
		Label clubName = new Label(composite, SWT.NONE);
		clubName.setText(Context.getClubName());
		
		Label dueDateCaption = new Label(composite, SWT.NONE);
		dueDateCaption.setText(Messages.getString("application_auth_due_date"));
		
		Label dueDate = new Label(composite, SWT.NONE);
		// SWT's Label.setText rejects null, so a missing due date is shown as empty text instead.
		dueDate.setText(Context.getLicense().getDueDate() == null ? "" : Context.getLicense().getDueDate());
		
		Label devVersionCaption = new Label(composite, SWT.NONE);
		devVersionCaption.setText(Messages.getString("application_dev_version"));
		
		Label versionLabel = new Label(composite, SWT.NONE);
		versionLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		versionLabel.setText(Context.getWorkspaceInfo().getDeviceVersion());
		
		Label hostIdCaption = new Label(composite, SWT.NONE);
		hostIdCaption.setText(Messages.getString("application_host_id"));
		
		Label hostIdLabel = new Label(composite, SWT.NONE);
		hostIdLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		hostIdLabel.setText(HardWareUtils.getHostId());
		
		// This empty placeholder fills the caption column, so the update button lands in the value
		// column.
		new Label(composite, SWT.NONE);
		
		Button updateButton = new Button(composite, SWT.NONE);
		updateButton.setEnabled(false);
		updateButton.setText(Messages.getString("application_auth_update"));
						
		Composite buttonBar = new Composite(shell, SWT.NONE);
		// TRAIL alignment with no horizontal grab puts the button bar at the right-hand end of the
		// window's single column.
		buttonBar.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false, false, 1, 1));
		buttonBar.setLayout(new RowLayout(SWT.HORIZONTAL));
		
		Button okBtn = new Button(buttonBar, SWT.NONE);
		okBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// result is set before dispose because disposing ends the loop in open, which then
				// returns this value.
				result = SWT.OK;
				shell.dispose();
			}
		});
		okBtn.setLayoutData(new RowData(100, SWT.DEFAULT));
		okBtn.setText(Messages.getString("button_face_OK"));
		
		// Runs after all children exist, so it overrides any font set on them earlier, nameLabel's
		// included; the OK button sits in buttonBar, not in composite, and keeps its own styling.
		Control[] children = composite.getChildren();
		for(Control child : children){
			child.setFont(SWTResourceManager.getFont("Microsoft YaHei", 10, SWT.NORMAL));
			child.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		}
		
	}
}
