/*
 * Restores the database from a compressed backup. open builds a progress window, starts
 * WorkThread, then runs the event loop. The worker unpacks the backup into a temp directory,
 * imports each extracted file as a table, and posts progress and the final message to the UI
 * thread with asyncExec. When it finishes or fails, the OK button appears, and clicking it exits
 * the application. setBackupFile must be called before open, since the worker reads backupFile
 * when it runs.
 */
package com.alrilix.pigeon.dialog;

import com.alrilix.DBAUtil.CompressedFileUtil;
import com.alrilix.DBAUtil.DataBaseAdministrator;
import com.alrilix.pigeon.Application;
import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.util.Util;

import java.io.File;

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

public class RestoreDatabaseDialog extends Dialog {

	protected Object result;
	protected Shell shell;
	private Label tipText;
	private ProgressBar progressBar;
	private Button closeButton;
	private String backupFile;
	
	/**
	 * Create the dialog.
	 * @param parent
	 * @param style
	 */
	public RestoreDatabaseDialog(Shell parent, int style) {
		super(parent, style);
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open() {
		createContents();
		// createContents must run first because the worker reads shell and the widgets. The thread
		// starts before the shell is shown, so its early updates queue until the loop below
		// dispatches them.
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
		shell.setText(Messages.getString("RestoreDatabaseDialog.title"));
		shell.setLayout(new GridLayout(1, false));
		Util.centerShell(getParent().getDisplay(), shell);
		
		Label spacer0 = new Label(shell, SWT.NONE);
		spacer0.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, true, 1, 1));
		
		tipText = new Label(shell, SWT.NONE);
		tipText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		tipText.setText("");
		
		progressBar = new ProgressBar(shell, SWT.NONE);
		progressBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		progressBar.setMinimum(0);
		
		Label spacer1 = new Label(shell, SWT.NONE);
		spacer1.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, true, 1, 1));
		
		closeButton = new Button(shell, SWT.NONE);
		GridData gd_closeButton = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		gd_closeButton.widthHint = 100;
		closeButton.setLayoutData(gd_closeButton);
		closeButton.setText(Messages.getString("button_face_OK"));
		// Hidden until the worker reports success or failure, so the user cannot leave through
		// this button mid-restore.
		closeButton.setVisible(false);
		closeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Application.exit();
			}
		});
	}

	public void setBackupFile(String target){
		this.backupFile = target;
	}
	
	class WorkThread extends Thread{

		@Override
		public void run() {
			
			DataBaseAdministrator dba = new DataBaseAdministrator(Context.getDBUser(), Context.getDBPass());
			
			CompressedFileUtil zipUtil = new CompressedFileUtil();
			// Relative path, resolved against the process working directory. It is wiped before
			// unpacking so files left from an earlier run are not imported.
			String TEMP_DIR = "temp";
			final Display display = shell.getDisplay();
			
			try{
				
				zipUtil.removeTempDir(TEMP_DIR);
				zipUtil.createTempDir(TEMP_DIR);	
			
				zipUtil.deCompress(backupFile, TEMP_DIR); 
				
				File tempFolder = new File(TEMP_DIR);
				final File[] dataFiles = tempFolder.listFiles();
				final int size = dataFiles.length;
				// SWT widgets may only be touched on the UI thread, so every update is posted
				// there. Each runnable checks disposal because the window may already be closed.
				display.asyncExec(new Runnable(){
					@Override
					public void run() {
						if (shell.isDisposed()) return;
						progressBar.setMaximum(size);
					}
				});
				
				for(int i = 0; i < dataFiles.length; ++i){
					
					try{
						
						dba.importTable(dataFiles[i]);
						
					}catch(Exception e){
						e.printStackTrace();
						// Rethrowing jumps to the outer catch, so the remaining files are skipped
						// and the failure message is shown.
						throw e;
					}
					
					// Copied to a final local for the runnable. With three files the bar moves to
					// 1, 2, 3 out of a maximum of 3.
					final int p = i;
					display.asyncExec(new Runnable(){
						@Override
						public void run() {
							if (shell.isDisposed()) return;
							progressBar.setSelection(p + 1);
						}
					});
				
				}
				
				display.asyncExec(new Runnable(){
					@Override
					public void run() {
						if (shell.isDisposed()) return;
						tipText.setText(Messages.getString("RestoreDatabaseDialog.prompt_msg_restore_finished"));
						closeButton.setVisible(true);
					}
				});
			
			}catch(Exception e){
			
				e.printStackTrace();
				
				display.asyncExec(new Runnable(){
					@Override
					public void run() {
						if (shell.isDisposed()) return;
						tipText.setText(Messages.getString("RestoreDatabaseDialog.error_msg_import_failure"));
						closeButton.setVisible(true);
					}
				});
				
				return;
			
			}finally{
				// Runs on success, on failure and after the early return alike, so the extracted
				// files are removed in every case.
				zipUtil.removeTempDir(TEMP_DIR);
			}
			
			
		}
	}
	
}
