/*
 * Shows one pigeon score's race result as read-only values and lets the user choose which race
 * items count for it, then saves that choice. The caller must pass the score in through
 * setGameResule before open, because createContents reads it at once for the shell title and every
 * value label. createContents builds three parts: a left panel of formatted values, a right table
 * of checkable race items that bindValues fills, and an OK button. The score's race-item string is
 * the shared state. bindValues reads it to check rows, and the OK handler rewrites it from the
 * checkboxes, copies the override flag and persists the score.
 */
package com.alrilix.pigeon.dialog;

import com.alrilix.pigeon.ApplicationHelper;
import com.alrilix.pigeon.Config;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RaceItem;
import com.alrilix.pigeon.entity.Score;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * open runs its own event loop, so the call returns only after the dialog's shell has been
 * disposed.
 */
public class EditGameresultRaceItemDialog extends Dialog {

	/**
	 * Holds 0 until the OK handler sets it to SWT.OK, so closing the window any other way returns
	 * 0.
	 */
	protected int result;
	protected Shell shell;
	private Table raceItemTable;

	/**
	 * The score being shown and edited in place; its race-item string and override flag are
	 * changed and then saved.
	 */
	private Score gameResult;

	/**
	 * Checkbox bound to the score's override-errors flag, read back when OK is pressed.
	 */
	private Button btnAccept;

	public EditGameresultRaceItemDialog(Shell parent, int style) {
		super(parent, style);
	}

	/**
	 * Builds the widgets, then pumps display events, sleeping when none are queued, until the
	 * shell is disposed by the OK handler or by the user.
	 */
	public int open() {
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
	 * Builds the left value panel, the right race-item table and the button bar, sets fonts, and
	 * fills the table last through bindValues.
	 */
	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		shell.setSize(500, 460);
		GridLayout gl_shell = new GridLayout(2, false);
		gl_shell.marginHeight = 0;
		gl_shell.marginWidth = 0;
		shell.setLayout(gl_shell);
		ApplicationHelper.centerShell(shell.getDisplay(), shell);
		// gameResult is dereferenced here first, so the dialog cannot be built before
		// setGameResule has been called.
		shell.setText(Messages.getString("EditRaceItemDialog.title")
				+ Util.formatRingNo(gameResult.getRingNumber()));

		Composite composite = new Composite(shell, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1,
				1));

		Label lblDistance = new Label(composite, SWT.NONE);
		lblDistance.setText(Messages
				.getString("EditGameresultRaceItemDialog.lblDistance_1.text"));

		CLabel lbDistance = new CLabel(composite, SWT.NONE);
		lbDistance.setBackground(SWTResourceManager.getColor(15));
		lbDistance.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));

		// Width 10 with four decimals; for example, a distance of 123.45 shows as "  123.4500 km".
		lbDistance.setText(String.format("%10.4f km",
				gameResult.getDistance()));

		Label lbPrecise = new Label(composite, SWT.NONE);
		lbPrecise.setText(Messages
				.getString("EditGameresultRaceItemDialog.lblDistance.text"));

		CLabel lbDistanceDelta = new CLabel(composite, SWT.NONE);
		lbDistanceDelta.setBackground(SWTResourceManager.getColor(15));
		lbDistanceDelta.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));

		// A delta of -1000 is treated as no value and shown as "-", and the warning check is
		// skipped.
		if (gameResult.getDistanceDelta() == -1000) {
			lbDistanceDelta.setText("-");
		} else {

			// Width 8 with two decimals; for example, 12.5 shows as "   12.50 m".
			lbDistanceDelta.setText(String.format("%8.2f m",
					gameResult.getDistanceDelta()));

			// A warning icon appears only when the delta is strictly greater than the configured
			// limit; a delta equal to the limit shows no icon.
			if (gameResult.getDistanceDelta() > Config.getInstance().getDistanceDelta()) {
				lbDistanceDelta
						.setImage(SWTResourceManager
								.getImage(
										getClass(),
										"/com/alrilix/pigeon/icons/message_warning.gif"));
			}

		}

		Label lblFlyTime = new Label(composite, SWT.NONE);
		lblFlyTime.setText(Messages
				.getString("EditGameresultRaceItemDialog.lblFlyTime.text"));

		CLabel lbFlyTime = new CLabel(composite, SWT.NONE);
		lbFlyTime.setBackground(SWTResourceManager.getColor(15));
		lbFlyTime.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
				1, 1));
		lbFlyTime.setText(String.format("%s", gameResult.getReadableFlyTime()));

		Label lblSpeed = new Label(composite, SWT.NONE);
		lblSpeed.setText(Messages
				.getString("EditGameresultRaceItemDialog.lblSpeed.text"));

		CLabel lbSpeed = new CLabel(composite, SWT.NONE);
		lbSpeed.setBackground(SWTResourceManager.getColor(15));
		lbSpeed.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1,
				1));

		// A speed of -999 is treated as no value and shown as "-".
		if (gameResult.getSpeed() == -999) {
			lbSpeed.setText("-");
		} else {
			lbSpeed.setText(String.format("%10.4f", gameResult.getSpeed()));
		}

		Label seperator = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
		seperator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
				2, 1));

		Label lblNewLabel = new Label(composite, SWT.NONE);
		lblNewLabel.setText(Messages
				.getString("EditGameresultRaceItemDialog.lblNewLabel.text"));

		CLabel lblReleaseCoordinate = new CLabel(composite, SWT.NONE);
		lblReleaseCoordinate.setBackground(SWTResourceManager.getColor(15));
		lblReleaseCoordinate.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
				true, false, 1, 1));

		// Both parts must be nonzero, so a position with either longitude or latitude equal to 0
		// is shown as "-". The same rule applies to the two coordinate rows below.
		if (gameResult.getDepartureLongitude() != 0
				&& gameResult.getDepartureLatitude() != 0) {
			lblReleaseCoordinate.setText(Util.getLongitudeText(gameResult
					.getDepartureLongitude())
					+ "  "
					+ Util.getLatitudeText(gameResult.getDepartureLatitude()));
		} else {
			lblReleaseCoordinate.setText("-");
		}

		Label lblNewLabel_1 = new Label(composite, SWT.NONE);
		lblNewLabel_1.setText(Messages
				.getString("EditGameresultRaceItemDialog.lblNewLabel_1.text"));

		CLabel lbLoftCoordinate = new CLabel(composite, SWT.NONE);
		lbLoftCoordinate.setBackground(SWTResourceManager.getColor(15));
		lbLoftCoordinate.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));
		if (gameResult.getHomeLongitude() != 0
				&& gameResult.getHomeLatitude() != 0) {
			lbLoftCoordinate.setText(Util.getLongitudeText(gameResult
					.getHomeLongitude())
					+ "  "
					+ Util.getLatitudeText(gameResult.getHomeLatitude()));

		} else {
			lbLoftCoordinate.setText("-");
		}

		Label lblNewLabel_2 = new Label(composite, SWT.NONE);
		lblNewLabel_2.setText(Messages
				.getString("EditGameresultRaceItemDialog.lblNewLabel_2.text"));

		CLabel lbHomeCoordinate = new CLabel(composite, SWT.NONE);
		lbHomeCoordinate.setBackground(SWTResourceManager.getColor(15));
		lbHomeCoordinate.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));
		if (gameResult.getVerifyLongitude() != 0
				&& gameResult.getVerifyLatitude() != 0) {
			lbHomeCoordinate
					.setText(Util.getLongitudeText(gameResult
							.getVerifyLongitude())
							+ "  "
							+ Util.getLatitudeText(gameResult
									.getVerifyLatitude()));

		} else {
			lbHomeCoordinate.setText("-");
		}

		Label lblNewLabel_3 = new Label(composite, SWT.NONE);
		lblNewLabel_3.setText(Messages
				.getString("EditGameresultRaceItemDialog.lblNewLabel_3.text"));

		CLabel lbReleaseTime = new CLabel(composite, SWT.NONE);
		lbReleaseTime.setBackground(SWTResourceManager.getColor(15));
		lbReleaseTime.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));
		// A missing departure time shows "-"; otherwise the Calendar's Date is formatted as
		// year-month-day with 24-hour time.
		if (gameResult.getDepartureTime() == null) {
			lbReleaseTime.setText("-");
		} else {
			lbReleaseTime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
					.format(gameResult.getDepartureTime().getTime()));
		}

		Label lblHomeTime = new Label(composite, SWT.NONE);
		lblHomeTime.setText(Messages
				.getString("EditGameresultRaceItemDialog.lblHomeTime.text"));

		CLabel lbHomeTime = new CLabel(composite, SWT.NONE);
		lbHomeTime.setBackground(SWTResourceManager.getColor(15));
		lbHomeTime.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
				1, 1));
		if (gameResult.getHomeTime() == null) {
			lbHomeTime.setText("-");
		} else {
			lbHomeTime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
					.format(gameResult.getHomeTime().getTime()));
		}

		// This spacer grabs the spare vertical space, which pushes the checkbox row to the bottom
		// of the left panel.
		Label spacer2 = new Label(composite, SWT.NONE);
		spacer2.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1,
				1));
		// Empty label that fills the second grid column, so the next composite starts on a fresh
		// row.
		new Label(composite, SWT.NONE);

		Composite composite_1 = new Composite(composite, SWT.NONE);
		composite_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
				false, 2, 1));
		composite_1.setLayout(new GridLayout(1, false));

		btnAccept = new Button(composite_1, SWT.CHECK);

		btnAccept.setText(Messages
				.getString("EditGameresultRaceItemDialog.btnValid.text"));

		// The checkbox starts from the score's stored override flag.
		btnAccept.setSelection(gameResult.getOverrideErrors());

		Composite container = new Composite(shell, SWT.NONE);
		GridData gd_container = new GridData(SWT.LEFT, SWT.FILL, false, true, 1,
				1);
		// The width hint keeps the race-item column at a fixed narrow width, while the left panel
		// takes the remaining width.
		gd_container.widthHint = 168;
		container.setLayoutData(gd_container);
		GridLayout gl_container = new GridLayout(1, false);
		gl_container.verticalSpacing = 0;
		gl_container.marginWidth = 0;
		gl_container.marginHeight = 0;
		gl_container.horizontalSpacing = 0;
		container.setLayout(gl_container);

		// SWT.CHECK gives every row a checkbox; its state is the per-item flag that bindValues
		// sets and the OK handler reads.
		raceItemTable = new Table(container, SWT.FULL_SELECTION | SWT.CHECK
				| SWT.HIDE_SELECTION);
		raceItemTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false,
				true, 1, 1));

		TableColumn seq_1 = new TableColumn(raceItemTable, SWT.NONE);
		seq_1.setWidth(50);
		TableColumn name = new TableColumn(raceItemTable, SWT.NONE);
		name.setWidth(120);

		raceItemTable.setSize(200, -1);

		// the race item with sequence 1 always stays checked
		raceItemTable.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {

				// detail equals SWT.CHECK only when the checkbox itself was toggled, not when a
				// row was merely selected. Re-checking the item reverts the user's uncheck.
				if (e.detail == SWT.CHECK) {
					TableItem item = (TableItem) e.item;
					RaceItem raceItem = (RaceItem) item.getData();
					if (raceItem.getSequence() == 1) {
						item.setChecked(true);
					}
				}

			}
		});

		raceItemTable.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));

		Composite buttonBar = new Composite(shell, SWT.NONE);
		buttonBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
				1, 1));
		buttonBar.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false,
				false, 2, 1));

		buttonBar.setLayout(new RowLayout(SWT.HORIZONTAL));

		final Button okBtn = new Button(buttonBar, SWT.NONE);
		okBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				// Starts from the stored string and overwrites only the positions of rows in the
				// table, index sequence minus one. For example, "1101" with the sequence 2 row
				// unchecked and the sequence 3 row checked becomes "1011". Positions of items not
				// listed keep their old characters.
				char[] raceItems = gameResult.getRaceItems().toCharArray();
				TableItem[] items = raceItemTable.getItems();
				for (int i = 0; i < items.length; i++) {
					int seq = ((RaceItem) items[i].getData()).getSequence();
					if (items[i].getChecked()) {
						raceItems[seq - 1] = '1';
					} else {
						raceItems[seq - 1] = '0';
					}
				}

				try {

					String s = new String(raceItems);

					gameResult.setRaceItems(s);

					// The items string and the override flag are both set before saveScore, so one
					// save persists both.
					gameResult.setOverrideErrors(btnAccept.getSelection());

					ServiceFactory.getService().saveScore(gameResult);

				} catch (DataAccessException e1) {
					// On a save failure the user sees an error box and the stack trace is printed.
					MessageBox m = new MessageBox(
							EditGameresultRaceItemDialog.this.getParent(),
							SWT.ICON_ERROR | SWT.OK);
					m.setMessage(Messages
							.getString("EditRaceItemDialog.error_message_save_failure"));
					m.open();

					e1.printStackTrace();
				}

				// This runs after both the save path and the error path, so the dialog closes in
				// either case.
				result = SWT.OK;
				shell.dispose();
			}
		});

		okBtn.setLayoutData(new RowData(100, SWT.DEFAULT));
		okBtn.setText(Messages.getString("button_face_OK"));

		// getChildren returns only direct children, so the checkbox inside composite_1 needs the
		// second loop to get the font.
		Control[] children = composite.getChildren();

		for (int i = 0; i < children.length; i++) {
			children[i].setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		}

		children = composite_1.getChildren();
		for (int i = 0; i < children.length; i++) {
			children[i].setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		}

		// Runs after the table and its listener exist, because it adds rows to raceItemTable.
		bindValues();
	}

	/**
	 * Looks up the race by the score's race number, loads its items, sorts them by sequence and
	 * adds one row for each active item. A row is checked when the string holds '1' at sequence
	 * minus one; for example, "101" checks sequences 1 and 3.
	 */
	private void bindValues() {

		try {
			char[] raceItemSequences = gameResult.getRaceItems().toCharArray();

			Race race = ServiceFactory.getService().getRaceByNumber(
					gameResult.getRaceNumber());
			List<RaceItem> raceItems = ServiceFactory.getService()
					.getRaceItems(race.getId());
			// Sorts ascending by sequence so the rows appear in race order.
			Collections.sort(raceItems, new Comparator<RaceItem>() {
				public int compare(RaceItem o1, RaceItem o2) {

					if (o1.getSequence() < o2.getSequence()) {
						return -1;
					}
					return 1;
				}
			});
			for (RaceItem rItem : raceItems) {

				// Inactive items get no row, so the OK handler leaves their characters in the
				// string unchanged.
				if (!(rItem.getActive())) {
					continue;
				}

				TableItem item = new TableItem(raceItemTable, SWT.NONE);
				item.setText(new String[] { rItem.getSequence() + "",
						rItem.getName() });
				// The RaceItem is stored on the row, so the selection listener and the OK handler
				// can read its sequence back from the TableItem.
				item.setData(rItem);
				if (raceItemSequences[rItem.getSequence() - 1] == '1') {
					item.setChecked(true);
				}
			}
		} catch (DataAccessException e) {
			MessageBox m = new MessageBox(getParent(), SWT.ICON_ERROR | SWT.OK);
			m.setMessage(Messages
					.getString("EditRaceItemDialog.error_message_load_race_item_failure"));
			m.open();

			e.printStackTrace();
		}
	}

	/**
	 * Must be called before open; the dialog keeps this reference and changes the score directly.
	 */
	public void setGameResule(Score gameResult) {
		this.gameResult = gameResult;
	}
}
