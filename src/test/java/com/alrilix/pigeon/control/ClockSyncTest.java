package com.alrilix.pigeon.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Calendar;

import org.eclipse.swt.widgets.MessageBox;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alrilix.pigeon.Config;
import com.alrilix.pigeon.TestSession;
import com.alrilix.pigeon.UI;

import standin.TimeServer;

/** The clock takes the time server's time, and warns and synchronises again when it jumps. */
class ClockSyncTest {

	@TempDir
	File workspace;

	static long ahead() {
		return Clock.getCurrentTime().getTimeInMillis() - System.currentTimeMillis();
	}

	@Test
	void clockKeepsTheServersTimeAndWarnsOnAJump() throws Exception {
		TimeServer server = new TimeServer(90000);
		server.start();
		Config.getInstance().setProperty("time_server", "127.0.0.1:" + server.getPort());
		TestSession.start(workspace, "CN");
		UI.waitFor(Clock::isAdjusted, 10000);
		assertEquals(90000, ahead(), 1000);
		// the time of the synchronisation is kept, to notice a clock set back before it
		assertEquals(System.currentTimeMillis() + 90000, Config.getInstance().getLastTimeSyn(), 5000);

		UI.pump(1500); // the clock's watch has seen a second tick since
		server.setOffset(30000);
		Calendar jumped = Calendar.getInstance();
		jumped.add(Calendar.HOUR, 1);
		Clock.setStickTime(jumped);
		UI.waitFor(() -> MessageBox.last(UI.msg("Clock.error_message.time_changed_unexpectedly")) != null, 5000);
		UI.waitFor(() -> Clock.isAdjusted() && Math.abs(ahead() - 30000) < 1000, 10000);
		assertNotNull(MessageBox.last(UI.msg("Clock.error_message.time_changed_unexpectedly")));
		assertTrue(Clock.isAdjusted());
		server.close();
		Config.getInstance().remove("time_server");
		Config.getInstance().save();
	}
}
