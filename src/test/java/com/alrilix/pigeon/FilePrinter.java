package com.alrilix.pigeon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.AttributeSet;

/**
 * The printer Java's print jobs find in tests (registered in META-INF/services): no printer is
 * attached here, so once {@link #printTo} is called the default print service writes PostScript
 * to a file.
 */
public class FilePrinter extends PrintServiceLookup {

	private static volatile PrintService service;

	public static void printTo(File file) throws IOException {
		// Each call replaces the service. The stream stays open for the print job, and [0] throws
		// if no factory offers PostScript for PAGEABLE.
		service = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(DocFlavor.SERVICE_FORMATTED.PAGEABLE,
				"application/postscript")[0].getPrintService(new FileOutputStream(file));
	}

	public PrintService getDefaultPrintService() {
		// Null until printTo is called, so a job printed before then finds no default printer.
		return service;
	}

	public PrintService[] getPrintServices() {
		return service == null ? new PrintService[0] : new PrintService[] { service };
	}

	public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
		// A null flavor matches the service, so only a flavor that is given and unsupported yields
		// none.
		return service == null || flavor != null && !service.isDocFlavorSupported(flavor) ? new PrintService[0]
				: new PrintService[] { service };
	}

	public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
		// Multi-document printing is never offered.
		return new MultiDocPrintService[0];
	}
}
