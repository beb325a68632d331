package org.eclipse.swt.printing;

import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Test double for SWT's native print dialog, ahead of SWT on the test class path: no printer is
 * attached here, so open() answers as a user who picks GTK's print-to-file printer does.
 */
public class PrintDialog extends Dialog {

	public PrintDialog(Shell parent) {
		this(parent, 0);
	}

	public PrintDialog(Shell parent, int style) {
		super(parent, style);
	}

	public PrinterData open() {
		for (PrinterData data : Printer.getPrinterList()) {
			// Marks the listed entry itself for file output and returns it; with no such printer
			// the test fails here.
			if ("GtkPrintBackendFile".equals(data.driver)) {
				data.printToFile = true;
				return data;
			}
		}
		throw new AssertionError("GTK offers no print-to-file printer");
	}
}
