package org.eclipse.swt.widgets;

import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Test double for SWT's native file dialog, ahead of SWT on the test class path: open() returns
 * the next path the test queued in {@link #paths}, or null (cancelled) when none is queued.
 */
public class FileDialog extends Dialog {

	/**
	 * Static, so it is shared by every dialog and test, and a path left over answers a later
	 * open().
	 */
	public static final ConcurrentLinkedDeque<String> paths = new ConcurrentLinkedDeque<String>();

	private String fileName = "";
	private String filterPath = "";
	private String[] fileNames = new String[0];

	public FileDialog(Shell parent) {
		this(parent, 0);
	}

	public FileDialog(Shell parent, int style) {
		super(parent, style);
	}

	public String open() {
		String path = paths.poll();
		// When nothing is queued, the names keep the values of this dialog's earlier open().
		if (path != null) {
			java.io.File f = new java.io.File(path);
			fileName = f.getName();
			// Null when the queued path has no parent directory.
			filterPath = f.getParent();
			fileNames = new String[] { fileName };
		}
		return path;
	}

	public String getFileName() {
		return fileName;
	}

	public String[] getFileNames() {
		return fileNames;
	}

	public String getFilterPath() {
		return filterPath;
	}

	/**
	 * The program's setters are ignored and never change what open() answers.
	 */
	public void setFileName(String string) {
	}

	public void setFilterExtensions(String[] extensions) {
	}

	public void setFilterNames(String[] names) {
	}

	public void setFilterPath(String string) {
	}

	public void setOverwrite(boolean overwrite) {
	}
}
