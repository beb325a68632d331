/*
 * A modal SWT dialog that shows a warning icon and a message, then reports whether the user picked
 * OK or Cancel. open() builds the widgets, then blocks in its own event loop until the shell is
 * disposed, and returns the stored result. Either button also passes its choice to the bind
 * processor's setDefaultSelection when the remember checkbox is ticked. setMessage must be called
 * before open(), because the text is copied into the label only while the widgets are built.
 */
package com.alrilix.pigeon.dialog;

import com.alrilix.pigeon.ApplicationHelper;
import com.alrilix.pigeon.panel.MemberPigeonPanelController;

import java.util.ResourceBundle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

public class ImportBindConflictResolveDialog extends Dialog {

	/**
	 * Loaded once for the class. getString throws MissingResourceException if a key is absent, so
	 * the constructor fails on a missing title.
	 */
	private static ResourceBundle bundle = ResourceBundle.getBundle("com.alrilix.pigeon.club_pigeon");

	/**
	 * Only the two button handlers assign this. Closing the window any other way leaves the int
	 * default 0, which open() then returns.
	 */
	protected int result;
	protected Shell shell;
	private Button rememberSelection;
	private Label message;
	private MemberPigeonPanelController.BindProcessor bindProcessor;
	/**
	 * Read only inside createContents, so a later setMessage call does not change a dialog that is
	 * already showing.
	 */
	private String msg;

	public ImportBindConflictResolveDialog(Shell parent, int style, MemberPigeonPanelController.BindProcessor bindProcessor) {
		super(parent, style);
		setText(bundle.getString("ImportBindConflictResolveDialog.title"));
		this.bindProcessor = bindProcessor;
	}

	public int open() {
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// A nested event loop keeps open() blocking. Disposing the shell from either button
		// handler is what ends it.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		shell.setSize(412, 280);
		shell.setText(getText());
		shell.setLayout(new GridLayout(1, false));
		// Centering happens after setSize, so it works from the fixed 412x280 size rather than a
		// computed one.
		ApplicationHelper.centerShell(shell.getDisplay(), shell);

		Composite composite = new Composite(shell, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		Label icon = new Label(composite, SWT.NONE);
		icon.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		icon.setImage(SWTResourceManager.getImage(ImportBindConflictResolveDialog.class, "/com/alrilix/pigeon/icons/warn_64.png"));

		message = new Label(composite, SWT.WRAP);
		message.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		// A null message, such as when setMessage was never called, shows an empty label.
		message.setText(msg == null ? "" : msg);

		Composite buttonBar = new Composite(shell, SWT.NONE);
		buttonBar.setLayout(new GridLayout(3, false));
		buttonBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		rememberSelection = new Button(buttonBar, SWT.CHECK);
		rememberSelection.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		rememberSelection.setText(bundle.getString("ImportBindConflictResolveDialog.remember.selection.text"));

		Button okBtn = new Button(buttonBar, SWT.NONE);
		GridData gd_okBtn = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_okBtn.widthHint = 100;
		okBtn.setLayoutData(gd_okBtn);
		okBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				result = SWT.OK;
				// The remembered default is recorded before dispose, so the bind processor has it
				// by the time open() returns.
				if (rememberSelection.getSelection()) {
					bindProcessor.setDefaultSelection(SWT.OK);
				}
				shell.dispose();
			}
		});
		okBtn.setText(bundle.getString("button_face_OK"));

		Button cancelBtn = new Button(buttonBar, SWT.NONE);
		GridData gd_cancelBtn = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_cancelBtn.widthHint = 100;
		cancelBtn.setLayoutData(gd_cancelBtn);
		cancelBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				result = SWT.CANCEL;
				if (rememberSelection.getSelection()) {
					bindProcessor.setDefaultSelection(SWT.CANCEL);
				}
				shell.dispose();
			}
		});
		cancelBtn.setText(bundle.getString("button_face_CANCEL"));

		// Only the icon and message label get this font. The checkbox and buttons sit in buttonBar
		// and keep the default font.
		Control[] children = composite.getChildren();
		for(int i = 0; i<children.length; i++) {
			children[i].setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NONE));
		}
	}

	public void setMessage(String msg) {
		this.msg = msg;
	}
}
