/*
 * Status label listing the serial ports found, or a probing message when there are none; every
 * text change goes through the UI thread.
 */
package com.alrilix.pigeon.control;

import com.alrilix.pigeon.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class CommPortMonitor extends CLabel {
	private String text = Messages
			.getString("CommPortMonitor.face.text_probing");
	private StringBuffer sb = new StringBuffer();

	public CommPortMonitor(Composite parent, int style) {
		super(parent, style);
		this.setAlignment(SWT.LEFT);
		updateText(text);
	}

	/**
	 * Can be called from any thread: the change is posted with asyncExec and dropped if the label
	 * is disposed by the time it runs.
	 */
	public void updateText(final String text) {
		Display.getDefault().asyncExec(new Runnable() {

			@Override
			public void run() {
				if (CommPortMonitor.this.isDisposed()) {
					return;
				}
				CommPortMonitor.this.setText(text);
			}
		});

	}

	/**
	 * E.g. ports 3 and 5 give the available-ports prefix followed by COM3 COM5 with trailing
	 * spaces; null or empty restores the probing text.
	 */
	public void setPorts(int[] avaliablePortNumbers) {
		sb.delete(0, sb.length());

		if (avaliablePortNumbers != null && avaliablePortNumbers.length > 0) {
			sb.append(Messages.getString("CommPortMonitor.label.availabe"));
			for (int i = 0; i < avaliablePortNumbers.length; i++) {
				sb.append("COM" + avaliablePortNumbers[i]).append(" ");
				text = sb.toString();
			}
		} else {
			text = Messages.getString("CommPortMonitor.face.text_probing");
		}
		updateText(text);

	}
}
