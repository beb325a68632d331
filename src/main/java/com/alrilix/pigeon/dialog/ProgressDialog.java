/*
 * Shows a message line and a progress bar in an SWT dialog and acts as an IProgress sink for work
 * that reports its state. open builds the window and blocks in the event loop until close disposes
 * the shell. Meanwhile, updateProgress, setMessage, setRange and setProgress change the widgets.
 * Each of them does nothing while the widgets are null or already disposed.
 */
package com.alrilix.pigeon.dialog;

import com.alrilix.pigeon.IProgress;
import com.alrilix.pigeon.util.Util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

public class ProgressDialog extends Dialog implements IProgress {

	protected Object result;
	protected Shell shell;
	private Label lbMessage;
	private ProgressBar progressBar;
	private Label spacer0;
	private Label spacer1;

	/**
	 * Create the dialog.
	 * 
	 * @param parent
	 * @param style
	 */
	public ProgressDialog(Shell parent, int style) {
		super(parent, style);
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
		// Centres after opening, using the fixed 390x135 size.
		Util.centerShell(shell.getDisplay(), shell);
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}
	
	/**
	 * Disposing the shell ends the loop in open, which then returns.
	 */
	@Override
	public void close() {
		shell.dispose();
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		shell.setSize(390, 135);
		shell.setText(getText());
		shell.setLayout(new GridLayout(1, false));

		// This spacer and spacer1 both grab the spare vertical space and share it, which keeps the
		// message and bar vertically centred.
		spacer0 = new Label(shell, SWT.NONE);
		spacer0.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true,
				1, 1));

		lbMessage = new Label(shell, SWT.NONE);
		lbMessage.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
				1, 1));

		progressBar = new ProgressBar(shell, SWT.NONE);
		progressBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));

		spacer1 = new Label(shell, SWT.NONE);
		spacer1.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true,
				1, 1));
		Control[] children = shell.getChildren();
		for (int i = 0; i < children.length; i++) {
			children[i].setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		}
	}

	/**
	 * A null message is ignored, so the previous text stays visible.
	 */
	public void setMessage(String msg) {
		if (msg == null)
			return;
		if(lbMessage != null && !lbMessage.isDisposed())
			lbMessage.setText(msg);
	}

	/**
	 * Sets the bar's bounds; for example, setRange(0, 50) followed by setProgress(25) shows the
	 * bar half full.
	 */
	@Override
	public void setRange(int start, int end) {
		if(progressBar != null && !progressBar.isDisposed()){
			progressBar.setMinimum(start);
			progressBar.setMaximum(end);
		}
	}

	public void setProgress(int progress) {
		if(progressBar != null && !progressBar.isDisposed()){
			progressBar.setSelection(progress);
		}
	}

	/**
	 * Updates the text first, then the bar; a null message still moves the bar while the old text
	 * stays.
	 */
	@Override
	public void updateProgress(String message, int value) {
		setMessage(message);
		setProgress(value);
	}
}
