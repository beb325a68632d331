/*
 * Shows a dialog that checks a scanned RFID chip ring against the stored data of one pigeon and
 * shows a result for each field. setScore and setCollection must be called before open:
 * createContents reads the score's ring number, and the listener reads both objects. open
 * registers a ScannerListener with the card reader's scanner task, and the shell's dispose
 * listener removes it again. Each scan compares the card's tag, chip number and extra info with
 * the pigeon's race ring id, the score's chip ring number and the race code. The labels are then
 * updated on the UI thread. Once a result has been shown, the finished flag makes later scans
 * return immediately.
 */
package com.alrilix.pigeon.dialog;

import com.alrilix.pigeon.Application;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.device.cardreader.CardReaderViewer;
import com.alrilix.pigeon.device.cardreader.RFIDCard;
import com.alrilix.pigeon.device.cardreader.ScannerTask;
import com.alrilix.pigeon.entity.RacingPigeon;
import com.alrilix.pigeon.entity.Score;
import com.alrilix.pigeon.util.Util;

import java.util.Observable;
import java.util.Observer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

public class VerifyChipRingDialog extends Dialog {
	/**
	 * Stays 0 unless the OK button sets it to 32 before closing, so closing the window any other
	 * way returns 0.
	 */
	protected int result;
	protected Shell shell;
	/**
	 * Supplies the ring number in the top label and the chip ring number compared against the
	 * card.
	 */
	private Score score;
	private Composite container;
	private CardReaderViewer cardReaderViewer;
	private ScannerListener scannerObserver;
	/**
	 * Pigeon record whose race ring id and race code are compared with the scanned card.
	 */
	private RacingPigeon collection;
	private CLabel icon;
	private CLabel msgText;
	/**
	 * Set on the UI thread after the first result is drawn and read on the scanner's notifying
	 * thread; from then on update returns at once.
	 */
	private boolean finished = false;

	/**
	 * Create the dialog.
	 */
	public VerifyChipRingDialog(Shell parent, int style) {
		super(parent, style);
	}

	/**
	 * Open the dialog.
	 * 
	 * @return the result
	 */
	public int open() {
		// When the reader has no scanner task, no observer is attached and scans are not received
		// while this dialog is open; the dispose listener makes the same null check before
		// removing it.
		scannerObserver = new ScannerListener();
		cardReaderViewer = Application.getCardReaderViewer();
		ScannerTask scannerTask = cardReaderViewer.getScannerTask();
		if (scannerTask != null) {
			scannerTask.addObserver(scannerObserver);
		}
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		shell.setSize(320, 320);

		GridLayout gl_shell = new GridLayout(1, false);
		shell.setLayout(gl_shell);
		Util.centerShell(shell.getDisplay(), shell);

		shell.setText(Messages.getString("VerifyChipRingDialog.title"));

		container = new Composite(shell, SWT.NONE);

		container.setLayout(new GridLayout());
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1,
				1));

		CLabel ringNo = new CLabel(container, SWT.NONE);
		ringNo.setAlignment(SWT.CENTER);
		ringNo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		// Requires setScore to have been called first, since the ring number comes from score.
		ringNo.setText(String.format(
				Messages.getString("VerifyChipRingDialog.text.ring_no"),
				Util.formatRingNo(score.getRingNumber())));

		icon = new CLabel(container, SWT.NONE);
		icon.setAlignment(SWT.CENTER);
		icon.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		msgText = new CLabel(container, SWT.NONE);
		msgText.setAlignment(SWT.CENTER);
		msgText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1,
				1));

		// Reader state is read once here; nothing in this class refreshes this icon and prompt if
		// the reader is connected later.
		if (cardReaderViewer.isEnabled()) {
			icon.setImage(SWTResourceManager.getImage(this.getClass(),
					"/com/alrilix/pigeon/icons/rfid_signal_active.png"));
			msgText.setText(Messages
					.getString("VerifyChipRingDialog.text.scan_chip_ring_to_verify"));
		} else {
			icon.setImage(SWTResourceManager.getImage(this.getClass(),
					"/com/alrilix/pigeon/icons/rfid_signal.png"));
			msgText.setText(Messages
					.getString("VerifyChipRingDialog.text.connect_chip_ring_reader"));
		}

		Composite buttonBar = new Composite(shell, SWT.NONE);
		buttonBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
				1, 1));
		// Replaces the layout data set just above, so the bar is centred rather than stretched
		// across the shell.
		buttonBar.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false,
				false, 2, 1));
		buttonBar.setLayout(new RowLayout(SWT.HORIZONTAL));

		Button okBtn = new Button(buttonBar, SWT.NONE);
		okBtn.setLayoutData(new RowData(100, -1));
		okBtn.setText(Messages.getString("button_face_OK"));
		okBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				result = 32;
				shell.dispose();
			}
		});

		// 关闭时清理
		shell.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				ScannerTask scannerTask = cardReaderViewer.getScannerTask();
				if (scannerTask != null) {
					scannerTask.deleteObserver(scannerObserver);
				}
			}
		});

		// 设置字体大小
		Control[] children = container.getChildren();
		for (Control child : children) {
			child.setFont(SWTResourceManager.getFont("Microsoft YaHei", 11,
					SWT.NONE));
		}
	}

	public void setScore(Score score) {
		this.score = score;
	}

	public void setCollection(RacingPigeon collection) {
		this.collection = collection;
	}

	/**
	 * Notified by the scanner task, which is the Observable, with an RFIDCard as the argument. The
	 * comparisons run on the notifying thread, and only widget changes go through asyncExec.
	 */
	class ScannerListener implements Observer {

		@Override
		public void update(final Observable o, Object arg) {
			if (finished) {
				return;
			}
			final ScannerTask scanner = (ScannerTask) o;
			RFIDCard card = (RFIDCard) arg;
			String cardId = card.getHighTag(); // 卡上的ID
			String cardNo = card.getElecRingNo(); // 芯片号
			String cardKey = card.getExtraInfo(); // race key

			String srcId;
			boolean chipRingIdVerified;
			boolean chipRingNoVerified;
			boolean raceKeyVerified;

			// Stored values are trimmed and compared without regard to case with the card's values
			// as read; for example, stored " ab12 " matches card "AB12".
			srcId = collection.getRaceRingId().trim();
			chipRingIdVerified = cardId.equalsIgnoreCase(srcId);
			srcId = score.getChipRingNumber().trim();
			chipRingNoVerified = cardNo.equalsIgnoreCase(srcId);

			srcId = collection.getRaceCode().trim();
			raceKeyVerified = cardKey.equalsIgnoreCase(srcId);

			// Widgets may only be touched on the UI thread, so the three results, held in
			// effectively final locals, are applied inside asyncExec.
			Display.getDefault().asyncExec(new Runnable() {

				@Override
				public void run() {
					// Three new labels are added below the existing ones each time a result is
					// shown; the layout call at the end gives them sizes and positions.
					CLabel chipRingId = new CLabel(container, SWT.NONE);
					CLabel chipRingNo = new CLabel(container, SWT.NONE);
					CLabel raceKey = new CLabel(container, SWT.NONE);

					// Success needs all three fields to match. Otherwise each label gets a check
					// or an attention icon according to its own result, with the same text in
					// either case.
					if (chipRingIdVerified && chipRingNoVerified
							&& raceKeyVerified) {
						icon.setImage(SWTResourceManager.getImage(this
								.getClass(),
								"/com/alrilix/pigeon/icons/verified_64.png"));
						msgText.setText(Messages
								.getString("VerifyChipRingDialog.text.verify_success"));

						chipRingId.setImage(SWTResourceManager.getImage(this
								.getClass(),
								"/com/alrilix/pigeon/icons/check-16.png"));
						chipRingId.setText(Messages
								.getString("VerifyChipRingDialog.text.id_verify"));

						chipRingNo.setImage(SWTResourceManager.getImage(this
								.getClass(),
								"/com/alrilix/pigeon/icons/check-16.png"));
						chipRingNo.setText(Messages
								.getString("VerifyChipRingDialog.text.chip_ring_no_verify"));

						raceKey.setImage(SWTResourceManager.getImage(this
								.getClass(),
								"/com/alrilix/pigeon/icons/check-16.png"));
						raceKey.setText(Messages
								.getString("VerifyChipRingDialog.text.race_key_verify"));
					} else {
						icon.setImage(SWTResourceManager.getImage(this
								.getClass(),
								"/com/alrilix/pigeon/icons/attention_64.png"));
						msgText.setText(Messages
								.getString("VerifyChipRingDialog.text.verify_failed"));

						if (chipRingIdVerified) {
							chipRingId.setImage(SWTResourceManager.getImage(
									this.getClass(),
									"/com/alrilix/pigeon/icons/check-16.png"));
							chipRingId
									.setText(Messages
											.getString("VerifyChipRingDialog.text.id_verify"));
						} else {
							chipRingId
									.setImage(SWTResourceManager.getImage(
											this.getClass(),
											"/com/alrilix/pigeon/icons/attention_16.png"));
							chipRingId
									.setText(Messages
											.getString("VerifyChipRingDialog.text.id_verify"));
						}

						if (chipRingNoVerified) {
							chipRingNo.setImage(SWTResourceManager.getImage(
									this.getClass(),
									"/com/alrilix/pigeon/icons/check-16.png"));
							chipRingNo
									.setText(Messages
											.getString("VerifyChipRingDialog.text.chip_ring_no_verify"));
						} else {
							chipRingNo
									.setImage(SWTResourceManager
											.getImage(
													this.getClass(),
													"/com/alrilix/pigeon/icons/attention_16.png"));
							chipRingNo
									.setText(Messages
											.getString("VerifyChipRingDialog.text.chip_ring_no_verify"));
						}

						if (raceKeyVerified) {
							raceKey.setImage(SWTResourceManager.getImage(
									this.getClass(),
									"/com/alrilix/pigeon/icons/check-16.png"));
							raceKey.setText(Messages
									.getString("VerifyChipRingDialog.text.race_key_verify"));
						} else {
							raceKey.setImage(SWTResourceManager.getImage(
									this.getClass(),
									"/com/alrilix/pigeon/icons/attention_16.png"));
							raceKey.setText(Messages
									.getString("VerifyChipRingDialog.text.race_key_verify"));
						}
					}
					container.layout();
					scanner.beep();
					finished = true;
				}
			});

		}

	}

}
