package com.alrilix.pigeon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.rmi.registry.LocateRegistry;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.alrilix.codemanage.Matching;
import com.alrilix.pigeon.control.Clock;
import com.alrilix.pigeon.control.StackView;
import com.alrilix.pigeon.device.CommPortListener;
import com.alrilix.pigeon.device.cardreader.CardReaderViewer;
import com.alrilix.pigeon.dialog.LoginDialog;
import com.alrilix.pigeon.entity.Role;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.service.remote.IRemoteDataService;
import com.alrilix.pigeon.service.remote.RMIServer;

import standin.LicenceServer;

/**
 * Solo data service, first login, the main window with its background threads
 * (the licence re-check meets the stand-in's refusal), expiry warning, UDP prompt, about box, exit.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainWindowTest {

	@TempDir
	static File workspace;

	static LicenceServer server;

	static Shell shell;

	/** A master seat of club 5101 whose licence ends in 3 days and an hour. */
	@BeforeAll
	static void licence() throws Exception {
		// The licence server runs before the licence is written and any session starts.
		server = TestSession.licenceServer();
		TestSession.licence("M", "5101", "CN");
		Calendar due = Calendar.getInstance();
		// Three days plus an hour, so the days left come out as 3, the number the expiry test
		// expects in its warning.
		due.add(Calendar.HOUR, 3 * 24 + 1);
		// Written by reflection into Context's static globleConfig, so renaming that field breaks
		// this setup.
		Field f = Context.class.getDeclaredField("globleConfig");
		f.setAccessible(true);
		((Matching) f.get(null)).setDueDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(due.getTime()));
		TestSession.workspace(workspace);
		Config.getInstance().setCallCenterNumber("95000");
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	@Test
	@Order(1)
	void soloModeStartsDataService() throws Exception {
		TestSession.startSolo();
		assertTrue(LocateRegistry.getRegistry("127.0.0.1", RMIServer.SERVICE_PORT)
				.lookup(RMIServer.SERVICE_NAME) instanceof IRemoteDataService);
		assertTrue(ServiceFactory.getService().getLiveRaces().isEmpty());
	}

	@Test
	@Order(2)
	void firstLoginSeedsUsersAndRefusesWrongOnes() throws Exception {
		shell = new Shell();
		shell.setSize(1600, 800);
		Field f = Application.class.getDeclaredField("shell");
		f.setAccessible(true);
		// Replaces Application's static shell, so the login dialog and the main window use this
		// shell.
		f.set(null, shell);
		String login = UI.msg("LoginDialog.button.button_face_login");
		String[] errors = new String[2];
		// Registered before open(), which blocks until the dialog closes.
		UI.onShellWithButton(login, s -> {
			List<Text> texts = UI.all(s, Text.class);
			// Order matters: the two refusals are read before the last try logs in and closes the
			// dialog.
			String[][] tries = { { "admin", "wrong" }, { "referee", "123" }, { "admin", "123" } };
			for (int i = 0; i < tries.length; i++) {
				texts.get(0).setText(tries[i][0]);
				texts.get(1).setText(tries[i][1]);
				UI.press(UI.button(s, login));
				if (i < 2) {
					errors[i] = UI.all(s, CLabel.class).stream().map(CLabel::getText).collect(Collectors.joining("|"));
				}
			}
		});
		new LoginDialog(shell, SWT.TITLE | SWT.CLOSE | SWT.APPLICATION_MODAL).open();
		UI.check();
		assertTrue(errors[0].contains(UI.msg("error_username_password_mismatch")), errors[0]);
		assertTrue(errors[1].contains(UI.msg("error_referee_cannot_login")), errors[1]);
		assertEquals("admin", Context.getLoginUser().getUserName());
		IDataService service = ServiceFactory.getService();
		// The users "user" and "referee" are seeded by the first login.
		assertEquals(Role.OPERATOR, service.getUserByUserName("user").getRole());
		assertEquals(Role.REFEREE, service.getUserByUserName("referee").getRole());
	}

	/** The time stick has set the clock before the start, so the expiry watch may judge the due date. */
	@Test
	@Order(3)
	void mainWindowAndItsThreadsRun() throws Exception {
		// Cleared so the expiry warning found later comes from this window's threads.
		MessageBox.shown.clear();
		// The stick time must be set before the window starts its threads.
		Clock.setStickTime(Calendar.getInstance());
		Application app = new Application();
		TestSession.invoke(app, "createMainWindow");
		TestSession.invoke(app, "showMainWindow");
		UI.pump(3000);
		assertTrue(shell.isVisible() && shell.getText().contains(Application.APP_VERSION));
		assertNotNull(shell.getMenuBar());
		for (Class<? extends org.eclipse.swt.widgets.Composite> part : List.of(ApplicationToolbar.class, Navigator.class,
				StackView.class, Clock.class, CardReaderViewer.class, com.alrilix.pigeon.control.StatusLine.class)) {
			assertFalse(UI.all(shell, part).isEmpty(), part.getSimpleName());
		}
		assertNotNull(Application.getMainPanel());
		// Compares thread classes, so each service must run as its own Thread subclass.
		Set<Class<?>> running = Thread.getAllStackTraces().keySet().stream().map(Object::getClass).collect(Collectors.toSet());
		assertTrue(running.containsAll(List.of(CommPortListener.class, RaceMonitorThread.class, UDPServer.class)), running.toString());
		assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> "Clock Display Time Thread".equals(t.getName())));
	}

	@Test
	@Order(4)
	void licenceRecheckMeetsRefusal() {
		UI.waitFor(() -> server.getRequests().stream().anyMatch(r -> r.startsWith("POST /register/retrieve_auth_code")
				&& r.contains("action=retrieve_active_code")), 10000);
		// Waits for the check thread to end before asserting that no key file was written.
		UI.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof CheckValidAuthThread), 5000);
		assertFalse(shell.isDisposed());
		assertFalse(new File(System.getenv("ALLUSERSPROFILE"), ".pigeon/key.reg").exists());
	}

	@Test
	@Order(5)
	void expiryWarnedThreeDaysAhead() {
		String warning = String.format(UI.msg("RaceMonitorThread.checkAuth.msg.auth_closing_over_time"), 3);
		UI.waitFor(() -> MessageBox.shown.contains(warning), 5000);
		assertFalse(shell.isDisposed());
	}

	@Test
	@Order(6)
	void updatePromptAnsweredOk() throws Exception {
		try (DatagramSocket socket = new DatagramSocket()) {
			// A 20 ms timeout makes each waitFor poll return quickly instead of blocking.
			socket.setSoTimeout(20);
			byte[] text = "version 1.6.9".getBytes();
			// Sent to port 9876, where UDPServer is expected to listen.
			socket.send(new DatagramPacket(text, text.length, InetAddress.getLoopbackAddress(), 9876));
			// Replies longer than 16 bytes are cut; "OK" fits.
			DatagramPacket reply = new DatagramPacket(new byte[16], 16);
			UI.waitFor(() -> {
				try {
					socket.receive(reply);
					return true;
				} catch (SocketTimeoutException e) {
					return false;
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}, 5000);
			assertEquals("OK", new String(reply.getData(), 0, reply.getLength()));
		}
		// The prompt shows the message text, a newline, then the received datagram text.
		assertEquals(UI.msg("msg_update_prompt") + "\nversion 1.6.9", MessageBox.last(UI.msg("msg_update_prompt")));
	}

	@Test
	@Order(7)
	void aboutBoxShowsVersion() {
		String[] labels = new String[1];
		UI.onShellWithButton(UI.msg("application_auth_update"), s -> {
			labels[0] = UI.all(s, Label.class).stream().map(Label::getText).collect(Collectors.joining("|"));
			UI.press(UI.button(s, UI.msg("button_face_OK")));
		});
		// Sends Selection straight to the menu item; the handler above answers the about box.
		menuItem(UI.msg("about")).notifyListeners(SWT.Selection, new Event());
		UI.check();
		assertTrue(labels[0].contains("|" + Application.APP_VERSION + "|"), labels[0]);
	}

	/** Exit confirms, disposes the window; then open() runs destroy, which stops the services and RMI. */
	@Test
	@Order(8)
	void exitStopsServicesAndRmi() throws Exception {
		MessageBox.shown.clear();
		menuItem(UI.msg("Exit")).notifyListeners(SWT.Selection, new Event());
		assertTrue(shell.isDisposed());
		assertNotNull(MessageBox.last(UI.msg("msg.exit.confirm")));
		Method destroy = Application.class.getDeclaredMethod("destroy");
		destroy.setAccessible(true);
		// Called by reflection, as open() would call it once the window is disposed.
		destroy.invoke(null);
		UI.waitFor(() -> !Application.getScoreProcessingService().isAlive(), 5000);
		// The lookup must fail once the RMI service is stopped.
		assertThrows(Exception.class,
				() -> LocateRegistry.getRegistry("127.0.0.1", RMIServer.SERVICE_PORT).lookup(RMIServer.SERVICE_NAME));
	}

	private static MenuItem menuItem(String text) {
		// Searches only the first level of each menu.
		for (MenuItem top : shell.getMenuBar().getItems()) {
			for (MenuItem item : top.getMenu().getItems()) {
				if (text.equals(item.getText())) {
					return item;
				}
			}
		}
		throw new AssertionError("no menu item " + text);
	}
}
