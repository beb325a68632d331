package com.alrilix.pigeon.device.pigeontimer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alrilix.pigeon.Application;
import com.alrilix.pigeon.Races;
import com.alrilix.pigeon.TestSession;
import com.alrilix.pigeon.UI;
import com.alrilix.pigeon.device.SerialLine;
import com.alrilix.pigeon.entity.EntityFactory;
import com.alrilix.pigeon.entity.HomeRecordSource;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RacePhase;
import com.alrilix.pigeon.entity.Score;
import com.alrilix.pigeon.panel.RacePanel;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;

/** The records of the old pigeon timer, sent on its serial line, become homing records of a live race. */
class PigeonTimerTest {

	@TempDir
	File workspace;

	@Test
	void timerRecordsAreImportedIntoTheLiveRace() throws Exception {
		// The test writes the timer's bytes on line.out of COM6, and the dialog below has to show
		// that port before the toggle is pressed.
		try (SerialLine line = new SerialLine("COM6")) {
			TestSession.start(workspace, "CN");
			IDataService service = ServiceFactory.getService();
			Member member = EntityFactory.getNewObject(Member.class);
			member.setNumber("000007");
			member.setName("Zhao");
			service.saveMember(member);
			// Released three hours ago, so the homing time, half an hour before now, falls after
			// the release.
			Calendar released = Calendar.getInstance();
			released.add(Calendar.HOUR_OF_DAY, -3);
			Race race = EntityFactory.getNewObject(Race.class);
			race.setNumber("2026002");
			race.setName("Summer 500");
			race.setPhase(RacePhase.LIVE);
			race.setStart(released);
			race.setDepartureTime(released);
			service.saveRace(race);
			Application.getNavigatorController().selectRace(race);
			UI.waitFor(() -> Application.getMainPanel().getActivePanel() instanceof RacePanel, 5000);

			// This is set up before the import tool below opens the dialog with this title.
			UI.onShell(UI.msg("ImportPigeonTimerDialog.title"), s -> {
				Combo port = UI.find(s, Combo.class, c -> true);
				UI.waitFor(() -> "COM6".equals(port.getText()), 5000);
				UI.press(UI.find(s, Button.class, b -> (b.getStyle() & SWT.TOGGLE) != 0));
				try {
					// the timer's answer: reference time 10:00:00 (seconds doubled), one pigeon
					// home at 09:30:00, so half an hour before now
					byte[] packet = new byte[19];
					packet[7] = 10;
					packet[10] = 1;
					packet[12] = 9;
					packet[13] = 30;
					line.out.write(packet);
					line.out.flush();
				} catch (Exception e) {
					throw new AssertionError(e);
				}
				// Four text fields show once the record is read. Field 0 takes the member number,
				// confirmed by Enter on key-up, and field 2 takes the ring number looked up below.
				UI.waitFor(() -> UI.all(s, Text.class).size() == 4, 10000);
				List<Text> texts = UI.all(s, Text.class);
				texts.get(0).setText(member.getNumber());
				Event enter = new Event();
				enter.character = '\r';
				texts.get(0).notifyListeners(SWT.KeyUp, enter);
				texts.get(2).setText("2026013333333");
				UI.press(UI.button(s, UI.msg("button_face_OK")));
			});
			Races.tool(UI.msg("RacePanel.menu.import_from_old_device"));

			Score score = service.getGameResultByRingNumber(race.getNumber(), "2026013333333");
			assertNotNull(score);
			assertEquals(member.getNumber(), score.getMemberNumber());
			assertEquals(HomeRecordSource.MACHINE, score.getSource());
			// Now minus 30 × 60 000 ms, that is 1 800 000 ms, with 5 s of slack for the run.
			assertEquals(System.currentTimeMillis() - 30 * 60000, score.getHomeTime().getTimeInMillis(), 5000);
			// The count formatted into the message is 1, the one pigeon in the packet.
			assertNotNull(MessageBox.last(String.format(UI.msg("ImportPigeonTimerDialog.msg.imported_number"), 1)));
		}
	}
}
