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

/**
 * Starts a test behind the licence check: it sets the decoded licence in Context as a valid key
 * would (no key and no seed exist), then the workspace, as Context.validateKey does after its
 * check.
 */
public final class TestSession {

	private TestSession() {
	}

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
		licence("M", "5101", country);
		workspace(workspace);
		Config.getInstance().setCallCenterNumber("95000");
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
