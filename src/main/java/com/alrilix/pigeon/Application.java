/*
 * Starts the desktop client and keeps its window, controllers and services in static fields that
 * other classes reach through the static getters. main chooses a workspace, either the remembered
 * one or one picked in a dialog. It then prepares a shared folder under ALLUSERSPROFILE, copies a
 * bundled key store there if it is absent, sets SSL system properties and calls open(). open()
 * extracts fonts and records preferences, then shows the splash and login dialogs. It builds the
 * window and wires property-change listeners between devices, navigator, panels and services.
 * Finally it runs the SWT event loop until the shell is disposed, stops the services and exits the
 * process.
 */
package com.alrilix.pigeon;

import com.alrilix.pigeon.control.Clock;
import com.alrilix.pigeon.control.StackView;
import com.alrilix.pigeon.control.StatusLine;
import com.alrilix.pigeon.control.TitleBoard;
import com.alrilix.pigeon.daemon.LiveRaceMonitoringService;
import com.alrilix.pigeon.daemon.PublishScoresService;
import com.alrilix.pigeon.daemon.ScoreProcessingService;
import com.alrilix.pigeon.device.CommPortListener;
import com.alrilix.pigeon.device.antinapad.PadViewController;
import com.alrilix.pigeon.device.cardreader.CardReaderViewer;
import com.alrilix.pigeon.device.pigeonclock.PigeonClockController;
import com.alrilix.pigeon.dialog.CallCenterNumberDialog;
import com.alrilix.pigeon.dialog.LoginDialog;
import com.alrilix.pigeon.dialog.SelectWorkspaceDialog;
import com.alrilix.pigeon.entity.HomeMessage;
import com.alrilix.pigeon.entity.RacingPigeon;
import com.alrilix.pigeon.entity.User;
import com.alrilix.pigeon.message.PigeonHomeController;
import com.alrilix.pigeon.panel.MainPanel;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.service.remote.RMIServer;
import com.sun.net.ssl.internal.ssl.Provider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.Security;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.jms.JMSException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * The sash form, clock and menu bar belong to the one instance main creates; everything other
 * classes need is static and stays null until createContents has run.
 */
public class Application {

	public static final String APP_VERSION = "1.6.8";

	static Logger log = Logger.getLogger(Application.class.getName());

	/**
	 * Three language tags, in this order: Simplified Chinese, Romanian and US English.
	 */
	public static final Locale[] locales = { Locale.forLanguageTag("zh-CN"), Locale.forLanguageTag("ro-RO"),
			Locale.forLanguageTag("en-US") };

	/**
	 * Compared with Context.getAuthType(). A master session on an owned workspace gets the homing
	 * controller and the score services, and any other session gets live race monitoring.
	 */
	public static final String KEY_TYPE_MASTER = "M";
	/**
	 * Used only to pick the site-mode label shown in the window title.
	 */
	private static final String KEY_TYPE_SLAVE = "S";

	/**
	 * Assigned by createRMIServer; destroy calls stop on it inside a catch-all, so any exception
	 * there is printed and shutdown goes on.
	 */
	public static RMIServer rmi = null;

	/**
	 * Created in createMainWindow only for a master session on an owned workspace; otherwise it
	 * stays null, which createMainWindow and destroy both check.
	 */
	private static PigeonHomeController pigeonHomeController;

	private static CommPortListener commPortListener;

	private static PigeonClockController pigeonClockController;

	private static NavigatorController navigatorController = new NavigatorController();

	/**
	 * Shared mutable map handed out by getAssemblyReferees; nothing in this class adds to it.
	 */
	private static Map<String, User> assemblyReferees = new HashMap<String, User>();

	/**
	 * Created in createContents; the event loop in open runs until this shell is disposed, either
	 * by a confirmed close or by exit().
	 */
	protected static Shell shell;

	private static MainPanel mainPanel;

	private static Navigator navigator;

	private static TitleBoard titleBoard;

	private static StatusLine statusBar;

	private SashForm mainSashForm;

	private Clock clock;

	private static StackView stackView;

	private static CardReaderViewer cardReaderViewer;

	private static ApplicationToolbar toolBar;

	private static RacingPigeon lastCollectedPigeon;

	private ApplicationMenuBar menuBar;

	/**
	 * Set in showMainWindow only when the session is not a master on an owned workspace.
	 */
	private static LiveRaceMonitoringService liveRaceMonitoringService;

	/**
	 * Created only for a master session on an owned workspace; pausePublishService and
	 * resumePublishService call it directly, so they apply to that mode.
	 */
	private static PublishScoresService publishScoresService;

	private static ScoreProcessingService scoreProcessingService;

	/**
	 * java.net calls getPasswordAuthentication whenever a URL connection meets an authentication
	 * challenge; open installs an instance of this inner class as the process default.
	 */
	class RegisterAuthenticator extends Authenticator {
		@Override
		protected PasswordAuthentication getPasswordAuthentication() {
			// Only the licence and registration server gets the credentials; another server's
			// challenge is answered with none.
			URL asking = getRequestingURL();
			boolean registerServer = false;
			// A challenge matches a configured URL when the scheme is equal and the authority
			// (host and port) is equal ignoring case, whatever the path. For example, an https
			// challenge from the same host and port as a listed auth URL matches even on another
			// path. Proxy challenges never match, because the requestor type must be SERVER.
			for (String service : new String[] { Config.CN_AUTH_SERVICE_URL, Config.CN_REGISTER_SERVICE_URL,
					Config.RO_AUTH_SERVICE_URL, Config.RO_REGISTER_SERVICE_URL }) {
				try {
					// A configured URL that fails to parse throws before the flag is touched, so
					// that entry is just skipped.
					URL url = new URL(service);
					registerServer |= asking != null && getRequestorType() == RequestorType.SERVER
							&& url.getProtocol().equals(asking.getProtocol())
							&& url.getAuthority().equalsIgnoreCase(asking.getAuthority());
				} catch (MalformedURLException e) {
				}
			}
			// Returning null tells java.net that no credentials are available, so the request goes
			// on without them.
			if (!registerServer) {
				return null;
			}
			// Fixed account used for every matching challenge.
			String user = "studio-admin";
			String pass = "<REGISTER_PASSWORD>";
			return new PasswordAuthentication(user, pass.toCharArray());
		}
	}

	/**
	 * Fonts must be on disk before the Display loads them, and createContents must finish before
	 * showMainWindow uses the panels. System.exit at the end ends the JVM even if non-daemon
	 * threads are still running.
	 */
	public void open() {

		// RegisterAuthenticator is installed as the process-wide default; it answers only the
		// challenges of the licence and registration server.
		Authenticator.setDefault(new RegisterAuthenticator());

		log.info("extract fonts");
		String fontPath = extractFonts();

		Display display = Display.getDefault();

		Display.setAppName("Pigeon Studio");
		Display.setAppVersion(APP_VERSION);

		// loadFont reports failure through a boolean that is not checked, so a missing file leaves
		// that font unregistered without any error.
		display.loadFont(fontPath + File.separator + "digifaw.ttf");
		display.loadFont(fontPath + File.separator + "MSYH.TTC");

		// Per-user preferences node that records the install directory and the running version for
		// every start.
		Preferences pref = Preferences.userRoot().node("/pigeonsoftware");

		// An empty File resolves to the current working directory, stored lower-cased; for example
		// C:\Apps\Studio is saved as c:\apps\studio.
		String dir = new File("").getAbsolutePath().toLowerCase();
		pref.put("installdir", dir);

		pref.put("version", APP_VERSION);

		try {
			// flush forces the write to the backing store; a failure is only logged and startup
			// continues.
			pref.flush();
		} catch (BackingStoreException e) {
			log.warning("can't save preferences");
		}

		createContents();

		showMainWindow();

		// readAndDispatch returns false when no event is queued, and sleep then waits for the next
		// one. The loop ends once the shell is disposed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		destroy();

		System.exit(0);
	}

	/**
	 * Opens the main window built by createMainWindow and starts its background services.
	 */
	private void showMainWindow() {
		// Runs first and fills the stack view built in createRightArea with pending messages.
		initView();

		shell.setImage(SWTResourceManager.getImage(getClass(), "/com/alrilix/pigeon/icons/logo_48_C.png"));

		// start udp server
		UDPServer udpsvr = new UDPServer(shell);
		// A daemon thread, so it does not by itself keep the JVM running.
		udpsvr.setDaemon(true);
		udpsvr.start();

		shell.open();
		shell.layout();

		// Maximizing after open replaces the 1600 by 800 size set in createContents.
		shell.setMaximized(true);

		shell.addShellListener(new ShellListener() {

			@Override
			public void shellIconified(ShellEvent e) {

			}

			@Override
			public void shellDeiconified(ShellEvent e) {
			}

			@Override
			public void shellDeactivated(ShellEvent e) {
			}

			@Override
			public void shellClosed(ShellEvent event) {

				// Application-modal, so the user must answer before the window can be used again.
				MessageBox m = new MessageBox(shell, SWT.APPLICATION_MODAL | SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
				m.setMessage(Messages.getString("msg.exit.confirm"));

				// Clearing doit cancels the close, so any answer other than OK keeps the window.
				// With OK the shell is disposed and the loop in open ends.
				if (SWT.OK != m.open()) {
					event.doit = false;
				}

			}

			@Override
			public void shellActivated(ShellEvent e) {

			}
		});

		// These setters need the panels built by createMainArea, so this has to run after
		// createContents.
		getNavigatorController().setMemberProfilePanel(getMainPanel().getMemberProfilePanel());
		getNavigatorController().setRaceProfilePanel(getMainPanel().getRaceProfilePanel());

		// Master session on an owned workspace: scores are published and processed, and the race
		// controller listens to the processor. Any other case, such as a slave session or a master
		// on a workspace it does not own, gets the live monitoring service instead.
		if (KEY_TYPE_MASTER.equals(Context.getAuthType()) && Context.isOwnedWorkspace()) {
			publishScoresService = new PublishScoresService();
			scoreProcessingService = new ScoreProcessingService();
			publishScoresService.start();
			scoreProcessingService.start();
			scoreProcessingService.addPropertyChangeListener(getMainPanel().getRaceController());

		} else {

			liveRaceMonitoringService = new LiveRaceMonitoringService();
			liveRaceMonitoringService.addPropertyChangeListener(getMainPanel().getRaceController());
			liveRaceMonitoringService.start();

		}
	}

	/***********************************************
	 * init View
	 ***********************************************/
	private void initView() {

		// A DataAccessException is printed and the window still opens, with no pending messages
		// shown.
		try {
			List<HomeMessage> pending = ServiceFactory.getService().getPendingIVRHomeMessages();
			for (HomeMessage msg : pending) {
				stackView.getMessageView().addorUpdatePendingIVRHomingMessage(msg);

			}
		} catch (DataAccessException e) {
			e.printStackTrace();
		}

	}

	public static TitleBoard getTitleBoard() {
		return titleBoard;
	}

	public static PigeonHomeController getPigeonHomeController() {
		return pigeonHomeController;
	}

	private void createContents() {
		// Initial size only; showMainWindow maximizes the shell later.
		shell = new Shell();
		shell.setSize(1600, 800);

		// The splash and the login dialog open modal over the not-yet-visible shell.
		// createMainWindow runs only after dialog.open returns and then reads the Context values
		// for country, auth type and workspace ownership.
		Splash splash = new Splash(shell, SWT.APPLICATION_MODAL | SWT.NO_TRIM);
		splash.open();

		LoginDialog dialog = new LoginDialog(shell, SWT.TITLE | SWT.CLOSE | SWT.APPLICATION_MODAL);
		dialog.open();

		createMainWindow();
	}

	/**
	 * Builds the main window once the session is open: menu bar, toolbar, main area, status line,
	 * and the device, race and licence threads.
	 */
	private void createMainWindow() {
		// For CN clients a call centre number must exist before the window is built;
		// checkCallCenterNo may end the process.
		if ("CN".equals(Context.getClientCountry())) {
			checkCallCenterNo();
		}

		// For an auth type other than M or S the label stays empty, so the title shows only the
		// name and the version.
		String authType = "";
		if (KEY_TYPE_MASTER.equals(Context.getAuthType())) {
			authType = Messages.getString("SiteMode.master");
		} else if (KEY_TYPE_SLAVE.equals(Context.getAuthType())) {
			authType = Messages.getString("SiteMode.slave");
		}

		shell.setText(Messages.getString("application_title") + "    " + APP_VERSION + "    " + authType);

		// The order matters: createMenuBar sets the shell's one-column GridLayout, and children
		// stack in creation order as menu bar, toolbar, main area and status line.
		createMenuBar();
		createToolBar();
		createMainArea();
		createStatusBar();

		// Needs the status line and the stack view, so it must come after createStatusBar and
		// createMainArea.
		if (KEY_TYPE_MASTER.equals(Context.getAuthType()) && Context.isOwnedWorkspace()) {

			pigeonHomeController = new PigeonHomeController();
			pigeonHomeController.setMonitor(statusBar.getHomingMessengerMonitor());
			pigeonHomeController.addPropertyChangeListener(stackView.getMessageView());

		}

		commPortListener = new CommPortListener("Serial Port Monitor Thread");
		pigeonClockController = new PigeonClockController();

		PadViewController padViewController = new PadViewController();

		// The weights apply to the navigator, centre and right column, in the order createMainArea
		// made them. They sum to 135, so the navigator gets 25/135, about 18.5 %, the centre about
		// 59.3 % and the right column about 22.2 %.
		mainSashForm.setWeights(new int[] { 25, 80, 30 });

		// set device listeners
		commPortListener.addPropertyChangeListener(pigeonClockController);
		commPortListener.addPropertyChangeListener(cardReaderViewer);
		commPortListener.addPropertyChangeListener(padViewController);
		commPortListener.start();

		cardReaderViewer.addPropertyChangeListener(mainPanel.getMemberPanel().getMemberPigeonController());

		// set ui listeners
		navigator.addSelectionListener(titleBoard);
		navigatorController.setNavigator(navigator);
		navigatorController.addPropertyChangeListener(mainPanel);
		pigeonClockController.addPropertyChangeListener(navigatorController);
		padViewController.addPropertyChangeListener(navigatorController);
		mainPanel.addPropertyChangeListener(menuBar);
		mainPanel.addPropertyChangeListener(toolBar);
		navigatorController.addPropertyChangeListener(cardReaderViewer);
		cardReaderViewer.addPropertyChangeListener(getMainPanel().getRaceController());

		// Only present for a master session on an owned workspace, hence the null check.
		if (getPigeonHomeController() != null) {
			getPigeonHomeController().addPropertyChangeListener(getMainPanel().getRaceController());
		}

		pigeonClockController.setStackView(stackView);
		padViewController.setStackView(stackView);

		// sync system time
		clock.startSyncTime();

		// start a over time race monitor
		RaceMonitorThread raceMonitorThread = new RaceMonitorThread("Over Time Race Monitor");
		raceMonitorThread.start();

		// Check valid auth
		CheckValidAuthThread t = new CheckValidAuthThread();
		t.start();
	}

	/**
	 * A missing or empty number opens the dialog; any result other than OK ends the process with
	 * status 0 before the main window appears.
	 */
	private void checkCallCenterNo() {

		String callCenter = Config.getInstance().getCallCenterNumber();

		if (callCenter == null || "".equals(callCenter)) {
			CallCenterNumberDialog dial = new CallCenterNumberDialog(shell, SWT.DIALOG_TRIM);
			if (SWT.OK != dial.open()) {
				System.exit(0);
			}
		}

	}

	private void createMainArea() {

		Composite mainContainer = new Composite(shell, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		// A top margin of 5 pixels leaves a gap between the toolbar and the three columns.
		layout.marginTop = 5;
		GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1);
		mainContainer.setLayoutData(gd);
		mainContainer.setLayout(layout);

		// A horizontal sash whose three children, left, centre and right, are sized by the weights
		// set in createMainWindow.
		mainSashForm = new SashForm(mainContainer, SWT.SMOOTH);
		mainSashForm.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
		mainSashForm.setLayout(new FillLayout());

		createLeftArea(mainSashForm);
		createCenterArea(mainSashForm);
		createRightArea(mainSashForm);

	}

	private void createCenterArea(SashForm sashForm) {
		Composite container = new Composite(sashForm, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;

		container.setLayout(layout);

		titleBoard = new TitleBoard(container, SWT.NONE);

		// A vertical sash holding only the main panel, under the title board.
		SashForm sash = new SashForm(container, SWT.SMOOTH | SWT.VERTICAL);
		sash.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));

		mainPanel = new MainPanel(sash, SWT.NONE);
		mainPanel.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));

	}

	private void createRightArea(SashForm mainSashForm) {
		Composite container = new Composite(mainSashForm, SWT.NONE);
		GridLayout containerLayout = new GridLayout(1, false);
		containerLayout.marginWidth = 0;
		containerLayout.marginHeight = 0;
		container.setLayout(containerLayout);

		// The right column stacks, top to bottom: a 60-pixel clock strip, the stack view filling
		// the rest, and a 60-pixel card reader strip.
		Composite group = new Composite(container, SWT.NONE);
		GridLayout groupLayout = new GridLayout(1, false);
		groupLayout.verticalSpacing = 0;
		groupLayout.marginWidth = 0;
		groupLayout.horizontalSpacing = 0;
		groupLayout.marginHeight = 0;
		group.setLayout(groupLayout);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd.heightHint = 60;
		group.setLayoutData(gd);

		clock = new Clock(group, SWT.NONE);

		// The cast relies on Clock setting a GridLayout on itself; any other layout would throw
		// ClassCastException here, as would the card reader cast below.
		GridLayout gridLayout = (GridLayout) clock.getLayout();
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;

		clock.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false, 1, 1));

		stackView = new StackView(container, SWT.NONE);
		stackView.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));

		cardReaderViewer = new CardReaderViewer(container, SWT.NONE);
		GridLayout cardReaderLayout = (GridLayout) cardReaderViewer.getLayout();
		cardReaderLayout.marginHeight = 0;
		GridData grid = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		grid.heightHint = 60;
		cardReaderViewer.setLayoutData(grid);

	}

	private void createLeftArea(SashForm sashForm) {
		navigator = new Navigator(sashForm, SWT.NONE);

		navigator.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
	}

	private void createToolBar() {
		toolBar = new ApplicationToolbar(shell, SWT.NONE);
		toolBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
	}

	private void createStatusBar() {
		statusBar = new StatusLine(shell, SWT.NONE);
		GridData statusBarData = new GridData(GridData.FILL, GridData.FILL, true, false, 1, 1);
		statusBarData.heightHint = 32;
		statusBar.setLayoutData(statusBarData);
	}

	private void createMenuBar() {
		GridLayout shellLayout = new GridLayout(1, false);
		shellLayout.verticalSpacing = 0;
		shellLayout.marginWidth = 0;
		shellLayout.marginHeight = 0;
		shell.setLayout(shellLayout);
		menuBar = new ApplicationMenuBar(shell, SWT.NONE);
	}

	public static Map<String, User> getAssemblyReferees() {
		return assemblyReferees;
	}

	public static CardReaderViewer getCardReaderViewer() {
		return cardReaderViewer;
	}

	public static PigeonClockController getPigeonClockController() {
		return pigeonClockController;
	}

	public static StatusLine getStatusLine() {
		return statusBar;
	}

	public static MainPanel getMainPanel() {
		return mainPanel;
	}

	public static Shell getShell() {
		return shell;
	}

	public static ScoreProcessingService getScoreProcessingService() {
		return scoreProcessingService;
	}

	public static NavigatorController getNavigatorController() {
		return navigatorController;
	}

	/**
	 * Startup order: Derby and JACOB properties, workspace choice, shared data folder, key store,
	 * SSL properties, and only then the window.
	 */
	public static void main(String[] args) {
		log.info("start ...");

		System.setProperty("derby.language.logQueryPlan", "true");

		// The path is built from ALLUSERSPROFILE; if that variable is unset, get returns null and
		// the path starts with the text "null".
		File libPath = new File(System.getenv().get("ALLUSERSPROFILE") + File.separator + ".pigeon" + File.separator
				+ "lib" + File.separator + "jacob-1.18-M2-x86.dll");

		System.setProperty("jacob.dll.path", libPath.getAbsolutePath());

		boolean hideSelector = Config.getInstance().isHideWorkspaceSelector();

		log.info("hide selector = " + hideSelector);

		String lastWorkspace = Config.getInstance().getLastWorkspace();

		log.info("get last workspace from config : " + lastWorkspace);

		// The dialog is skipped only when the config hides it and a last workspace exists. For
		// example, hide true with an empty last workspace still shows the dialog.
		if (!hideSelector || lastWorkspace == null || "".equals(lastWorkspace)) {

			Display display = Display.getDefault();
			Shell shell = new Shell(display);

			log.info("creating select workspace dialog ");
			SelectWorkspaceDialog dial = new SelectWorkspaceDialog(shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);

			String defaultWorkspace = Config.getInstance().getLastWorkspace();

			// With no remembered workspace, the suggestion is a workspace folder under the current
			// working directory.
			if (defaultWorkspace == null || "".equals(defaultWorkspace)) {
				defaultWorkspace = new File("").getAbsolutePath() + File.separator + "workspace";
				log.info("default workspace: " + defaultWorkspace);
			} else {
				defaultWorkspace = Config.getInstance().getLastWorkspace();
				log.info("default workspace: " + defaultWorkspace);
			}

			dial.setDefaultWorkspace(defaultWorkspace);

			String workspace = dial.open();

			// A null or empty choice disposes the temporary shell and ends the process.
			if (workspace == null || "".equals(workspace)) {
				log.info("No workspace, program will exit.");
				shell.dispose();
				System.exit(0);
			} else {
				shell.dispose();

				Context.setWorkspace(workspace);

				// The choice is remembered for the next start; a failed save is printed and
				// startup continues.
				Config.getInstance().setLastWorkspace(workspace);
				try {
					Config.getInstance().save();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		} else {
			log.info("set work space to : " + lastWorkspace);
			Context.setWorkspace(lastWorkspace);
		}

		try {

			String userShare = System.getenv().get("ALLUSERSPROFILE") + File.separator + ".pigeon";
			File profilePath = new File(userShare);
			if (!profilePath.exists()) {
				if (!profilePath.mkdirs()) {
					log.info("failed to create working directory");
				}
			}

			// The bundled store is copied only when the file is absent, so later runs reuse the
			// existing file.
			if (!hasKeyStore()) {
				log.info("creating key store");
				createKeyStore();
			}

			String dataPath = System.getenv().get("ALLUSERSPROFILE") + File.separator + ".pigeon";
			// The trust store property has to be set before any HTTPS connection is opened, which
			// is why this comes before the window.
			System.setProperty("javax.net.ssl.trustStore", dataPath + File.separator + "tomcat.keystore");
			System.setProperty("javax.net.ssl.keyStorePassword", "<KEYSTORE_PASSWORD>");
			Security.addProvider(new Provider());

			Application window = new Application();
			log.info("open app window");
			window.open();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks only that the file exists, not what it contains.
	 */
	private static boolean hasKeyStore() {
		String dataPath = System.getenv().get("ALLUSERSPROFILE") + File.separator + ".pigeon";
		File f = new File(dataPath + File.separator + "tomcat.keystore");
		return f.exists();
	}

	private static void createKeyStore() {

			try {
				String dataPath = System.getenv().get("ALLUSERSPROFILE") + File.separator + ".pigeon";
				// No leading slash, so the resource is looked up in this class's own package.
				InputStream in = Application.class.getResourceAsStream("tomcat.keystore");
				OutputStream out = new FileOutputStream(new File(dataPath + File.separator + "tomcat.keystore"));
				int len;
				byte b[] = new byte[1024];
				
				// Copies in 1024-byte chunks; read returns -1 at end of stream.
				while ((len = in.read(b)) != -1) {
					out.write(b, 0, len);
				}
				
				in.close();
				out.close();
				
			} catch (IOException e) {
				e.printStackTrace();
			} 
		
	}

	/**
	 * Runs after the event loop ends. A JMSException from any call in the first block ends that
	 * block, so the services after it are not terminated. The RMI stop in the second block still
	 * runs.
	 */
	private static void destroy() {

		try {
			if (pigeonHomeController != null) {
				pigeonHomeController.disconnectMessageQueue();
				log.fine("message queue connection closed.");
			}

			if (publishScoresService != null) {
				publishScoresService.terminate();
			}

			if (scoreProcessingService != null) {
				scoreProcessingService.terminate();
			}

			if (liveRaceMonitoringService != null) {
				liveRaceMonitoringService.terminate();
			}
		} catch (JMSException e) {
			log.fine("closing message queue connection failed. reason: " + e.getMessage());
		}

		try {
			rmi.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void exit() {
		// Disposing does not send a close event, so the exit confirmation is skipped and the loop
		// in open goes on to destroy and System.exit.
		shell.dispose();
	}

	public static void setLastCollectedPigeon(RacingPigeon lastCollectedPigeon) {
		Application.lastCollectedPigeon = lastCollectedPigeon;
	}

	public static RacingPigeon getLastCollectedPigeon() {
		return lastCollectedPigeon;
	}

	public static CommPortListener getCommPortListener() {
		return commPortListener;
	}

	/**
	 * Copies the bundled hardware DLLs into the shared lib folder and points JNA at that folder;
	 * main sets the JACOB DLL path to the same folder.
	 */
	static void extractHardwareUtilLibs() {

		String usersShare = System.getenv().get("ALLUSERSPROFILE");
		File libPath = new File(usersShare + File.separator + ".pigeon" + File.separator + "lib");
		if (!libPath.exists()) {
			if (!libPath.mkdirs()) {
				log.info("failed to create lib directory");
			}
		}

		String libs[] = { "SCReader.dll", "serial.dll", "pigeonzhzc.dll", "fv.dll", "clock.dll", "hw.dll",
				"jacob-1.18-M2-x86.dll", "win32com.dll" };

		extractFiles(libPath, libs);

		System.setProperty("jna.library.path", libPath.getAbsolutePath());

	}

	/**
	 * Resources come from a subfolder named by deviceVersion. For example, with v2 the file
	 * v2/CommNet.dll is written as lib\CommNet.dll.
	 */
	static void extractPigeonClockLibs(String deviceVersion) {

		String usersShare = System.getenv().get("ALLUSERSPROFILE");
		File libPath = new File(usersShare + File.separator + ".pigeon" + File.separator + "lib");
		if (!libPath.exists()) {
			if (!libPath.mkdirs()) {
				log.info("failed to create lib directory");
			}
		}

		// Both entries carry the version prefix, which extractFiles strips when it names the
		// output file.
		String libs[] = { deviceVersion + "/CommNet.dll", deviceVersion + "/PigeonGame.dll" };

		extractFiles(libPath, libs);

		System.setProperty("jna.library.path", libPath.getAbsolutePath());
		System.setProperty("java.library.path", libPath.getAbsolutePath());

	}

	/**
	 * Every listed file is rewritten on each call, even if it exists, and marked for deletion when
	 * the JVM exits.
	 */
	private static void extractFiles(File libPath, String[] libs) {
		for (String lib : libs) {

			InputStream in = Application.class.getResourceAsStream("/com/alrilix/pigeon/lib/" + lib);
			File out = new File(libPath + File.separator + lib);
			// getName drops any subfolder from the entry, so all files land directly in libPath.
			File fileName = new File(out.getName());
			out = new File(libPath + File.separator + fileName);

			//this will delete after JRE exit
			out.deleteOnExit();

			try {
				FileOutputStream fos = new FileOutputStream(out);
				BufferedInputStream bis = new BufferedInputStream(in);

				byte buf[] = new byte[2048];
				int len;
				while ((len = bis.read(buf)) != -1) {
					fos.write(buf, 0, len);
				}

				fos.close();
				bis.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies a font only when it is not already on disk and returns the folder path, which open
	 * passes to loadFont.
	 */
	private String extractFonts() {

		String userShare = System.getenv().get("ALLUSERSPROFILE");
		File fontPath = new File(userShare + File.separator + ".pigeon" + File.separator + "font");
		if (!fontPath.exists()) {
			if (!fontPath.mkdirs()) {
				log.info("failed to create font directory");
			}
		}

		String fonts[] = { "digifaw.ttf" };

		for (String font : fonts) {

			// Relative path, so fonts are read from a font folder inside this class's package.
			InputStream in = Application.class.getResourceAsStream("font/" + font);
			File out = new File(fontPath + File.separator + font);

			//this will delete after JRE exit
			out.deleteOnExit();

			try {

				if (!out.exists()) {

					FileOutputStream fos = new FileOutputStream(out);
					BufferedInputStream bis = new BufferedInputStream(in);

					byte buf[] = new byte[2048];
					int len;
					while ((len = bis.read(buf)) != -1) {
						fos.write(buf, 0, len);
					}

					fos.close();
					bis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return fontPath.getAbsolutePath();

	}

	public static void pausePublishService() {
		// Available only in master mode on an owned workspace, where showMainWindow creates the
		// publisher.
		publishScoresService.pauseService();
	}

	public static void resumePublishService() {
		publishScoresService.resumeService();
	}

	static void createRMIServer() {
		// Creates the server that destroy later stops.
		rmi = new RMIServer();
	}
}
