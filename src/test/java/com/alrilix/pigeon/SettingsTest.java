package com.alrilix.pigeon;

import static com.alrilix.pigeon.Members.main;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.alrilix.pigeon.device.CommPortListener;

/** The call-centre number asked at a CN start, and the settings dialog. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class SettingsTest {

	@TempDir
	static File workspace;

	/** The settings file of the other test classes, put back after this one. */
	static byte[] before;

	static boolean okWasOffWhileEmpty;

	@BeforeAll
	static void session() throws Exception {
		// Kept before anything in this session saves settings; restore puts it back.
		before = SettingsFile.keep();
		// COM7 is given a device so the port list offers it, which the settings test then chooses
		// as the printer port.
		System.setProperty("javax.comm.COM7", "/dev/null");
		// An empty number lets the call-centre dialog open during the start; the finally restores
		// "95000" for later sessions in this JVM, even if the start fails.
		TestSession.callCenterNumber = "";
		// Registered before the start, since the dialog opens inside it. OK's state is read before
		// typing, and the first test checks it.
		UI.onShellTitled(UI.msg("CallCenterNumberDialog.title"), s -> {
			Button ok = UI.button(s, UI.msg("button_face_OK"));
			okWasOffWhileEmpty = !ok.getEnabled();
			UI.find(s, Text.class, t -> true).setText("96123");
			assertTrue(ok.getEnabled());
			UI.press(ok);
		});
		try {
			TestSession.start(workspace, "CN");
		} finally {
			TestSession.callCenterNumber = "95000";
		}
	}

	@AfterAll
	static void restore() throws Exception {
		SettingsFile.putBack(before);
	}

	/** The settings as the program reads them at its next start. */
	static Config reread() throws Exception {
		// Reflection bypasses the shared instance, so the values come from the file rather than
		// from memory.
		Constructor<Config> c = Config.class.getDeclaredConstructor();
		c.setAccessible(true);
		return c.newInstance();
	}

	/**
	 * SWT sends no Selection event for a programmatic select, so the listeners are notified
	 * explicitly. An item that is missing gives index -1, and the combo is left unchanged.
	 */
	static void choose(Combo combo, String item) {
		combo.select(combo.indexOf(item));
		combo.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Runs first because tests are ordered by method name; m1 disposes the main shell, so any test
	 * needing that shell must sort before it.
	 */
	@Test
	void a10CallCenterNumberAskedAtStart() throws Exception {
		assertTrue(okWasOffWhileEmpty);
		assertTrue(Application.getShell().isVisible());
		assertEquals("96123", reread().getCallCenterNumber());
		assertEquals("96123", Context.getWorkspaceCallCenterPhone());
		assertTrue(Files.readString(new File(workspace, ".workspace").toPath()).contains("96123"));
	}

	/** Last: a new language asks for a restart, and the program exits. */
	@Test
	void m1SettingsSavedAndReadBack() throws Exception {
		// Until the port scan ends, COM7 is not in the combo and choosing it would select nothing.
		UI.waitFor(() -> CommPortListener.getAvaliablePortNumbers() != null
				&& CommPortListener.getAvaliablePortNumbers().length > 0, 10000);
		Locale[] language = new Locale[1];
		UI.onShellTitled(UI.msg("ConfigDialog.title"), s -> {
			List<Text> texts = UI.all(s, Text.class);
			texts.get(0).setText("250");
			texts.get(1).setText("150");
			texts.get(2).setText("96124");
			List<Combo> combos = UI.all(s, Combo.class);
			choose(combos.get(0), "5");
			combos.get(1).select(1);
			combos.get(1).notifyListeners(SWT.Selection, new Event());
			choose(combos.get(2), "COM7");
			choose(combos.get(6), Config.SCANNER_NG);
			combos.get(7).select(1);
			combos.get(7).notifyListeners(SWT.Selection, new Event());
			Combo languages = combos.get(8);
			// Picks whichever locale is not selected, so the language always changes and the
			// restart message follows.
			language[0] = Application.locales[languages.getSelectionIndex() == 0 ? 1 : 0];
			choose(languages, language[0].getDisplayLanguage());
			Scale speed = UI.find(s, Scale.class, x -> true);
			speed.setSelection(400);
			speed.notifyListeners(SWT.Selection, new Event());
			// Every check box must start off and is turned on; the three boolean settings asserted
			// below depend on this.
			for (Button check : UI.all(s, Button.class)) {
				if ((check.getStyle() & SWT.CHECK) != 0) {
					assertFalse(check.getSelection());
					UI.press(check);
				}
			}
			UI.press(UI.button(s, UI.msg("button_face_OK")));
		});
		UI.select(main().getMenuBar().getItems()[0].getMenu(), UI.msg("config_menu_title"));
		UI.check();
		assertEquals(UI.msg("ConfigDialog.msg.languange_changed_restart"), MessageBox.last(""));
		assertTrue(Application.getShell().isDisposed());

		Config read = reread();
		assertEquals(250, read.getAnnualFee());
		assertEquals(150, read.getDistanceDelta());
		assertEquals("96124", read.getCallCenterNumber());
		assertEquals("96124", Context.getWorkspaceCallCenterPhone());
		assertEquals(5, read.getLenOfMemberNo());
		assertEquals(1, read.getPreferedGEOFormat());
		assertEquals("COM7", read.getPrinterPort());
		assertEquals(Config.SCANNER_NG, read.getScannerModel());
		assertEquals(400, read.getCardReaderSpeed());
		assertEquals(Config.SERIES_RACE_SCORE_TYPE_AVERAGE, read.getSeriesRaceScoreType());
		assertTrue(read.isScoreBroadcast());
		assertTrue(read.isMatchChipringOnsite());
		assertTrue(read.isTimebasedScoreSupported());
		assertEquals(language[0], read.getLocale());
	}
}
