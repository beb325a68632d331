/*
 * Shows a one-button dialog that, when pressed, builds a plain-text diagnostic report of every
 * live race and posts it to the server under the current club number. The button handler starts a
 * background thread that calls createReport, then sendReport, and reports the outcome through
 * showMessageBox, which hands the message box back to the UI thread. createReport uses the shared
 * ScoreQueueValidator and the local service to compare server-side and client-side score counts
 * for each race. It also uses appendMessage to format each failed or conflicting HomeMessage. The
 * shell is disposed as soon as the thread starts, so the report is built and sent after the dialog
 * has closed.
 */
package com.alrilix.pigeon.dialog;

import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.entity.HomeMessage;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.message.client.ScoreQueueValidator;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

public class SendReportDialog extends Dialog {

	/**
	 * Not assigned anywhere in this class, so open returns whatever it holds, which is null by
	 * default.
	 */
	protected Object result;
	protected Shell shell;

	/**
	 * Used by the background report thread for the per-race server queries (queryTotal,
	 * requestForDiff) and for the final postReport call.
	 */
	private ScoreQueueValidator validator = new ScoreQueueValidator();
	/**
	 * Underline printed beneath each section heading of the report and again after each race
	 * section.
	 */
	private static final String seperator = "==============================";

	/**
	 * Create the dialog.
	 */
	public SendReportDialog(Shell parent, int style) {
		super(parent, style);
		setText(Messages.getString("SendReportDialog.title"));
	}

	/**
	 * Open the dialog.
	 * 
	 * @return the result
	 */
	public Object open() {
		// Widgets must exist before the shell opens. The loop then pumps SWT events on the
		// parent's display until the shell is disposed, for example by the send button, so open
		// blocks its caller until then.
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
		shell.setSize(600, 200);
		shell.setLayout(new FillLayout(SWT.HORIZONTAL));
		Util.centerShell(getParent().getDisplay(), shell);
		shell.setImage(SWTResourceManager.getImage(SendReportDialog.class,
				"/com/alrilix/pigeon/icons/login16.png"));

		Composite composite = new Composite(shell, 0);
		GridLayout gl_composite = new GridLayout(1, false);
		gl_composite.verticalSpacing = 10;
		gl_composite.marginBottom = 20;
		gl_composite.marginTop = 20;
		gl_composite.marginRight = 20;
		gl_composite.marginLeft = 20;
		composite.setLayout(gl_composite);

		CLabel label = new CLabel(composite, 0);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
				2, 1));
		label.setText(Messages.getString("SendReportDialog.message.send_report"));

		Button okButton = new Button(composite, SWT.NONE);
		GridData gd_loginButton = new GridData(SWT.CENTER, SWT.CENTER, false,
				false, 2, 1);
		gd_loginButton.widthHint = 140;
		okButton.setLayoutData(gd_loginButton);
		okButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// 异步执行，以免界面卡住
				new Thread(new Runnable() {
					@Override
					public void run() {
						Util.getLogger().log(
								java.util.logging.Level.INFO,
								"preparing report ...");
						// createReport issues a server query and several service calls for each
						// live race, which is why this work stays off the UI thread.
						String report = createReport();
						try {
							Util.getLogger().log(
									java.util.logging.Level.INFO,
									"sending  report ...");
							// A false return and an IOException both lead to the same failure
							// message; only the exception is also printed to stderr.
							if (sendReport(report)) {
								showMessageBox(Messages
										.getString("SendReportDialog.message.send_report_success"));
							} else {
								showMessageBox(Messages
										.getString("SendReportDialog.message.send_report_failed"));
							}
						} catch (IOException e1) {
							e1.printStackTrace();
							showMessageBox(Messages
									.getString("SendReportDialog.message.send_report_failed"));
						}
					}
				}).start();
				// Disposed at once while the thread keeps running, which ends the loop in open;
				// the success or failure text later appears as a separate information box.
				shell.dispose();
			}
		});
		okButton.setText(Messages
				.getString("SendReportDialog.button.button_face_send"));

		// 设置字体大小
		Control[] children = composite.getChildren();
		// Reaches only the label and button, because it runs after both are created; any child
		// added later would keep the default font.
		for (final Control child : children) {
			child.setFont(SWTResourceManager.getFont("Microsoft YaHei", 12,
					SWT.NONE));
		}
	}

	// 提示框
	private void showMessageBox(final String msg) {
		// Called from the worker thread, so the box is queued onto the default display's UI thread
		// instead of being created here; asyncExec returns without waiting for it.
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				Util.showInformationBox(msg);
			}
		});
	}

	// 发送报告
	private boolean sendReport(String report) throws IOException {
		// The validator's boolean decides which of the two messages the button thread shows.
		return validator.postReport(Context.getClubNumber(), report);
	}

	// 根据进行中的比赛生成要发送的报告
	private String createReport() {
		StringBuilder sb = new StringBuilder();
		// Only live races are reported; with none, the report holds just the client header and the
		// Races heading.
		List<Race> races = ServiceFactory.getService().getLiveRaces();

		sb.append("Client No:").append(Context.getClubNumber()).append("\n");
		sb.append("Client Name:  ").append(Context.getClubName()).append("\n");
		sb.append("Races\n").append(seperator).append("\n");

		// Each race has its own try, and all queries for a race run before anything is appended.
		// An IOException or DataAccessException therefore prints its trace and drops that race's
		// whole section, while later races are still reported.
		for (Race race : races) {
			try {
				// The queue key is race.getNumber() + the club number; the same expression is
				// passed to requestForDiff so both calls address the same server queue.
				int serverSideCount = validator.queryTotal(race.getNumber()
						+ Context.getClubNumber());
				int clientSideCount = ServiceFactory.getService()
						.getScoreMessageCount(race);
				int totalScoreMessages = ServiceFactory.getService()
						.getTotalScoreMessages(race);
				int totalDecryptedScoreMessages = ServiceFactory.getService()
						.getTotalDecryptedScoreMessages(race);
				String msgIdsLackOnClientSide = "";
				// The list of missing ids is requested only when the client holds fewer records
				// than the server; equal or greater counts leave it empty.
				if (clientSideCount < serverSideCount) {
					// 查找丢失的记录id
					List<String> keys = ServiceFactory.getService()
							.getScoreMessageKeys(race);
					msgIdsLackOnClientSide = validator.requestForDiff(
							race.getNumber() + Context.getClubNumber(), keys);
				}

				List<HomeMessage> failedMsg = ServiceFactory.getService()
						.getFailedHomeMessages(race);
				List<HomeMessage> conflictedMsg = ServiceFactory.getService()
						.getConflictHomeMessages(race);

				sb.append("Race No:  ").append(race.getNumber()).append("\n");
				sb.append("Race Name:  ").append(race.getName()).append("\n");
				sb.append("Total Records\n").append(seperator).append("\n");
				sb.append("Server Side: ").append(serverSideCount).append("\n");
				sb.append("Client Side: ").append(clientSideCount).append("\n");
				sb.append("Total scores: ").append(totalScoreMessages)
						.append("\n");
				sb.append("Total decoded: ").append(totalDecryptedScoreMessages)
						.append("\n");
				// Derived rather than queried: for example, 50 scores with 47 decrypted prints 3.
				sb.append("Total decoding failed: ")
						.append(totalScoreMessages
								- totalDecryptedScoreMessages)
						.append("\n");
				// Time this race section was written, as yyyy-mm-dd hh:mm:ss; %1$ lets the single
				// Calendar argument supply both the date and the time.
				sb.append("Current time: ")
						.append(String.format("%1$tF %1$tT",
								Calendar.getInstance())).append("\n");

				// Same test as above, so the Diff line appears exactly when a diff was requested.
				if (clientSideCount < serverSideCount) {
					sb.append("Diff: ").append(msgIdsLackOnClientSide)
							.append("\n");
				}
				sb.append("\n");

				sb.append("Failed Records\n").append(seperator).append("\n");
				for (HomeMessage msg : failedMsg) {
					appendMessage(sb, msg);
				}
				sb.append("\nConflict Records\n").append(seperator)
						.append("\n");
				for (HomeMessage msg : conflictedMsg) {
					appendMessage(sb, msg);
				}
				sb.append("\n").append(seperator).append("\n\n");

			} catch (IOException | DataAccessException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
	}

	/**
	 * Writes one HomeMessage as labelled lines followed by a blank line. Null text fields print as
	 * empty, and a Calendar whose epoch millis is 0 counts as unset and also prints empty. The id,
	 * source and body are appended as they are, so a null there shows as the text null.
	 */
	private void appendMessage(StringBuilder sb, HomeMessage msg) {
		sb.append("Server recv.: ")
				.append(msg.getMsgTime().getTimeInMillis() == 0 ? ""
						: String.format("%1$tF %1$tT", msg.getMsgTime()))
				.append("\n");
		sb.append("Client recv.: ")
				.append(msg.getReceiveDate() == null ? "" : msg
						.getReceiveDate()).append("\n");
		sb.append("Server side id: ").append(msg.getId()).append("\n");
		sb.append("Source: ").append(msg.getSource()).append("\n");
		sb.append("Msg body: ").append(msg.getEncryptMessage()).append("\n");
		sb.append("Msg type: ")
				.append(msg.getMessageType() == null ? "" : msg
						.getMessageType()).append("\n");
		sb.append("Loft no: ")
				.append(msg.getLoftNo() == null ? "" : msg.getLoftNo())
				.append("\n");
		sb.append("Ring no: ")
				.append(msg.getRingNumber() == null ? "" : msg.getRingNumber())
				.append("\n");
		sb.append("chip ring: ")
				.append(msg.getRaceRingId() == null ? "" : msg.getRaceRingId())
				.append("\n");
		sb.append("race key: ")
				.append(msg.getRaceCode() == null ? "" : msg.getRaceCode())
				.append("\n");
		sb.append("home time: ").append(msg.getHomeTime().getTimeInMillis() == 0 ? "" : String.format("%1$tF %1$tT",msg.getHomeTime())).append("\n");
		sb.append("Failure cause: ").append(msg.getCause() == null ? "" : msg.getCause()).append("\n\n");
	}

}
