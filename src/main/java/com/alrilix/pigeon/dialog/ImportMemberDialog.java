/*
 * Imports member records from a comma-separated text file on a background thread while a small
 * dialog shows progress. setFile must be called before open, because the worker starts at the end
 * of createContents. The worker reads every line into memberRecords, validates and parses each
 * one, and saves new or updated members through the data service. Rejected lines are copied to an
 * error file. Progress counters are shared with the UI thread and pushed to the widgets through
 * asyncExec, and the thread finally schedules the dialog to close. open returns once the shell is
 * disposed.
 */
package com.alrilix.pigeon.dialog;

import com.alrilix.pigeon.Config;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.entity.EntityFactory;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

public class ImportMemberDialog extends Dialog {
	
	Logger log = Logger.getLogger(this.getClass().getName());

	protected Object result;
	protected Shell shell;
	private String fileName="";
	private ProgressBar progressBar;
	/**
	 * Written by the worker thread and read by runnables on the UI thread; it counts both accepted
	 * and rejected lines.
	 */
	private int progress=0;
	private int invalidRecCount=0;
	
	private List<String> memberRecords = new ArrayList<String>();
	private IDataService service = ServiceFactory.getService();
	private CLabel lbProgress;
	/**
	 * Stays null if the error file could not be opened, in which case rejected lines are simply
	 * not recorded.
	 */
	private FileOutputStream invalidMember = null;
	/**
	 * Create the dialog.
	 * @param parent
	 * @param style
	 */
	public ImportMemberDialog(Shell parent, int style) {
		super(parent, style);
	}
	
	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open() {
		createContents();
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
		shell.setSize(400, 150);
		shell.setText(Messages.getString("ImportMemberDialog.title"));
		shell.setLayout(new GridLayout(1, false));
		Util.centerShell(getParent().getDisplay(), this.shell);
		
		CLabel lblNewLabel = new CLabel(shell, SWT.NONE);
		lblNewLabel.setText(Messages.getString("ImportMemberDialog.label.import_member"));
		
		progressBar = new ProgressBar(shell, SWT.NONE);
		progressBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		lbProgress = new CLabel(shell, SWT.NONE);
		lbProgress.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lbProgress.setText("");
		// Started only after the progress widgets exist, since the worker's runnables touch them.
		new ImportMemberThread().start();
	}
	
	class ImportMemberThread extends Thread {
		public void run() {
			String userShare=System.getenv().get("ALLUSERSPROFILE");
			// Rejected lines go to error_members.txt in a .pigeon folder under the ALLUSERSPROFILE
			// directory; opening the stream truncates any earlier file there.
			File errorFile= new File(userShare+File.separator+".pigeon"+File.separator+"error_members.txt");
			try {
				invalidMember = new FileOutputStream(errorFile);
			} catch (FileNotFoundException e2) {
				e2.printStackTrace();
			}
			readFile();
			
			String number="", name="", registerPhone="", contactPhone="", address="", longitude="", latitude="";
			try {
				Member member = null;
				// Includes blank lines, which the loop skips without counting, so the final
				// progress can be lower than total.
				final int total = memberRecords.size();
				invalidRecCount = 0;
				recordLoop: for (String memberString : memberRecords) {
					if (memberString == null || "".equals(memberString)) {
						continue;
					}
					
					//拆解字段
					String[] fields = memberString.split(",");
					//验证必要字段
					try {
						// Each field loses its first and last characters before trimming, so "12"
						// with surrounding quotes yields 12. A field shorter than two characters,
						// or a line with fewer than eight fields, throws here and is rejected. The
						// third field is never read.
						number = fields[0].substring(1, fields[0].length()-1).trim();
						name = fields[1].substring(1, fields[1].length()-1).trim();
						registerPhone = fields[3].substring(1, fields[3].length()-1).trim();
						contactPhone = fields[4].substring(1, fields[4].length()-1).trim();
						address = fields[5].substring(1, fields[5].length()-1).trim();
						longitude = fields[6].substring(1, fields[6].length()-1).trim();
						latitude = fields[7].substring(1, fields[7].length()-1).trim();
					} catch (Exception e) {
						invalidRecCount++; progress++;
						logInvalidMember(memberString);
						continue recordLoop;
					}
					
					// Number, name, longitude and latitude are required. Address and both phone
					// fields may be empty.
					if ("".equals(number) || "".equals(name) 
							|| "".equals(longitude) || "".equals(latitude)) {
						//验证无效
						invalidRecCount++; progress++;
						logInvalidMember(memberString);
						continue recordLoop;
					}
					try {
						// The number must fit an int: 00123 passes, while 12a or 3000000000 is
						// rejected.
						Integer.valueOf(number.trim());
					} catch (Exception e) {
						invalidRecCount++; progress++;
						logInvalidMember(memberString);
						continue recordLoop;
					}
					
					// A number the service reports as duplicate is skipped without saving, but it
					// still counts as progress rather than as invalid.
					if (!service.isDuplicateMemberNo(number.trim())) {
						//导入数据
						member = service.getMemberByNumber(number.trim());
						// Updates the stored member with this number when there is one; otherwise
						// a new entity is created.
						if (member == null) 
							member = (Member) EntityFactory.getNewObject(Member.class);
						
						member.setNumber(number.trim());
						member.setLoftNumber(number.trim());
						member.setName(name.replaceAll(" ", "").trim());
						member.setAddress(address.trim());
						member.setMobilePhone(contactPhone.trim());
						member.setRegisterPhone(registerPhone.trim());
						// Every imported member gets the configured call-center number, whatever
						// the file contains.
						member.setCallCenterPhone(Config.getInstance().getCallCenterNumber().trim());
						
						try {
							double _latitude=Double.parseDouble(latitude.trim());
							double _longitude=Double.parseDouble(longitude.trim());
							// Only non-negative coordinates are accepted: latitude 0 to 90 and
							// longitude 0 to 180, so -10.5 is rejected.
							if(_latitude<0 || _latitude>90 || _longitude<0 || _longitude>180) {
							invalidRecCount++; progress++;
							logInvalidMember(memberString);
							continue recordLoop;
							}
							member.setLatitude(_latitude);
							member.setLongitude(_longitude);
						} catch (Exception e){
							invalidRecCount++; progress++;
							logInvalidMember(memberString);
							continue recordLoop;
						}

						member.setShared(false);
						service.saveMember(member);
					}
					
					progress++;
					// The outer runnable runs on the UI thread, and updateProgress queues a second
					// one there that does the widget updates.
					shell.getDisplay().asyncExec(new Runnable() {
						public void run() {
							updateProgress(total);
						}
					});
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				shell.getDisplay().asyncExec(new Runnable() {
					public void run() {
						MessageBox m = new MessageBox(getParent(), SWT.ICON_ERROR | SWT.OK | SWT.APPLICATION_MODAL);
						m.setMessage(Messages.getString("ImportMemberDialog.error_message_import_failure"));
						m.open();
					}
				});
			} finally {
				//关闭导入窗口
				shell.getDisplay().asyncExec(new Runnable() {
					public void run() {
						close();
						if (invalidMember!=null) {
							try {
								invalidMember.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				});
			}
		}
	}
	
	public void setFile(String fileName) {
		this.fileName = fileName;
	}
	
	/**
	 * 关闭窗口
	 */
	public void close() {
		// Posts the close request instead of calling it directly, so it is safe to call from the
		// worker thread.
		shell.getDisplay().asyncExec(new Runnable() {
			public void run() {
				shell.close();
			}
		});
	}
	
	private void initProgress(int count) {
		final int _count = count;
		// Sets the bar's range from the raw line count once reading finishes; updateProgress
		// resets the maximum again on each update.
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				progressBar.setMinimum(0);
				progressBar.setMaximum(_count);
			}			
		});
	}
	
	private void updateProgress(final int total) {
		shell.getDisplay().asyncExec(new Runnable() {
			public void run() {
				progressBar.setMaximum(total);
				progressBar.setSelection(progress);
				// Fills the localized summary format with the total, processed and invalid counts,
				// in that order.
				lbProgress.setText(String.format(Messages.getString("ImportMemberDialog.sum_message"), total, progress, invalidRecCount));
			}
		});
	}
	
	private void logInvalidMember(String line) {
		byte[] bytes;
		if (invalidMember != null) {
			try {
				// Encodes with the platform default charset, not the GB2312 used for reading.
				bytes = line.getBytes();
				invalidMember.write(bytes);
				invalidMember.write("\r\n".getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}		
	}
	
	private void readFile() {
		BufferedReader reader = null;
		String line = null;
		try {
			FileInputStream in = new FileInputStream(new File(this.fileName));
			// Decodes the file as GB2312. If opening or reading fails, the error is only printed
			// and the worker goes on with whatever lines were collected.
			InputStreamReader is = new InputStreamReader(in, "GB2312");
			reader = new BufferedReader(is);
			int count = 0;
			while ((line = reader.readLine()) != null) {
				this.memberRecords.add(line);
				count++;
			}
			initProgress(count);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
			catch (IOException e) {
				e.printStackTrace();
		}finally{
			if(reader!=null)
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}
}
