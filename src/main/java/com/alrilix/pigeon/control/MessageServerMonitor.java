/*
 * A label that shows the message server's state as localized text with a background colour: the
 * normal widget colour when online, red when offline and green while receiving.
 */
package com.alrilix.pigeon.control;

import com.alrilix.pigeon.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.wb.swt.SWTResourceManager;

public class MessageServerMonitor extends CLabel {

	public MessageServerMonitor(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * A null status changes nothing, so the previous text and colour stay.
	 */
	public void updateDisplay(MESSATE_SERVER_STATUS status) {
		if (MESSATE_SERVER_STATUS.ONLINE.equals(status)) {
			this.setText(Messages.getString("MessageServerMonitor.online"));
			this.setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_BACKGROUND));
		} else if (MESSATE_SERVER_STATUS.OFFLINE.equals(status)) {
			this.setText(Messages.getString("MessageServerMonitor.offline"));
			this.setBackground(SWTResourceManager.getColor(SWT.COLOR_RED));
		} else if (MESSATE_SERVER_STATUS.RECEIVING.equals(status)) {
			this.setText(Messages.getString("MessageServerMonitor.receiving"));
			this.setBackground(SWTResourceManager.getColor(SWT.COLOR_GREEN));
		}
	}

	public enum MESSATE_SERVER_STATUS {
		ONLINE, OFFLINE, RECEIVING
	}
}
