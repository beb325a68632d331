/*
 * Modal SWT dialog for one racing pigeon: it lists the race's active race items as check boxes and
 * edits the pigeon's gender, feather colour, iris, home coordinates and, for time-based-score
 * races, a time adjustment. setRacingPigeon must be called before open, since building the shell
 * reads the pigeon for the title, the race loaded there decides whether the time-adjustment field
 * exists, and bindValues fills every widget from the pigeon and the service. On OK the checked
 * items are encoded as a string of '0' and '1' characters and saved either for this pigeon or,
 * with apply-to-all, for every pigeon in the tree given to setView. The other edits are set on the
 * pigeon object and reported to the caller through result and the home-location getters.
 */
package com.alrilix.pigeon.dialog;

import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.control.XtudeInput.XtudeInput;
import com.alrilix.pigeon.control.XtudeInput.XtudeInputType;
import com.alrilix.pigeon.entity.PigeonFeatherColor;
import com.alrilix.pigeon.entity.PigeonGender;
import com.alrilix.pigeon.entity.PigeonIris;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RaceItem;
import com.alrilix.pigeon.entity.RacePhase;
import com.alrilix.pigeon.entity.RacingPigeon;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.CodecHelper;
import com.alrilix.pigeon.util.Util;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.wb.swt.SWTResourceManager;

public class EditRaceItemDialog extends Dialog {
	/**
	 * SWT.OK once OK is pressed; otherwise the default 0.
	 */
	protected int result;
	protected Shell shell;
	private RacingPigeon racingPigeon;
	private Table raceItemTable;
	private Button applyAll;
	/**
	 * Optional tree whose top-level items hold pigeons as child items; used only when apply-to-all
	 * is checked.
	 */
	private Tree view;
	private Combo irisCombo;
	private Combo colorCombo;
	private Combo genderCombo;
	private XtudeInput xtudeControl;
	/**
	 * Home coordinates captured in bindValues and compared on OK to detect a location change.
	 */
	private double originLongitude;
	private double originLatitude;
	/**
	 * Set on OK when either coordinate differs from its loaded value; read by the caller through
	 * getHomeLocationChanged.
	 */
	private boolean homeLocationChanged = false;
	private double newLongitude;
	private double newLatutude;
	/**
	 * Created only when the race uses time-based scoring; null otherwise.
	 */
	private Text timeAdjustment;
	/**
	 * Loaded in setRacingPigeon, before createContents, so it decides which widgets are built.
	 */
	private Race race;
	
	/**
	 * Create the dialog.
	 * @param parent
	 * @param style
	 */
	public EditRaceItemDialog(Shell parent, int style) {
		super(parent, style);
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public int open() {
		// Builds and binds the widgets, then blocks in a local event loop until OK disposes the
		// shell.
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

		shell.setSize(300, 460);
		
		GridLayout gl_shell = new GridLayout(1, false);
		gl_shell.marginHeight = 0;
		gl_shell.marginWidth = 0;
		shell.setLayout(gl_shell);

		Util.centerShell(shell.getDisplay(), shell);
		
		// racingPigeon is read here, so setRacingPigeon has to come before open.
		shell.setText(Messages.getString("EditRaceItemDialog.title") +" "+ Util.formatRingNo(racingPigeon.getRingNumber()));
		
		Composite container = new Composite(shell, SWT.NONE);
		
		GridLayout gl_container = new GridLayout(1, false);

		container.setLayout(gl_container);
		container.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
		
		
		// One row per active race item, sequence in the first column and name in the second; each
		// row's data is its RaceItem, which the handlers below read back.
		raceItemTable = new Table(container, SWT.FULL_SELECTION | SWT.CHECK | SWT.BORDER | SWT.HIDE_SELECTION);
		raceItemTable.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 4, 1));
		
		TableColumn seq_1 = new TableColumn(raceItemTable, SWT.NONE);
		seq_1.setWidth(50);
		
		TableColumn name = new TableColumn(raceItemTable, SWT.NONE);
		name.setWidth(150);
		
		
		raceItemTable.setSize(200, -1);
		raceItemTable.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				
				// Only check-box toggles matter; plain row selection is ignored.
				if(e.detail == SWT.CHECK) {
					TableItem item = (TableItem) e.item;
					
					RaceItem raceItem = (RaceItem) item.getData();
					
					// the first race item always stays checked
					if(raceItem.getSequence() == 1) {
						// The item's state has already flipped when the event arrives, so setting
						// it back undoes the uncheck at once.
						item.setChecked(true);
						return;
					}
				}
			}
		});
		
		raceItemTable.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		
		
		Button selectAllBtn = new Button(container, SWT.CHECK);
		selectAllBtn.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 4, 1));
		selectAllBtn.setText(Messages.getString("EditRaceItemDialog.button.face.select_all"));	
		selectAllBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				TableItem[] items = raceItemTable.getItems();
				Button b = (Button)e.getSource();
				// Unchecking skips the first row so it stays checked, matching the rule enforced
				// by the table listener.
				if(b.getSelection()){
					for(int i = 0; i < items.length; i++) {
						items[i].setChecked(true);
					}	
				}else{
					for(int i = 0; i < items.length; i++) {
						if(i!= 0){
							items[i].setChecked(false);
						}
					}
				}
				
			}			
		});
		
		applyAll = new Button(container, SWT.CHECK);
		applyAll.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 4, 1));
		applyAll.setText(Messages.getString("EditRaceItemDialog.button.face.apply_to_all"));
		
		
		Composite composite = new Composite(container, SWT.NONE);
		composite.setLayout(new GridLayout(3, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));

		genderCombo = new Combo(composite, SWT.READ_ONLY);
		genderCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		colorCombo = new Combo(composite, SWT.READ_ONLY);
		colorCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		irisCombo = new Combo(composite, SWT.READ_ONLY);
		irisCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		
		Composite composite_1 = new Composite(container, SWT.NONE);
		composite_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		composite_1.setLayout(new GridLayout(1, false));
		
		// Degree-minute-second input holding the pigeon's home longitude and latitude.
		xtudeControl = new XtudeInput(composite_1, SWT.NONE, XtudeInputType.DMS);
		xtudeControl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		// The time-adjustment field is added straight to the shell, between the form and the
		// button bar.
		if(race != null && race.getTimeBasedScore()){
			Composite composite_2 = new Composite(shell, SWT.NONE);
			GridData gd_composite_2 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
			gd_composite_2.widthHint = 100;
			composite_2.setLayoutData(gd_composite_2);
			composite_2.setLayout(new GridLayout(1, false));
			
			timeAdjustment = new Text(composite_2, SWT.BORDER);
			GridData gd_timeAdjustment = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
			gd_timeAdjustment.widthHint = 100;
			timeAdjustment.setLayoutData(gd_timeAdjustment);
			
			timeAdjustment.addVerifyListener(new VerifyListener() {
				
				@Override
				public void verifyText(VerifyEvent e) {
					 // Accepts an inserted chunk that is a digit or '-' followed by digits, then
					 // checks that the whole text after the edit is either a lone '-' (so a
					 // negative number can be started) or a valid int. Typing '5' into '-' gives
					 // '-5' and is kept; typing '-' between the digits of '12' gives '1-2', which
					 // fails parsing and is rejected; a digit that pushes the value past
					 // Integer.MAX_VALUE is rejected the same way.
					 Pattern pattern = Pattern.compile("[0-9\\-]\\d*");
					 Matcher matcher = pattern.matcher(e.text);
					 if (matcher.matches()) {
						 String next = Util.textAfterEdit(timeAdjustment.getText(), e);
						 if("-".equals(next)){
							 e.doit = true;
						 }else{
							try {
								Integer.valueOf(next).intValue();
							    e.doit = true;
							} catch (NumberFormatException ne) {
							    e.doit = false;
							}
						 }
					 }else{
						 // An empty insert is a deletion and is allowed; any other non-matching
						 // text, such as letters, is blocked.
						 if(e.text.length() > 0){
							 e.doit = false;
						 }else{
							 e.doit = true;
						 }
					 }
				}
			});
		}
		
		Composite buttonBar = new Composite(shell, SWT.NONE);

		buttonBar.setLayout(new GridLayout(1, false));
		buttonBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,false, 1, 1));
		
		Button okBtn = new Button(buttonBar, SWT.NONE);
		
		GridData gd_okBtn = new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1);
		gd_okBtn.widthHint = 100;
		okBtn.setLayoutData(gd_okBtn);
		
		okBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Encodes the check states as a char array indexed by sequence minus one and sized
				// to the highest sequence in the table. With rows for sequences 1, 2 and 4 and
				// rows 1 and 4 checked, the result is "1001"; position 3 has no row and stays '0'.
				// An empty table gives an empty string.
				TableItem[] items = raceItemTable.getItems();
				
				int maxSeq = 0;
				for(int i = 0; i < items.length; i++) {
					maxSeq = Math.max(maxSeq, ((RaceItem)items[i].getData()).getSequence());
				}
				
				char[] raceItems = new char[maxSeq];
				for(int i = 0; i < raceItems.length; i++){
					raceItems[i] = '0';
				}
				
				for(int i = 0; i < items.length; i++) {
					int seq = ((RaceItem)items[i].getData()).getSequence();
					if(items[i].getChecked()){
						raceItems[seq - 1] = '1';
					}else{
						raceItems[seq - 1] = '0';
					}
				}
				
				// The same string is written to every pigeon under each top-level tree item, each
				// is saved, and that row's seventh column is refreshed with the decoded text.
				// After a save error the message box is shown and the handler carries on below.
				if(applyAll.getSelection()){
					try {
					
						if(view == null){
							return;
						}
						
						TreeItem[] memberItems = view.getItems();
						for(TreeItem memberItem : memberItems){
							TreeItem[] racingPigeonItems = memberItem.getItems();
							for(TreeItem racingPigeonItem : racingPigeonItems){
								RacingPigeon racingPigeon = (RacingPigeon) racingPigeonItem.getData();
								racingPigeon.setRaceItems(new String(raceItems));
								ServiceFactory.getService().saveRacingPigeon(racingPigeon);
								//刷新数据
								racingPigeonItem.setText(6, CodecHelper.createRaceItemString(racingPigeon.getRaceItems()));
							}
						}
					} catch (DataAccessException e1) {
						MessageBox m = new MessageBox(getParent(), SWT.OK | SWT.ICON_ERROR | SWT.APPLICATION_MODAL);
						m.setMessage(Messages.getString("EditRaceItemDialog.error_message_save_failure")); //$NON-NLS-1$
						m.open();
						e1.printStackTrace();
					}
				}else {	

					try {
						racingPigeon.setRaceItems(new String(raceItems));
						ServiceFactory.getService().saveRacingPigeon(racingPigeon);
					} catch (DataAccessException e1) {
						MessageBox m = new MessageBox(getParent(), SWT.OK | SWT.ICON_ERROR | SWT.APPLICATION_MODAL);
						m.setMessage(Messages.getString("EditRaceItemDialog.error_message_save_failure")); //$NON-NLS-1$
						m.open();
						e1.printStackTrace();
					}
					
				}
				
				// Each combo item's text maps to its enum constant through setData in bindValues.
				// These values, the coordinates and the adjustment are set on the object here,
				// after the save above.
				racingPigeon.setGender((PigeonGender)genderCombo.getData(genderCombo.getText()));
				racingPigeon.setColor((PigeonFeatherColor)colorCombo.getData(colorCombo.getText()));
				racingPigeon.setIris((PigeonIris)irisCombo.getData(irisCombo.getText()));
				
				newLongitude = xtudeControl.getLongitude();
				newLatutude = xtudeControl.getLatitude();
								
				// Exact double comparison, so any change picked in the input counts as a move.
				if(originLongitude != newLongitude || originLatitude != newLatutude) {
					homeLocationChanged = true;
				}
				
				if(race != null && race.getTimeBasedScore()){
					if(timeAdjustment != null && !timeAdjustment.isDisposed() && !"".equals(timeAdjustment.getText()) && !"-".equals(timeAdjustment.getText())){
						// A blank or lone "-" field is skipped, so the current time adjustment is kept.
						racingPigeon.setTimeAdjustment(Integer.valueOf(timeAdjustment.getText()));
					}
				}
				
				result = SWT.OK;
				shell.dispose();			
			}
		});
		
		okBtn.setText(Messages.getString("button_face_OK")); //$NON-NLS-1$
		
		
		bindValues();
	}

	/**
	 * Fills the widgets from the pigeon and the service; must run after every widget exists, since
	 * it writes into the table, combos, location input and optional time field.
	 */
	private void bindValues() {
		try {
			char[] raceItemSequences = racingPigeon.getRaceItems().toCharArray();
			
			// A pigeon with no stored items gets a 16-character default with only position 1 set.
			if(raceItemSequences.length ==0){
				raceItemSequences = ("1000000000000000").toCharArray();
			}
			
			List<RaceItem> raceItems = ServiceFactory.getService().getRaceItems(racingPigeon.getRaceId());
			
			// Ascending by sequence, so the first table row is the lowest active sequence.
			Collections.sort(raceItems, new Comparator<RaceItem>() {

				@Override
				public int compare(RaceItem o1, RaceItem o2) {
					
					if(o1.getSequence() < o2.getSequence()) {
						return -1;
					}else{
						return 1;
					}
				}
				
			});
			
			int index = 0;
			for(RaceItem rItem : raceItems){
				// Inactive items get no row, so any stored flag for them becomes '0' or falls off
				// the end when OK rebuilds the string.
				if(!rItem.getActive()){
					continue;
				}
				
				TableItem item = new TableItem(raceItemTable, SWT.NONE);
				item.setText(new String[] {
						rItem.getSequence() +"",
						rItem.getName()
					});
				
				item.setData(rItem);
				
				// index counts only added rows, so the first active item is checked whatever the
				// stored string says.
				if(index==0) {
					item.setChecked(true);
				}
				
				index++;
			}
			
			TableItem[] itms = raceItemTable.getItems();
			
			// For each '1' at position i, checks the row whose sequence is i + 1; positions
			// without a row are ignored and nothing is unchecked. With "1010", rows with sequences
			// 1 and 3 get checked.
			for(int i = 0; i < raceItemSequences.length; i++){
				if(raceItemSequences[i] == '1'){
					for(TableItem itm : itms){
						RaceItem rItem = (RaceItem) itm.getData();
						if((rItem.getSequence()-1) == i){
							itm.setChecked(true);
							break;
						}
					}
				}				
			}
	
			index = 0;
			// A null value on the pigeon selects the first entry; otherwise the entry equal to the
			// pigeon's value is selected.
			for(PigeonIris iris : PigeonIris.values()){
				irisCombo.add(iris.toString());
				irisCombo.setData(iris.toString(), iris);
				
				if(racingPigeon.getIris() == null) {
					irisCombo.select(0);
				}else {
					if(iris.equals(racingPigeon.getIris())) {
						irisCombo.select(index);
					}
				}
				
				index++;
			}
			
			index = 0;
			for(PigeonGender gender : PigeonGender.values()){
				genderCombo.add(gender.toString());
				genderCombo.setData(gender.toString(), gender);
				if(racingPigeon.getGender() == null) {
					genderCombo.select(0);
				}else {
					if(gender.equals(racingPigeon.getGender())) {
						genderCombo.select(index);
					}
				}
				
				index++;
			}
			
			index = 0;
			for(PigeonFeatherColor color : PigeonFeatherColor.values()){
				colorCombo.add(color.toString());
				colorCombo.setData(color.toString(), color);
				if(racingPigeon.getColor() == null){
					colorCombo.select(0);
				}else {
					if(color.equals(racingPigeon.getColor())){
						colorCombo.select(index);
					}
				}
				index++;
			}
			
			originLongitude = racingPigeon.getHomeLongitude();
			originLatitude = racingPigeon.getHomeLatitude();	
			
			xtudeControl.setLongitude(originLongitude);
			xtudeControl.setLatitude(originLatitude);
			
			// The race is fetched again here only to disable the location input once the race has
			// finished.
			Race race = ServiceFactory.getService().getRace(this.racingPigeon.getRaceId());
			
			if(race != null){
				if(RacePhase.FINISHED.equals(race.getPhase())){
					xtudeControl.setEnabled(false);
				}
			}
		} catch (DataAccessException e) {
			// Widgets filled after the failing call stay empty; the dialog still opens after the
			// message box.
			MessageBox m = new MessageBox(getParent(), SWT.OK | SWT.ICON_ERROR | SWT.APPLICATION_MODAL);
			m.setMessage(Messages.getString("EditRaceItemDialog.error_message_load_race_item_failure")); //$NON-NLS-1$
			m.open();
			e.printStackTrace();
		}
		
		// Outside the try, so the adjustment is shown even when loading the items failed.
		if(timeAdjustment != null && !timeAdjustment.isDisposed()){
			timeAdjustment.setText(racingPigeon.getTimeAdjustment() + "");
		}
	}

	/**
	 * Also loads the pigeon's race, so this must be called before open.
	 */
	public void setRacingPigeon(RacingPigeon racingPigeon) {
		this.racingPigeon = racingPigeon;
		
		this.race = ServiceFactory.getService().getRace(this.racingPigeon.getRaceId());
	}

	/**
	 * Without it, OK with apply-to-all returns before saving anything.
	 */
	public void setView(Tree view) {
		this.view = view;
	}

	/**
	 * Meaningful only after OK; false otherwise.
	 */
	public boolean getHomeLocationChanged() {
		return homeLocationChanged;
	}

	/**
	 * 0.0 until OK is pressed.
	 */
	public double getNewLongitude() {		
		return newLongitude;
	}
	
	public double getNewLatitude() {
		return newLatutude;
	}
}
