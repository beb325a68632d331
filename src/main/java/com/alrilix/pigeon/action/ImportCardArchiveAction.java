/*
 * Loads a card archive file into the service's card store on a background thread, so perform
 * returns at once. The file is read in 1024-byte chunks, and every 8 bytes form one record, which
 * is run through CodecHelper.flip and decode and added to the set. Status-line updates and the
 * final message box run on the UI thread through syncExec. The store is saved once the message is
 * closed. Read failures are only printed and never reach the caller as ActionException.
 */
package com.alrilix.pigeon.action;

import com.alrilix.pigeon.Application;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.CodecHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class ImportCardArchiveAction implements IAction {
	private String fileName;
	/**
	 * Counts decoded records; the import thread writes it, and it is read inside the syncExec
	 * blocks.
	 */
	private int count;
	private int UNIT_LEN = 8;
	/**
	 * The store is fetched when the action is created. Being a Set, it keeps a repeated record
	 * only once, so the final total can be smaller than count.
	 */
	private Set<String> cardStore = ServiceFactory.getService().getCardStore();
	
	/**
	 * Groups digits with the default locale's separator, for example 1234567 as 1,234,567.
	 */
	private NumberFormat nf = new DecimalFormat("###,###,###");
	/* (non-Javadoc)
	 * @see com.alrilix.pigeon.action.IAction#perform()
	 */
	@Override
	public void perform() throws ActionException {
		new Thread(new Runnable() {

			@Override
			public void run() {
				File archiveFile = new File(fileName);
				// The buffer holds exactly one record.
				ByteBuffer bb = ByteBuffer.allocate(UNIT_LEN);
				count = 0;
				
				FileInputStream reader = null;
				try {
					reader = new FileInputStream(archiveFile);
					byte[] cbuf = new byte[1024];
					int len = 0;
					while( (len = reader.read(cbuf)) != -1) {
						for (int i =0; i < len; i++) {
							bb.put(cbuf[i]);
							// every UNIT_LEN bytes hold one encoded ring number
							if( (bb.position() % UNIT_LEN) == 0 ) {
								byte[] encodeRingNoBytes = new byte[bb.position()];
								// flip sets the limit to the bytes written and the position to 0,
								// so get reads the record from its start; clear below empties the
								// buffer for the next record.
								bb.flip();
								bb.get(encodeRingNoBytes);
								encodeRingNoBytes = CodecHelper.flip(encodeRingNoBytes);
								String clear = CodecHelper.decode(encodeRingNoBytes);
								cardStore.add(clear);
								Display.getDefault().syncExec(new Runnable() {

									@Override
									public void run() {
										// The check runs before count is incremented, so records
										// 1, 3001 and 6001 show the counts 0, 3000 and 6000.
										if(count % 3000 == 0) {
											Application.getStatusLine().getCardArchiveMonitor().updateLabel(
												String.format(
													Messages.getString("ImportCardArchiveAction.msg.importing"),
													nf.format(count)
												)
											);
										}
										
									}
								});
								bb.clear();
								count ++;
							}
						}
					}
					Display.getDefault().syncExec(new Runnable() {

						@Override
						public void run() {
							Application.getStatusLine().getCardArchiveMonitor().updateLabel(String.format(Messages.getString("CardArchiveMonitor.msg.total_cards"), nf.format(cardStore.size())));
							// A temporary shell parents the message box and is disposed once the
							// box closes.
							Shell shell = new Shell();
							MessageBox mbox = new MessageBox(shell, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM | SWT.ICON_INFORMATION);
							mbox.setMessage(Messages.getString("ConfigDialog.label.import_success"));
							mbox.open();
							shell.dispose();
						}
					});
					// This runs on the import thread, after syncExec has returned, which happens
					// only when the message box is closed.
					Application.getStatusLine().getCardArchiveMonitor().saveCardStore();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					
				}

			}
			
		},"Import Card Archive Thread").start();
	}
	/**
	 * @param fileName the fileName to set
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	
}
