// Stand-in for the KPrint library class gui.MsgBox, which no registry serves.
package de.eldarel.ktools.kprint.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/** Shows a message in a modal box; off the UI thread it goes to standard error instead. */
public class MsgBox {
	public static void show(String message) {
		Display display = Display.getCurrent();
		if (display == null) {
			System.err.println(message);
			return;
		}
		Shell shell = display.getActiveShell();
		boolean own = shell == null;
		if (own)
			shell = new Shell(display);
		MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
		box.setMessage(message);
		box.open();
		if (own)
			shell.dispose();
	}
}
