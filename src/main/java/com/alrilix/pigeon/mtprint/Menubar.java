/*
 * Builds a JMenuBar with three menus, file, set and print, holding three, two and one items. Each
 * item's second constructor argument is its mnemonic key. The bar is kept in the mBar field, not
 * added to the panel, so callers install it as main does with setJMenuBar.
 */
package com.alrilix.pigeon.mtprint;

import java.awt.event.KeyEvent;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public class Menubar extends JPanel {

	JMenuBar mBar;
	public Menubar() {
		JMenuItem m1=new JMenuItem("open",KeyEvent.VK_O);
		JMenuItem m2=new JMenuItem("save",KeyEvent.VK_S);
		JMenuItem m3=new JMenuItem("exit",KeyEvent.VK_X);
		JMenu mMenu1= new JMenu("file");
		JMenu mMenu2= new JMenu("set");
		JMenu mMenu3= new JMenu("print");
		mMenu1.add(m1);
		mMenu1.add(m2);
		mMenu1.add(m3);
		JMenuItem s1=new JMenuItem("数据库设置（D）",KeyEvent.VK_D);
		JMenuItem s2=new JMenuItem("页面设置（P）",KeyEvent.VK_P);
		mMenu2.add(s1);
		mMenu2.add(s2);
		
		JMenuItem y1=new JMenuItem("打印预览（V）",KeyEvent.VK_V);
		mMenu3.add(y1);
		
		mBar = new JMenuBar();
		mBar.add(mMenu1);
		mBar.add(mMenu2);
		mBar.add(mMenu3);
	}

	public static void main(String[] args) {
		Menubar mb = new Menubar();
		JFrame fm= new JFrame();
		fm.setSize(500, 300);
		fm.setJMenuBar(mb.mBar);
		fm.setVisible(true);
	}

}
