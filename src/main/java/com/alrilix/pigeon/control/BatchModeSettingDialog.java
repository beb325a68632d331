/*
 * Small popup that lets the user pick a minimum sequence value and a batch size, each from 1 to
 * 999, for the auto-add split button. Values are read from and written back to that button's data
 * under the keys min_seq and batch_size, so the button itself holds the settings between openings.
 * setAutoAddButton must be called before open, since building the contents dereferences the
 * button.
 */
package com.alrilix.pigeon.control;

import com.alrilix.pigeon.Messages;

import de.ikoffice.widgets.SplitButton;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.wb.swt.SWTResourceManager;

public class BatchModeSettingDialog extends Dialog {

	protected Object result;
	protected Shell shell;
	protected SplitButton autoAddButton;

	/**
	 * Create the dialog.
	 * 
	 * @param parent
	 * @param style
	 */
	public BatchModeSettingDialog(Shell parent, int style) {
		super(parent, style);
	}

	public void setAutoAddButton(SplitButton autoAddButton) {
		this.autoAddButton = autoAddButton;
	}

	/**
	 * Open the dialog.
	 * 
	 * @return the result
	 */
	public Object open() {
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// Runs the event loop until the shell is disposed, which the OK button does, so open
		// blocks its caller until then.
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
		shell = new Shell(getParent(), getStyle());

		final Point size = new Point(190, 120);
		shell.setSize(size);
		shell.setText(getText());

		GridLayout gl_shell = new GridLayout(2, false);
		shell.setLayout(gl_shell);

		// Centres the 190-pixel-wide popup over the button and places it above: with the button at
		// x 300 and width 80, x is 300 - (190 - 80) / 2 = 245, and y is the button's top minus 120
		// minus 20.
		final Point btnlocation = this.autoAddButton.toDisplay(0, 0);
		shell.setLocation(
				btnlocation.x - (size.x - this.autoAddButton.getSize().x) / 2,
				btnlocation.y - size.y - 20);

		Label lbSeq = new Label(shell, SWT.NONE);
		lbSeq.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1,
				1));
		lbSeq.setText(Messages.getString("BatchModeSettingDialog.label.min_seq"));

		final Spinner minSeq = new Spinner(shell, SWT.BORDER);
		minSeq.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lbbatch = new Label(shell, SWT.NONE);
		lbbatch.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
				1, 1));
		lbbatch.setText(Messages.getString("BatchModeSettingDialog.label.batch_size"));

		final Spinner batch = new Spinner(shell, SWT.BORDER);
		batch.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label spacer = new Label(shell,SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, true, 2,
				1));

		Button okBtn = new Button(shell, SWT.NONE);
		GridData gd_okBtn = new GridData(SWT.CENTER, SWT.CENTER, false, false,
				2, 1);
		gd_okBtn.widthHint = 100;
		okBtn.setLayoutData(gd_okBtn);
		okBtn.setText(Messages.getString("button_face_OK"));

		minSeq.setMinimum(1);
		minSeq.setMaximum(999);
		// Falls back to 1 when the key is unset. A stored value must be an Integer, which the OK
		// handler's autoboxed ints are.
		minSeq.setSelection(this.autoAddButton.getData("min_seq")==null?1:(Integer)this.autoAddButton.getData("min_seq"));

		batch.setMaximum(999);
		batch.setMinimum(1);
		batch.setSelection(this.autoAddButton.getData("batch_size")==null?1:(Integer)this.autoAddButton.getData("batch_size"));
		okBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only OK saves the spinner values; closing the shell any other way leaves the
				// button data as it was.
				autoAddButton.setData("min_seq", minSeq.getSelection());
				autoAddButton.setData("batch_size", batch.getSelection());
				shell.dispose();
			}
		});

		// set fonts
		Control[] children = shell.getChildren();
		for (int i = 0; i < children.length; i++) {
			// Applies the same font to each direct child of the shell.
			children[i].setFont(SWTResourceManager
					.getFont("微软雅黑", 10, SWT.NORMAL));
		}
	}
}
