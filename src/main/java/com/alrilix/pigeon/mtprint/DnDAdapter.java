/*
 * Mouse handler for components on a JPanel. Each event except a click records its source in the
 * shared static curJC. Dragging moves the component so that its top-left corner follows the
 * pointer, and moving over it resizes it to its preferred size. The other handlers only log to
 * standard output.
 */
package com.alrilix.pigeon.mtprint;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * 鼠标拖动适配器
 */
class DnDAdapter extends MouseAdapter{
	/**
	 * Static, so shared by every adapter instance; it holds whichever component last received a
	 * handled event.
	 */
	public static JComponent curJC=null;
	public static Vector<JComponent> selectJCs=new Vector<JComponent>();
	@Override
	public void mouseMoved(MouseEvent e){
		System.out.println("Moused moved!");
		JComponent comp=(JComponent)e.getSource();
		DnDAdapter.curJC=comp;
		Dimension _2d=comp.getPreferredSize();

		Point org=comp.getLocation();
		// Keeps the current location but sets the width and height to the preferred size, so a
		// component whose content grew is enlarged once the pointer passes over it.
		comp.setBounds(new Rectangle(org.x,org.y,_2d.width,_2d.height));
		System.out.print("x="+_2d.width+" y="+_2d.height);
		super.mouseMoved(e);
	}
	@Override
	public void mouseEntered(MouseEvent e){
		System.out.println("is shift down="+e.isShiftDown());
		JComponent comp=(JComponent)e.getSource();
		JComponent panel=(JComponent)comp.getParent();
		DnDAdapter.curJC=comp;
		Point p = comp.getLocationOnScreen();

		// convertPointFromScreen changes p in place, turning screen coordinates into the parent's
		// coordinates.
		SwingUtilities.convertPointFromScreen(p, panel);
		Point orig=new Point(p.x+10,p.y+10);
	    int nwidth=comp.getWidth()-20;
	    int nheight=comp.getHeight()-20;

		System.out.println("Mouse entered!");
		super.mouseEntered(e);
	}
	@Override
	public void mouseExited(MouseEvent e){
		System.out.println("Mouse outed!");
		System.out.println("is shift down="+e.isShiftDown());
		JComponent comp=(JComponent)e.getSource();
		DnDAdapter.curJC=comp;
		Dimension _2d=comp.getPreferredSize();
		System.out.print("x="+_2d.width+" y="+_2d.height);
		super.mouseExited(e);
	}
	@Override
	public void mousePressed(MouseEvent e){
		System.out.println("is shift down="+e.isShiftDown());
		JComponent comp=(JComponent)e.getSource();
		DnDAdapter.curJC=comp;
		JPanel panel=(JPanel)comp.getParent();
		Point p=e.getLocationOnScreen();
		SwingUtilities.convertPointFromScreen(p, panel);
		System.out.println("is shift down="+e.isShiftDown());
	}
	@Override
	public void mouseReleased(MouseEvent e){
		System.out.println("is shift down="+e.isShiftDown());
		JComponent comp=(JComponent)e.getSource();
		DnDAdapter.curJC=comp;
		
		System.out.println("is shift down="+e.isShiftDown());
	}
	@Override
	public void mouseClicked(MouseEvent e){
		System.out.println("is shift down from click ="+e.isShiftDown());
	}
	@Override
	public void mouseDragged(MouseEvent e) {
		JComponent comp=(JComponent)e.getSource();
		DnDAdapter.curJC=comp;
		// The parent must be a JPanel, or this cast throws ClassCastException.
		JPanel panel=(JPanel) comp.getParent();
		Point p = e.getLocationOnScreen();
		System.out.print("JButton桌面坐标：(" + p.x + "," + p.y + ")\t");
		SwingUtilities.convertPointFromScreen(p, panel);
		System.out.println("JButton在JPanel坐标：(" + p.x + "," + p.y + ")\t");
		// The top-left corner lands on the pointer. For example, a pointer at screen (500,300)
		// over a panel whose origin is at screen (100,50) gives location (400,250). The grab
		// offset inside the component is not kept.
		comp.setLocation(p.x, p.y);
		System.out.println(comp.getName());
		System.out.println("is shift down="+e.isShiftDown());
		}
	}
