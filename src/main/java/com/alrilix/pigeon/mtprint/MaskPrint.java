/*
 * Frame whose main shows a JFontChooser, maximized, as its only content. Closing the window exits
 * the JVM through EXIT_ON_CLOSE. The windowClosed handler prints a line and also calls System.exit
 * if that event is delivered.
 */
package com.alrilix.pigeon.mtprint;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

public class MaskPrint extends JFrame {
	public MaskPrint() {
		this.addWindowListener(new WindowAdapter(){

			@Override
			public void windowClosed(WindowEvent e) {
				System.out.println("windows closed!");
				System.exit(0);
			}
			
		});
	}

	public static void main(String[] args) {

		JFontChooser c = new JFontChooser();
		MaskPrint mp = new MaskPrint();
		Dimension xy = mp.getPreferredSize();
		System.out.println("x=" + xy.width + " y=" + xy.height);
		mp.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		mp.setExtendedState(JFrame.MAXIMIZED_BOTH);
		mp.add(c);

		mp.setVisible(true);

	}

}
