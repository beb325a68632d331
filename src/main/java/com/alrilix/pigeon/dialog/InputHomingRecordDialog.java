/*
 * A modal SWT dialog for entering the homing time and location of one pigeon in a race, then
 * saving it as a score. The caller must call setRace before open, because createContents ends in
 * bindValue, which reads the race name and number and loads the referee list. The user searches by
 * ring number, and the search listener loads the score and member into shared fields. It also
 * fills the owner and assembly-time labels and enables the inputs. Choosing a referee enables the
 * sign-up button, and a matching password enables OK. OK copies the inputs into the score, saves
 * it and disposes the shell, which ends the loop in open.
 */
package com.alrilix.pigeon.dialog;

import com.alrilix.pigeon.Config;
import com.alrilix.pigeon.GEOCoordinate;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.control.DateTimeControl;
import com.alrilix.pigeon.control.XtudeInput.XtudeInput;
import com.alrilix.pigeon.control.XtudeInput.XtudeInputType;
import com.alrilix.pigeon.entity.HomeRecordSource;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RacingPigeon;
import com.alrilix.pigeon.entity.Score;
import com.alrilix.pigeon.entity.User;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;

import java.text.SimpleDateFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Dialog box used for entering the homing time of a pigeon
 * 
 */
public class InputHomingRecordDialog extends Dialog {

	/**
	 * Set to SWT.OK or SWT.CANCEL by the button handlers; it stays 0 if the shell is closed any
	 * other way.
	 */
	protected int result;
	protected Shell shell;

	private Race race;

	// GUI object
	private Text ringNumber;
	/**
	 * Stays disabled until a search finds a score for the ring number.
	 */
	private DateTimeControl homeTime;
	private Text password;
	private Button okBtn;
	private Label lbRaceName;
	private Label lbRaceNo;
	private Combo refreeCombo;
	private Button button;
	private Label assemblyTimeLabel;
	private Label ownerLabel;
	private CLabel prompt;
	/**
	 * Null until a search succeeds; the search listener replaces it, and the OK handler mutates
	 * and saves it.
	 */
	private Score score;
	private XtudeInput coordinate;
	/**
	 * Looked up from the score's member number; may be null, in which case OK uses a time
	 * adjustment of 0.
	 */
	public Member member;

	public InputHomingRecordDialog(Shell parent, int style) {
		super(parent, style);
	}

	/**
	 * Open the homing record dialog<br>
	 * <b>Returns OK if the record was saved, CANCEL if cancelled</b>
	 * 
	 * @return OK or CANCEL
	 */
	public int open() {
		// Builds the widgets and binds race values, so a null race fails here.
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// Blocks the caller by pumping events until a handler disposes the shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	/**
	 * GUI objective initialization
	 */
	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		shell.setSize(540, 500);
		shell.setText(Messages.getString("InputHomingRecordDialog.title"));
		Util.centerShell(getParent().getDisplay(), shell);
		shell.setLayout(new FillLayout(SWT.HORIZONTAL));
		Composite composite = new Composite(shell, SWT.NONE);
		// Three columns; the bare new Label calls below are spacers that keep each row aligned to
		// this grid.
		composite.setLayout(new GridLayout(3, false));

		// component
		Composite raceArea = new Composite(composite, SWT.NONE);
		raceArea.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		raceArea.setLayout(new GridLayout(2, false));

		lbRaceName = new Label(raceArea, SWT.NONE);
		lbRaceName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
		lbRaceName.setFont(SWTResourceManager.getFont("微软雅黑", 12, SWT.NORMAL));
		lbRaceName.setText("-");
		lbRaceNo = new Label(raceArea, SWT.NONE);
		lbRaceNo.setFont(SWTResourceManager.getFont("微软雅黑", 12, SWT.NORMAL));
		lbRaceNo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lbRaceNo.setText("-");

		// Fills the third column beside the race area, which spans two.
		new Label(composite, SWT.NONE);
		Label label = new Label(composite, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label.setText(Messages.getString("InputHomingRecordDialog.label.ring_no_of_homing_pigeon"));

		ringNumber = new Text(composite, SWT.BORDER | SWT.SEARCH);
		ringNumber.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Both hinted formats are accepted because the search strips hyphens.
		ringNumber.setMessage("(201501123456)/(2015-01-123456)");
		Button searchButton = new Button(composite, SWT.NONE);
		searchButton.setText(Messages.getString("InputHomingRecordDialog.searchButton.text"));
		searchButton.addSelectionListener(new SearchButtonSelectionListener());

		Label lblNewLabel = new Label(composite, SWT.NONE);
		lblNewLabel.setText(Messages.getString("InputHomingRecordDialog.label.pigeon_owner"));

		ownerLabel = new Label(composite, SWT.NONE);
		ownerLabel.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		ownerLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		Label lblNewLabel_1 = new Label(composite, SWT.NONE);
		lblNewLabel_1.setText(Messages.getString("InputHomingRecordDialog.label.collect_time"));

		assemblyTimeLabel = new Label(composite, SWT.NONE);
		assemblyTimeLabel.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		assemblyTimeLabel.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false, 2, 1));

		// Spacer for the first column of the prompt row.
		new Label(composite, SWT.NONE);

		prompt = new CLabel(composite, SWT.NONE);
		prompt.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		Label label_2 = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
		label_2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

		Label label_1 = new Label(composite, SWT.NONE);
		label_1.setText(Messages.getString("InputHomingRecordDialog.label.home_time"));

		homeTime = new DateTimeControl(composite, SWT.NONE);
		homeTime.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		homeTime.setEnabled(false);

		Label lbHomeLocation = new Label(composite, SWT.NONE);
		lbHomeLocation.setText(Messages.getString("InputHomingRecordDialog.label.home_location.text"));
		// The preference is stored as a GEOCoordinate ordinal; any value that matches none of the
		// three falls back to DMS.
		if (Config.getInstance().getPreferedGEOFormat() == GEOCoordinate.DMS.ordinal()) {
			coordinate = new XtudeInput(composite, SWT.NONE, XtudeInputType.DMS);
		} else if (Config.getInstance().getPreferedGEOFormat() == GEOCoordinate.DM.ordinal()) {
			coordinate = new XtudeInput(composite, SWT.NONE, XtudeInputType.DM);
		} else if (Config.getInstance().getPreferedGEOFormat() == GEOCoordinate.D.ordinal()) {
			coordinate = new XtudeInput(composite, SWT.NONE, XtudeInputType.D);
		} else {
			coordinate = new XtudeInput(composite, SWT.NONE, XtudeInputType.DMS);
		}
		// Enabled only by the search listener, depending on whether and how the pigeon has homed.
		coordinate.setEnabled(false);
		coordinate.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		Group group = new Group(composite, SWT.NONE);
		group.setLayout(new GridLayout(2, false));

		GridData gd_group = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
		gd_group.widthHint = 226;
		group.setLayoutData(gd_group);

		Label label_3 = new Label(group, SWT.NONE);
		label_3.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label_3.setText(Messages.getString("InputHomingRecordDialog.label.referee"));

		// Read-only, so only names loaded in bindValue can be chosen; it is enabled after a
		// successful search.
		refreeCombo = new Combo(group, SWT.READ_ONLY);
		refreeCombo.setEnabled(false);
		refreeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		refreeCombo.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// This only enables the sign-up button; a later selection never disables it.
				if (refreeCombo.getText() != null && !"".equals(refreeCombo.getText())) {
					button.setEnabled(true);
				}
			}
		});

		Label label_4 = new Label(group, SWT.NONE);
		label_4.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label_4.setText(Messages.getString("InputHomingRecordDialog.label.password"));

		password = new Text(group, SWT.BORDER | SWT.PASSWORD);
		password.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		new Label(group, SWT.NONE);

		button = new Button(group, SWT.NONE);
		GridData gd_button = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_button.widthHint = 100;
		button.setEnabled(false);
		button.setLayoutData(gd_button);
		button.setText(Messages.getString("InputHomingRecordDialog.label.sign_up"));
		button.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (refreeCombo.getText() != null) {
					// The User is found by the name key stored in bindValue; if two referees share
					// a name, the later setData call wins.
					User refree = (User) refreeCombo.getData(refreeCombo.getText());
					String pass = password.getText();
					// OK is enabled only after a password match and only while a score is loaded.
					if (refree.getPassword().equals(pass)) {
						okBtn.setEnabled(score != null);
					} else {
						okBtn.setEnabled(false);
						button.setText(Messages.getString("InputHomingRecordDialog.button.button_face_password_mismatch"));
						button.setEnabled(false);
						// The sign-up button comes back after two seconds, scheduled on the UI
						// thread so the mismatch text and disabled state are painted meanwhile.
						shell.getDisplay().timerExec(2000, new Runnable() {

							@Override
							public void run() {
								if (!button.isDisposed()) {
									button.setText(Messages.getString("InputHomingRecordDialog.label.sign_up"));
									button.setEnabled(true);
								}
							}
						});
					}
				}
			}
		});
		// button bar
		Composite buttonlBar = new Composite(composite, SWT.NONE);
		buttonlBar.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false, 2, 1));
		buttonlBar.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 3, 1));
		buttonlBar.setLayout(new RowLayout(SWT.HORIZONTAL));

		okBtn = new Button(buttonlBar, SWT.NONE);
		okBtn.setEnabled(false);
		okBtn.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				result = SWT.OK;
				// Values are read from the inputs even when they are disabled, so a pigeon with a
				// non-manual source keeps the home time the search loaded.
				score.setHomeTime(homeTime.getTime());
				score.setHomeLongitude(coordinate.getLongitude());
				score.setHomeLatitude(coordinate.getLatitude());
				// Only time-based races get a time adjustment copied from the member.
				if (race.getTimeBasedScore()) {
					score.setTimeAdjustment(member == null ? 0 : member.getTimeAdjustment());
				}
				// new records are manual; an existing non-manual source becomes IVR
				if (score.getSource() == null || HomeRecordSource.UNDEFINED.equals(score.getSource())) {
					score.setSource(HomeRecordSource.MANUAL);
				} else if (!HomeRecordSource.MANUAL.equals(score.getSource())) {
					score.setSource(HomeRecordSource.IVR);
				} else {
					score.setSource(HomeRecordSource.MANUAL);
				}
				// A failed save is only printed and the shell is still closed, but result becomes
				// CANCEL so callers do not see OK then.
				try {
					// result is already OK here, so only a thrown DataAccessException turns it
					// into CANCEL.
					ServiceFactory.getService().saveScore(score);
				} catch (DataAccessException e1) {
					result = SWT.CANCEL;
					e1.printStackTrace();
				}
				// Disposing the shell ends the event loop in open, which then returns result.
				shell.dispose();
			}
		});
		okBtn.setLayoutData(new RowData(100, -1));
		okBtn.setText(Messages.getString("button_face_OK"));
		Button cancelBtn = new Button(buttonlBar, SWT.NONE);
		cancelBtn.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				result = SWT.CANCEL;
				shell.dispose();
			}
		});
		cancelBtn.setLayoutData(new RowData(100, -1));
		cancelBtn.setText(Messages.getString("button_face_CANCEL"));

		// Only direct children of the grid get the 10-point font; the race labels keep the
		// 12-point font, and the group's widgets keep their own.
		Control[] children = composite.getChildren();
		for (int i = 0; i < children.length; i++) {
			children[i].setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		}
		homeTime.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		coordinate.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		// Must run after the labels and combo exist, since it writes into them.
		bindValue();
		searchButton.setFocus();
	}

	/**
	 * set GUI objects with value.
	 */
	private void bindValue() {
		lbRaceName.setText(race.getName());
		lbRaceNo.setText(race.getNumber());
		// Each referee name is both the combo text and the data key for its User.
		for (User refree : ServiceFactory.getService().getRefrees()) {
			refreeCombo.add(refree.getName());
			refreeCombo.setData(refree.getName(), refree);
		}
	}

	/**
	 * Set racing information for this dialog box<br>
	 * This method needs to be invoked before open
	 * 
	 * @param race
	 *            racing information
	 */
	public void setRace(Race race) {
		this.race = race;
	}

	private final class SearchButtonSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			try {
				// For example, "2015-01-123456" becomes "201501123456" before the lookup.
				String ringNo = ringNumber.getText().trim().replaceAll("-", "");
				// Every search disables OK, so a referee must sign up again for the newly loaded
				// score.
				okBtn.setEnabled(false);
				score = ServiceFactory.getService().getGameResultByRingNumber(race.getNumber(), ringNo);
				// With no match the score field becomes null and the other widgets keep what an
				// earlier search put there.
				if (score != null) {
					member = ServiceFactory.getService().getMemberByNumber(score.getMemberNumber());
					ownerLabel.setText(score.getMemberName());
					String collectionId = score.getCollectingId();
					RacingPigeon rp = ServiceFactory.getService().getRacingPigeon(collectionId);
					if (rp != null) {
						// Assembly time is shown only when the collection record exists, and as empty
						// when the record has none; otherwise the label keeps its earlier text.
						assemblyTimeLabel.setText(rp.getAssemblyTime() == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(rp.getAssemblyTime().getTime()));
					}
					refreeCombo.setEnabled(true);
					prompt.setText("");
					prompt.setImage(null);
					coordinate.setLongitude(score.getHomeLongitude());
					coordinate.setLatitude(score.getHomeLatitude());
					// Not homed: time editable, location locked. Homed manually: both editable.
					// Homed by another source: only the location is editable.
					if (!score.isHomed()) {
						homeTime.setEnabled(true);
						coordinate.setEnabled(false);
					} else {
						homeTime.setTime(score.getHomeTime());
						if (HomeRecordSource.MANUAL.equals(score.getSource())) {
							homeTime.setEnabled(true);
							coordinate.setEnabled(true);
						} else {
							homeTime.setEnabled(false);
							coordinate.setEnabled(true);
						}
					}
				}
			} catch (DataAccessException ex) {
				// A lookup failure shows a modal error box; widgets already updated by this search
				// keep their new values.
				MessageBox m = new MessageBox(getParent(), SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR);
				m.setMessage(Messages.getString("InputHomingRecordDialog.26"));
				m.open();
			}
		}
	}

}
