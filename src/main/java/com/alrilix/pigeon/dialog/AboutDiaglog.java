/*
 * Shows an about box with the application name, version, licensed club name, licence due date and
 * workspace device version. open builds the widgets, then runs the SWT event loop until the shell
 * is disposed. The OK button disposes the shell after setting result to SWT.OK; closing the window
 * any other way leaves result null. createContents lays the content out in a two-column grid above
 * a right-aligned button bar and centres the shell on the primary monitor.
 */
package com.alrilix.pigeon.dialog;

import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.Messages;

import java.text.SimpleDateFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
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

/**
 * dialog for the about information.
 */
public class AboutDiaglog extends Dialog {
	protected Object result;
	protected Shell shell;

	/**
	 * @param parent the parent {@link Shell}.
	 * @param style the style. 
	 */
	public AboutDiaglog(Shell parent, int style) {
		super(parent, style);
		// Stored as the Dialog title, with no separator between the two parts; the shell built in
		// createContents takes Display.getAppName instead.
		setText(Messages.getString("application_name") + parent.getText());
	}

	/**
	 * Open the dialog.
	 * @return the result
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


	/**
	 * Center a shell in the primary monitor screen.
	 * @param display the OS Display sub-system.
	 * @param shell the specified dialog.
	 */
	private void centerShell(Display display, Shell shell) {
		Rectangle displayBounds = display.getPrimaryMonitor().getBounds();
		Rectangle shellBounds = shell.getBounds();
		// Splits the free space evenly on each side by shifting right by one. Example: a 400 by
		// 300 shell on a 1920 by 1080 monitor at the origin lands at (760, 390).
		int x = displayBounds.x + ((displayBounds.width - shellBounds.width) >> 1);
		int y = displayBounds.y + ((displayBounds.height - shellBounds.height) >> 1);
		shell.setLocation(x, y);
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		shell.setSize(400, 300);
		shell.setText(Display.getAppName());

		shell.setLayout(new GridLayout(1, false));

		// Centring has to come after setSize, because it reads the shell's current bounds.
		centerShell(getParent().getDisplay(), shell);		

		Composite composite = new Composite(shell, SWT.NONE);
		composite.setBackground(SWTResourceManager.getColor(1));
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		Label titleLabel = new Label(composite, SWT.NONE);
		// The title spans both columns; the labels after it fill the grid in pairs, with a caption
		// on the left and its value on the right.
		titleLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		titleLabel.setFont(SWTResourceManager.getFont("Microsoft YaHei UI", 12, SWT.NORMAL));
		titleLabel.setText(Messages.getString("application_name"));
		
		// version number.
		Label versionTitleLabel = new Label(composite, SWT.NONE);
		versionTitleLabel.setText(Messages.getString("application_version"));
		
		Label version = new Label(composite, SWT.NONE);
		version.setText("1.6.8");

		Label authToLabel = new Label(composite, SWT.NONE);
		authToLabel.setText(Messages.getString("application_auth_to"));
		
		Label clubName= new Label(composite, SWT.NONE);
		clubName.setText(Context.getClubName());

		Label dueDateTitleLabel = new Label(composite, SWT.NONE);
		dueDateTitleLabel.setText(Messages.getString("application_auth_duedate"));
		
		Label dueDate= new Label(composite, SWT.NONE);
		dueDate.setText(new SimpleDateFormat("yyyy-MM-dd").format(Context.getAuthDueDate().getTime()));
		
		Label versionLable = new Label(composite, SWT.NONE);
		versionLable.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		versionLable.setText(Context.getWorkspaceDeviceVersion());

		// The empty labels pad the right-hand cells, so the device version and the disabled update
		// button each take a row in the left column.
		new Label(composite, SWT.NONE);		
		Button updateButton = new Button(composite, SWT.NONE);
		updateButton.setEnabled(false);
		updateButton.setText(Messages.getString("application_auth_update"));		

		new Label(composite, SWT.NONE);
		
		Composite buttonBar = new Composite(shell, SWT.NONE);
		buttonBar.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		buttonBar.setLayout(new RowLayout(SWT.HORIZONTAL));
		
		Button okBtn = new Button(buttonBar, SWT.NONE);
		
		okBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// This is the only place result becomes SWT.OK; disposing the shell ends the loop
				// in open.
				result = SWT.OK;
				shell.dispose();
			}
		});
		
		okBtn.setLayoutData(new RowData(100, SWT.DEFAULT));
		okBtn.setText(Messages.getString("button_face_OK"));

		// Runs after every child exists, and only reaches widgets inside composite, so the button
		// bar keeps its default font and background.
		Control[] children = composite.getChildren();

		for(int i = 0; i < children.length; ++i) {
			children[i].setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NONE));
			children[i].setBackground(SWTResourceManager.getColor(1));
		}
	}
}
