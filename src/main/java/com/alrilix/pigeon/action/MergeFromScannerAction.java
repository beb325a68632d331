/*
 * Imports the pigeon binding records stored on the card reader into the race set by setRace, which
 * must be called before perform. perform pauses scanning and reads the reader's record count and
 * its "race,org" string. It checks the org against the club number and the race against the target
 * race, resuming scanning and throwing an ActionException on any failure. It then starts a worker
 * thread and opens a progress dialog. The worker builds a RacingPigeon for each usable record,
 * creates or updates the base Pigeon, and saves through syncExec on the UI thread, asking the user
 * to settle name and ring/card conflicts. The reader is marked imported only if the whole loop
 * ends without an exception.
 */
package com.alrilix.pigeon.action;

import com.alrilix.pigeon.Application;
import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.device.cardreader.CardReaderNGConnection;
import com.alrilix.pigeon.device.cardreader.CardReaderWorkThread;
import com.alrilix.pigeon.dialog.ProgressDialog;
import com.alrilix.pigeon.dialog.SelectMemberDialog;
import com.alrilix.pigeon.dialog.SolveRacingPigeonDialog;
import com.alrilix.pigeon.entity.EntityFactory;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.Pigeon;
import com.alrilix.pigeon.entity.PigeonFeatherColor;
import com.alrilix.pigeon.entity.PigeonIris;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RacingPigeon;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.RingChecker;
import com.alrilix.pigeon.util.Util;
import com.ixrenia.ptp.PigeonClockException;
import com.ixrenia.ptp.protocol.data.PigeonGender;
import com.ixrenia.ptp.protocol.data.ReaderCardInfo;
import com.ixrenia.ptp.protocol.data.ReaderEventPigeonInfo;

import java.util.Calendar;
import java.util.logging.Logger;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * 从设备上读取鸽子绑定纪录，并添加到列表中
 *
 */
public class MergeFromScannerAction implements IAction {
	Logger log = Logger.getLogger(this.getClass().getName());

	/**
	 * Error codes used as ActionException messages; RACE_MISMATCH_EXCEPTION is sent with a comma
	 * and the reader's race number appended.
	 */
	public final static String CONNECTION_EXCEPTION = "connection_error";
	public final static String RACE_MISMATCH_EXCEPTION = "race_mismatch";
	public final static String MISSING_MEMBER_EXCEPTION = "member_missing";
	public final static String INVALID_RACE_EXCEPTION = "invalid_race";
	public final static String INVALID_ORG_EXCEPTION = "invalid_org";

	/**
	 * Set by setRace and read in perform once the reader's race is found locally.
	 */
	private Race targetRace;
	private IDataService service = ServiceFactory.getService();
	/**
	 * Created on the UI thread before the worker starts; the worker only touches it through
	 * syncExec.
	 */
	private ProgressDialog progress;
	/**
	 * Written by the name-mismatch dialog inside syncExec and read by the worker after syncExec
	 * returns. It is reset to null before each prompt so that an earlier choice is not reused.
	 */
	private Member confirmedMember = null;
	/**
	 * A new checker for each run filters out records it rejects, and report is called once the
	 * worker finishes, whether or not it succeeded.
	 */
	private RingChecker checker;

	public void perform() throws ActionException {
		checker = new RingChecker();
		final CardReaderWorkThread worker = Application.getCardReaderViewer().getWorker();
		if (worker == null) {
			throw new ActionException(CONNECTION_EXCEPTION);
		}
		// The reader is queried while scanning is paused, so every early exit below resumes
		// scanning before it throws.
		worker.pauseScanning();
		final CardReaderNGConnection conn = (CardReaderNGConnection) worker.getConnection();
		final int count;
		String raceInfo = null;

		try {
			count = conn.getCollectionTotal();
			raceInfo = conn.getReaderRace();
		} catch (PigeonClockException e) {
			worker.resumeScanning();
			throw new ActionException(CONNECTION_EXCEPTION);
		}

		// A reader with no race info cannot be matched to a race, so nothing is imported.
		if (raceInfo == null) {
			worker.resumeScanning();
			throw new ActionException(INVALID_RACE_EXCEPTION);
		}

		// The reader's race info is split on commas into the race number and the org id; for
		// example "R01,123" gives raceNo "R01" and orgId "123".
		String[] race = raceInfo.split(",");
		final String raceNo = race[0];
		final String orgId = race[1];

		if (!Context.getClubNumber().equals(orgId)) {
			worker.resumeScanning();
			throw new ActionException(INVALID_ORG_EXCEPTION);
		}

		// The race must exist locally and have the same number as the target race; otherwise the
		// message becomes, for example, "race_mismatch,R01".
		final Race r = service.getRaceByNumber(raceNo);
		if (r == null || !r.getNumber().equals(targetRace.getNumber())) {
			worker.resumeScanning();
			throw new ActionException(RACE_MISMATCH_EXCEPTION + "," + raceNo);
		}

		// Scanning resumes here and is paused again by the worker for the length of the import.
		worker.resumeScanning();
		final Display display = Display.getDefault();
		final Shell shell = new Shell(display);
		progress = new ProgressDialog(shell, 2144);

		new Thread(new Runnable() {

			public void run() {
				worker.pauseScanning();
				try {
					// SWT widgets may only be touched on the UI thread, so every dialog update
					// from this worker goes through syncExec.
					display.syncExec(new Runnable() {

						public void run() {
							progress.setRange(0, count);
						}
					});
					for (int i = 0; i < count; i++) {
						final int prog = i;
						display.syncExec(new Runnable() {

							// The message counts from 1 while the bar is set from 0; for example
							// item i=0 of 5 shows "1 / 5" with progress 0.
							public void run() {
								progress.setMessage(Messages.getString("MergeFromScannerAction.msg.import_scanner")
										+ "\t" + (prog + 1) + " / " + count);
								progress.setProgress(prog);
							}
						});

						// A reader error here is thrown to the outer catch, which ends the whole
						// import without marking the reader.
						ReaderCardInfo item = conn.getCollectionItem(i);
						ReaderEventPigeonInfo info = item.getInfo();
						if (info == null)
							continue;

						if (!checker.check(item)) {
							continue;
						}

						// An existing racing record is looked up by ring number first and by RFID
						// if that finds nothing.
						RacingPigeon rp = service.getRacingPigeonByRingNumber(r.getId(), info.getPigeonInfo()
								.getCardNumber());
						if (rp == null) {
							rp = service.getRacingPigeonByElecRingNo(r.getId(), info.getPigeonInfo().getRFID());
						}
						// A record that already has the same ring number and race code is treated
						// as already imported and skipped.
						if (rp != null && rp.getRingNumber().equals(info.getPigeonInfo().getCardNumber())
								&& rp.getRaceCode().equals(info.getKey())) {
							continue;
						}

						final String memberNo = info.getMemberIdentifier().getMemberNo();
						final String memberName;
						// Only clients whose country is "CN" take the owner name from the card.
						// For other clients the name stays empty, which also turns off the name
						// check further down.
						if ("CN".equals(Context.getClientCountry())) {
							memberName = item.getCnName();
						} else {
							memberName = "";
						}

						final Member m = service.getMemberByNumber(memberNo);
						// Records whose member number is unknown locally are reported in a message
						// box and skipped.
						if (m == null) {
							Display.getDefault().syncExec(new Runnable() {
								public void run() {
									MessageBox mbox = new MessageBox(shell, 33);
									mbox.setMessage(String.format(Messages.getString("MergeFromScannerAction.error_no_local_member"), memberNo, memberName));
									mbox.open();
								}
							});
							continue;
						}

						final RacingPigeon imported = (RacingPigeon) EntityFactory.getNewObject(RacingPigeon.class);

						Calendar cal = Calendar.getInstance();
						// The reader's set time is taken as epoch milliseconds.
						cal.setTimeInMillis(info.getSetTime().getValue());
						imported.setAssemblyTime(cal);
						imported.setAssemblyOperatorId(Context.getLoginUser().getId());
						imported.setAssemblyOperatorName(Context.getLoginUser().getName());
						imported.setAssemblyRefereeId("");
						imported.setAssemblyRefereeName("");
						imported.setColor(PigeonFeatherColor.getColor(info.getPigeonInfo().getFeature().getColor()));
						// Only PigeonGender.MALE maps to MALE; every other value from the reader
						// becomes FEMALE.
						imported.setGender(info.getPigeonInfo().getFeature().getGender().equals(PigeonGender.MALE)
								? com.alrilix.pigeon.entity.PigeonGender.MALE
								: com.alrilix.pigeon.entity.PigeonGender.FEMALE);
						imported.setRaceNumber(raceNo);
						imported.setOwnerName(memberName);
						imported.setHomed(false);
						imported.setHomeLatitude(m.getLatitude());
						imported.setHomeLongitude(m.getLongitude());
						imported.setHomeTimeRaceCode("");
						imported.setIris(PigeonIris.getIris(info.getPigeonInfo().getFeature().getIris()));
						imported.setLocked(false);
						imported.setLoftNumber(m.getLoftNumber());
						imported.setOwnerId(m.getId());
						imported.setOwnerName(m.getName());
						imported.setOwnerNumber(m.getNumber());
						imported.setPigeonClockSyn(true);
						imported.setPublished(false);
						imported.setRaceCode(info.getKey());
						imported.setRaceId(r.getId());
						int items = info.getRaceItems();
						//先取反 然后转成二进制的字符串
						items = (~items) & 65535;
						// toBinaryString drops leading zeros, so the length varies: 2 gives "10"
						// and 0 gives "0".
						String binaryString = Integer.toBinaryString(items);

						//将二进制字符串转成StringBuffer 方便转成字符串反转
						binaryString = new StringBuffer(binaryString).reverse().toString();
						// After reversal the lowest bit comes first, so 2 is stored as "01".
						imported.setRaceItems(binaryString);
						imported.setOwnerNumber(m.getNumber());
						// The RFID is stored as both the race ring id and the race ring number.
						imported.setRaceRingId(info.getPigeonInfo().getRFID());
						imported.setRaceRingNumber(info.getPigeonInfo().getRFID());
						imported.setRefereeName("");
						imported.setRingNumber(info.getPigeonInfo().getCardNumber());

						Member conflict = m;
						if (!"".equals(memberName)) {
							// If the card's name differs from the local member's name, the user
							// picks a member. A null result skips the record; otherwise the chosen
							// member replaces the owner, and updatePigoen then copies that owner
							// id into the Pigeon.
							if (!m.getName().equals(memberName)) {
								log.info("name mismatch: " + memberName + "\t" + m.getName());
								confirmedMember = null;
								final String number = imported.getOwnerNumber();
								final String name = memberName;
								display.syncExec(new Runnable() {
									public void run() {
										Shell shell = new Shell();

										SelectMemberDialog dial = new SelectMemberDialog(shell, 67680);
										dial.setMemberNo(number);
										dial.setMemberName(name);
										dial.setConflictMember(conflict);
										dial.setMessage(Messages.getString("MergeFromScannerAction.msg.err_name_mismatch"));
										confirmedMember = dial.open();

										shell.dispose();
									}
								});
								if (confirmedMember == null)
									continue;

								imported.setOwnerId(confirmedMember.getId());
								imported.setOwnerName(confirmedMember.getName());
								imported.setOwnerNumber(confirmedMember.getNumber());
							}
						}

						// The base Pigeon is found by ring number and then by RFID, and is created
						// only if both lookups miss. A pigeon with a non-empty lock is already
						// bound to a race (the lock is set to the race number when a racing record
						// is saved), so an error is shown and the record is skipped.
						Pigeon p = service.getPigeonByRingNumber(info.getPigeonInfo().getCardNumber());
						if (p == null) {
							p = service.getPigeonByRaceRingNumber(info.getPigeonInfo().getRFID());
							if (p == null) {
								p = (Pigeon) EntityFactory.getNewObject(Pigeon.class);
								updatePigoen(r, m, imported, p);
								service.savePigeon(p);
							} else if (p != null && p.getLock() != null && !"".equals(p.getLock())) {
								final Pigeon pigeon = p;
								Display disp = Display.getDefault();
								disp.syncExec(new Runnable() {
									public void run() {
										Member m = service.getMember(pigeon.getMemberId());
										Util.showErrorBox(String.format(Messages.getString("MergeAssembingAction_pigeon_conflict"), pigeon.getRingNumber(), m.getName(), m.getNumber(), pigeon.getLock()), null);
									}
								});

								continue;
							} else {
								updatePigoen(r, m, imported, p);
								service.savePigeon(p);
							}
						} else if (p != null && p.getLock() != null && !"".equals(p.getLock())) {
							final Pigeon pigeon = p;
							Display disp = Display.getDefault();
							disp.syncExec(new Runnable() {
								public void run() {
									Member m = service.getMember(pigeon.getMemberId());
									Util.showErrorBox(String.format(Messages.getString("MergeAssembingAction_pigeon_conflict"), pigeon.getRingNumber(), m.getName(), m.getNumber(), pigeon.getLock()), null);
								}
							});

							continue;
						} else {
							updatePigoen(r, m, imported, p);
							service.savePigeon(p);
						}

						// The pigeon has been saved by now, so its id can be linked to the racing
						// record.
						imported.setPigeonId(p.getId());
						final RacingPigeon fImported = imported;
						final Pigeon pigeon = p;
						// A one-slot array carries an exception out of the UI runnable so that the
						// worker can rethrow it.
						final Exception[] failure = new Exception[1];
						Display.getDefault().syncExec(new Runnable() {
							public void run() {
								try {
									RacingPigeon result = null;
									// Conflicts are checked again on the UI thread because
									// solveConflict opens a dialog that must run there.
									RacingPigeon ringConflictLocal = service.getRacingPigeonByRingNumber(
											fImported.getRaceId(), fImported.getRingNumber());
									RacingPigeon cardConflictLocal = service.getRacingPigeonByElecRingNo(
											fImported.getRaceId(), fImported.getRaceRingId());
									result = null;
									// With no conflict, the imported record is saved and the
									// pigeon is locked to this race number.
									if (cardConflictLocal == null && ringConflictLocal == null) {
										result = fImported;
										if (result != null) {
											service.saveRacingPigeon(result);
											pigeon.setLock(r.getNumber());
											service.savePigeon(pigeon);
										}
									} else if (ringConflictLocal != null && cardConflictLocal == null) {
										// solveConflict returns the record the user chose. Only
										// when the imported record is chosen is it saved and the
										// existing record removed; any other result leaves the
										// data unchanged.
										result = solveConflict(ringConflictLocal, fImported);
										if (result != null && fImported.equals(result)) {
											service.saveRacingPigeon(result);
											pigeon.setLock(r.getNumber());
											service.savePigeon(pigeon);
											service.removeRacingPigeon(ringConflictLocal);
										}
									} else if (cardConflictLocal != null && ringConflictLocal == null) {
										result = solveConflict(cardConflictLocal, fImported);
										if (result != null && fImported.equals(result)) {
											service.saveRacingPigeon(result);
											pigeon.setLock(r.getNumber());
											service.savePigeon(pigeon);
											service.removeRacingPigeon(cardConflictLocal);
										}
									} else if (ringConflictLocal != null && cardConflictLocal != null) {
										result = solveConflict(ringConflictLocal, fImported);
										if (result != null && fImported.equals(result)) {
											service.saveRacingPigeon(result);
											pigeon.setLock(r.getNumber());
											service.savePigeon(pigeon);
											service.removeRacingPigeon(ringConflictLocal);
										}
										// A second prompt for the card match appears only when
										// that record has a different ring number from the
										// imported one, so one record found both ways is asked
										// about once.
										if (!fImported.getRingNumber().equals(cardConflictLocal.getRingNumber())) {
											result = solveConflict(cardConflictLocal, fImported);
											if (result != null && fImported.equals(result)) {
												service.saveRacingPigeon(result);
												pigeon.setLock(r.getNumber());
												service.savePigeon(pigeon);
												service.removeRacingPigeon(cardConflictLocal);
											}
										}
									}
								} catch (final Exception e) {
									failure[0] = e;
								}
							}
						});
						// Rethrown to the catch below: the dialog closes, the error shows and the
						// reader is not marked imported.
						if (failure[0] != null) {
							throw failure[0];
						}

					}
					// Reached only after every record has been handled without an exception.
					conn.markImported();
					Display.getDefault().syncExec(new Runnable() {

						public void run() {
							progress.close();
							shell.dispose();
						}
					});

				} catch (final Exception e) {
					Display.getDefault().syncExec(new Runnable() {

						public void run() {
							progress.close();
							shell.dispose();
							Util.showErrorBox(Messages.getString("error_message_failed_to_import"), e);
						}
					});

				}
				// Both the success path and the failure path reach this point, so the check report
				// is made and scanning resumes either way.
				checker.report();
				worker.resumeScanning();
			}

			// Copies the imported record's ring, feature and owner fields onto the base Pigeon. It
			// stamps the current time and resets race items to the fixed string
			// "1000000000000000".
			private void updatePigoen(final Race r, final Member m, final RacingPigeon imported, Pigeon p) {
				p.setRingNumber(imported.getRingNumber());
				p.setColor(imported.getColor());
				p.setGender(imported.getGender());
				p.setIris(imported.getIris());
				p.setLastUpdate(Calendar.getInstance());
				p.setMemberId(imported.getOwnerId());
				p.setRaceItems("1000000000000000");
				p.setRaceRingNumber(imported.getRaceRingNumber());
				p.setSeries(false);
			}
		}).start();

		// The worker closes this dialog and disposes its shell on both the success and the failure
		// path.
		progress.open();
	}

	/**
	 * Runs on the UI thread inside syncExec. It shows the existing record and the imported one in
	 * a dialog parented to the active shell and returns the user's choice, or null.
	 */
	private RacingPigeon solveConflict(RacingPigeon origin, RacingPigeon confilict) {
		RacingPigeon result;
		Display display = Display.getDefault();
		SolveRacingPigeonDialog dial = new SolveRacingPigeonDialog(display.getActiveShell(), 65568);
		dial.setText(Messages.getString("MergeAssembingdialog_title"));
		dial.setConflictRacingPigeon(origin, confilict);
		RacingPigeon r2 = dial.open();
		result = r2;
		return result;
	}

	/**
	 * @param race
	 *            the race to set
	 */
	public void setRace(Race race) {
		this.targetRace = race;
	}

}
