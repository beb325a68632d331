package com.alrilix.pigeon.mtprint.components;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Scroll pane around the template drawing panel of JFontChooser, with scroll bars shown as
 * needed.
 */
public class TemplateScrollPane extends JScrollPane {

	private static final long	serialVersionUID	= 1L;

	/**
	 * JScrollPane's default policies show each scroll bar only when the panel outgrows the view.
	 */
	public TemplateScrollPane(JPanel pan) {
		super(pan);
	}

}
