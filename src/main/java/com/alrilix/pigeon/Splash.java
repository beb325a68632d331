/*
 * Startup dialog that checks the key file, prepares native libraries and the RMI server, then lets
 * the user pick a site mode and connect. open() may first demand an auth code through
 * ApplyAuthCodeDialog and exits if it is not accepted. It then builds the mode selector and runs
 * the SWT event loop until the shell is disposed. Pressing connect swaps the selector for a
 * progress panel and starts a worker thread. For SOLO and MASTER that thread starts the RMI
 * server; in every mode it initializes the local DataManager with the chosen address. Progress
 * reaches the widgets through asyncExec calls to updateProgress, and a value of 100 disposes the
 * shell, which ends open().
 */
package com.alrilix.pigeon;

import com.alrilix.pigeon.dialog.ApplyAuthCodeDialog;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.DataManager;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;

import java.io.IOException;
import java.net.InetAddress;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

public class Splash extends Dialog implements IProgress {

	/**
	 * Logger for this class
	 */
	Logger log = Logger.getLogger(this.getClass().getName());

	/**
	 * Supplies the local addresses listed when MASTER mode is selected.
	 */
	private IPEnumerator ipenum = new IPEnumerator();

	/**
	 * Address chosen on connect; it is also set as java.rmi.server.hostname and passed to
	 * DataManager.
	 */
	private String serverAddress = ""; //$NON-NLS-1$

	/**
	 * stores dialog result
	 */
	protected Object result;

	/**
	 * dialog shell (container)
	 */
	protected Shell shell;

	/**
	 * Task text drawn by the progress panel's paint listener; null is drawn as empty.
	 */
	private String taskMsg;

	private ProgressBar progressBar;

	private Image backgroundImg = SWTResourceManager.getImage(getClass(), "/com/alrilix/pigeon/icons/logo.png"); //$NON-NLS-1$

	private Composite container;

	public Splash(Shell parent, int style) {
		super(parent, style);
	}

	/**
	 * The steps run in a fixed order: hardware libraries are extracted, the key file is checked,
	 * the clock libraries for the workspace device version are extracted and the RMI server is
	 * created, and only then is the UI built.
	 */
	public Object open() {
		log.info("extract hw util libs"); //$NON-NLS-1$
		Application.extractHardwareUtilLibs();

		if (!Context.isKeyFileValid()) {
			Shell shell = new Shell();
			ApplyAuthCodeDialog dial = new ApplyAuthCodeDialog(shell, SWT.APPLICATION_MODAL | SWT.CLOSE);
			// Any result other than OK ends the process before the rest of startup runs.
			if (dial.open() != SWT.OK) {
				shell.dispose();
				System.exit(0);
			}
			shell.dispose();
		}

		String deviceVersion = Context.getWorkspaceDeviceVersion();
		Application.extractPigeonClockLibs(deviceVersion);

		log.info("create RMI Server ..."); //$NON-NLS-1$

		Application.createRMIServer();

		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// Returns only once the shell is disposed, which happens when updateProgress receives 100.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		return result;
	}

	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		shell.setBackgroundMode(SWT.INHERIT_DEFAULT);
		shell.setSize(450, 300);
		shell.setText(getText());
		Util.centerShell(getParent().getDisplay(), shell);

		shell.setBackgroundImage(backgroundImg);

		createModeSelector();
	}

	private void createModeSelector() {
		shell.setLayout(new FillLayout(SWT.HORIZONTAL));

		container = new Composite(shell, SWT.NONE);
		// Five columns: the five empty labels fill the first row, and the first one grabs spare
		// vertical space. This pushes the mode label, mode combo, address label, address combo and
		// connect button onto the second row.
		container.setLayout(new GridLayout(5, false));

		Label lblNewLabel = new Label(container, SWT.NONE);
		lblNewLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));

		Label lblNewLabel_1 = new Label(container, SWT.NONE);

		Label lblNewLabel_3 = new Label(container, SWT.NONE);

		Label lblNewLabel_4 = new Label(container, SWT.NONE);

		Label lblNewLabel_5 = new Label(container, SWT.NONE);

		Label lblNewLabel_2 = new Label(container, SWT.NONE);
		lblNewLabel_2.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		lblNewLabel_2.setText(Messages.getString("Splash.label.work_mode")); //$NON-NLS-1$

		final Combo siteModeCombo = new Combo(container, SWT.READ_ONLY);
		GridData gd_siteModeCombo = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_siteModeCombo.widthHint = 10;
		siteModeCombo.setLayoutData(gd_siteModeCombo);

		// Each entry's text is also its data key, so both listeners map the selected text back to
		// a SiteMode; select(0) picks the first enum constant.
		for (SiteMode mode : SiteMode.values()) {
			siteModeCombo.add(mode.toString());
			siteModeCombo.setData(mode.toString(), mode);
		}
		siteModeCombo.select(0);

		final Label serverAddressLabel = new Label(container, SWT.NONE);
		serverAddressLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		serverAddressLabel.setVisible(false);
		serverAddressLabel.setText(Messages.getString("Splash.label.host_address")); //$NON-NLS-1$
		serverAddressLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));

		final Combo serverAddressCombo = new Combo(container, SWT.BORDER);
		serverAddressCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		serverAddressCombo.setVisible(false);

		final Button connectButton = new Button(container, SWT.NONE);
		GridData gd_connectButton = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_connectButton.widthHint = 80;
		connectButton.setLayoutData(gd_connectButton);
		connectButton.setText(Messages.getString("Splash.button.connect")); //$NON-NLS-1$
		connectButton.setVisible(true);

		siteModeCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// SOLO hides the address widgets, MASTER lists local addresses in a disabled
				// combo, and SLAVE offers the last saved host in an editable combo.
				if (SiteMode.SOLO.equals(siteModeCombo.getData(siteModeCombo.getText()))) {
					serverAddressLabel.setVisible(false);
					serverAddressCombo.setVisible(false);
					container.layout();
				} else if (SiteMode.MASTER.equals(siteModeCombo.getData(siteModeCombo.getText()))) {
					String ipaddress = ""; //$NON-NLS-1$
					serverAddressCombo.removeAll();
					// The text is also the data key for the InetAddress. Each pass re-selects
					// index 0, so the first enumerated address stays selected; with no addresses
					// the combo stays empty.
					for (InetAddress address : ipenum.enumerate()) {
						ipaddress = address.toString();
						serverAddressCombo.add(ipaddress.substring(1, ipaddress.length())); // remove leading '/'
						// store InetAddress object as data
						serverAddressCombo.setData(ipaddress.substring(1, ipaddress.length()), address);
						serverAddressCombo.select(0);
					}

					serverAddressLabel.setVisible(true);
					serverAddressCombo.setVisible(true);
					serverAddressLabel.setText(Messages.getString("Splash.label.select_local_address")); //$NON-NLS-1$
					serverAddressCombo.setEnabled(false);

					container.layout();

				} else if (SiteMode.SLAVE.equals(siteModeCombo.getData(siteModeCombo.getText()))) {
					String lastHost = Config.getInstance().getLastHostAddress();
					serverAddressCombo.removeAll();
					// A missing saved host becomes a single empty entry, so select(0) below still
					// has something to select.
					serverAddressCombo.add(lastHost == null ? "" : lastHost); //$NON-NLS-1$

					serverAddressLabel.setVisible(true);
					serverAddressCombo.setVisible(true);
					serverAddressLabel.setText(Messages.getString("Splash.label.select_taget_host_address")); //$NON-NLS-1$
					serverAddressCombo.setEnabled(true);

					container.layout();
					serverAddressCombo.select(0);
				}
			}
		});

		connectButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (SiteMode.SOLO.equals(siteModeCombo.getData(siteModeCombo.getText()))) {
					// SOLO always binds RMI to the loopback address, whatever the address combo
					// holds.
					serverAddress = "127.0.0.1"; //$NON-NLS-1$
					System.setProperty("java.rmi.server.hostname", serverAddress); //$NON-NLS-1$
					// The selector is disposed before createProgressBar reassigns container, so
					// the shell then holds only the progress panel.
					container.dispose();
					shell.layout();

					createProgressBar();
					shell.layout();
					shell.redraw();

					// Server start and data initialization run off the display thread, so the
					// event loop in open() can keep painting progress.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								startRMIServer();
								initLocalService(serverAddress);
							} catch (DataAccessException e) {
								e.printStackTrace();
							}
						}
					}).start();

				} else if (SiteMode.MASTER.equals(siteModeCombo.getData(siteModeCombo.getText()))) {
					serverAddress = serverAddressCombo.getText().trim();
					System.setProperty("java.rmi.server.hostname", serverAddress); //$NON-NLS-1$
					container.dispose();
					shell.layout();

					createProgressBar();
					shell.layout();
					shell.redraw();

					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								startRMIServer();
								initLocalService(serverAddress);
							} catch (DataAccessException e) {
								MessageBox m = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK | SWT.APPLICATION_MODAL);
								m.setMessage(Messages.getString("error_message_cannot_init_dataservice")); //$NON-NLS-1$
								m.open();
								System.exit(1);
								e.printStackTrace();
							}
						}
					}).start();

				} else if (SiteMode.SLAVE.equals(siteModeCombo.getData(siteModeCombo.getText()))) {
					serverAddress = serverAddressCombo.getText().trim();
					System.setProperty("java.rmi.server.hostname", serverAddress); //$NON-NLS-1$
					container.dispose();
					shell.layout();

					createProgressBar();
					shell.layout();
					shell.redraw();

					// SLAVE saves the typed host so it is prefilled next time; a save failure is
					// only printed and connecting goes on. This mode starts no RMI server and only
					// initializes the data service.
					Config.getInstance().setLastHostAddress(serverAddress);
					try {
						Config.getInstance().save();
					} catch (IOException e1) {
						e1.printStackTrace();
					}

					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								initLocalService(serverAddress);
							} catch (DataAccessException e1) {
								e1.printStackTrace();
							}
						}
					}).start();
				}
			}

		});

	}

	private void createProgressBar() {
		shell.setLayout(new FillLayout(SWT.HORIZONTAL));

		container = new Composite(shell, SWT.NONE);
		container.setLayout(new GridLayout(1, false));

		Label lblNewLabel_3 = new Label(container, SWT.NONE);
		lblNewLabel_3.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));

		progressBar = new ProgressBar(container, SWT.NONE);
		progressBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		progressBar.setMinimum(0);
		progressBar.setMaximum(100);

		Label lblNewLabel_1 = new Label(container, SWT.NONE);
		lblNewLabel_1.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));

		container.addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				e.gc.drawText(Messages.getString("Splash.copy_right"), 10, 274, true); //$NON-NLS-1$
				e.gc.drawText(taskMsg == null ? "" : taskMsg, 10, 234, true);
			}
		});
	}

	/**
	 * Reports 10 before and 30 after starting Application.rmi. Any exception instead posts an
	 * error box to the display thread and exits with status 1.
	 */
	private void startRMIServer() {
		try {
			shell.getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					updateProgress(Messages.getString("Splash.progress.startup_datasve"), 10); //$NON-NLS-1$
				}
			});

			Application.rmi.start();

			shell.getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					updateProgress(Messages.getString("Splash.progress.startup_datasve"), 30); //$NON-NLS-1$
				}
			});
		} catch (Exception ex) {
			shell.getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					MessageBox mBox = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR | SWT.OK | SWT.APPLICATION_MODAL);
					mBox.setMessage(Messages.getString("Splash.progress.cannot_startup_datasve") + ex.getMessage()); //$NON-NLS-1$
					mBox.open();
					System.exit(1);
				}
			});
		}
	}

	/**
	 * The loop makes a single pass: success sets the flag, and any failure shows an error box and
	 * exits with status 1. The factory's service is cast to DataManager, and a failed cast ends in
	 * that same exit. This dialog is passed to init as its IProgress target.
	 */
	protected void initLocalService(final String serverAddress) throws DataAccessException {
		boolean isServiceInitialized = false;
		while (!isServiceInitialized) {
			// initialize local data manager instance
			try {
				shell.getDisplay().asyncExec(new Runnable() {
					public void run() {
						updateProgress(Messages.getString("Splash.progress.init_datasve"), 10); //$NON-NLS-1$
					}
				});
				IDataService s = ServiceFactory.getService();

				((DataManager) s).setRmiServerAddress(serverAddress);
				((DataManager) s).init(this);
				isServiceInitialized = true;

				shell.getDisplay().asyncExec(new Runnable() {
					public void run() {
						updateProgress(Messages.getString("Splash.progress.init_datasve"), 100); //$NON-NLS-1$
					}
				});
				log.info("LOCAL DATA MANAGER INITIALIZED."); //$NON-NLS-1$
			} catch (final Exception e) {
				// syncExec waits for the error box to close before the process exits.
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						Util.showErrorBox(Messages.getString("Splah.database_pass_error"), e); //$NON-NLS-1$
					}
				});

				log.warning("local service initialize failure: " + e.getMessage()); //$NON-NLS-1$
				e.printStackTrace();
				System.exit(1);
			}
		}
	}

	@Override
	public void setRange(int start, int end) {
		// not in use
	}

	/**
	 * Called through asyncExec, so it runs on the display thread. The redraw makes the paint
	 * listener draw the new taskMsg, and a value of 100 disposes the shell, which ends the event
	 * loop in open().
	 */
	@Override
	public void updateProgress(String message, int value) {
		taskMsg = message;
		container.redraw();

		progressBar.setSelection(value);

		if (value == 100) {
			shell.dispose();
		}
	}

	@Override
	public void close() {
	}

}
