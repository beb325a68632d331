package com.alrilix.pigeon.device.pigeonclock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Calendar;

import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alrilix.pigeon.Application;
import com.alrilix.pigeon.Config;
import com.alrilix.pigeon.Races;
import com.alrilix.pigeon.TestSession;
import com.alrilix.pigeon.UI;
import com.alrilix.pigeon.device.CommPortListener;
import com.alrilix.pigeon.device.SerialLine;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.ixrenia.ptp.protocol.data.ChineseName;
import com.ixrenia.ptp.protocol.data.DeviceTime;
import com.ixrenia.ptp.protocol.data.DeviceTimeConfirm;
import com.ixrenia.ptp.protocol.data.MemberCode;
import com.ixrenia.ptp.protocol.data.PhoneCode;
import com.ixrenia.ptp.protocol.data.SiteInfo;
import com.ixrenia.ptp.protocol.data.Xtude;

/**
 * I2, I3, I6: an FV pigeon clock whose line is a pty connects; its settings are read and shown,
 * its time is followed, and its owner, unknown here, is registered as a member.
 */
class FVClockTest {

	@TempDir
	File workspace;

	/** The clock's side: it answers each request of PigeonClock as the device does. */
	static byte[] clock(int type, byte[] payload) {
		switch (type) {
		case 0x98: // version: length, module, version
			return String.format("%c%-5s%-10s", 15, "FF2", "FV2 1.0B01").getBytes();
		case 0x01: // connect: cpu id, random, buffer
			return new byte[24];
		case 0x03: // confirm: device time
			return new DeviceTime(Calendar.getInstance()).getBytes();
		case 0x05: // time
			return new DeviceTimeConfirm(DeviceTimeConfirm.TIME_VALID, new DeviceTime(Calendar.getInstance())).getBytes();
		case 0x0B: // site: loft number and position
			return new SiteInfo("00000009", new Xtude(116.4, 'E'), new Xtude(39.9, 'N')).getBytes();
		case 0x13: // owner's member number and club
			return new MemberCode("00000009", "51010").getBytes();
		case 0x2D: // owner's name
			return new ChineseName("").getBytes();
		case 0x0F: // phone numbers: register, SMS, call centre
		case 0x25:
		case 0x29:
			return new PhoneCode("13800000009").getBytes();
		default: // disconnect
			return new byte[] { (byte) 0xAA };
		}
	}

	@Test
	void connectedClockIsShownAndItsOwnerRegistered() throws Exception {
		try (SerialLine line = new SerialLine("COM9")) {
			line.serveFrames(FVClockTest::clock);
			TestSession.start(workspace, "CN");
			Config.getInstance().setPigeonClockPort("COM9");
			Races.activate();
			UI.onShell(UI.msg("MemberDialog_title"), s -> UI.press(UI.button(s, UI.msg("button_face_OK"))));
			// serial.dll's probe (a stand-in) finds no FV clock; past it CommPortListener connects so:
			FVConnection conn = new FVConnection(Config.getInstance().getPigeonClockPort());
			Field f = CommPortListener.class.getDeclaredField("changes");
			f.setAccessible(true);
			((PropertyChangeSupport) f.get(Application.getCommPortListener())).firePropertyChange(new PropertyChangeEvent(
					Application.getCommPortListener(), CommPortListener.PROP_PIGEON_CLOCK_CONNECTION, null, conn));

			PigeonClockView view = UI.find(Application.getShell(), PigeonClockView.class, v -> true);
			UI.waitFor(() -> UI.all(view, Text.class).stream().anyMatch(t -> "13800000009".equals(t.getText())), 10000);
			UI.waitFor(() -> ServiceFactory.getService().getMemberByNumber("000009") != null, 10000);
			Member owner = ServiceFactory.getService().getMemberByNumber("000009");
			assertEquals("13800000009", owner.getRegisterPhone());
			assertEquals(116.4, owner.getLongitude(), 1e-6);
			assertNotNull(Application.getPigeonClockController().getConnection());
			int times = line.count(0x05);
			UI.pump(2500); // the monitor follows the clock's time
			assertEquals(true, line.count(0x05) > times);
		}
	}
}
