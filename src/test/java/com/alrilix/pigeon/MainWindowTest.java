package com.alrilix.pigeon;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A8, A9 and the main window: behind the licence, solo mode, first login, main window. */
class MainWindowTest {

	@TempDir
	File workspace;

	@Test
	void mainWindowOpensAfterLogin() throws Exception {
		TestSession.start(workspace, "CN");
		assertTrue(Application.getShell().isVisible());
		assertNotNull(Application.getMainPanel());
		assertNotNull(Application.getStatusLine());
		assertNotNull(Context.getLoginUser());
		UI.pump(3000);
	}
}
