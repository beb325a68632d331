/*
 * Hosts a message view, a pigeon-clock view and a pad view stacked in one composite, showing one
 * at a time. The show methods swap which child is on top and relayout, and the pigeon-clock view
 * also gets its setting tab selected first.
 */
package com.alrilix.pigeon;

import com.alrilix.pigeon.device.antinapad.PadView;
import com.alrilix.pigeon.device.pigeonclock.PigeonClockView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;

public class StackView extends Composite {

	private MessageView messageView;
	private PigeonClockView pigeonClockView;
	private PadView treadleView;

	private StackLayout layout = new StackLayout();

	public StackView(Composite parent, int style) {
		super(parent, style);
		this.setLayout(layout);

		messageView = new MessageView(this, SWT.NONE);
		pigeonClockView = new PigeonClockView(this, SWT.NONE);
		treadleView = new PadView(this, SWT.NONE);
   
		// The message view starts on top. Each show call sets topControl and then calls layout,
		// because StackLayout only hides and reveals children when it lays them out again.
		layout.topControl = messageView;
		this.layout();
	}

	public void showTreadleView() {
		layout.topControl = treadleView;
		this.layout();
	}

	public void showMessageView() {
		layout.topControl = messageView;
		this.layout();
	}

	public void showPigeonClockView() {
	  pigeonClockView.selectSettingTab();
		layout.topControl = pigeonClockView;
		this.layout();
	}

	public MessageView getMessageView() {
		return messageView;
	}

	public PigeonClockView getPigeonClockView() {
		return pigeonClockView;
	}

	public PadView getTreadleView() {
		return treadleView;
	}
}
