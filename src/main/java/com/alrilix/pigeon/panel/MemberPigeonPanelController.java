/*
 * Controls the member pigeon panel. It loads and sorts a member's pigeons into the view and
 * connects the view's buttons, double click and drag-and-drop to inner handler classes. It also
 * binds chip-ring cards read by the card reader to the selected pigeon. Card events arrive through
 * propertyChange, which runs its checks and dialogs on the SWT display thread with syncExec and
 * does the database and card-writing work on the calling thread; the fields lastCard,
 * ignoreScanner, selectedPigeon and changeBindDecision carry results between the two. setView and
 * setMember must run before the handlers fire, because the handlers read both fields.
 */
package com.alrilix.pigeon.panel;

import com.alrilix.pigeon.Application;
import com.alrilix.pigeon.Config;
import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.DNDPool;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.control.PigeonInput;
import com.alrilix.pigeon.control.PigeonInputRO;
import com.alrilix.pigeon.device.cardreader.CardReaderViewer;
import com.alrilix.pigeon.device.cardreader.RFIDCard;
import com.alrilix.pigeon.device.pigeonclock.PigeonClockController;
import com.alrilix.pigeon.device.pigeonclock.PigeonClockPigeon;
import com.alrilix.pigeon.dialog.BindConflictDialog;
import com.alrilix.pigeon.dialog.PigeonDialog;
import com.alrilix.pigeon.dialog.SelectGroupPigeonDialog;
import com.alrilix.pigeon.entity.EntityFactory;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.Pigeon;
import com.alrilix.pigeon.entity.PigeonFeatherColor;
import com.alrilix.pigeon.entity.PigeonGender;
import com.alrilix.pigeon.entity.PigeonIris;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Registered as a PropertyChangeListener so that card-reader property changes reach
 * propertyChange. The fields below hold per-scan state that lives between the UI block and the
 * binding work.
 */
public class MemberPigeonPanelController implements PropertyChangeListener {

	private Logger log = Logger.getLogger(this.getClass().getName());

	/**
	 * Data service obtained once when the controller is built; several methods call
	 * ServiceFactory.getService() again instead of using this field.
	 */
	private IDataService service = ServiceFactory.getService();

	private MemberPigeonPanel view;
	private Member member;

	// share data between threads
	private volatile RFIDCard lastCard = null;
	/**
	 * Written inside the syncExec block of propertyChange and read right after it on the calling
	 * thread; true means the current scan is dropped. It starts true, so nothing is bound before a
	 * first accepted scan.
	 */
	private boolean ignoreScanner = true;
	/**
	 * The pigeon captured when a scan is accepted; the binding code and
	 * writeRaceRingNumberToChipRing read it after the UI block has returned.
	 */
	private Pigeon selectedPigeon = null;
	/**
	 * Answer of the replace-binding dialog, written on the display thread and read afterwards by
	 * propertyChange to decide whether the binding moves.
	 */
	private boolean changeBindDecision = false;

	/**
	 * Attaches the controller's listeners and handlers to the view. The auto add listener is
	 * attached only when the workspace device version is V16, so other versions get no auto add
	 * behaviour.
	 */
	public void setView(MemberPigeonPanel view) {
		this.view = view;
		this.view.setDragListener(new MemberPigeonDragSourceListener());
		this.view.setDropListener(new MemberPigeonDropTargetListener());
		this.view.setDeletePigeonHandler(new DeletePigeonHandler());
		this.view.setUnbindPigeonHandler(new UnbindPigeonHandler());
		this.view.setExportPigeonHandler(new ExportPigeonHandler());
		this.view.setAddPigeonListener(new AddPigeonListener());
		this.view.setPigeonItemDoubleClickListener(new PigeonItemDoubleClickListener());
		if(Context.getWorkspaceDeviceVersion().equals("V16")) {
			this.view.setAutoAddPigeonListener(new AutoAddPigeonListener());
		}
	}

	public void setMember(Member member) {
		this.member = member;
	}

	/**
	 * Reloads the member's pigeons from the service, sorts them with PigeonComparator and redraws
	 * the view. On a DataAccessException the view keeps its previous rows, and the error box is
	 * queued on the display thread with asyncExec.
	 */
	public void updateMemberPigeonTable() {
		try {
			List<Pigeon> pigoens = ServiceFactory.getService().getMemberPigeons(
					member.getId());

			Collections.sort(pigoens, new PigeonComparator());
			view.setData(pigoens);
			view.updateView();
		} catch (DataAccessException e) {
			view.getDisplay().asyncExec(new Runnable() {

				@Override
				public void run() {
					view.showErrorMessage(Messages
							.getString("error_message_failed_to_save_object"));
				}
			});
		}
	}

	/**
	 * Orders pigeons by ring number string. Under V16 a ring number whose first digit is above 2
	 * is compared only by its last three characters: 482100012007 compares as 007, while
	 * 202400012007 is compared whole. Rings built by createPigone start with 3000..9999, so under
	 * V16 they sort by their sequence part. The two fields are scratch values overwritten on every
	 * call.
	 */
	class PigeonComparator implements Comparator<Pigeon> {
		String ringNo1 = "";
		String ringNo2 = "";

		@Override
		public int compare(Pigeon o1, Pigeon o2) {
			// A null on either side counts as equal instead of throwing.
			if (o1 == null || o2 == null) {
				return 0;
			}

			ringNo1 = o1.getRingNumber();
			ringNo2 = o2.getRingNumber();
			if(Context.getWorkspaceDeviceVersion().equals("V16")) {
				// Under V16 every ring number must start with a digit and have at least three
				// characters; otherwise Integer.valueOf or substring throws.
				if(Integer.valueOf(ringNo1.substring(0, 1)).intValue() > 2) {
					ringNo1 = ringNo1.substring(ringNo1.length() - 3, ringNo1.length());
				}
				
				if(Integer.valueOf(ringNo2.substring(0, 1)).intValue() > 2) {
					ringNo2 = ringNo2.substring(ringNo2.length() - 3, ringNo2.length());
				}
			}
			return ringNo1.compareTo(ringNo2);
		}
	}

	/**
	 * Binds a scanned chip-ring card to the pigeon selected in the table. It acts only on
	 * current_card events from a CardReaderViewer in NORMAL mode while a MemberPanel is the active
	 * panel. It then decides on the display thread whether to accept the scan. Finally it binds a
	 * card nobody holds, resolves a conflict with another pigeon's binding, or reports that the
	 * card could not be written.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// only handle card reader events while the member panel is active
		if (!(evt.getSource() instanceof CardReaderViewer)
				|| Application.getMainPanel().getActivePanel() == null
				|| !(Application.getMainPanel().getActivePanel() instanceof MemberPanel)) {
			return;
		}

		if (!"current_card".equals(evt.getPropertyName())) {
			return;
		}

		final RFIDCard card = (RFIDCard) evt.getNewValue();
		final CardReaderViewer cardReaderViewer = (CardReaderViewer) evt
				.getSource();

		// only cards scanned in normal mode are handled
		if (!CardReaderViewer.ScannerMode.NORMAL.equals(cardReaderViewer.getWorkMode())) {
			return;
		}

		// syncExec blocks until this check is done, so ignoreScanner and selectedPigeon are set
		// before they are read below. A scan is refused when no row is selected, when the same
		// high tag as lastCard is read again, or when the selected pigeon is locked.
		Display.getDefault().syncExec(new Runnable() {

			@Override
			public void run() {
				if (!view.hasSelection()) {
					ignoreScanner = true;
				} else if (lastCard != null
						&& lastCard.getHighTag().equalsIgnoreCase(
								card.getHighTag())) {
					ignoreScanner = true;
				} else {
					// get selected pigeons
					Pigeon p = view.getSelectedPigeon();
					// An accepted scan stores the card in lastCard and starts clearLastCard, so
					// repeated reads of the same tag are ignored until the configured scanner
					// latency has passed.
					if (p.getLock() == null || "".equals(p.getLock())) {
						selectedPigeon = p;
						ignoreScanner = false;
						lastCard = card;
						clearLastCard();
					} else {
						ignoreScanner = true;
					}
				}
			}
		});

		// the scanned card was not accepted for the selected pigeon
		if (ignoreScanner) {
			return;
		}

		try {
			// check if the card is bound to other pigeon
			Pigeon existPigeon = service.getPigeonByRaceRingNumber(card
					.getElecRingNo());
			// Only a different pigeon counts as a conflict. If the card already belongs to the
			// selected pigeon, control goes to the plain binding branch, which writes the card
			// again.
			if (existPigeon != null
					&& !existPigeon.getId().equals(selectedPigeon.getId())) {
				// The card's current owner is locked, so the binding is never moved on this path.
				// The dialog is opened with setConfirmVisible(false), and its only effect can be
				// resetting the card.
				if (existPigeon.getLock() != null
						&& !"".equals(existPigeon.getLock())) {
					Display.getDefault().syncExec(new Runnable() {

						@Override
						public void run() {
							BindConflictDialog m = new BindConflictDialog(
									view.getShell(), SWT.APPLICATION_MODAL
											| SWT.DIALOG_TRIM);
							m.setConfirmVisible(false);
							m.setText(Messages
									.getString("MemberPigeonPanelController.title.rebind_confirm"));
							m.setMessage(String
									.format(Messages
											.getString("MemberPigeonPanelController.msg.can_not_rebind_pigeon_on_racing"),
											Util.formatRingNo(existPigeon
													.getRingNumber())));
							// open blocks until the dialog closes. Only a result of 255 leads to
							// any action; every other result leaves the card and both bindings
							// untouched.
							int result = m.open();
							// reset chipring of scanned pigeon chip
							if (result == 255) {
								card.setElecRingNo(card.getHighTag() + "0000");
								card.setExtraInfo("00000000");

								// The card keeps its high tag followed by four zeros and a zero
								// extra info string, and the write result is reported. The nested
								// syncExec calls run immediately because this code is already on
								// the display thread.
								if (cardReaderViewer.getWorker()
										.writeRingNumberToRFIDCard(card)) {
									Display.getDefault().syncExec(
											new Runnable() {

												@Override
												public void run() {
													Util.showInfomationBox(Messages
															.getString("MemberPigeonPancelController.msg.racering_reseted_sucessed"));
												}
											});

								} else {
									Display.getDefault().syncExec(
											new Runnable() {

												@Override
												public void run() {
													Util.showInfomationBox(Messages
															.getString("MemberPigeonPancelController.msg.racering_reseted_failed"));
												}
											});
								}
							}
						}
					});
				} else {
					// The card's current owner is not locked, so the user may move the binding to
					// the selected pigeon. OK sets changeBindDecision to true, CANCEL sets it to
					// false, and 255 resets the card the same way as the locked branch.
					Display.getDefault().syncExec(new Runnable() {

						@Override
						public void run() {
							BindConflictDialog m = new BindConflictDialog(
									view.getShell(), SWT.APPLICATION_MODAL
											| SWT.DIALOG_TRIM);
							m.setText(Messages
									.getString("MemberPigeonPanelController.title.rebind_confirm"));
							m.setMessage(String
									.format(Messages
											.getString("MemberPigeonPanelController.msg.confirm_bind_replace"),
											Util.formatRingNo(existPigeon
													.getRingNumber())));
							int select = m.open();
							if (SWT.OK == select) {
								changeBindDecision = true;
							} else if (SWT.CANCEL == select) {
								changeBindDecision = false;
							} else if (255 == select) {
								// reset chipring of scanned pigeon chip
								card.setElecRingNo(card.getHighTag() + "0000");
								card.setExtraInfo("00000000");

								if (cardReaderViewer.getWorker()
										.writeRingNumberToRFIDCard(card)) {
									Display.getDefault().syncExec(
											new Runnable() {

												@Override
												public void run() {
													Util.showInfomationBox(Messages
															.getString("MemberPigeonPancelController.msg.racering_reseted_sucessed"));
												}
											});

								} else {
									Display.getDefault().syncExec(
											new Runnable() {

												@Override
												public void run() {
													Util.showInfomationBox(Messages
															.getString("MemberPigeonPancelController.msg.racering_reseted_failed"));
												}
											});
								}

								// After a card reset the binding is never moved, whether or not
								// the card write succeeded.
								changeBindDecision = false;
							}
						}
					});

					// Read after syncExec has returned, so for OK, CANCEL and 255 it holds this
					// dialog's answer.
					if (!changeBindDecision) {
						return;
					}

					// back up race ring numbers for rollback
					String originRaceRingNoOfSelectedPigeon = selectedPigeon
							.getRaceRingNumber();
					String originRaceRingNoOfExsitingPigeon = existPigeon
							.getRaceRingNumber();

					// The card is written before any database change; when the write fails, both
					// pigeons keep their bindings and only an error box is shown.
					if (writeRaceRingNumberToChipRing(card, cardReaderViewer)) {
						// reset bind information of scanned pigeon
						selectedPigeon.setRaceRingNumber(card.getElecRingNo());
						existPigeon.setRaceRingNumber("");

						// On a save failure the in-memory race ring numbers are restored from the
						// backups and an error box is shown; the beep and the view refresh below
						// still run.
						try {
							service.savePigeon(selectedPigeon);
							service.savePigeon(existPigeon);
						} catch (Exception e) {
							log.severe(String
									.format("cannot save binding : %s <--> %s",
											selectedPigeon.getRingNumber(),
											selectedPigeon.getRaceRingNumber()));
							// role back
							selectedPigeon
									.setRaceRingNumber(originRaceRingNoOfSelectedPigeon);
							existPigeon
									.setRaceRingNumber(originRaceRingNoOfExsitingPigeon);
							Util.showErrorBox(
									Messages.getString("error_message_failed_to_save_object"),
									e);
						}

						// beep runs on the calling thread. The view refresh is queued with
						// asyncExec, so this method does not wait for it.
						cardReaderViewer.getWorker().beep();
						Display.getDefault().asyncExec(new Runnable() {

							@Override
							public void run() {
								view.updatePigeon(selectedPigeon);
								view.updatePigeon(existPigeon);
								// select next free pigeon
								view.selectNextFreePigeonLine();
							}
						});

					} else {
						Display disp = view.getDisplay();
						disp.syncExec(new Runnable() {

							@Override
							public void run() {
								MessageBox m = new MessageBox(
										view.getShell(), SWT.ICON_ERROR
												| SWT.OK | SWT.APPLICATION_MODAL);
								m.setMessage(Messages
										.getString("MemberPigeonPanelController.error_message_cannot_write_chipring"));
								m.open();
							}
						});
					}
				}
			} else {
				// No other pigeon holds the card, or the selected pigeon already does, so only the
				// selected pigeon's race ring number is backed up and changed.
				String originRaceRingNoOfSelectedPigeon = selectedPigeon
						.getRaceRingNumber();

				if (writeRaceRingNumberToChipRing(card, cardReaderViewer)) {
					// reset bind information of scanned pigeon
					try {
						String cardNo = card.getElecRingNo();
						// The stored race ring number keeps at most the first 12 characters of the
						// card value; a 16-character value is cut to its first 12, and a shorter
						// one is stored whole.
						if(cardNo.length() > 12) {
							cardNo = cardNo.substring(0, 12);
						}
						selectedPigeon.setRaceRingNumber(cardNo);
						service.savePigeon(selectedPigeon);
					} catch (DataAccessException e) {
						log.severe(String.format(
								"cannot save binding : %s <--> %s",
								selectedPigeon.getRingNumber(),
								selectedPigeon.getRaceRingNumber()));
						// role back
						selectedPigeon
								.setRaceRingNumber(originRaceRingNoOfSelectedPigeon);
						Util.showErrorBox(
								Messages.getString("error_message_failed_to_save_object"),
								e);
					}

					cardReaderViewer.getWorker().beep();

					Display.getDefault().asyncExec(new Runnable() {

						@Override
						public void run() {
							view.updatePigeon(selectedPigeon);
							// select next free pigeon
							view.selectNextFreePigeonLine();
						}
					});

				} else {
					Display disp = view.getDisplay();
					disp.syncExec(new Runnable() {

						@Override
						public void run() {
							MessageBox m = new MessageBox(view.getShell(),
									SWT.ICON_ERROR | SWT.OK | SWT.APPLICATION_MODAL);
							m.setMessage(Messages
									.getString("MemberPigeonPanelController.error_message_cannot_write_chipring"));
							m.open();
						}
					});
				}
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
			Util.showErrorBox(
					Messages.getString("error_message_failed_to_read_database"),
					e);
		}
	}

	/**
	 * Returns whether the card now carries a value to bind. For V11 and V13, a card whose first 8
	 * elecRingNo characters equal its high tag is accepted unchanged; otherwise it is rewritten as
	 * high tag plus four zeros. Any other version writes the selected pigeon's ring number,
	 * converted by Util.covertRingNumberToRaceringNumber, so selectedPigeon must already be set.
	 * The card object is changed even when the write fails.
	 */
	private boolean writeRaceRingNumberToChipRing(RFIDCard card,
			CardReaderViewer cardReaderViewer) {
		String deviceVersionOfClub = Context.getWorkspaceDeviceVersion();

		if ("V11".equalsIgnoreCase(deviceVersionOfClub)
				|| "V13".equalsIgnoreCase(deviceVersionOfClub)) {
			// elecRingNo must hold at least 8 characters, or substring throws.
			if (!card.getHighTag().equals(
					card.getElecRingNo().substring(0, 8))) {
				card.setElecRingNo(card.getHighTag() + "0000");
				card.setExtraInfo("00000000");
				if (!cardReaderViewer.getWorker().writeRingNumberToRFIDCard(
						card)) {
					return false;
				}
			} else {
				return true;
			}
		} else {
			card.setElecRingNo(Util.covertRingNumberToRaceringNumber(selectedPigeon
					.getRingNumber()));
			card.setExtraInfo("00000000");
			if (!cardReaderViewer.getWorker().writeRingNumberToRFIDCard(card)) {
				return false;
			} else {
				return true;
			}
		}
		// Reached only after a successful V11 or V13 rewrite.
		return true;
	}

	/**
	 * Starts a thread that sleeps for the configured scanner latency and then sets lastCard to
	 * null. lastCard is volatile, so the display thread sees the reset on its next check. An
	 * interrupt leaves lastCard set until a later scan replaces it.
	 */
	private void clearLastCard() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(Config.getInstance().getScannerLatency());
					lastCard = null;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Clears the race ring number of every checked, unlocked pigeon in the table given by setTable
	 * and saves each one. Checked locked pigeons are skipped, and only the first of them is
	 * reported. setTable must be called before the first click, and the table is reloaded
	 * afterwards in every case.
	 */
	final class UnbindPigeonHandler extends SelectionAdapter {
		Pigeon pigeon;
		private Table table;

		@Override
		public void widgetSelected(SelectionEvent event) {
			Table source = table;
			boolean hasShowed = false;
			for (TableItem item : source.getItems()) {
				if (item.getChecked()) {

					Pigeon p = (Pigeon) item.getData();
					if (p != null) {
						if (p.getLock() == null || "".equals(p.getLock())) {
							try {
								p.setRaceRingNumber("");
								service.savePigeon(p);
							} catch (DataAccessException e) {
								e.printStackTrace();
								Util.showErrorBox(
										Messages.getString("error_message_failed_to_save_object"),
										e);
							}
						} else {
							// just display one error message
							if (!hasShowed) {
								MessageBox m = new MessageBox(
										event.display.getActiveShell(),
										SWT.ICON_INFORMATION | SWT.OK | SWT.APPLICATION_MODAL);
								m.setMessage(String
										.format(Messages
												.getString("MemberPigeonPanelController.msg.can_not_unbind_locked_pigeon"),
												p.getRingNumber(), p.getLock()));
								m.open();
								hasShowed = true;
							}
						}
					}
				}
			}
			// The reload replaces all rows with pigeons freshly read from the service, so the
			// table shows what was actually stored.
			updateMemberPigeonTable();
		}

		public void setTable(Table table) {
			this.table = table;
		}
	}

	/**
	 * Removes checked pigeons that are neither locked nor part of a series, disposing each row
	 * right after its removal succeeds. Locked or series pigeons are kept, and only the first of
	 * them is reported in a message box.
	 */
	final class DeletePigeonHandler extends SelectionAdapter {
		private Table table;

		@Override
		public void widgetSelected(SelectionEvent event) {
			Table source = table;
			boolean hasShowed = false;
			for (TableItem item : source.getItems()) {
				if (item.getChecked()) {
					Pigeon p = (Pigeon) item.getData();
					if (p != null) {
						if ((p.getLock() == null || "".equals(p.getLock())) && !p.getSeries()) {
							try {
								service.removePigeon((Pigeon) item.getData());
								// getItems returned its array before the loop, so disposing the
								// current row does not disturb the iteration.
								item.dispose();
							} catch (DataAccessException e) {
								e.printStackTrace();
								Util.showErrorBox(
										Messages.getString("error_message_failed_to_save_object"),
										e);
							}
						} else {
							// just display one error message
							if (!hasShowed) {
								MessageBox m = new MessageBox(
										event.display.getActiveShell(),
										SWT.ICON_INFORMATION | SWT.OK | SWT.APPLICATION_MODAL);
								m.setMessage(String
										.format(Messages
												.getString("MemberPigeonPanelController.msg.can_not_delte_locked_pigoen"),
												p.getRingNumber(), p.getLock()));
								m.open();
								hasShowed = true;
							}
						}
					}
				}
			}
			updateMemberPigeonTable();
		}

		public void setTable(Table table) {
			this.table = table;
		}
	}

	/**
	 * handler of export list of pigeons
	 * 
	 */
	final class ExportPigeonHandler extends SelectionAdapter {
		private Table table;

		/**
		 * Sends checked pigeons that have a race ring number to the pigeon clock controller;
		 * checked pigeons without one are skipped without a message. Nothing happens when no table
		 * is set, and an error box is shown when the clock controller has no member. For a member
		 * of a shared loft, SelectGroupPigeonDialog chooses the final list from the member's
		 * pigeons and the bound pigeons of the other loft members.
		 */
		@Override
		public void widgetSelected(SelectionEvent e) {

			PigeonClockController pigeonClockController = Application
					.getPigeonClockController();

			if (table == null) {
				return;
			}

			if (pigeonClockController.getMember() == null) {
				MessageBox m = new MessageBox(e.display.getActiveShell(),
						SWT.ICON_ERROR | SWT.OK | SWT.APPLICATION_MODAL);
				m.setMessage(Messages
						.getString("MemberPigeonPanelController.msg.member_unregistered"));
				m.open();
				return;
			}

			List<Pigeon> groupPigeons = new ArrayList<Pigeon>();

			// if current member in shared list, then select from group pigeons
			List<Pigeon> memberPigeons = new ArrayList<Pigeon>();

			for (TableItem item : table.getItems()) {
				if (item.getChecked()) {

					Pigeon p = (Pigeon) item.getData();
					if (p.getRaceRingNumber() != null
							&& !"".equals(p.getRaceRingNumber())) {
						memberPigeons.add(p);
					}

				}
			}
			// get all member of loft share and pigeons
			if (member.getShared()) {
				// This lookup sits outside the try below, so only the per-member pigeon reads are
				// caught there.
				List<Member> groupMembers = service.getLoftShareMembers(member
						.getLoftName());
				if (groupMembers.size() > 0) {
					try {
						List<Pigeon> allPigeons = new ArrayList<Pigeon>();
						// groupPigeons starts with the member's own checked pigeons, and the loop
						// adds the bound pigeons of every other loft member. The current member is
						// skipped so that its pigeons are not added twice.
						groupPigeons.addAll(memberPigeons);
						for (Member m : groupMembers) {
							if (m.getId().equals(member.getId())) {
								continue;
							}
							allPigeons = service.getMemberPigeons(m.getId());
							for (Pigeon bindPigeon : allPigeons) {
								if (bindPigeon.getRaceRingNumber() != null
										&& !"".equals(bindPigeon
												.getRaceRingNumber())) {
									groupPigeons.add(bindPigeon);
								}
							}
						}
						// A temporary shell parents the dialog and is disposed once open returns.
						Shell shell = new Shell(Display.getDefault());
						SelectGroupPigeonDialog dial = new SelectGroupPigeonDialog(
								shell, SWT.DIALOG_TRIM);
						dial.setPigeonGroups(memberPigeons, groupPigeons);
						dial.setMember(member);
						// The dialog's return value replaces the member's selection; a null or
						// empty result sends nothing to the clock controller.
						memberPigeons = dial.open();
						shell.dispose();
					} catch (DataAccessException ex) {
						MessageBox box = new MessageBox(Display.getDefault()
								.getActiveShell(), SWT.ICON_ERROR | SWT.OK);
						box.setMessage(String.format(Messages
								.getString("MemberPigeonPanelController.error_msg_cannot_read_pigeon")));
						box.open();
						Logger.getLogger(this.getClass().getName()).severe(
								ex.getMessage());
					}
				}
			}

			if (memberPigeons != null && memberPigeons.size() > 0) {
				pigeonClockController
						.addOrUpdatePigeonClockPigeons(memberPigeons);
			}
		}

		public void setTable(Table table) {
			this.table = table;
		}
	}

	/**
	 * Dragging starts only when at least one row is checked. The transferred text is just the
	 * marker pigeon.card.bind, and the checked pigeons themselves are handed over through DNDPool.
	 */
	class MemberPigeonDragSourceListener extends DragSourceAdapter {

		StringBuilder sb = new StringBuilder();

		@Override
		public void dragStart(DragSourceEvent event) {
			// event.widget is SWT.DragSource
			DragSource widget = (DragSource) event.widget;
			org.eclipse.swt.widgets.Table table = (Table) widget.getControl();

			boolean hasData = false;

			TableItem[] items = table.getItems();

			for (TableItem item : items) {
				if (item.getChecked()) {
					hasData = true;
				}
			}
			event.doit = hasData;
		}

		@Override
		public void dragFinished(DragSourceEvent event) {
			// A finished copy drains the pool, reloads the table and moves the selection with
			// selectNextFreePigeonLine; other drop results change nothing.
			if (event.detail == DND.DROP_COPY) {
				// clear the dragged pigeons
				DNDPool.drain();

				updateMemberPigeonTable();

				view.selectNextFreePigeonLine();
			}
		}

		@Override
		public void dragSetData(DragSourceEvent event) {

			event.data = "pigeon.card.bind";

			TableItem[] items = ((Table) ((DragSource) event.widget)
					.getControl()).getItems();
			// The pool is drained first, so a repeated dragSetData call does not add the same
			// pigeons twice.
			DNDPool.drain();
			for (TableItem item : items) {
				if (item.getChecked()) {
					DNDPool.addObject(item.getData());
				}
			}
		}

	}

	/**
	 * Accepts pigeon clock pigeons only while the pigeon clock controller's member is the member
	 * shown here. The drop text must be pigeon.clock.pigeons, and the PigeonClockPigeon objects
	 * are taken from DNDPool.
	 */
	class MemberPigeonDropTargetListener extends DropTargetAdapter {

		@Override
		public void dragEnter(DropTargetEvent event) {
			// allow data to be copied
			event.detail = DND.DROP_COPY;
		}

		@Override
		public void dragOver(DropTargetEvent event) {
			Member m = Application.getPigeonClockController().getMember();
			if (m != null && m.getId().equals(member.getId())) {
				event.feedback = DND.FEEDBACK_INSERT_AFTER | DND.FEEDBACK_SCROLL;
			} else {
				event.feedback = DND.FEEDBACK_NONE;
				event.detail = DND.DROP_NONE;
			}
		}

		/**
		 * Each pooled pigeon becomes a PigeonData for a fresh BindProcessor, so no state carries
		 * over between pigeons. count holds the successes and result collects one refusal message
		 * per ring. After the table is reloaded, a single box shows the count followed by one line
		 * per refused ring.
		 */
		@Override
		public void drop(DropTargetEvent event) {
			if (TextTransfer.getInstance().isSupportedType(
					event.currentDataType)
					&& "pigeon.clock.pigeons".equals((String) event.data)) {
				int count = 0;
				Map<String, String> result = new HashMap<String, String>();
				for (Object obj : DNDPool.getObjects()) {
					PigeonClockPigeon p = (PigeonClockPigeon) obj;
					BindProcessor processor = new BindProcessor();
					BindProcessor.PigeonData tpigeon = processor.new PigeonData();
					tpigeon.ringNumber = p.getRingNo();
					tpigeon.ownerId = member.getId();
					tpigeon.gender = p.getGender();
					tpigeon.color = p.getColor();
					tpigeon.iris = p.getIris();
					tpigeon.raceItems = p.getRaceItems();
					// Only the first 12 characters of the clock's race ring number are used, the
					// same limit propertyChange applies, so that value must be at least 12
					// characters long.
					tpigeon.raceRingNumber = p.getRaceRingNo().substring(0, 12);

					if (processor.importBind(tpigeon, result)) {
						count++;
					}

				}
				updateMemberPigeonTable();
				// show import result
				MessageBox m = new MessageBox(event.display.getActiveShell(),
						SWT.ICON_INFORMATION | SWT.OK | SWT.APPLICATION_MODAL);
				StringBuffer sb = new StringBuffer();
				sb.append(String.format(Messages
						.getString("PigeonClockController.msg.import_sucess"),
						count)).append("\n");
				for (String ringNo : result.keySet()) {
					sb.append(ringNo).append("    ").append(result.get(ringNo))
							.append("\n");
				}
				m.setMessage(sb.toString());
				m.open();
			}
		}
	}

	/**
	 * Opens PigeonDialog for the selected row. On OK the pigeon is saved and its row refreshed,
	 * and a change of the series flag removes or adds the pigeon's series game score. The flag is
	 * read before the dialog opens and read again afterwards on the same object; for example, true
	 * before and false after removes the score.
	 */
	class PigeonItemDoubleClickListener implements Listener {

		@Override
		public void handleEvent(Event event) {
			Table table = (Table) event.widget;
			TableItem[] items = table.getItems();
			int index = table.getSelectionIndex();
			// -1 means no row is selected, so nothing opens.
			if (index == -1) {
				return;
			}

			Pigeon pigeon = (Pigeon) items[index].getData();
			PigeonDialog dial = new PigeonDialog(view.getShell(), SWT.APPLICATION_MODAL
					| SWT.CLOSE);

			boolean before = pigeon.getSeries();
			
			dial.setMemberPigeon(member, pigeon);
			int selection = dial.open();
			if (SWT.OK == selection) {
				try {
					ServiceFactory.getService().savePigeon(pigeon);
					view.updatePigeon(pigeon);
					
					boolean after = pigeon.getSeries();
					if(before != after) {
						if(before) {
							service.removePigeionSeriesGameScore(pigeon);
						} else {
							service.addPigeonSeriesGameScore(pigeon);
						}
					}
				} catch (DataAccessException e) {
					log.severe(e.getMessage());
					Util.showErrorBox(
							Messages.getString("error_message_failed_to_save_object"),
							e);
				}
			}
		}
	}

	/**
	 * Creates pigeons with generated ring numbers. The button's plain data holds the next sequence
	 * number, and its keyed data holds mode, batch_size and min_seq. Single mode adds one pigeon,
	 * and batch mode adds up to batch_size pigeons without going past sequence 999.
	 */
	public class AutoAddPigeonListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent e) {
			Composite control = ((Button) e.getSource()).getParent();
			if (control instanceof PigeonInput) {
				Button button = (Button) e.getSource();
				int nextSeq;
				if ("batch".equals(button.getData("mode"))) {
					int batchSize = (Integer) button.getData("batch_size");
					// The stored sequence is raised to min_seq when it is below it; for example,
					// data 5 with min_seq 20 starts at 20.
					nextSeq = Math.max((Integer) button.getData(), (Integer) button.getData("min_seq"));
					// Caps the batch so it does not pass sequence 999. Example: nextSeq 995,
					// batchSize 10 gives 1000 - 995 = 5.
					batchSize = (nextSeq + batchSize) > 1000 ? 1000 - nextSeq : batchSize;
					if(batchSize > 0) {
						for (int i = 0; i < batchSize; i++) {
							// Each pass reads the button data again, because createPigone stores
							// the next sequence there after every pigeon. Starting at 12 with a
							// batch of 3 creates 12, 13 and 14 and leaves 15 on the button.
							nextSeq = Math.max((Integer) button.getData(), (Integer) button.getData("min_seq"));
							createPigone(nextSeq, control, button);
						}
					}
				} else if ("single".equals(button.getData("mode"))) {
					nextSeq = (Integer) button.getData();
					createPigone(nextSeq, control, button);
				}
				
			}
			super.widgetSelected(e);
		}

		/**
		 * Builds a 12-digit ring number from a random four-digit prefix, the member number padded
		 * to five digits and the sequence padded to three. For example, prefix 4821, member 12 and
		 * sequence 7 give 482100012007. member.getNumber() must parse as an integer, and color,
		 * gender and iris come from each combo's data keyed by its shown text.
		 */
		private void createPigone(int nextSeq, Composite control, Button button) {
			PigeonInput input = (PigeonInput) control;

			StringBuffer ringNoBuf = new StringBuffer();
			NumberFormat nf5digit = new DecimalFormat("00000");
			NumberFormat nf3digit = new DecimalFormat("000");
			int memberNo = Integer.valueOf(member.getNumber());
			ringNoBuf.append(create4digitRand()).append(nf5digit.format(memberNo))
					.append(nf3digit.format(nextSeq));

			Pigeon newPigeon = (Pigeon) EntityFactory
					.getNewObject(Pigeon.class);
			newPigeon.setMemberId(member.getId());
			newPigeon.setRingNumber(ringNoBuf.toString());
			newPigeon.setColor((PigeonFeatherColor) input
					.getColor_combo().getData(
							input.getColor_combo()
									.getText()));
			newPigeon.setGender((PigeonGender) input
					.getGender_combo().getData(
							input.getGender_combo()
									.getText()));
			newPigeon.setIris((PigeonIris) input
					.getIris_combo().getData(
							input.getIris_combo()
									.getText()));
			newPigeon.setRaceItems("1000000000000000");
			

			try {
				Pigeon p = service
						.getPigeonByRingNumber(newPigeon
								.getRingNumber());

				// A ring whose owner record no longer exists is taken over by reusing the pigeon id.
				if (p == null || ServiceFactory.getService().getMember(p.getMemberId()) == null) {
					try {
						if (p != null)
							newPigeon.setId(p.getId());
						log.log(Level.INFO,"Add pigeon {0} for {1}",new Object[]{
							newPigeon, member });
						service.savePigeon(newPigeon);

						// The view receives the pigeon only after the save has succeeded.
						view.addNewPigeon(newPigeon);
					} catch (DataAccessException e1) {
						MessageBox mbox = new MessageBox(view.getShell(),
								SWT.ICON_ERROR | SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
						e1.printStackTrace();
						mbox.setMessage(Messages
								.getString("error_message_failed_to_save_object"));
						mbox.open();
					}
				} else {
					// Reached only when the stored pigeon's owner was found by the check above, so
					// owner is not null here.
					Member owner = ServiceFactory.getService().getMember(
							p.getMemberId());
					Context.showMessageBox(String
									.format(Messages
											.getString("MemberPigeonPanelController.msg.ring_owner_conflict"),
											newPigeon.getRingNumber(),
											owner.getName(),
											owner.getNumber()));
				}
			} catch (DataAccessException e1) {
				Util.showErrorBox(
						Messages.getString("MemberPigeonPanelController.msg.read_ring_error"),
						e1);
			}

			// disable the button once the last sequence number has been used
			if ((++nextSeq) > 999) {
				button.setEnabled(false);
			} else {
				// The button advances even when the ring was refused or the save failed, so each
				// attempt uses up one sequence number; at 999 it is disabled instead.
				button.setData(nextSeq);
				button.setEnabled(true);
			}
		}
		/**
		 * Returns a number in 3000..9999. nextInt(9999) gives 0..9998, modulo 7000 gives 0..6999,
		 * and adding 3000 shifts the value into range; for example, 8500 becomes 1500 and then
		 * 4500. A new Random is created on every call.
		 */
		private String create4digitRand() {
			int max=9999;
		    int min=3000;
		    Random random = new Random();

		    int s = random.nextInt(max)%(max-min+1) + min;
			return s+"";
		}
	}

	/**
	 * Adds one pigeon from the typed ring fields. For PigeonInput the ring number is the year,
	 * area and number texts joined; for PigeonInputRO the area text is first mapped to a two-digit
	 * code. A ring held by an existing member is refused with a message, while one whose owner is
	 * no longer found is taken over by reusing its id. The form is reset only after a successful
	 * save.
	 */
	public class AddPigeonListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent e) {
			Composite control = ((Button) e.getSource()).getParent();
			if (control instanceof PigeonInput) {
				PigeonInput input = (PigeonInput) control;
				Pigeon newPigeon = (Pigeon) EntityFactory
						.getNewObject(Pigeon.class);
				newPigeon.setMemberId(member.getId());
				newPigeon.setRingNumber(input
						.getRingno_year().getText().trim()
						+ input.getRingno_area().getText()
								.trim()
						+ input.getRingno_num().getText()
								.trim());
				newPigeon.setColor((PigeonFeatherColor) input
						.getColor_combo().getData(
								input.getColor_combo()
										.getText()));
				newPigeon.setGender((PigeonGender) input
						.getGender_combo().getData(
								input.getGender_combo()
										.getText()));
				newPigeon.setIris((PigeonIris) input
						.getIris_combo().getData(
								input.getIris_combo()
										.getText()));
				newPigeon.setRaceItems("1000000000000000");

				try {
					Pigeon p = service
							.getPigeonByRingNumber(newPigeon
									.getRingNumber());

					if (p == null) {
						try {
							log.log(Level.INFO,"Add pigeon {0} for {1}",new Object[]{
								newPigeon, member });
							service.savePigeon(newPigeon);

							view.addNewPigeon(newPigeon);
							input.reset2DefaultValue();
						} catch (DataAccessException e1) {
							MessageBox mbox = new MessageBox(view.getShell(),
									SWT.ICON_ERROR | SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
							e1.printStackTrace();
							mbox.setMessage(Messages
									.getString("error_message_failed_to_save_object"));
							mbox.open();
						}
					} else {
						Member owner = ServiceFactory.getService().getMember(
								p.getMemberId());
						// No member is found for the stored pigeon's owner id, so the ring is
						// reused under the stored pigeon's id and saved for the current member.
						if (owner == null) {
							try {
								newPigeon.setId(p.getId());
								log.log(Level.INFO,"Add pigeon {0} for {1}",new Object[]{
									newPigeon, member });
								service.savePigeon(newPigeon);

								view.addNewPigeon(newPigeon);
								input.reset2DefaultValue();
							} catch (DataAccessException e1) {
								MessageBox mbox = new MessageBox(
										view.getShell(), SWT.ICON_ERROR
												| SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
								e1.printStackTrace();
								mbox.setMessage(Messages
										.getString("error_message_failed_to_save_object"));
								mbox.open();
							}
						} else {
							Context.showMessageBox(String
									.format(Messages
											.getString("MemberPigeonPanelController.msg.ring_owner_conflict"),
											newPigeon.getRingNumber(),
											owner.getName(),
											owner.getNumber()));
						}
					}
				} catch (DataAccessException e1) {
					Util.showErrorBox(
							Messages.getString("MemberPigeonPanelController.msg.read_ring_error"),
							e1);
				}
				
			} else if (control instanceof PigeonInputRO) {
				PigeonInputRO input = (PigeonInputRO) control;
				Pigeon newPigeon = (Pigeon) EntityFactory
						.getNewObject(Pigeon.class);
				newPigeon.setMemberId(member.getId());
				String area = "";
				// Unknown area text becomes 00. For example, year 24, area FRSC and number 123
				// give ring number 2401123.
				if("FRSC".equals(input.getRingno_area().getText().trim())) {
					area = "01";
				} else if("UCPR".equals(input.getRingno_area().getText().trim())) {
					area = "02";
				} else if("FCPR".equals(input.getRingno_area().getText().trim())) {
					area = "03";
				} else {
					area = "00";
				}
				newPigeon.setRingNumber(input
						.getRingno_year().getText().trim()
						+ area
						+ input.getRingno_num().getText()
								.trim());
				newPigeon.setColor((PigeonFeatherColor) input
						.getColor_combo().getData(
								input.getColor_combo()
										.getText()));
				newPigeon.setGender((PigeonGender) input
						.getGender_combo().getData(
								input.getGender_combo()
										.getText()));
				newPigeon.setIris((PigeonIris) input
						.getIris_combo().getData(
								input.getIris_combo()
										.getText()));
				newPigeon.setRaceItems("1000000000000000");

				try {
					Pigeon p = service
							.getPigeonByRingNumber(newPigeon
									.getRingNumber());

					// A ring whose owner record no longer exists is taken over by reusing the pigeon id.
					if (p == null || ServiceFactory.getService().getMember(p.getMemberId()) == null) {
						try {
							if (p != null)
								newPigeon.setId(p.getId());
							service.savePigeon(newPigeon);

							view.addNewPigeon(newPigeon);
							input.reset2DefaultValue();
						} catch (DataAccessException e1) {
							MessageBox mbox = new MessageBox(view.getShell(),
									SWT.ICON_ERROR | SWT.DIALOG_TRIM);
							e1.printStackTrace();
							mbox.setMessage(Messages
									.getString("error_message_failed_to_save_object"));
							mbox.open();
						}
					} else {
						Member owner = ServiceFactory.getService().getMember(
								p.getMemberId());
						Context.showMessageBox(String
										.format(Messages
												.getString("MemberPigeonPanelController.msg.ring_owner_conflict"),
												newPigeon.getRingNumber(),
												owner.getName(),
												owner.getNumber()));
					}
				} catch (DataAccessException e1) {
					Util.showErrorBox(
							Messages.getString("MemberPigeonPanelController.msg.read_ring_error"),
							e1);
				}
				
			}
		}
	}

	/**
	 * Imports one pigeon-clock pigeon at a time. It first settles the ring number and then the
	 * race ring number, and it saves only when both steps pass. Each refusal is written to the
	 * caller's result map, keyed by ring number.
	 */
	public class BindProcessor {

		// answer remembered by ImportBindConflictResolveDialog ("apply to all conflicts")
		private int defaultSelection;

		public void setDefaultSelection(int defaultSelection) {
			this.defaultSelection = defaultSelection;
		}

		/**
		 * Plain carrier filled by the drop handler; raceRingNumber arrives already cut to 12
		 * characters.
		 */
		public class PigeonData {
			public String ringNumber;
			public String ownerId;
			public PigeonGender gender;
			public PigeonFeatherColor color;
			public PigeonIris iris;
			public String raceItems;
			public String raceRingNumber;
		}

		/**
		 * Returns true only for OK; any other way of closing the box counts as a refusal.
		 */
		private boolean showConfirmBox(String msg) {
			MessageBox m = new MessageBox(view.getShell(), SWT.ICON_QUESTION
					| SWT.OK | SWT.CANCEL | SWT.APPLICATION_MODAL);
			m.setMessage(msg);
			int select = m.open();
			if (SWT.OK == select) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Returns true when the pigeon, and any pigeon that lost the race ring to it, were saved;
		 * null input returns false. A failed read in the first step is only printed, so the import
		 * ends with false and no result entry.
		 */
		public boolean importBind(PigeonData tp, Map<String, String> result) {
			if (tp == null) {
				return false;
			}

			// check if the ring number already exists
			boolean nextStep = false;
			Pigeon newPigeon = null;
			try {
				Pigeon existedPigeon = service
						.getPigeonByRingNumber(tp.ringNumber);
				if (existedPigeon == null) {
					// create new pigeon
					newPigeon = (Pigeon) EntityFactory
							.getNewObject(Pigeon.class);
					newPigeon.setMemberId(tp.ownerId);
					newPigeon.setRingNumber(tp.ringNumber);
					newPigeon.setColor(tp.color);
					newPigeon.setGender(tp.gender);
					newPigeon.setIris(tp.iris);
					newPigeon.setRaceItems(tp.raceItems);
					nextStep = true;
				} else if (existedPigeon.getLock() != null
						&& !"".equals(existedPigeon.getLock())) {
					// locked pigeon can NOT be bind again
					result.put(
							tp.ringNumber,
							String.format(
									Messages.getString("MemberPigeonPanelController.msg.pigeon_locked_by_race"),
									tp.ringNumber, existedPigeon.getLock()));
					nextStep = false;
				} else {
					// pigeon is belong other members, confirm with user
					if (!existedPigeon.getMemberId().equals(tp.ownerId)) {
						// Both owners must exist, because their names and numbers are read
						// directly for the confirmation text.
						Member originOwner = service.getMember(existedPigeon
								.getMemberId());
						Member targetOwner = service.getMember(tp.ownerId);
						if (showConfirmBox(String
								.format(Messages
										.getString("MemberPigeonPanelController.msg.pigeon_owner_conflict"),
										originOwner.getName()
												+ "("
												+ originOwner.getNumber() + ")",
										targetOwner.getName()
												+ "("
												+ targetOwner.getNumber() + ")"))) {
							// re-use original pigeon, and modify owner,
							// color,iris,gender and items
							newPigeon = existedPigeon;
							newPigeon.setMemberId(tp.ownerId);
							newPigeon.setColor(tp.color);
							newPigeon.setGender(tp.gender);
							newPigeon.setIris(tp.iris);
							newPigeon.setRaceItems(tp.raceItems);
							nextStep = true;
						} else {
							result.put(
									tp.ringNumber,
									String.format(
											Messages.getString("MemberPigeonPanelController.msg.pigeon_conflict_with_member"),
											tp.ringNumber,
											targetOwner.getName()
													+ "("
													+ targetOwner.getNumber()
													+ ")"));
							nextStep = false;
						}
					} else {
						// re-use original pigeon, and modify
						// color,iris,gender and items
						newPigeon = existedPigeon;
						newPigeon.setColor(tp.color);
						newPigeon.setGender(tp.gender);
						newPigeon.setIris(tp.iris);
						newPigeon.setRaceItems(tp.raceItems);
						nextStep = true;
					}
				}
			} catch (DataAccessException e1) {
				e1.printStackTrace();
			}

			if (!nextStep) {
				return false;
			}

			// Reset so that the race ring step has to set it again before anything is saved.
			nextStep = false;

			// check if the race ring number is bound to another pigeon
			Pigeon existPigeon = null;
			try {
				existPigeon = service
						.getPigeonByRaceRingNumber(tp.raceRingNumber);
				if (existPigeon == null) {
					newPigeon.setRaceRingNumber(tp.raceRingNumber);
					nextStep = true;
				} else if (existPigeon.getLock() != null
						&& !"".equals(existPigeon.getLock())) {
					// locked race ring numbers, can NOT be bind again
					result.put(
							tp.ringNumber,
							String.format(
									Messages.getString("MemberPigeonPanelController.msg.race_ring_of_pigeon_locked_by_race"),
									tp.ringNumber, existPigeon.getLock()));
					nextStep = false;
				} else {
					// The race ring is already bound to this same pigeon. existPigeon is set to
					// null so that only newPigeon is saved and no other binding is cleared.
					if (existPigeon.getId().equals(newPigeon.getId())) {
						existPigeon = null;
						newPigeon.setRaceRingNumber(tp.raceRingNumber);
						nextStep = true;
					} else {
						Member originOwner = service.getMember(existPigeon
								.getMemberId());
						if (showConfirmBox(String
								.format(Messages
										.getString("MemberPigeonPanelController.msg.card_bind_conflict"),
										tp.ringNumber,
										originOwner.getName()
												+ "("
												+ originOwner.getNumber() + ")",
										existPigeon.getRingNumber()))) {
							// change bind to new ring number
							existPigeon.setRaceRingNumber("");
							newPigeon.setRaceRingNumber(tp.raceRingNumber);
							nextStep = true;
						} else {
							result.put(
									tp.ringNumber,
									String.format(
											Messages.getString("MemberPigeonPanelController.msg.bind_conflict"),
											tp.ringNumber,
											originOwner.getName()
													+ "("
													+ originOwner.getNumber()
													+ ")",
											existPigeon.getRingNumber()));
							nextStep = false;
						}
					}
				}
			} catch (DataAccessException e1) {
				e1.printStackTrace();
				Util.showErrorBox(
						Messages.getString("error_message_failed_to_read_database"),
						e1);
			}

			if (!nextStep) {
				return false;
			}

			// newPigeon is saved first, then the pigeon whose race ring was cleared. A failure in
			// either save returns false.
			try {
				if (newPigeon != null) {
					service.savePigeon(newPigeon);
				}
				if (existPigeon != null) {
					service.savePigeon(existPigeon);
				}
				return true;
			} catch (DataAccessException e) {
				e.printStackTrace();
				return false;
			}
		}

	}
}
