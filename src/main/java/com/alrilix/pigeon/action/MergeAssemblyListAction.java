/*
 * Imports a race's collection list from a file of serialized Java objects into the local data
 * service, showing progress in a dialog. The file holds a Race, then an int count, then that many
 * RacingPigeon objects, and the race must match the one set on the action. A pigeon whose id
 * already exists locally is skipped, and a new one with no ring or electronic ring clash is saved.
 * On a clash, solveConflict asks the user on the UI thread, and the local pigeon is replaced only
 * when the user picks the incoming one.
 */
package com.alrilix.pigeon.action;

import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.dialog.ProgressDialog;
import com.alrilix.pigeon.dialog.SolveRacingPigeonDialog;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RacingPigeon;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

public class MergeAssemblyListAction implements IAction {
	Logger log = Logger.getLogger(MergeAssemblyListAction.class.getName());
	/**
	 * Message of the ActionException raised when the file's race id differs from the set race.
	 */
	public static final String INVALID_RACE_EXCEPTION="invalid_race";
	private IDataService service = ServiceFactory.getService();
	private Race race;
	private String fileName;
	private ProgressDialog progress;
	/**
	 * Holds the choice made in the conflict dialog; it is written on the UI thread inside syncExec
	 * and read back by solveConflict.
	 */
	private RacingPigeon result;

	@Override
	public void perform() throws ActionException {
		// Open and close are queued with asyncExec so the dialog runs on the UI thread while the
		// import runs on the calling thread. The finally block queues the close even when the
		// import throws.
		Display.getDefault().asyncExec(new Runnable() {

			@Override
			public void run() {
				progress.open();
			}
		});
		try {
			importFromDataFile();
		} finally {
			Display.getDefault().asyncExec(new Runnable() {

				@Override
				public void run() {
					progress.close();
				}
			});
		}
	}

	private void importFromDataFile() throws ActionException {
		ObjectInputStream ois = null;
		try {
			File f = new File(fileName);
			ois = openDataStream(f);
			Race race = (Race) ois.readObject();
			// A race id mismatch stops the import. This ActionException is caught below and
			// wrapped in another one, so callers find it as the cause.
			if (!race.getId().equals(this.race.getId())) {
				ois.close();
				throw new ActionException(INVALID_RACE_EXCEPTION);
			}
			final int count = ois.readInt();
			Display.getDefault().asyncExec(new Runnable() {

				@Override
				public void run() {
					progress.setRange(0, count);
					progress
							.setText(Messages.getString("common_text_waiting"));
				}
			});
			RacingPigeon[] pigeons = new RacingPigeon[count];
			int totalimports = 0;
			for (int i = 0; i < pigeons.length; i++) {
				
					pigeons[i] = (RacingPigeon) ois.readObject();
					RacingPigeon p = service.getRacingPigeon(pigeons[i].getId());
					RacingPigeon result = null;
					// Only pigeons unknown by id are merged. Clashes are looked up by ring number
					// and by electronic ring id within the pigeon's race.
					if (p == null) {
						RacingPigeon ringConflictLocal = service.getRacingPigeonByRingNumber(
								pigeons[i].getRaceId(), pigeons[i].getRingNumber());
						RacingPigeon cardConflictLocal = service.getRacingPigeonByElecRingNo(
								pigeons[i].getRaceId(), pigeons[i].getRaceRingId());
						if (cardConflictLocal == null && ringConflictLocal == null) {
							result = pigeons[i];
							if (result != null) {
								service.saveRacingPigeon(result);
								log.info("new racing pigeon added"+result.getRingNumber());
							}
						} else if (ringConflictLocal != null && cardConflictLocal == null) {
							result = solveConflict(ringConflictLocal, pigeons[i]);
							// A null result, or a choice of the local pigeon, keeps the local
							// record and discards the incoming one.
							if (result != null && pigeons[i].equals(result)) {
								service.saveRacingPigeon(result);
								service.removeRacingPigeon(ringConflictLocal);
								log.info("Ring conflit resolved: "+result.getRingNumber());
							}

						} else if (cardConflictLocal != null && ringConflictLocal == null) {
							result = solveConflict(cardConflictLocal, pigeons[i]);
							if (result != null && pigeons[i].equals(result)) {
								service.saveRacingPigeon(result);
								service.removeRacingPigeon(cardConflictLocal);
								log.info("Chip Ring conflit resolved"+result.getRingNumber());
							}
						} else if (ringConflictLocal != null && ringConflictLocal != null) {
							result = solveConflict(ringConflictLocal, pigeons[i]);
							if (result != null && pigeons[i].equals(result)) {
								service.saveRacingPigeon(result);
								service.removeRacingPigeon(ringConflictLocal);
								log.info("Both ring and chip ring conflit resolved"+result.getRingNumber());
							}
							// When both ring and chip ring clash, the user is asked again for the
							// chip ring's local pigeon only if it is not the ring's one.
							if (!pigeons[i].getRingNumber().equals(cardConflictLocal.getRingNumber())) {
								result = solveConflict(cardConflictLocal, pigeons[i]);
								if (result != null && pigeons[i].equals(result)) {
									service.saveRacingPigeon(result);
									service.removeRacingPigeon(cardConflictLocal);
								}
							}
						}
				}
				// Counts every pigeon read, whether merged or skipped, so with a count of 40 the
				// bar ends at 40 / 40. The value is copied into total1 because the runnable can
				// only capture a final local.
				totalimports++;
				final int total1 = totalimports;
				log.info("merge collection from file: "+pigeons[i].getRingNumber());
				Display.getDefault().asyncExec(new Runnable() {

					@Override
					public void run() {
						progress.updateProgress(String.format("%d / %d", total1,
								count), total1);
					}
				});
				
			}
			log.info("merge collection from file, total "+totalimports);

		} catch (Exception e) {
			e.printStackTrace();
			throw new ActionException(e);
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
					e.printStackTrace();
					throw new ActionException(e);
				}
			}
		}

	}

	/**
	 * Rejects, before loading, any class in the stream that isDataClass does not allow, which
	 * fails the import with an InvalidClassException.
	 */
	private static ObjectInputStream openDataStream(File f) throws IOException {
		return new ObjectInputStream(new FileInputStream(f)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc)
					throws IOException, ClassNotFoundException {
				if (!isDataClass(desc.getName())) {
					throw new InvalidClassException(desc.getName(),
							"Unsupported class in data file");
				}
				return super.resolveClass(desc);
			}
		};
	}

	/**
	 * Strips leading '[' and accepts a single remaining letter as a primitive array, so '[I'
	 * passes. It then unwraps an 'L...;' element type before comparing package prefixes, so
	 * '[Ljava.lang.String;' becomes 'java.lang.String' and is accepted.
	 */
	private static boolean isDataClass(String name) {
		String n = name;
		while (n.startsWith("[")) {
			n = n.substring(1);
		}
		if (n.length() == 1) {
			return true;
		}
		if (n.startsWith("L") && n.endsWith(";")) {
			n = n.substring(1, n.length() - 1);
		}
		return n.startsWith("com.alrilix.pigeon.")
				|| n.startsWith("java.lang.")
				|| n.startsWith("java.util.")
				|| n.startsWith("java.math.")
				|| n.startsWith("java.sql.")
				|| n.startsWith("java.time.")
				// the time zone a Calendar field of the race and its pigeons is written with
				|| n.startsWith("sun.util.calendar.");
	}

	private RacingPigeon solveConflict(final RacingPigeon origin, final RacingPigeon confilict) {
		this.result = null;
		final Display display = Display.getDefault();
		// syncExec blocks until the modal dialog closes, so the field already holds the user's
		// choice when it is returned.
		display.syncExec(new Runnable() {

			@Override
			public void run() {
				SolveRacingPigeonDialog dial = new SolveRacingPigeonDialog(display.getActiveShell(),
						SWT.APPLICATION_MODAL | SWT.TITLE);
				dial.setText(Messages.getString("MergeAssembingdialog_title"));
				dial.setConflictRacingPigeon(origin, confilict);
				result = dial.open();
			}
		});
		return this.result;

	}

	public void setRace(Race race) {
		this.race = race;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setProgressBar(ProgressDialog progress) {
		this.progress = progress;
	}

}
