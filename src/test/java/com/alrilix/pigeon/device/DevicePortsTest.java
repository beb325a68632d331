package com.alrilix.pigeon.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alrilix.pigeon.Application;
import com.alrilix.pigeon.Config;
import com.alrilix.pigeon.TestSession;
import com.alrilix.pigeon.UI;
import com.alrilix.pigeon.control.CommPortMonitor;
import com.alrilix.pigeon.dialog.ConfigDialog;

/**
 * The port listener shows the ports javax.comm knows and the settings offer
 * them; an FABC clock or antenna pad and a DXQ-1 reader on them stop at their driver stand-ins,
 * which find no device, and stay offline while the program runs on.
 */
class DevicePortsTest {

	@TempDir
	File workspace;

	static void choose(Combo combo, String item) {
		combo.select(combo.indexOf(item));
		combo.notifyListeners(SWT.Selection, new Event());
	}

	@Test
	void listedPortsAreOfferedAndDevicesWithoutDriverStayOffline() throws Exception {
		System.setProperty("javax.comm.COM3", "/dev/null");
		System.setProperty("javax.comm.COM8", "/dev/null");
		TestSession.start(workspace, "CN");
		CommPortMonitor monitor = Application.getStatusLine().getCommPortMonitor();
		UI.waitFor(() -> monitor.getText().contains("COM3 COM8"), 5000);

		UI.onShell(UI.msg("ConfigDialog.title"), s -> {
			List<Combo> ports = UI.all(s, Combo.class).stream().filter(c -> c.indexOf("COM8") >= 0)
					.collect(Collectors.toList());
			choose(ports.get(1), "COM3"); // scanner
			choose(ports.get(3), "COM8"); // pigeon clock of the workspace's model, or antenna pad
			choose(UI.find(s, Combo.class, c -> c.indexOf("DXQ-1") >= 0), "DXQ-1");
			UI.press(UI.button(s, UI.msg("button_face_CANCEL")));
		});
		new ConfigDialog(Application.getShell(), SWT.APPLICATION_MODAL | SWT.CLOSE).open();
		assertEquals("COM3", Config.getInstance().getScannerPort());
		assertEquals("COM8", Config.getInstance().getOldPigeonClockPort());

		UI.pump(2000);
		assertTrue(Application.getCommPortListener().isAlive());
		assertNull(Application.getPigeonClockController().getConnection());
		assertNull(Application.getCardReaderViewer().getWorker());
		assertFalse(Application.getCardReaderViewer().isEnabled());
	}
}
