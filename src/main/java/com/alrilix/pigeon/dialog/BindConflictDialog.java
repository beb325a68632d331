package com.alrilix.pigeon.dialog;

import com.alrilix.pigeon.ApplicationHelper;
import com.alrilix.pigeon.Messages;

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

/**
 * Shown when a scanned chip ring is already bound to another pigeon. open() returns SWT.OK to move
 * the binding, RESET_CHIPRING to clear the scanned chip, or SWT.CANCEL, also when the window is
 * closed. setConfirmVisible(false) hides the OK button when the binding cannot move.
 */
public class BindConflictDialog extends Dialog {

	/** Result of the reset button: the caller clears the ring number on the scanned chip. */
	private static final int RESET_CHIPRING = 255;

	/**
	 * Stays SWT.CANCEL when the window is closed without pressing a button.
	 */
	protected int result = SWT.CANCEL;
	protected Shell shell;
	private String msg;
	private boolean confirmVisible = true;

	public BindConflictDialog(Shell parent, int style) {
		super(parent, style);
	}

	public int open() {
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// Modal loop: open blocks until a button or the window disposes the shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		shell.setSize(480, 260);
		shell.setText(getText());
		shell.setLayout(new GridLayout(1, false));
		ApplicationHelper.centerShell(shell.getDisplay(), shell);

		Composite composite = new Composite(shell, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		Label icon = new Label(composite, SWT.NONE);
		icon.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		icon.setImage(SWTResourceManager.getImage(BindConflictDialog.class, "/com/alrilix/pigeon/icons/warn_64.png"));

		Label message = new Label(composite, SWT.WRAP);
		message.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		message.setText(msg == null ? "" : msg);

		Composite buttonBar = new Composite(shell, SWT.NONE);
		// Three columns for three buttons. An excluded OK leaves the last column empty.
		buttonBar.setLayout(new GridLayout(3, false));
		buttonBar.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));

		Button okBtn = new Button(buttonBar, SWT.NONE);
		GridData gd_okBtn = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_okBtn.widthHint = 100;
		// exclude drops the hidden button from the layout, so the other two close up. setVisible
		// alone would keep its space.
		gd_okBtn.exclude = !confirmVisible;
		okBtn.setLayoutData(gd_okBtn);
		okBtn.setVisible(confirmVisible);
		okBtn.setText(Messages.getString("button_face_OK"));
		okBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				result = SWT.OK;
				// Disposing the shell ends the loop in open, which then returns the result just
				// set.
				shell.dispose();
			}
		});

		Button resetBtn = new Button(buttonBar, SWT.NONE);
		resetBtn.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		resetBtn.setText(Messages.getString("BindConflictDialog.button.reset_chipring"));
		resetBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// 255 differs from SWT.OK (32) and SWT.CANCEL (256), so the caller can tell the
				// three results apart.
				result = RESET_CHIPRING;
				shell.dispose();
			}
		});

		Button cancelBtn = new Button(buttonBar, SWT.NONE);
		GridData gd_cancelBtn = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_cancelBtn.widthHint = 100;
		cancelBtn.setLayoutData(gd_cancelBtn);
		cancelBtn.setText(Messages.getString("button_face_CANCEL"));
		cancelBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				result = SWT.CANCEL;
				shell.dispose();
			}
		});

		// Only the icon and the message get this font. The buttons keep the default font.
		Control[] children = composite.getChildren();
		for (int i = 0; i < children.length; i++) {
			// SWTResourceManager caches fonts, so every child shares one Font.
			children[i].setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NONE));
		}
	}

	/**
	 * Must be called before open; null shows an empty message.
	 */
	public void setMessage(String msg) {
		this.msg = msg;
	}

	/**
	 * Must be called before open; false leaves only the reset and cancel buttons.
	 */
	public void setConfirmVisible(boolean confirmVisible) {
		this.confirmVisible = confirmVisible;
	}
}
