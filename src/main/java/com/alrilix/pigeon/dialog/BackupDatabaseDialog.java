/*
 * Exports every database table into a temporary directory, compresses it into the chosen backup
 * file and shows progress along the way. open builds the widgets, starts WorkThread and runs the
 * SWT event loop until the shell is disposed. The worker runs off the UI thread, so it posts every
 * widget change back through Display.asyncExec. The close button stays hidden until the worker
 * reports success or failure. setBackupFile must be called before open, because the worker reads
 * backupTarget.
 */
package com.alrilix.pigeon.dialog;

import com.alrilix.DBAUtil.CompressedFileUtil;
import com.alrilix.DBAUtil.DataBaseAdministrator;
import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.util.Util;

import java.io.File;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * Backup database dialog.
 */
public class BackupDatabaseDialog extends Dialog {
	
	protected Object result;
	protected Shell shell;
	private Label tipText;
	private ProgressBar progressBar;
	private Button closeButton;
	
	private File backupTarget;

	/**
	 * @param parent the parent {@link Shell}.
	 * @param style the style width which the dialog will show.
	 */
	public BackupDatabaseDialog(Shell parent, int style) {
		super(parent, style);
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open() {
		// The contents must exist before the worker starts, since the worker reads shell and its
		// widgets.
		createContents();		

		WorkThread worker = new WorkThread();
		worker.start();
				
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}	

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		shell.setSize(450, 140);
		shell.setText(Messages.getString("BackupDatabaseDialog.title"));
		shell.setLayout(new GridLayout(1, false));
		
		Util.centerShell(getParent().getDisplay(), shell);
		
		Label spacer0 = new Label(shell, SWT.NONE);
		spacer0.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, true, 1, 1));

		tipText= new Label(shell, SWT.NONE);
		tipText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1,1));
		tipText.setText("");
		
		progressBar = new ProgressBar(shell, SWT.NONE);
		progressBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		progressBar.setMinimum(0);		
		
		Label spacer1 = new Label(shell, SWT.NONE);  
		spacer1.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, true, 1, 1));

		closeButton = new Button(shell, SWT.NONE);
		final GridData gd_closeButton = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1 ,1);
		gd_closeButton.widthHint = 105;
		closeButton.setLayoutData(gd_closeButton);
		closeButton.setText(Messages.getString("button_face_OK"));
		closeButton.setVisible(false);
		closeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				shell.dispose();
			}
		});
	}
	
	public void setBackupFile(File target) {
		backupTarget = target;
	}
	
	/**
	 * Work thread realization.
	 */
	class WorkThread extends Thread {

		@Override
		public void run() {
			CompressedFileUtil zipUtil = new CompressedFileUtil();
			final DataBaseAdministrator dba = new DataBaseAdministrator(Context.getDBUser(), Context.getDBPass());

			final String TEMP_DIR = "tmp";
			final Display display = shell.getDisplay();
			
			try {				
				zipUtil.createTempDir(TEMP_DIR);

				final List<String> tables = dba.enumerateTables();				
				final int size = tables.size();

				// Each posted runnable checks for disposal first, because the shell may be gone by
				// the time queued updates run.
				display.asyncExec(new Runnable() {

					@Override
					public void run() {
						if (progressBar.isDisposed()) return;
						progressBar.setMaximum(size);
					}
				});
				
				// The bar counts finished tables: with 5 tables it reaches 1 after the first
				// export and 5 after the last. Each runnable shows its own count because p is
				// copied into a final local per pass.
				for(int i = 0; i < size; ++i) {
					final int p = i + 1;
					dba.exportTable(tables.get(i), TEMP_DIR);
	
					display.asyncExec(new Runnable() {

						@Override
						public void run() {
							if (progressBar.isDisposed()) return;
							progressBar.setSelection(p);
						}						
					});
				}				
				
				// Compression starts only after all exports finish; an exception in either step
				// leads to the failure message instead.
				zipUtil.compressedFile(TEMP_DIR, backupTarget);

				display.asyncExec(new Runnable() {

					@Override
					public void run() {
						if (shell.isDisposed()) return;
						tipText.setText(Messages.getString("BackupDatabaseDialog.label.export_success"));
						closeButton.setVisible(true);
					}
				});				
			}
			catch(Exception e) {
				e.printStackTrace();
				display.asyncExec(new Runnable() {

					@Override
					public void run() {
						if (shell.isDisposed()) return;
						tipText.setText(Messages.getString("BackupDatabaseDialog.label.export_failure"));
						closeButton.setVisible(true);
					}
				});
			}
			finally {				
				// The temporary directory is removed whether the backup succeeded or failed.
				zipUtil.removeTempDir(TEMP_DIR);
			}
		}
	}
}
