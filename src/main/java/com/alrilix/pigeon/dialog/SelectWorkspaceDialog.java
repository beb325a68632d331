/*
 * Asks the user for a workspace directory, typed into a combo or picked with a directory chooser,
 * and returns the path, or null on Cancel. setDefaultWorkspace should be called before open, since
 * createContents copies defaultWorkspace into the combo and into the chooser's start path. OK runs
 * validateWorkspace, which rejects a blank entry and offers to create a missing directory; result
 * is set and the shell disposed only when validation passes. When the remember box is ticked, OK
 * also saves the hide-workspace-selector flag in Config.
 */
package com.alrilix.pigeon.dialog;

import com.alrilix.pigeon.Config;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

public class SelectWorkspaceDialog extends Dialog {

	static Logger log = Logger.getLogger(SelectWorkspaceDialog.class.getName());

	/**
	 * Stays null after Cancel or when the window is closed without a valid OK.
	 */
	protected String result;
	protected Shell shell;
	/**
	 * An empty string means no default; setDefaultWorkspace ignores null and empty input, so this
	 * field never becomes null.
	 */
	private String defaultWorkspace = "";

	/**
	 * Create the dialog.
	 * 
	 * @param parent
	 * @param style
	 */
	public SelectWorkspaceDialog(Shell parent, int style) {
		super(parent, style);
		setText(Messages.getString("SelectWorkspaceDialog.title"));
	}

	/**
	 * Open the dialog.
	 * 
	 * @return the result
	 */
	public String open() {
		log.info("openning workspce dialog ...");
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
		log.info("start create content ...");
		// Any exception while building the widgets is caught, logged and printed here, so it does
		// not propagate out of createContents.
		try {
			shell = new Shell(getParent(), getStyle());
			shell.setSize(500, 300);
			shell.setText(getText());
			GridLayout gl_shell = new GridLayout(1, false);
			gl_shell.marginWidth = 0;
			gl_shell.marginHeight = 0;
			shell.setLayout(gl_shell);
			Util.centerShell(shell.getDisplay(), shell);

			Composite composite = new Composite(shell, SWT.NONE);
			composite.setBackground(SWTResourceManager
					.getColor(SWT.COLOR_WHITE));
			composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
					false, 1, 1));
			composite.setLayout(new GridLayout(1, false));

			CLabel messages = new CLabel(composite, SWT.NONE);
			messages.setForeground(SWTResourceManager
					.getColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
			messages.setBackground(SWTResourceManager
					.getColor(SWT.COLOR_WHITE));
			GridData gd_messages = new GridData(SWT.FILL, SWT.TOP, true, false,
					1, 1);
			gd_messages.heightHint = 64;
			messages.setLayoutData(gd_messages);
			messages.setText(Messages.getString("SelectWorkspaceDialog.msg.about_workspace"));

			Composite composite_1 = new Composite(shell, SWT.NONE);
			composite_1.setLayout(new GridLayout(3, false));
			composite_1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
					true, 1, 1));

			Label lblNewLabel = new Label(composite_1, SWT.NONE);
			lblNewLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
					false, 1, 1));
			lblNewLabel.setText(Messages.getString("SelectWorkspaceDialog.label.select_workspace"));

			final Combo combo = new Combo(composite_1, SWT.NONE);
			combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
					1, 1));

			Button fileBtn = new Button(composite_1, SWT.NONE);
			fileBtn.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					DirectoryDialog fd = new DirectoryDialog(getParent(),
							SWT.OPEN);
					// Starts the chooser at the default workspace, which is an empty path when
					// none was set.
					fd.setFilterPath(defaultWorkspace);
					String s = fd.open();
					// The chooser returns null when cancelled; in that case, or for an empty path,
					// the combo keeps its current text.
					if (s != null && !"".equals(s)) {
						combo.setText(s);
					}
				}
			});
			GridData gd_fileBtn = new GridData(SWT.LEFT, SWT.CENTER, false,
					false, 1, 1);
			gd_fileBtn.widthHint = 100;
			fileBtn.setLayoutData(gd_fileBtn);
			fileBtn.setText(Messages.getString("SelectWorkspaceDialog.botton.face.select_workspace"));

			log.info("set default workspace directory");
			// Prefills the combo so pressing OK without typing validates the default path.
			combo.setText(defaultWorkspace);

			Label spacer = new Label(composite_1, SWT.NONE);
			// Spans all three columns and grabs extra vertical space, pushing the remember box to
			// the bottom of the middle area.
			spacer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true,
					3, 1));

			final Button hideBtn = new Button(composite_1, SWT.CHECK);
			hideBtn.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false,
					false, 3, 1));
			hideBtn.setText(Messages.getString("SelectWorkspaceDialog.botton.face.remember_selection"));

			Composite composite_2 = new Composite(shell, SWT.NONE);
			composite_2.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true,
					false, 1, 1));
			composite_2.setLayout(new GridLayout(2, false));

			Button okBtn = new Button(composite_2, SWT.NONE);
			okBtn.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					String selected = combo.getText();
					// The flag is saved before validation runs, so ticking the box and entering a
					// rejected path still stores it; an IOException is only printed and the
					// handler carries on.
					if (hideBtn.getSelection()) {
						try {
							Config.getInstance().setHideWorkspaceSelector(true);
							Config.getInstance().save();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
					// Result is set only when validation passes; otherwise the dialog stays open
					// for another entry.
					if (validateWorkspace(selected)) {
						result = selected;
						shell.dispose();
					}
				}
			});
			GridData gd_okBtn = new GridData(SWT.LEFT, SWT.CENTER, false,
					false, 1, 1);
			gd_okBtn.widthHint = 80;
			okBtn.setLayoutData(gd_okBtn);
			okBtn.setText(Messages.getString("button_face_OK"));

			Button cancelBtn = new Button(composite_2, SWT.NONE);
			cancelBtn.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					result = null;
					shell.dispose();
				}
			});
			GridData gd_cancelBtn = new GridData(SWT.LEFT, SWT.CENTER, false,
					false, 1, 1);
			gd_cancelBtn.widthHint = 80;
			cancelBtn.setLayoutData(gd_cancelBtn);
			cancelBtn.setText(Messages.getString("button_face_CANCEL"));
			log.info("ended create content ...");
		} catch (Exception e) {
			log.info("error ..." + e.getMessage());
			e.printStackTrace();
		}
	}

	private boolean validateWorkspace(String result) {
		// A null or empty path shows a message and is rejected whatever button the user presses.
		if (result == null || "".equals(result)) {
			MessageBox m = new MessageBox(shell, SWT.OK | SWT.CANCEL
					| SWT.ICON_QUESTION);
			m.setMessage(Messages.getString("SelectWorkspaceDialog.msg.error_blank_dir"));
			m.open();
			return false;
		}

		File path = new File(result);
		boolean exist = path.exists();
		if (!exist) {
			MessageBox m = new MessageBox(shell, SWT.OK | SWT.CANCEL
					| SWT.ICON_QUESTION | SWT.APPLICATION_MODAL);
			m.setMessage(String.format(Messages.getString("SelectWorkspaceDialog.msg.create_new_workspace"),
					result));
			// OK creates the whole directory tree with mkdirs and accepts the path; any other
			// answer rejects it and leaves the dialog open.
			if (SWT.OK == m.open()) {
				path.mkdirs();
				return true;
			} else {
				return false;
			}
		}

		// An existing path passes without further checks.
		return true;
	}

	public void setDefaultWorkspace(String workspace) {
		// Null or empty input leaves the previous default in place.
		if (workspace == null || "".equals(workspace)) {
			return;
		}
		this.defaultWorkspace = workspace;
	}

}
