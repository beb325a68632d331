/*
 * Shows a modal SWT dialog for viewing and editing one race score. The left group shows the
 * score's computed values, coordinates, times, device and key checks; the right side offers
 * race-item check boxes, the loft position, an optional time adjustment and pigeon features.
 * setScore must be called before open, because setScore loads the race that decides whether the
 * time-adjustment field is built, and createContents reads the score while building widgets.
 * createContents builds the widgets and then bindValues fills them from the score and the data
 * service. The OK handler writes the edits back, saves the score and its racing pigeon, and, if
 * the loft position changed, updates the member and each of that member's unhomed scores before
 * closing.
 */
package com.alrilix.pigeon.dialog;

import com.alrilix.pigeon.Config;
import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.control.XtudeInput.XtudeInput;
import com.alrilix.pigeon.control.XtudeInput.XtudeInputType;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.PigeonFeatherColor;
import com.alrilix.pigeon.entity.PigeonGender;
import com.alrilix.pigeon.entity.PigeonIris;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RaceItem;
import com.alrilix.pigeon.entity.RacePhase;
import com.alrilix.pigeon.entity.RacingPigeon;
import com.alrilix.pigeon.entity.Score;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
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
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Holds the score being edited and the widgets that show it. The OK handler changes the score
 * object passed to setScore directly, so the caller's reference sees the edits after open returns.
 */
public class EditScoreDialog extends Dialog {
	/**
	 * Stays 0 unless the OK handler finishes and sets it to SWT.OK, so closing the shell any other
	 * way makes open return 0.
	 */
	protected int result;
	protected Shell shell;
	private Table raceItemTable;
	/**
	 * Set by setScore and read throughout createContents and bindValues; a null here fails as soon
	 * as createContents reaches the accept check box.
	 */
	private Score score;
	private Button btnAccept;
	private Text ringNumber;
	private CLabel pigeonOwner;
	private CLabel loftNo;
	private CLabel raceNo;
	private CLabel raceName;
	private CLabel rangeError;
	private CLabel distance;
	private CLabel timeUsed;
	private CLabel speed;
	private CLabel releaseCoordinate;
	private CLabel homeCoordinate;
	private CLabel loftCoordinate;
	private CLabel releaseTime;
	private CLabel homeTime;
	/**
	 * Kept as a field so the OK handler can detach and reattach this exact instance around a
	 * programmatic setText.
	 */
	private VerifyListener ringNumberVerifyListener = new RingNumberVerifyListener();
	private CLabel registerDevice;
	private CLabel verifyDevice;
	private CLabel passwordMatch;
	private Combo genderCombo;
	private Combo colorCombo;
	private Combo irisCombo;
	private CLabel source;
	private Button deleteBtn;
	private XtudeInput xtudeInput;
	/**
	 * Loft position as loaded in bindValues; the OK handler compares it with the position read
	 * from xtudeInput to decide whether to rewrite the member and the member's scores.
	 */
	private double oldHomeLongitude;
	private double oldHomeLatitude;
	/**
	 * Filled from xtudeInput only when OK is pressed; before that it is 0.
	 */
	private double newLongitude;
	private double newLatitude;
	
	/**
	 * Created only when the race uses time-based scoring; otherwise it stays null, which both
	 * bindValues and the OK handler check before using it.
	 */
	private Text timeAdjustment;
	/**
	 * Looked up in setScore from the score's race number; may be null if no race matches, and then
	 * no time-adjustment group is built.
	 */
	private Race race;

	/**
	 * Create the dialog.
	 * @param parent
	 * @param style
	 */
	public EditScoreDialog(Shell parent, int style) {
		super(parent, style);
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public int open() {
		// Widgets are created here on each call, so setScore has to come first; the loop then
		// pumps events until the shell is disposed by the OK handler or by the user closing it.
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		// Returns SWT.OK only when the OK handler ran to the end; a return from a failed
		// ring-number check leaves the dialog open and the loop running.
		return result;
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		// Builds every widget, wires the listeners and finally calls bindValues, so all fields
		// that bindValues writes to must already exist by then.
		shell = new Shell(getParent(), getStyle());
		shell.setSize(800, 600);
		GridLayout gl_shell = new GridLayout(2, false);
		gl_shell.marginHeight = 0;
		gl_shell.marginWidth = 0;
		shell.setLayout(gl_shell);
		Util.centerShell(shell.getDisplay(), shell);
		shell.setText(Messages.getString("EditRaceItemDialog.title"));
		
		Group scoreDetailsGroup = new Group(shell, SWT.NONE);
		scoreDetailsGroup.setText(Messages.getString("EditScoreDialog.score_details"));
		GridLayout gl_composite = new GridLayout(2, false);
		gl_composite.verticalSpacing = 1;
		scoreDetailsGroup.setLayout(gl_composite);
		// The score details fill the left column and span four rows, so the groups added after it
		// stack in the right column.
		scoreDetailsGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 4));
		
		Label lbRingNo = new Label(scoreDetailsGroup, SWT.NONE);
		lbRingNo.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lbRingNo.setText(Messages.getString("EditScoreDialog.lbRingNo.text"));
		
		ringNumber = new Text(scoreDetailsGroup, SWT.BORDER);
		ringNumber.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lbOwner = new Label(scoreDetailsGroup, SWT.NONE);
		lbOwner.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lbOwner.setText(Messages.getString("EditScoreDialog.lbOwner.text"));
		
		pigeonOwner = new CLabel(scoreDetailsGroup, SWT.NONE);
		pigeonOwner.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		pigeonOwner.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lbLoftNo = new Label(scoreDetailsGroup, SWT.NONE);
		lbLoftNo.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lbLoftNo.setText(Messages.getString("EditScoreDialog.lbLoftNo"));
		
		loftNo = new CLabel(scoreDetailsGroup, SWT.NONE);
		loftNo.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		loftNo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lbRaceNo = new Label(scoreDetailsGroup, SWT.NONE);
		lbRaceNo.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, false, false, 1, 1));
		lbRaceNo.setText(Messages.getString("EditScoreDialog.lbRaceNo.text"));
		
		raceNo = new CLabel(scoreDetailsGroup, SWT.NONE);
		raceNo.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		raceNo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lbRaceName = new Label(scoreDetailsGroup, SWT.NONE);
		lbRaceName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lbRaceName.setText(Messages.getString("EditScoreDialog.lbRaceName.text"));
		
		raceName = new CLabel(scoreDetailsGroup, SWT.NONE);
		raceName.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		raceName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label noticeLabel = new Label(scoreDetailsGroup, SWT.SEPARATOR | SWT.HORIZONTAL);
		noticeLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		noticeLabel.setText(Messages.getString("EditScoreDialog.label.text"));
		
		Label lblDistance = new Label(scoreDetailsGroup, SWT.NONE);
		lblDistance.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblDistance.setText(Messages.getString("EditScoreDialog.lblDistance_1.text"));
		
		distance = new CLabel(scoreDetailsGroup, SWT.NONE);
		distance.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		distance.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lbPrecise = new Label(scoreDetailsGroup, SWT.NONE);
		lbPrecise.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lbPrecise.setText(Messages.getString("EditScoreDialog.lblDistance.text"));
		
		rangeError = new CLabel(scoreDetailsGroup, SWT.NONE);
		rangeError.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		rangeError.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblFlyTime = new Label(scoreDetailsGroup, SWT.NONE);
		lblFlyTime.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblFlyTime.setText(Messages.getString("EditScoreDialog.lblFlyTime.text"));
		
		timeUsed = new CLabel(scoreDetailsGroup, SWT.NONE);
		timeUsed.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		timeUsed.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblSpeed = new Label(scoreDetailsGroup, SWT.NONE);
		lblSpeed.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblSpeed.setText(Messages.getString("EditScoreDialog.lblSpeed.text"));
		
		speed = new CLabel(scoreDetailsGroup, SWT.NONE);
		speed.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		speed.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label firstSeparator = new Label(scoreDetailsGroup, SWT.SEPARATOR | SWT.HORIZONTAL);
		firstSeparator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		
		Label lbReleasePlace = new Label(scoreDetailsGroup, SWT.NONE);
		lbReleasePlace.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lbReleasePlace.setText(Messages.getString("EditScoreDialog.lbReleasePlace.text"));
		
		releaseCoordinate = new CLabel(scoreDetailsGroup, SWT.NONE);
		releaseCoordinate.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		releaseCoordinate.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lbLoftPlace = new Label(scoreDetailsGroup, SWT.NONE);
		lbLoftPlace.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lbLoftPlace.setText(Messages.getString("EditScoreDialog.lbLoftPlace.text"));
		
		loftCoordinate = new CLabel(scoreDetailsGroup, SWT.NONE);
		loftCoordinate.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		loftCoordinate.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lbHome = new Label(scoreDetailsGroup, SWT.NONE);
		lbHome.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lbHome.setText(Messages.getString("EditScoreDialog.lbHome.text"));
		
		homeCoordinate = new CLabel(scoreDetailsGroup, SWT.NONE);
		homeCoordinate.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		homeCoordinate.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lbReleaseTime = new Label(scoreDetailsGroup, SWT.NONE);
		lbReleaseTime.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lbReleaseTime.setText(Messages.getString("EditScoreDialog.lbReleaseTime.text"));
		
		releaseTime = new CLabel(scoreDetailsGroup, SWT.NONE);
		releaseTime.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		releaseTime.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblHomeTime = new Label(scoreDetailsGroup, SWT.NONE);
		lblHomeTime.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblHomeTime.setText(Messages.getString("EditScoreDialog.lblHomeTime.text"));
		
		homeTime = new CLabel(scoreDetailsGroup, SWT.NONE);
		homeTime.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		homeTime.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label secondSeparator = new Label(scoreDetailsGroup, SWT.SEPARATOR | SWT.HORIZONTAL);
		secondSeparator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		
		Label lbRegisterPhone = new Label(scoreDetailsGroup, SWT.NONE);
		lbRegisterPhone.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lbRegisterPhone.setText(Messages.getString("EditScoreDialog.label.register_phone"));
		
		registerDevice = new CLabel(scoreDetailsGroup, SWT.NONE);
		registerDevice.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		registerDevice.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		registerDevice.setText("");
		
		Label lbVerifyPhone = new Label(scoreDetailsGroup, SWT.NONE);
		lbVerifyPhone.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lbVerifyPhone.setText(Messages.getString("EditScoreDialog.label.verify_phone"));
		
		verifyDevice = new CLabel(scoreDetailsGroup, SWT.NONE);
		verifyDevice.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		verifyDevice.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		verifyDevice.setText("");
		
		Label lbPasswordMatch = new Label(scoreDetailsGroup, SWT.NONE);
		lbPasswordMatch.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lbPasswordMatch.setText(Messages.getString("EditScoreDialog.label.pass_word_matching"));
		
		passwordMatch = new CLabel(scoreDetailsGroup, SWT.NONE);
		passwordMatch.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		passwordMatch.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		passwordMatch.setText("");
		
		Label lbScoreSource = new Label(scoreDetailsGroup, SWT.NONE);
		lbScoreSource.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lbScoreSource.setText(Messages.getString("EditScoreDialog.label.score_source"));
		
		source = new CLabel(scoreDetailsGroup, SWT.NONE);
		source.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		source.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Composite buttonComposite = new Composite(scoreDetailsGroup, SWT.NONE);
		buttonComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		buttonComposite.setLayout(new GridLayout(2, false));
		
		btnAccept = new Button(buttonComposite, SWT.CHECK);
		btnAccept.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnAccept.setText(Messages.getString("EditScoreDialog.btnValid.text"));
		
		// Initial state comes straight from the score; the OK handler writes the box's state back
		// with setOverrideErrors.
		btnAccept.setSelection(score.getOverrideErrors());
		
		deleteBtn = new Button(buttonComposite, SWT.CHECK);
		deleteBtn.setText(Messages.getString("EditScoreDialog.btnDel.text"));
		
		Group raceItemsGroup = new Group(shell, SWT.NONE);
		raceItemsGroup.setText(Messages.getString("EditScoreDialog.group.race_items"));
		raceItemsGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		GridLayout gl_container = new GridLayout(1, false);
		gl_container.verticalSpacing = 1;
		gl_container.marginWidth = 0;
		raceItemsGroup.setLayout(gl_container);
		
		// SWT.CHECK gives each row a check box; each row's data is its RaceItem, which the
		// listeners and the OK handler cast back to read the sequence.
		raceItemTable = new Table(raceItemsGroup, SWT.BORDER | SWT.CHECK | SWT.FULL_SELECTION | SWT.HIDE_SELECTION);
		GridData gd_raceItemTable = new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1);
		gd_raceItemTable.widthHint = 160;
		raceItemTable.setLayoutData(gd_raceItemTable);
		
		TableColumn sequenceColumn = new TableColumn(raceItemTable, SWT.NONE);
		sequenceColumn.setWidth(50);
		
		TableColumn nameColumn = new TableColumn(raceItemTable, SWT.NONE);
		nameColumn.setWidth(120);
		raceItemTable.setSize(200, SWT.DEFAULT);
		raceItemTable.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// detail is SWT.CHECK only when the row's check box was toggled, so plain row
				// selection is ignored here.
				if(e.detail == SWT.CHECK){
					TableItem item = (TableItem)e.item;
					RaceItem raceItem = (RaceItem) item.getData();
					
					// the first race item always stays checked
					if(raceItem.getSequence() == 1){
						item.setChecked(true);
					}
				}
			}
		});
		raceItemTable.setFont(SWTResourceManager.getFont("Microsoft YaHei", 10, SWT.NORMAL));
		
		Composite innerGroup = new Composite(raceItemsGroup, SWT.NONE);
		innerGroup.setLayout(new GridLayout(1, false));
		innerGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Button checkAllBtn = new Button(innerGroup, SWT.CHECK);
		checkAllBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		checkAllBtn.setText(Messages.getString("EditScoreDialog.button.face.select_all"));
		
		checkAllBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Checking selects every row; unchecking clears every row except index 0, which
				// after the sort in bindValues is the lowest active sequence.
				TableItem[] items = raceItemTable.getItems();
				Button btn = (Button)e.getSource();
				
				if(btn.getSelection()){
					for(TableItem item : items){
						item.setChecked(true);
					}
				} else {
					for(int i=0; i<items.length; i++){
						if(i != 0){
							items[i].setChecked(false);
						}
					}
				}
			}
		});
		
		Group loftPlaceGroup = new Group(shell, SWT.NONE);
		loftPlaceGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		loftPlaceGroup.setLayout(new GridLayout(1, false));
		loftPlaceGroup.setText(Messages.getString("EditScoreDialog.lbLoftPlace.text"));
		// Edits the loft position in degree-minute-second form; bindValues fills it and may
		// disable it for homed scores or finished races.
		xtudeInput = new XtudeInput(loftPlaceGroup, SWT.NONE, XtudeInputType.DMS);
		xtudeInput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		// 比赛基于时间积分
		if(race != null && race.getTimeBasedScore()){
			Group grpTimeAdjustment = new Group(shell, SWT.NONE);
			grpTimeAdjustment.setLayout(new GridLayout(1, false));
			grpTimeAdjustment.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			grpTimeAdjustment.setText(Messages.getString("EditScoreDialog.grpTimeAdjustment.text"));
			
			// The text is set from the score's time adjustment in bindValues and read back only in
			// the OK handler.
			timeAdjustment = new Text(grpTimeAdjustment, SWT.BORDER);
			GridData gd_timeAdjustment = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
			gd_timeAdjustment.widthHint = 100;
			timeAdjustment.setLayoutData(gd_timeAdjustment);
			
			timeAdjustment.addVerifyListener(new VerifyListener() {
				@Override
				public void verifyText(VerifyEvent e) {
					// One or more digits, optionally led by a single '-'. The joined text must
					// still parse as an int, so a lone "-" is let through as a partial entry and
					// overflowing values are refused. The joined text is the current text with
					// the edited range replaced by e.text. An empty e.text is a
					// deletion and is always allowed.
					Pattern pattern = Pattern.compile("[0-9\\-]\\d*");
					Matcher matcher = pattern.matcher(e.text);
					
					if(matcher.matches()){
						// Example: the field holds "5" and "-" is typed before it, so next is
						// "-5", which parses and is kept; typing "1" into "999999999" gives
						// "9999999991", which overflows int and is refused.
						String next = Util.textAfterEdit(timeAdjustment.getText(), e);
						if(!"-".equals(next)){
							try{
								Integer.valueOf(next);
								e.doit = true;
							}catch(NumberFormatException ne){
								e.doit = false;
							}
						} else {
							e.doit = true;
						}
					} else {
						e.doit = e.text.length() <= 0;
					}
				}
			});
		}
		
		Group featureGroup = new Group(shell, SWT.NONE);
		featureGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		featureGroup.setText(Messages.getString("EditScoreDialog.group.pigeon_features"));
		featureGroup.setLayout(new GridLayout(3, false));
		
		// All three combos are read-only and are filled in bindValues, which also stores each enum
		// value as data under its display text for the OK handler to look up.
		genderCombo = new Combo(featureGroup, SWT.READ_ONLY);
		genderCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		colorCombo = new Combo(featureGroup, SWT.READ_ONLY);
		colorCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		irisCombo = new Combo(featureGroup, SWT.READ_ONLY);
		irisCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Composite buttonBar = new Composite(shell, SWT.NONE);
		buttonBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		buttonBar.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
		buttonBar.setLayout(new RowLayout(SWT.HORIZONTAL));
		Button okBtn = new Button(buttonBar, SWT.NONE);
		okBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The copy keeps the values from before this handler changed anything, for the
				// change log after saving; if cloning fails, old stays null.
				Score old = null;
				try {
					old = (Score) score.clone();
				} catch (CloneNotSupportedException e1) {
					e1.printStackTrace();
				}
				
				TableItem[] items = raceItemTable.getItems();
				// The highest sequence among the table rows sets the mask length, so inactive
				// items without a row at the end are cut off.
				int maxSeq = 0;
				
				for(TableItem item : items){
					maxSeq = Math.max(maxSeq, ((RaceItem)item.getData()).getSequence());
				}
				
				// Example: rows with sequences 1, 2 and 4, where 1 and 4 are checked, give maxSeq
				// 4, start "0000" and end as "1001"; sequence 3 has no row and stays '0'.
				char[] raceItems = new char[maxSeq];
				
				for(int i=0; i<raceItems.length; i++){
					raceItems[i] = '0';
				}
				
				for(TableItem item : items){
					int seq = ((RaceItem)item.getData()).getSequence();
					
					// Sequences are 1-based, so sequence n lands at index n - 1; bindValues reads
					// the same layout when it checks rows.
					raceItems[seq - 1] = item.getChecked() ? '1' : '0';
				}
				
				score.setRaceItems(new String(raceItems));
				score.setOverrideErrors(btnAccept.getSelection());
				score.setDeleted(deleteBtn.getSelection());
				
				String newRingNumber = ringNumber.getText();
				
				// The ring number is validated only when it differs from the stored one, so an
				// unchanged number skips the length and conflict checks.
				if(!newRingNumber.equals(score.getRingNumber())){
					String validateError = validateNewRingNumber(newRingNumber);
					
					if(validateError != null){
						MessageBox m = new MessageBox(getParent(), SWT.ICON_ERROR | SWT.OK);
						m.setMessage(validateError);
						m.open();
						
						// setText fires a VerifyEvent carrying the whole string; the listener
						// would refuse it if the stored number has a non-digit or the field
						// already holds 13 characters, so it is detached around the reset.
						ringNumber.removeVerifyListener(ringNumberVerifyListener);
						ringNumber.setText(score.getRingNumber());
						ringNumber.addVerifyListener(ringNumberVerifyListener);
						
						// The race items, override flag and deleted flag are already set on the
						// in-memory score at this point; returning leaves them unsaved and the
						// dialog open.
						return;
					} else {
						score.setRingNumber(newRingNumber);
					}
				}
				
				// Looks up the enum stored in bindValues under the selected text; the combos are
				// read-only, so the text is always one of the keys added there.
				score.setGender((PigeonGender) genderCombo.getData(genderCombo.getText()));
				score.setColor((PigeonFeatherColor) colorCombo.getData(colorCombo.getText()));
				score.setIris((PigeonIris) irisCombo.getData(irisCombo.getText()));
				
				// The field exists only for time-based races, but the race check is repeated
				// alongside the null and disposal checks.
				if(race != null && race.getTimeBasedScore() && timeAdjustment != null && !timeAdjustment.isDisposed()){
					// The verify listener can leave the text empty or "-". In that case the
					// current time adjustment is kept.
					try{
						score.setTimeAdjustment(Integer.valueOf(timeAdjustment.getText()));
					}catch(NumberFormatException ne){
						// keep the current time adjustment
					}
				}
				
				try {
					// The score is saved after the time adjustment is read and before the
					// home-position update.
					ServiceFactory.getService().saveScore(score);
					// A deleted score is logged as a cancellation; otherwise old and new values
					// are passed on so the change can be logged.
					if (score.getDeleted()) {
						Util.logScoreCancellation(score);
					} else {
						Util.logScoreChange(old, score);
					}
					
					// The gender, color and iris are copied to the racing pigeon whether or not
					// the home position changed.
					RacingPigeon pigeon = ServiceFactory.getService().getRacingPigeon(score.getCollectingId());
					
					if(pigeon != null){
						pigeon.setGender(score.getGender());
						pigeon.setColor(score.getColor());
						pigeon.setIris(score.getIris());
						ServiceFactory.getService().saveRacingPigeon(pigeon);
					}
				} catch (DataAccessException e1) {
					// A save failure is shown and logged, but the handler continues to the
					// loft-position step and still closes the dialog.
					Util.showErrorBox(Messages.getString("error_message_failed_to_save_object"), e1);
					Util.getErrorLogger().log(Level.SEVERE, e1.toString(), e1);
				}
				
				// Read only now, so a position typed but not confirmed with OK is never stored.
				newLongitude = xtudeInput.getLongitude();
				newLatitude = xtudeInput.getLatitude();
				
				// Exact double comparison: any difference in either coordinate, however small,
				// triggers the rewrite below.
				if(oldHomeLongitude != newLongitude || oldHomeLatitude != newLatitude){
					try {
						// The loop variable shadows the score field inside this loop; after the
						// loop, score again refers to the field, which supplies the member number
						// below.
						List<Score> raceSores = ServiceFactory.getService().getGameResultByMemberNumber(score.getMemberNumber());
						
						for(Score score : raceSores){
							// Homed scores keep the home position they already have; only unhomed
							// ones are moved to the new loft.
							if(score.isHomed()){
								continue;
							}

							score.setHomeLongitude(newLongitude);
							score.setHomeLatitude(newLatitude);
							// Distance and speed are set to -1 because they depend on the home
							// position that just changed.
							score.setDistance(-1);
							score.setSpeed(-1);
							
							ServiceFactory.getService().saveScore(score);
						}
						
						Member m = ServiceFactory.getService().getMemberByNumber(score.getMemberNumber());
						
						if(m != null){
							m.setLongitude(newLongitude);
							m.setLatitude(newLatitude);
							ServiceFactory.getService().saveMember(m);
						}
						
					} catch (DataAccessException e2) {
						Util.showErrorBox(Messages.getString("error_message_failed_to_save_object"), e2);
						e2.printStackTrace();
					}
				}
				
				// Reached even if one of the save blocks above failed, since both catch their
				// exceptions and fall through.
				result = SWT.OK;
				shell.dispose();
			}
		});
		okBtn.setLayoutData(new RowData(100, SWT.DEFAULT));
		okBtn.setText(Messages.getString("button_face_OK"));
		
		// Applies one shared font to the direct children of the details group, the accept/delete
		// row and the select-all row.
		Control[] children = scoreDetailsGroup.getChildren();
		
		for(Control child : children){
			child.setFont(SWTResourceManager.getFont("Microsoft YaHei", 10, SWT.NORMAL));
		}
		
		children = buttonComposite.getChildren();
		for(Control child : children){
			child.setFont(SWTResourceManager.getFont("Microsoft YaHei", 10, SWT.NORMAL));
		}
		
		children = innerGroup.getChildren();
		for(Control child : children){
			child.setFont(SWTResourceManager.getFont("Microsoft YaHei", 10, SWT.NORMAL));
		}
		
		// Ring-number editing stays enabled only when the workspace device version equals the
		// exact string compared here.
		if (!Context.getWorkspaceDeviceVersion().equals("V16")) {
			ringNumber.setEnabled(false);
		}
		
		// Values are bound before the ring-number listener is attached, so setting the stored ring
		// number is not filtered by it.
		bindValues();
		
		ringNumber.addVerifyListener(ringNumberVerifyListener);
	}
	
	/**
	 * Returns a localized error text, or null when the number may be used.
	 */
	private String validateNewRingNumber(String newRingNumber){
		String error = null;
		
		// Only lengths 12 and 13 pass; the verify listener already keeps the field to digits and
		// stops typing past 13 characters.
		if(newRingNumber.length() != 12 && newRingNumber.length() != 13){
			error = Messages.getString("EditScoreDialog.msg.invalid_ring_number");
		} else {
			IDataService service = ServiceFactory.getService();
			
			try{
				// A conflict is any existing result in the same race with this ring number.
				Score conflict = service.getGameResultByRingNumber(score.getRaceNumber(), newRingNumber);
				
				if(conflict != null){
					error = Messages.getString("EditScoreDialog.msg.conflict_ring_number");
				}
			}catch(DataAccessException e){
				e.printStackTrace();
			}
		}
		
		return error;
	}
	
	/**
	 * Copies the score into the widgets, fills the combos and race-item table, and starts a
	 * background lookup of the register device; it needs createContents to have built every
	 * widget.
	 */
	private void bindValues(){
		ringNumber.setText(score.getRingNumber());
		pigeonOwner.setText(score.getMemberName());
		loftNo.setText(score.getMemberNumber());
		raceNo.setText(score.getRaceNumber());
		// Pads to width 10 with four decimals, then trims the padding, so 12.5 shows as "12.5000
		// km".
		distance.setText(String.format("%10.4f km", score.getDistance()).trim());
		timeUsed.setText(String.format("%s", score.getReadableFlyTime()));
		
		// The value -999 is shown as blank; any other value is shown with four decimals.
		if(score.getSpeed() == -999){
			speed.setText("");
		}else{
			speed.setText(String.format("%10.4f", score.getSpeed()));
		}
		
		// The value -1000 is shown as blank; otherwise the difference is shown in metres with two
		// decimals.
		if(score.getDistanceDelta() == -1000){
			rangeError.setText("");
		}else{
			rangeError.setText(String.format("%8.2f m", score.getDistanceDelta()));
			
			// The warning icon appears only when the difference is above the configured limit, not
			// when it equals it.
			if(score.getDistanceDelta() > Config.getInstance().getDistanceDelta()){
				rangeError.setImage(SWTResourceManager.getImage(getClass(), "/com/alrilix/pigeon/icons/warning.png"));
			}
		}
		
		// Coordinates are shown only when both parts are nonzero; a zero in either gives a blank
		// label.
		if(score.getDepartureLongitude() != 0 && score.getDepartureLatitude() != 0){
			releaseCoordinate.setText(Util.getLongitudeText(score.getDepartureLongitude()) + "  " + Util.getLatitudeText(score.getDepartureLatitude()));
		}else{
			releaseCoordinate.setText("");
		}
		
		// Without a verify position the label shows an explanatory message and a question icon
		// instead of coordinates.
		if (score.getVerifyLongitude() != 0 && score.getVerifyLatitude() != 0){
			homeCoordinate.setText(Util.getLongitudeText(score.getVerifyLongitude()) + "  " + Util.getLatitudeText(score.getVerifyLatitude()));
			homeCoordinate.setImage(null);
		}else{
			homeCoordinate.setText(Messages.getString("EditScoreDialog.text.unable_to_verify_range_error"));
			homeCoordinate.setImage(SWTResourceManager.getImage(EditScoreDialog.class, "/com/alrilix/pigeon/icons/question.png"));
		}
		
		if(score.getHomeLongitude() != 0 && score.getHomeLatitude() != 0){
			loftCoordinate.setText(Util.getLongitudeText(score.getHomeLongitude()) + "  " + Util.getLatitudeText(score.getHomeLatitude()));
		}else{
			loftCoordinate.setText("");
		}
		
		// A null departure time and one at epoch zero are both shown as blank.
		if(score.getDepartureTime() != null && score.getDepartureTime().getTimeInMillis() != 0){
			releaseTime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(score.getDepartureTime().getTime()));
		}else{
			releaseTime.setText("");
		}
		
		// The home time is formatted only for homed scores, so getHomeTime is not read otherwise.
		if(!score.isHomed()){
			homeTime.setText("");
		}else{
			homeTime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(score.getHomeTime().getTime()));
		}
		
		// Both times turn red with a question icon when the score is homed but isValidHomeTime
		// reports false.
		if(score.isHomed() && !score.isValidHomeTime()){
			releaseTime.setImage(SWTResourceManager.getImage(EditScoreDialog.class, "/com/alrilix/pigeon/icons/question.png"));
			homeTime.setImage(SWTResourceManager.getImage(EditScoreDialog.class, "/com/alrilix/pigeon/icons/question.png"));
			releaseTime.setForeground(SWTResourceManager.getColor(SWT.COLOR_RED));
			homeTime.setForeground(SWTResourceManager.getColor(SWT.COLOR_RED));
		}
		
		if(score.getDeleted()){
			deleteBtn.setSelection(true);
		}else{
			deleteBtn.setSelection(false);
		}
		
		verifyDevice.setText(score.getVerifyPhone() == null ? "" : score.getVerifyPhone());
		String collectKey = score.getAssemblyTimeKey();
		String homeKey = score.getHomeTimeKey();
		
		// Three outcomes: either key null or empty gives "uncertain"; equal keys show both with a
		// check icon; different keys show both with a delete icon.
		if(collectKey == null || "".equals(collectKey) || homeKey == null || "".equals(homeKey)){
			passwordMatch.setText(Messages.getString("EditScoreDialog.msg.uncertain"));
			passwordMatch.setImage(SWTResourceManager.getImage(EditScoreDialog.class, "/com/alrilix/pigeon/icons/question.png"));
		}else if(collectKey.equals(homeKey)){
			passwordMatch.setText(String.format(Messages.getString("EditScoreDialog.msg.match"), collectKey, homeKey));
			passwordMatch.setImage(SWTResourceManager.getImage(EditScoreDialog.class, "/com/alrilix/pigeon/icons/checkbox.png"));
		}else{
			passwordMatch.setText(String.format(Messages.getString("EditScoreDialog.msg.not_match"), collectKey, homeKey));
			passwordMatch.setImage(SWTResourceManager.getImage(EditScoreDialog.class, "/com/alrilix/pigeon/icons/delete_2.png"));
		}
		
		// A null source is shown as "-".
		source.setText(score.getSource() == null ? "-" : score.getSource().toString());
		
		// Each enum value is added in declaration order; index tracks its position so the score's
		// value can be selected, and a null value selects the first entry.
		int index = 0;
		for(PigeonIris iris : PigeonIris.values()){
			irisCombo.add(iris.toString());
			irisCombo.setData(iris.toString(), iris);
			
			if(score.getIris() == null){
				irisCombo.select(0);
			} else if(iris.equals(score.getIris())){
				irisCombo.select(index);
			}
			
			index++;
		}
		
		index = 0;
		for(PigeonGender gender : PigeonGender.values()){
			genderCombo.add(gender.toString());
			genderCombo.setData(gender.toString(), gender);
			
			if(score.getGender() == null){
				genderCombo.select(0);
			} else if(gender.equals(score.getGender())){
				genderCombo.select(index);
			}
			
			index++;
		}
		
		index = 0;
		for(PigeonFeatherColor color : PigeonFeatherColor.values()){
			colorCombo.add(color.toString());
			colorCombo.setData(color.toString(), color);
			
			if(score.getColor() == null){
				colorCombo.select(0);
			} else if(color.equals(score.getColor())){
				colorCombo.select(index);
			}
			
			index++;
		}
		
		// Kept to compare against the editor's values when OK is pressed.
		oldHomeLongitude = score.getHomeLongitude();
		oldHomeLatitude = score.getHomeLatitude();
		
		xtudeInput.setLongitude(oldHomeLongitude);
		xtudeInput.setLatitude(oldHomeLatitude);
		
		// 已归巢的成绩不允许修改归巢位置
		if (score.isHomed()) {
			xtudeInput.setEnabled(false);
		}
		
		// A local lookup that shadows the race field; its phase decides whether the loft position
		// stays editable, and it supplies the race name and items.
		Race race = ServiceFactory.getService().getRaceByNumber(score.getRaceNumber());
		
		// 赛事已结束，则不允许修改
		if (race != null && RacePhase.FINISHED.equals(race.getPhase())) {
			xtudeInput.setEnabled(false);
		}
		
		try {
			String s = score.getRaceItems();
			
			// An empty mask defaults to one where only position 0, sequence 1, is '1'.
			if(s.length() == 0){
				s = "1000000000000000";
			}
			
			char[] raceItemSequences = s.toCharArray();
			
			if (race != null) {
				raceName.setText(race.getName());
				List<RaceItem> raceItems = ServiceFactory.getService().getRaceItems(race.getId());
				// Sorting by sequence puts the lowest sequence in the first row, which is then
				// checked by default.
				Collections.sort(raceItems, new Comparator<RaceItem>() {
					@Override
					public int compare(RaceItem o1, RaceItem o2) {
						return o1.getSequence() < o2.getSequence() ? -1 : 1;
					}
				});
				
				index = 0;
				for (RaceItem rItem : raceItems) {
					// Inactive items get no row, so their mask bits find no match below and are
					// written back as '0' on OK.
					if (!rItem.getActive()) {
						continue;
					}
					
					TableItem item = new TableItem(raceItemTable, SWT.NONE);
					item.setText(new String[] { rItem.getSequence() + "", rItem.getName() });
					item.setData(rItem);
					
					// index counts only rows actually added, so the first active item is checked
					// even if its sequence is not 1.
					if (index == 0) {
						item.setChecked(true);
					}
					
					index++;
				}
				
				TableItem[] itms = raceItemTable.getItems();
				
				// Example: mask "0110" checks the rows whose sequences are 2 and 3, on top of the
				// first row checked above.
				for (int i = 0; i < raceItemSequences.length; i++) {
					if (raceItemSequences[i] == '1') {
						for (TableItem itm : itms) {
							RaceItem rItem = (RaceItem) itm.getData();
							
							if (rItem.getSequence() - 1 == i) {
								itm.setChecked(true);
								break;
							}
						}
					}
				}
			}
		} catch (DataAccessException e) {
			MessageBox m = new MessageBox(getParent(), SWT.APPLICATION_MODAL | SWT.ICON_ERROR | SWT.OK);
			m.setMessage(Messages.getString("EditRaceItemDialog.error_message_load_race_item_failure"));
			m.open();
			e.printStackTrace();
		}
		
		// The field exists only for time-based races; otherwise this step is skipped.
		if(timeAdjustment != null && !timeAdjustment.isDisposed()){
			timeAdjustment.setText(score.getTimeAdjustment() + "");
		}
		
		// The member lookup and fingerprint run on a separate thread; the result is handed back to
		// the UI thread to set the label.
		new Thread(new Runnable() {
			public void run() {
				final Member m = ServiceFactory.getService().getMemberByNumber(score.getMemberNumber());
				
				if(m == null || m.getRegisterPhone() == null || "".equalsIgnoreCase(m.getRegisterPhone())){
					return;
				}
				
				final String fingerPrint = Util.getDeviceFingerPrint(m.getRegisterPhone());
				
				// Widget access must happen on the UI thread, so the label update is queued with
				// asyncExec.
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						// The dialog may already be closed when this runs, so a disposed label is
						// left alone.
						if(!registerDevice.isDisposed()){
							registerDevice.setText(fingerPrint == null ? "" : fingerPrint);
						}
					}
				});
			}
		}).start();
	}
	
	/**
	 * Must be called before open; besides storing the score it loads the race, whose time-based
	 * flag decides whether createContents builds the time-adjustment field.
	 */
	public void setScore(Score score){
		this.score = score;
		this.race = ServiceFactory.getService().getRaceByNumber(this.score.getRaceNumber());
	}
	
	/**
	 * Filters ring-number edits: digits are accepted only while the field holds fewer than 13
	 * characters; deletions pass; anything else is refused.
	 */
	final class RingNumberVerifyListener implements VerifyListener {
		@Override
		public void verifyText(VerifyEvent e) {
			Pattern pattern = Pattern.compile("[0-9]\\d*");
			Matcher matcher = pattern.matcher(e.text);

			if (matcher.matches()) {
				// Counts one added character whatever the length of e.text, so a field of 12
				// characters still accepts one more digit and a field of 13 refuses all digit
				// input.
				e.doit = ringNumber.getText().length() + 1 <= 13;
			} else {
				e.doit = e.text.length() <= 0;
			}
		}
	}
}
