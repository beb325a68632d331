package com.alrilix.pigeon;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.alrilix.codemanage.Matching;
import com.alrilix.pigeon.dialog.LoginDialog;
import com.alrilix.pigeon.service.local.DataManager;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.HardWareUtils;
import com.alrilix.pigeon.util.Util;

import standin.LicenceServer;

/**
 * Starts a test behind the licence check: it sets the decoded licence in Context as a valid key
 * would (no key and no seed exist), then the workspace, as Context.validateKey does after its
 * check.
 */
public final class TestSession {

	private TestSession() {
	}

	/** The club's call-centre number set before the start; empty, a CN start asks for it. */
	public static String callCenterNumber = "95000";

	/** The decoded licence of a valid key of the given type ("M" or "S") for the club. */
	public static void licence(String keyType, String clubNumber, String country) throws Exception {
		Calendar due = Calendar.getInstance();
		due.add(Calendar.YEAR, 1);
		Matching m = new Matching("YES", HardWareUtils.getHostId(),
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(due.getTime()), clubNumber, "0000", keyType,
				"data", "secret", "YES", "NO", "V16", "1.6.8", country, "Test Club");
		Field f = Context.class.getDeclaredField("globleConfig");
		f.setAccessible(true);
		f.set(null, m);
	}

	/**
	 * Starts the licence server stand-in and writes a fresh config.properties whose licence and
	 * registration addresses point at it. Call it before Config is first read: Config reads these
	 * four settings once, when it loads.
	 */
	public static LicenceServer licenceServer() throws Exception {
		LicenceServer server = new LicenceServer(0);
		server.start();
		String base = "http://127.0.0.1:" + server.getPort() + "/register/";
		SettingsFile.FILE.delete();
		SettingsFile.set("cn_auth_service_url", base + "retrieve_auth_code", "cn_register_service_url", base + "auth_apply",
				"ro_auth_service_url", base + "retrieve_auth_code", "ro_register_service_url", base + "auth_apply");
		return server;
	}

	/** Creates and loads the workspace file in dir, as validateKey does for a new workspace. */
	public static void workspace(File dir) throws Exception {
		dir.mkdirs();
		Context.setWorkspace(dir.getAbsolutePath());
		Util.createWorkspaceFile();
		Method load = Context.class.getDeclaredMethod("loadContext", String[].class);
		load.setAccessible(true);
		load.invoke(null, (Object) Util.readWorkspaceFile(new File(dir, ".workspace")));
	}

	/** What Splash starts in solo mode after its check: the RMI server and the data manager. */
	public static void startSolo() throws Exception {
		Application.extractHardwareUtilLibs();
		Application.extractPigeonClockLibs(Context.getWorkspaceDeviceVersion());
		Application.createRMIServer();
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		Application.rmi.start();
		DataManager service = (DataManager) ServiceFactory.getService();
		service.setRmiServerAddress("127.0.0.1");
		service.init(null);
	}

	/** Logs in through the login dialog, typing the user name and password. */
	public static void login(Shell parent, String user, String password) {
		UI.onShellWithButton(UI.msg("LoginDialog.button.button_face_login"), s -> {
			java.util.List<Text> texts = UI.all(s, Text.class);
			texts.get(0).setText(user);
			texts.get(1).setText(password);
			UI.press(UI.button(s, UI.msg("LoginDialog.button.button_face_login")));
		});
		new LoginDialog(parent, SWT.TITLE | SWT.CLOSE | SWT.APPLICATION_MODAL).open();
		UI.check();
	}

	/**
	 * The whole start of a master seat on an owned workspace behind the licence: licence,
	 * workspace, solo data service, login as admin, and the main window as Application builds and
	 * shows it after the login.
	 */
	public static Application start(File workspace, String country) throws Exception {
		return start(workspace, country, "M");
	}

	/**
	 * The club of the licence that start gives. Club numbers of devices are five digits: the FV
	 * clock and the scanner store a race as race number + club number and read the club back as
	 * digits 9 to 13.
	 */
	public static String club = "5101";

	/** The same start with a licence of the key type ("M" master, "S" slave seat). */
	public static Application start(File workspace, String country, String keyType) throws Exception {
		licence(keyType, club, country);
		workspace(workspace);
		Config.getInstance().setCallCenterNumber(callCenterNumber);
		startSolo();
		Shell shell = new Shell();
		shell.setSize(1600, 800);
		Field f = Application.class.getDeclaredField("shell");
		f.setAccessible(true);
		f.set(null, shell);
		login(shell, "admin", "123");
		Application app = new Application();
		invoke(app, "createMainWindow");
		invoke(app, "showMainWindow");
		UI.pump(500);
		return app;
	}

	public static Object invoke(Object target, String method) throws Exception {
		Method m = target.getClass().getDeclaredMethod(method);
		m.setAccessible(true);
		return m.invoke(target);
	}
}
