package com.alrilix.pigeon.dialog;

import com.alrilix.pigeon.ApplicationHelper;
import com.alrilix.pigeon.Config;
import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.util.Util;

import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for the club's call center number when none is configured. OK stores it the way
 * ConfigDialog does (config "phone168" and the workspace file) and returns SWT.OK; the exit button
 * or closing the window returns SWT.CANCEL.
 */
public class CallCenterNumberDialog extends Dialog {

	/**
	 * Stays SWT.CANCEL for the exit button and for closing the window, since neither sets it.
	 */
	protected int result = SWT.CANCEL;
	protected Shell shell;
	private Text phone168OfClub;

	public CallCenterNumberDialog(Shell parent, int style) {
		super(parent, style);
		setText(Messages.getString("CallCenterNumberDialog.title"));
	}

	public int open() {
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
		shell.setSize(400, 150);
		shell.setText(getText());
		shell.setLayout(new GridLayout(2, false));
		ApplicationHelper.centerShell(shell.getDisplay(), shell);

		CLabel lblIvrPhone = new CLabel(shell, SWT.NONE);
		lblIvrPhone.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		lblIvrPhone.setText(Messages.getString("ConfigDialog.label.ivr_phone_number"));

		phone168OfClub = new Text(shell, SWT.BORDER);
		phone168OfClub.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Composite buttonBar = new Composite(shell, SWT.NONE);
		buttonBar.setLayout(new GridLayout(2, true));
		buttonBar.setLayoutData(new GridData(SWT.CENTER, SWT.BOTTOM, true, true, 2, 1));

		final Button okBtn = new Button(buttonBar, SWT.NONE);
		GridData gd_okBtn = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		gd_okBtn.widthHint = 100;
		okBtn.setLayoutData(gd_okBtn);
		okBtn.setText(Messages.getString("button_face_OK"));
		// an empty number would only bring this dialog back on the next start
		okBtn.setEnabled(false);
		okBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Saves before the shell is disposed, so an error box still has a live parent. The
				// result is SWT.OK even when saving failed.
				saveNumber();
				result = SWT.OK;
				shell.dispose();
			}
		});
		phone168OfClub.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Whitespace-only text keeps OK disabled. The saved number is trimmed as well.
				okBtn.setEnabled(!"".equals(phone168OfClub.getText().trim()));
			}
		});

		Button exitBtn = new Button(buttonBar, SWT.NONE);
		GridData gd_exitBtn = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		gd_exitBtn.widthHint = 100;
		exitBtn.setLayoutData(gd_exitBtn);
		exitBtn.setText(Messages.getString("button_face_exit"));
		exitBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				shell.dispose();
			}
		});

		shell.setDefaultButton(okBtn);
	}

	/**
	 * Same steps as ConfigDialog.saveConfig for a changed number: the config file first, then the
	 * workspace copy. A failed save is reported, and the number still holds for this session.
	 */
	private void saveNumber() {
		String number = phone168OfClub.getText().trim();
		Config config = Config.getInstance();
		// Set in memory first, so the number holds for this session even if saving fails.
		config.setCallCenterNumber(number);
		try {
			// When config.save throws, the workspace copy is left unchanged too.
			config.save();
			Context.setWorkspaceCallCenterPhone(number);
			Util.updateWorkspace();
		} catch (IOException e) {
			// Only reports the failure. The dialog still closes with SWT.OK.
			MessageBox mbox = new MessageBox(shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.ICON_ERROR);
			mbox.setMessage(Messages.getString("error_message_failed_to_save_object"));
			mbox.open();
		}
	}
}
