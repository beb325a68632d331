package com.alrilix.pigeon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.Authenticator;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alrilix.pigeon.dialog.ApplyAuthCodeDialog;

import standin.LicenceServer;

/** The start to the licence dialog, whose requests the stand-in refuses; Exit ends the program. */
class StartTest {

	static final File PIGEON = new File(System.getenv("ALLUSERSPROFILE"), ".pigeon");

	static LicenceServer server;

	@TempDir
	File dir;

	@BeforeAll
	static void standIn() throws Exception {
		server = TestSession.licenceServer();
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	/** The program runs in a JVM of its own (the child below), since Exit ends it with System.exit. */
	@Test
	void startUnpacksAndReachesLicenceDialog() throws Exception {
		for (String f : new String[] { "lib/clock.dll", "lib/serial.dll", "tomcat.keystore", "key.reg" }) {
			new File(PIGEON, f).delete();
		}
		File ws = new File(dir, "club");
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.security.properties=" + System.getProperty("java.security.properties"), "-cp",
				System.getProperty("java.class.path"), StartTest.class.getName(), ws.getPath())
				.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue(), out);
		assertTrue(out.contains("licence dialog, workspace created: true, libraries unpacked: true"), out);
		assertTrue(new File(PIGEON, "tomcat.keystore").length() > 0);
		Properties config = new Properties();
		try (FileInputStream in = new FileInputStream(new File(PIGEON, "config.properties"))) {
			config.load(in);
		}
		assertEquals(ws.getPath(), config.getProperty("lastWorkspace"));
		assertEquals("1", config.getProperty("hideWorkspaceSelector"));
		assertFalse(new File(PIGEON, "key.reg").exists());
	}

	/**
	 * The child JVM of the start test: answers the workspace dialog with the folder args[0] (the
	 * "create it?" box is answered OK), reports what it sees when the licence dialog opens and
	 * presses its Exit button, then runs the program from its main.
	 */
	public static void main(String[] args) {
		File ws = new File(args[0]);
		UI.onShell(UI.msg("SelectWorkspaceDialog.title"), s -> {
			UI.find(s, Combo.class, c -> true).setText(ws.getPath());
			UI.press(UI.button(s, UI.msg("SelectWorkspaceDialog.botton.face.remember_selection")));
			UI.press(UI.button(s, UI.msg("button_face_OK")));
		});
		UI.onShellWithButton(UI.msg("ApplyAuthCodeDialog.button.verify"), s -> {
			System.out.println("licence dialog, workspace created: "
					+ (ws.isDirectory() && MessageBox.last(ws.getPath()) != null) + ", libraries unpacked: "
					+ (new File(PIGEON, "lib/clock.dll").length() > 0 && new File(PIGEON, "lib/serial.dll").length() > 0));
			UI.press(UI.button(s, UI.msg("button_face_exit")));
		});
		Application.main(args);
		System.out.println("the program did not end");
	}

	@Test
	void registrationIsRefused() {
		new File(PIGEON, "apply").delete();
		licenceDialog(s -> {
			chooseCountry(s);
			Combo province = UI.all(s, Combo.class).get(1);
			province.select(0);
			province.notifyListeners(SWT.Selection, new Event());
			List<Text> texts = UI.all(s, Text.class);
			texts.get(0).setText("51012");
			texts.get(1).setText("Test Club");
			texts.get(2).setText("Li Wei");
			texts.get(3).setText("13800000000");
			UI.press(UI.button(s, UI.msg("ApplyAuthCodeDialog.register.button_face")));
		});
		assertTrue(requested("/register/auth_apply", "action=register_club"));
		assertEquals(UI.msg("ApplyAuthCodeDialog.submit.err_msg"), last());
		assertFalse(new File(PIGEON, "apply").exists());
	}

	@Test
	void activationCodeIsRefused() {
		Text[] code = new Text[1];
		licenceDialog(s -> {
			chooseCountry(s);
			UI.press(UI.button(s, UI.msg("ApplyAuthCodeDialog.button.face.query_auth")));
			List<Text> texts = UI.all(s, Text.class);
			code[0] = texts.get(texts.size() - 1);
			assertEquals("", code[0].getText());
		});
		assertTrue(requested("/register/retrieve_auth_code", "action=retrieve_active_code"));
		assertEquals(UI.msg("ApplyAuthCodeDialog.message.cannot_get_auth_from_network"), last());
	}

	@Test
	void enteredCodeDoesNotVerify() {
		boolean[] ok = new boolean[1];
		licenceDialog(s -> {
			List<Text> texts = UI.all(s, Text.class);
			texts.get(texts.size() - 1).setText("0123456789abcdef0123456789abcdef");
			UI.press(UI.button(s, UI.msg("ApplyAuthCodeDialog.button.verify")));
			ok[0] = UI.button(s, UI.msg("button_face_OK")).isEnabled();
		});
		assertEquals(UI.msg("ApplyAuthCodeDialog.message.validate_failure"), last());
		assertFalse(ok[0]);
		assertFalse(new File(PIGEON, "key.reg").exists());
	}

	/** Under a Chinese locale the dialog opens with China chosen. */
	@Test
	void countryOfTheLocaleIsChosen() {
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.forLanguageTag("zh-CN"));
		int[] chosen = { -1 };
		try {
			licenceDialog(s -> chosen[0] = UI.all(s, Combo.class).get(0).getSelectionIndex());
		} finally {
			Locale.setDefault(locale);
		}
		assertEquals(0, chosen[0]);
	}

	/** The registration server's credentials go to no other server that asks for some. */
	@Test
	void onlyTheRegistrationServerGetsTheCredentials() throws Exception {
		Authenticator register = new Application().new RegisterAuthenticator();
		URL other = new URL("http://127.0.0.1:" + (server.getPort() + 1) + "/");
		assertNull(Authenticator.requestPasswordAuthentication(register, "127.0.0.1", null, other.getPort(), "http", "",
				"basic", other, Authenticator.RequestorType.SERVER));
		URL apply = new URL(Config.CN_REGISTER_SERVICE_URL);
		assertNotNull(Authenticator.requestPasswordAuthentication(register, "127.0.0.1", null, apply.getPort(), "http",
				"", "basic", apply, Authenticator.RequestorType.SERVER));
	}

	/** Opens the licence dialog as Splash does with no valid key, runs the steps, then presses Exit. */
	private static void licenceDialog(Consumer<Shell> steps) {
		MessageBox.shown.clear();
		UI.onShellWithButton(UI.msg("ApplyAuthCodeDialog.button.verify"), s -> {
			try {
				steps.accept(s);
			} finally {
				UI.press(UI.button(s, UI.msg("button_face_exit")));
			}
		});
		Shell shell = new Shell();
		int result = new ApplyAuthCodeDialog(shell, SWT.APPLICATION_MODAL | SWT.CLOSE).open();
		shell.dispose();
		UI.check();
		assertEquals(SWT.CANCEL, result);
	}

	/** The user picks China (the combo is preselected only under a zh_CN or ro_RO JVM locale). */
	private static void chooseCountry(Shell s) {
		Combo country = UI.all(s, Combo.class).get(0);
		country.select(0);
		country.notifyListeners(SWT.Selection, new Event());
	}

	private static boolean requested(String path, String part) {
		return server.getRequests().stream().anyMatch(r -> r.startsWith("POST " + path) && r.contains(part));
	}

	private static String last() {
		return MessageBox.shown.isEmpty() ? null : MessageBox.shown.get(MessageBox.shown.size() - 1);
	}
}
