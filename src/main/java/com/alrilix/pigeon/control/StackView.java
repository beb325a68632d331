/*
 * Holds three panels (message, pigeon clock and pad) in one StackLayout, so only one shows at a
 * time. Each show method swaps the top control and lays out again, and the getters hand the panels
 * out for callers to fill.
 */
package com.alrilix.pigeon.control;

import com.alrilix.pigeon.device.antinapad.PadView;
import com.alrilix.pigeon.device.pigeonclock.PigeonClockView;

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
		messageView = new MessageView(this, 0);
		pigeonClockView = new PigeonClockView(this, 0);
		treadleView = new PadView(this, 0);
		
		// All three panels are built once here and kept; switching only changes which one
		// StackLayout draws, starting with the message panel.
		layout.topControl = messageView;
		layout();
		
	}
	public void showTreadleView() { 
		layout.topControl = treadleView; 
		layout();
	} 
	public void showMessageView() { 
		layout.topControl = messageView; 
		layout();
	}
	public void showPigeonClockView() {
		// The setting tab is selected before the panel is raised, so this view always opens on
		// that tab.
		pigeonClockView.selectSettingTab();
		layout.topControl = pigeonClockView; 
		layout();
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
