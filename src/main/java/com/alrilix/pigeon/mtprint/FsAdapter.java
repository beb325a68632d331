/*
 * Focus listener whose static curJC, shared by all instances, holds the component that last gained
 * focus and keeps it after focus is lost.
 */
package com.alrilix.pigeon.mtprint;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JComponent;

public class FsAdapter extends FocusAdapter  {
	public static JComponent curJC=null;
	public FsAdapter() {
	}
	@Override
	public void focusGained(FocusEvent e) {
		
    curJC=(JComponent) e.getSource();
    System.out.print("get Fouced!");
		super.focusGained(e);
	}
	@Override
	public void focusLost(FocusEvent e) {
		System.out.print("get losed!");
		super.focusLost(e);
	}
}
