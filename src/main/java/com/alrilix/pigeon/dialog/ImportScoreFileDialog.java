/*
 * Shows rows of raw text fields in an SWT table and lets the user name each column through a
 * header context menu. Naming a column reformats and checks every cell in it, and any bad cell is
 * drawn red with an icon in column 0. Once the required columns are named, a referee from the
 * combo must enter a matching password before OK is enabled. OK turns each row without the icon
 * into a Score appended to the caller's list, saving a new Pigeon for unknown ring numbers.
 * setRace, setData and setScores must be called before open, because building the contents and the
 * OK handler read them.
 */
package com.alrilix.pigeon.dialog;

import com.alrilix.pigeon.Config;
import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.control.Clock;
import com.alrilix.pigeon.entity.EntityFactory;
import com.alrilix.pigeon.entity.HomeRecordSource;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.Pigeon;
import com.alrilix.pigeon.entity.PigeonFeatherColor;
import com.alrilix.pigeon.entity.PigeonGender;
import com.alrilix.pigeon.entity.PigeonIris;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.Score;
import com.alrilix.pigeon.entity.User;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class ImportScoreFileDialog extends Dialog {
	
	/**
	 * Taken from the first two characters of the club number once, when the class is initialized,
	 * and inserted by parseRingNo into ring numbers. A club number shorter than two characters
	 * makes substring throw here, which fails class initialization.
	 */
	private static final String AREA_CODE = Context.getClubNumber().substring(0, 2);
	
	/**
	 * Set to SWT.OK or SWT.CANCEL by the two buttons; stays 0 if the shell is closed any other
	 * way.
	 */
	protected int result;
	protected Shell shell;
	private Table table;
	private Text refereePassword;
	private Race race;
	private List<Score> scores;
	/**
	 * One list of fields per table row, where index i is table row i. It is kept unchanged, so
	 * resetColumn can restore original cell text and the export writes the original fields.
	 */
	private List<List<String>> data;
	protected Object[] parseLoftNo;
	/**
	 * Besides labelling the header menu items, the first four entries are the columns
	 * verifyTableHeaderComplete requires, so their order matters.
	 */
	private String[] colNames = new String[] {
			Messages.getString("ImportScoreFileDialog.menu.header.loft_no"), //$NON-NLS-1$
			Messages.getString("ImportScoreFileDialog.menu.header.ring_no"), //$NON-NLS-1$
			Messages.getString("ImportScoreFileDialog.menu.header.phone_no"), //$NON-NLS-1$
			Messages.getString("ImportScoreFileDialog.menu.header.password"), //$NON-NLS-1$
			Messages.getString("ImportScoreFileDialog.menu.header.home_time"),
			Messages.getString("ImportScoreFileDialog.menu.header.home_time_date"),
			Messages.getString("ImportScoreFileDialog.menu.header.home_time_time") //$NON-NLS-1$
	};
	private Button btnValidate;
	private Combo refereeCombo;
	private Button okBtn;
	private Label errorMsg;
	/**
	 * Written into every imported Score; replaced by whatever ChooseRaceItemDialog returns, and
	 * that value is used if the user picks items before pressing OK.
	 */
	private String raceItems = "1000000000000000";

	/**
	 * Create the dialog.
	 * @param parent
	 * @param style
	 */
	public ImportScoreFileDialog(Shell parent, int style) {
		super(parent, style);
		setText(Messages.getString("ImportScoreFileDialog.title")); //$NON-NLS-1$
	}

	/**
	 * Builds the widgets, sizes and centers the shell, then runs a modal event loop until a button
	 * disposes the shell, and returns result.
	 */
	public int open() {
		createContents();
		shell.open();
		shell.pack();
		
		/* tricks for showing all rows in the table */
		Point size = shell.getSize();
		// pack has already set a width that fits the columns; only the height is forced, so the
		// table fills the space left.
		size.y = 600;
		shell.setSize(size);
		
		shell.layout();
		
		Util.centerShell(shell.getDisplay(), shell);
		Display display = getParent().getDisplay();

		// Blocks the caller here while dispatching events; the button handlers end the loop by
		// disposing the shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return result;
	}

	/**
	 * Lays out race labels and the table in a 4-column grid, then a button row and the referee row
	 * on the shell. The race fields are read here, so a null race throws before the shell appears.
	 */
	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		shell.setSize(800, 600);
		shell.setText(getText());
		shell.setLayout(new GridLayout(1, false));
		
		Composite composite = new Composite(shell, SWT.NONE);
		composite.setLayout(new GridLayout(4, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		CLabel lbRaceNo = new CLabel(composite, SWT.NONE);
		lbRaceNo.setText(Messages.getString("ImportScoreFileDialog.label.raceNo")); //$NON-NLS-1$
		
		CLabel raceNo = new CLabel(composite, SWT.NONE);
		raceNo.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		raceNo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		raceNo.setText(race.getNumber());
		
		CLabel lbRaceName = new CLabel(composite, SWT.NONE);
		lbRaceName.setText(Messages.getString("ImportScoreFileDialog.label.raceName")); //$NON-NLS-1$
		
		CLabel raceName = new CLabel(composite, SWT.NONE);
		raceName.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		raceName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		raceName.setText(race.getName());
		
		table = new Table(composite, SWT.BORDER | SWT.FULL_SELECTION);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		
		// Placed directly on the shell, so the font loops at the end of this method do not restyle
		// it.
		final Button btnChooseRaceItems = new Button(shell, SWT.NONE);
		btnChooseRaceItems.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ChooseRaceItemDialog dial = new ChooseRaceItemDialog(btnChooseRaceItems.getShell(), SWT.BORDER | SWT.FULL_SELECTION);
				dial.setRace(race);
				raceItems = dial.open();
			}
		});
		btnChooseRaceItems.setText(Messages.getString("ImportScoreFileDialog.btnChooseRaceItems.text")); //$NON-NLS-1$
		
		Composite refereeComposite = new Composite(shell, SWT.NONE);
		refereeComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		refereeComposite.setBounds(0, 0, 64, 64);
		// Eight columns hold the eight controls below in one row: two labels, combo, password
		// field, error label and three buttons.
		refereeComposite.setLayout(new GridLayout(8, false));
		
		CLabel lbReferee = new CLabel(refereeComposite, SWT.NONE);
		lbReferee.setText(Messages.getString("ImportScoreFileDialog.label.referee")); //$NON-NLS-1$
		
		refereeCombo = new Combo(refereeComposite, SWT.READ_ONLY);
		refereeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		CLabel lbPassword = new CLabel(refereeComposite, SWT.NONE);
		lbPassword.setText(Messages.getString("ImportScoreFileDialog.label.password")); //$NON-NLS-1$
		
		refereePassword = new Text(refereeComposite, SWT.PASSWORD | SWT.BORDER);
		GridData gd_refereePassword = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_refereePassword.widthHint = 100;
		refereePassword.setLayoutData(gd_refereePassword);
		
		errorMsg = new Label(refereeComposite, SWT.NONE);
		errorMsg.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		btnValidate = new Button(refereeComposite, SWT.NONE);
		// Stays disabled until the header menu handler finds all required columns named.
		btnValidate.setEnabled(false);
		GridData gd_btnValidate = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_btnValidate.widthHint = 100;
		btnValidate.setLayoutData(gd_btnValidate);
		btnValidate.setText(Messages.getString("ImportScoreFileDialog.button.refefee_sign")); //$NON-NLS-1$
		
		okBtn = new Button(refereeComposite, SWT.NONE);
		// Imports every row without the icon in column 0; a row with any invalid cell carries that
		// icon and is skipped.
		okBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				SimpleDateFormat stdDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				SimpleDateFormat stdDate = new SimpleDateFormat("yyyy-MM-dd");
				IDataService service = ServiceFactory.getService();
				TableItem[] tableItem = table.getItems();
				for (int i = 0; i < tableItem.length; i++) {
					if (tableItem[i].getImage(0) == null) {
						Score score = (Score) EntityFactory.getNewObject(Score.class);
						
						String memberNo = getCellText(table, i, Messages.getString("ImportScoreFileDialog.menu.header.loft_no"));
						// Relies on parseLoftNo having rewritten the cell as "number(name)";
						// cutting at "(" recovers the bare member number for the lookup.
						Member m = service.getMemberByNumber(memberNo.substring(0, memberNo.indexOf("(")));
						score.setHomeLongitude(m.getLongitude());
						score.setHomeLatitude(m.getLatitude());
						score.setMemberName(m.getName());
						score.setMemberNumber(m.getNumber());
						score.setRegisterPhone(m.getRegisterPhone());
						score.setDepartureLatitude(race.getLatitude());
						score.setDepartureLongitude(race.getLongitude());
						score.setDepartureTime(race.getDepartureTime());
						score.setOverrideErrors(false);
						score.setPublished(false);
						score.setRaceItems(raceItems);
						score.setRaceName(race.getName());
						score.setRaceNumber(race.getNumber());
						score.setSource(HomeRecordSource.IVR);
						
						Pigeon p = null;
						String ringNo = getCellText(table, i, Messages.getString("ImportScoreFileDialog.menu.header.ring_no"));
						// A failed lookup is only logged and leaves p null, so it is handled like
						// a ring number not in the database.
						try {
							p = service.getPigeonByRingNumber(ringNo);
						} catch (DataAccessException e2) {
							e2.printStackTrace();
						}
						// Pigeons not yet stored are created with fixed default attributes, owned
						// by the row's member, and saved before their id is taken.
						if (p == null) {
							// the pigeon is nonexistent in database before
							p = (Pigeon) EntityFactory.getNewObject(Pigeon.class);
							p.setMemberId(m.getId());
							p.setColor(PigeonFeatherColor.GRAY);
							p.setGender(PigeonGender.MALE);
							p.setIris(PigeonIris.Y);
							p.setLastUpdate((Calendar) Clock.getCurrentTime().clone());
							p.setRaceItems("1000000000000000");
							p.setRingNumber(ringNo);
							p.setLock("");
							p.setSeries(false);
							try {
								service.savePigeon(p);
							} catch (DataAccessException e1) {
								e1.printStackTrace();
							}
						}
						score.setPigeonId(p.getId());
						score.setRingNumber(ringNo);
						
						String uploadPhone = getCellText(table, i, Messages.getString("ImportScoreFileDialog.menu.header.phone_no"));
						score.setVerifyPhone(uploadPhone);
						
						String raceKey = getCellText(table, i, Messages.getString("ImportScoreFileDialog.menu.header.password"));
						score.setHomeTimeKey(raceKey);
						
						// getCellText returns null when no column carries this header; that, or
						// the "-" padding, makes the code fall back to the separate date and time
						// columns. verifyTableHeaderComplete guarantees one of the two forms is
						// named.
						String homeDateTime = getCellText(table, i, Messages.getString("ImportScoreFileDialog.menu.header.home_time"));
						if (homeDateTime != null && !"-".equals(homeDateTime)) {
							Calendar homeTime = Calendar.getInstance();
							try {
							    // The cell was normalized to yyyy-MM-dd HH:mm:ss by
							    // parseHomeDateTime, which matches stdDateTime.
							    homeTime.setTime(stdDateTime.parse(homeDateTime));
							    score.setHomeTime(homeTime);
							} catch (ParseException e1) {
								e1.printStackTrace();
							}
						} else {
							String dateField = getCellText(table, i, Messages.getString("ImportScoreFileDialog.menu.header.home_time_date"));
							String timeField = getCellText(table, i, Messages.getString("ImportScoreFileDialog.menu.header.home_time_time"));
							Calendar homeTime = Calendar.getInstance();
							try {
							    // The date cell is normalized to yyyy-MM-dd by parseHomeDate and
							    // the time cell to HH:mm:ss by parseHomeTime, so splitting on ":"
							    // yields three numbers, e.g. "07:05:30" sets hour 7, minute 5,
							    // second 30.
							    homeTime.setTime(stdDate.parse(dateField));
							    String[] timeValues = timeField.split(":");
							    homeTime.set(Calendar.HOUR_OF_DAY, Integer.valueOf(timeValues[0]));
							    homeTime.set(Calendar.MINUTE, Integer.valueOf(timeValues[1]));
							    homeTime.set(Calendar.SECOND, Integer.valueOf(timeValues[2]));
							    homeTime.set(Calendar.MILLISECOND, 0);
							    score.setHomeTime(homeTime);
							} catch (ParseException e1) {
								e1.printStackTrace();
							}
						}
						
						// The member's time adjustment is copied only for time-based races;
						// otherwise the Score keeps its default.
						if (race.getTimeBasedScore()) {
							score.setTimeAdjustment(m.getTimeAdjustment());
						}
						
						// Appends to the list given by setScores, which must be non-null and
						// modifiable.
						scores.add(score);
					}
				}
				// OK is reported even when every row was skipped and nothing was added.
				result = SWT.OK;
				shell.dispose();
			}

		});
		okBtn.setEnabled(false);
		GridData gd_btnImport = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_btnImport.widthHint = 80;
		okBtn.setLayoutData(gd_btnImport);
		okBtn.setText(Messages.getString("button_face_OK")); //$NON-NLS-1$
		
		Button btnCancel = new Button(refereeComposite, SWT.NONE);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				result = SWT.CANCEL;
				shell.dispose();
			}
		});
		GridData gd_btnCancel = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_btnCancel.widthHint = 80;
		btnCancel.setLayoutData(gd_btnCancel);
		btnCancel.setText(Messages.getString("button_face_CANCEL")); //$NON-NLS-1$
		
		// Must run after the table, combo and buttons exist: init fills the combo and wires the
		// Validate button, fillTable builds columns, rows and context menus.
		init();
		fillTable();
		
		// Fonts are set after fillTable so every child of both composites, including the table,
		// gets the same font.
		Control[] children = composite.getChildren();
		for (Control control : children) {
			control.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		}
		children = refereeComposite.getChildren();
		for (Control control : children) {
			control.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		}
	}

	/**
	 * @param colName 要查找的列名
	 * @return 行中指定列的文本
	 */
	private String getCellText(final Table table, final int row, final String colName) {
		// Headers hold the translated strings from Messages, so callers must pass the same
		// Messages strings for a match.
		TableColumn[] columns = table.getColumns();
		String text = null;
		for (int i = 0; i < columns.length; i++) {
			if (columns[i].getText().equals(colName))
				text = table.getItem(row).getText(i);
			else if (columns[i].getText().equals(colName))
				text = table.getItem(row).getText(i);
			else if (columns[i].getText().equals(colName))
				text = table.getItem(row).getText(i);
			else if (columns[i].getText().equals(colName))
				text = table.getItem(row).getText(i);
			else if (columns[i].getText().equals(colName))
				text = table.getItem(row).getText(i);
			else if (columns[i].getText().equals(colName))
				text = table.getItem(row).getText(i);
			else if (columns[i].getText().equals(colName))
				text = table.getItem(row).getText(i);
			else if (columns[i].getText().equals(colName))
				text = table.getItem(row).getText(i);
			else
				continue;
			// Reached only after a match: the first column with this header wins, and text stays
			// null if none matches.
			break;
		}
		return text;
	}

	/**
	 * Each referee name is added to the combo and also used as the key for its User. With
	 * duplicate names both entries show, but the later setData replaces the earlier one, so both
	 * map to the last User.
	 */
	private void init() {
		List<User> refs = ServiceFactory.getService().getRefrees();
		if (refs != null) {
			for (User refree : refs) {
				refereeCombo.add(refree.getName());
				refereeCombo.setData(refree.getName(), refree);
			}
		}
		
		btnValidate.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// With nothing selected the read-only combo gives empty text, for which no User
				// was stored, so the handler returns early.
				if (refereeCombo.getText() != null) {
					User referee = (User) refereeCombo.getData(refereeCombo.getText());
					if (referee == null)
						return;
					String pass = refereePassword.getText();
					// Compares the typed text with the stored password using equals; a later
					// mismatch disables OK again.
					if (referee.getPassword().equals(pass)) {
						okBtn.setEnabled(true);
						errorMsg.setText("");
					} else {
						okBtn.setEnabled(false);
						errorMsg.setText(Messages.getString("ImportScoreFileDialog.error.passwd_mismatch"));
					}
				}
			}
		});
	}

	/**
	 * Must be called before open; each inner list becomes one table row, and it is read again by
	 * resetColumn and the export.
	 */
	public void setData(final List<List<String>> data) {
		this.data = data;
	}

	/**
	 * The column count is the length of the longest row, all headers start as "?" (unassigned),
	 * and short rows are padded with "-". For rows of 3 and 5 fields there are 5 columns and the
	 * first row's cells 3 and 4 show "-". Each parser treats "-" as missing.
	 */
	public void fillTable() {
		int maxFieldsLen = 0;
		for (List<String> fields : data) {
			maxFieldsLen = Math.max(maxFieldsLen, fields.size());
		}
		
		for (int i = 0; i < maxFieldsLen; i++) {
			TableColumn col = new TableColumn(table, SWT.NONE);
			col.setWidth(160);
			col.setText("?"); //$NON-NLS-1$
		}
		
		for (List<String> fields : data) {
			TableItem item = new TableItem(table, SWT.NONE);
			for (int i = 0; i < maxFieldsLen; i++) {

				try {
					item.setText(i, fields.get(i));
				} catch (IndexOutOfBoundsException e) {
					item.setText(i, "-"); //$NON-NLS-1$
				}
			}
		}
		
		/* Create the body context menu */
		final Menu bodyMenu = new Menu(table);
		createBodyMenu(bodyMenu);

		/* Create the header context menu */
		final Menu headerMenu = new Menu(table);
		createHeaderMenu(headerMenu);

		// Decides on every context-menu request whether the header or the body was clicked and
		// attaches the matching menu before SWT shows it.
		table.addListener(SWT.MenuDetect, new Listener() {
			public void handleEvent(Event event) {
				final Table t = (Table) event.widget;
				
				final TableColumn[] columns = table.getColumns();
				final int[] colRangeBottom = new int[columns.length];
				final int[] colRangeUp = new int[columns.length];
				for (int i = 0; i < columns.length; i++) {
					// Column bounds are summed from widths; with the default 160 pixels column 0
					// spans 0–160 and column 1 spans 160–320. The strict comparisons below leave
					// exact borders unmatched.
					colRangeBottom[i] = i == 0 ? 0 : colRangeBottom[i - 1] + columns[i].getWidth();
					colRangeUp[i] = i == 0 ? columns[i].getWidth() : colRangeUp[i - 1] + columns[i].getWidth();
				}
				
				// The event carries display coordinates; mapping into the table makes them
				// comparable with the column bounds and header height.
				final Point pt = t.getDisplay().map(null, t, event.x, event.y);
				final Rectangle clientArea = t.getClientArea();
				// A point within the header height from the client area top counts as a header
				// click.
				final boolean isHeader = pt.y - clientArea.y <= t.getHeaderHeight();
				
				if (isHeader) {
					for (int i = 0; i < columns.length; i++) {
						if (pt.x > colRangeBottom[i] && pt.x < colRangeUp[i]) {
							// Stored on the menu for its item handlers; if no column matched, the
							// values from the previous header click stay.
							headerMenu.setData("Column", columns[i]); //$NON-NLS-1$
							headerMenu.setData("Index", i); //$NON-NLS-1$
						}
					}
				}
				t.setMenu(isHeader ? headerMenu : bodyMenu);
			}
		});
	}

	/**
	 * Adds one check item per entry of colNames. Choosing an item on a "?" column names it and
	 * parses every row of that column. Choosing the item that already matches the column's header
	 * resets it. An item that differs from an already named header does nothing. Each choice then
	 * re-checks whether Validate may be enabled.
	 */
	private void createHeaderMenu(Menu headerMenu) {
		for (int i = 0; i < colNames.length; i++) {
			MenuItem menuItem = new MenuItem(headerMenu, SWT.CHECK);
			menuItem.setText(colNames[i]);
			menuItem.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					MenuItem menuItem = (MenuItem) e.getSource();
					TableColumn col = (TableColumn) menuItem.getParent().getData("Column"); //$NON-NLS-1$
					if (col == null)
						return;
					// Set with setData("Column") in the MenuDetect listener, so non-null Column
					// implies Index is set too.
					int index = (Integer) menuItem.getParent().getData("Index"); //$NON-NLS-1$
					if ("?".equals(col.getText())) {
						col.setText(menuItem.getText());
						
						TableItem[] items = table.getItems();
						for (int i = 0; i < items.length; i++) {
							parseColumn(items[i], index);
						}
					} else if (menuItem.getText().equals(col.getText())) {
						resetColumn(index);
					}
					if (verifyTableHeaderComplete()) {
						btnValidate.setEnabled(true);
					} else {
						btnValidate.setEnabled(false);
					}
				}
			});
		}
		// Sets each item's check from whether a column header equals its text; the inner loop runs
		// again for every column, so the marks left are those for the last column.
		TableColumn[] columns = table.getColumns();
		MenuItem[] menuItems = headerMenu.getItems();
		for (int i = 0; i < columns.length; i++) {
			for (int j = 0; j < menuItems.length; j++) {
				if (columns[i].getText().equals(menuItems[j].getText()))
					menuItems[j].setSelection(true);
				else
					menuItems[j].setSelection(false);
			}
		}
	}

	/**
	 * 按列标题解析该行中指定列的内容
	 * @param index 指定列
	 */
	protected void parseColumn(TableItem tableItem, int index) {
		// Dispatches on the header text to the matching parser; a header that matches none, such
		// as "?", leaves the cell unchanged.
		String colText = table.getColumn(index).getText();
		if (Messages.getString("ImportScoreFileDialog.menu.header.loft_no").equals(colText)) {
			parseLoftNo(tableItem, index);
		} else if (Messages.getString("ImportScoreFileDialog.menu.header.ring_no").equals(colText)) {
			parseRingNo(tableItem, index);
		} else if (Messages.getString("ImportScoreFileDialog.menu.header.home_time").equals(colText)) {
			parseHomeDateTime(tableItem, index);
		} else if (Messages.getString("ImportScoreFileDialog.menu.header.phone_no").equals(colText)) {
			parsePhoneNumber(tableItem, index);
		} else if (Messages.getString("ImportScoreFileDialog.menu.header.password").equals(colText)) {
			parsePassword(tableItem, index);
		} else if (Messages.getString("ImportScoreFileDialog.menu.header.home_time_date").equals(colText)) {
			parseHomeDate(tableItem, index);
		} else if (Messages.getString("ImportScoreFileDialog.menu.header.home_time_time").equals(colText)) {
			parseHomeTime(tableItem, index);
		}
	}
	
	/**
	 * Loft, ring, phone and password columns are mandatory; home time is satisfied by either the
	 * combined column or both the date and time columns.
	 */
	private boolean verifyTableHeaderComplete() {
		for (int i = 0; i < 4; i++) { // 没有对homeTime的检查
			if (!foundColumn(colNames[i]))
				return false;
		}
		if (foundColumn(Messages.getString("ImportScoreFileDialog.menu.header.home_time"))) {
			return true;
		} else if (foundColumn(Messages.getString("ImportScoreFileDialog.menu.header.home_time_date"))
				&& foundColumn(Messages.getString("ImportScoreFileDialog.menu.header.home_time_time"))) {
			return true;
		}
		return false;
	}
	
	private boolean foundColumn(String colName) {
		TableColumn[] columns = table.getColumns();
		for (int i = 0; i < columns.length; i++) {
			if (columns[i].getText().equals(colName))
				return true;
		}
		return false;
	}

	/**
	 * 数据解析之前取消指定列的标题，复位
	 * @param index 列索引
	 */
	protected void resetColumn(int index) {
		// Returns the column to "?" and black text, then for each row scans cells from column 0.
		// If column 0 is red, the icon is set and the scan stops without restoring text. Otherwise
		// the icon is cleared and this column's original text is restored from data (or "-"), and
		// a red cell found later sets the icon again. So a row keeps its icon while any other cell
		// is still red.
		TableItem[] items = table.getItems();
		table.getColumn(index).setText("?"); //$NON-NLS-1$
		int colCount = table.getColumnCount();
		for (int i = 0; i < items.length; i++) {
			items[i].setForeground(index, SWTResourceManager.getColor(SWT.COLOR_BLACK));
			for (int j = 0; j < colCount; j++) {
				if (items[i].getForeground(j).equals(SWTResourceManager.getColor(SWT.COLOR_RED))) {
					items[i].setImage(0, SWTResourceManager.getImage(ImportScoreFileDialog.class, "/com/alrilix/pigeon/icons/delete_2.png")); //$NON-NLS-1$
					break;
				} else {
					items[i].setImage(0, null);
					String origin = null;
					try {
						origin = data.get(i).get(index);
					} catch (IndexOutOfBoundsException e) {
						origin = "-"; //$NON-NLS-1$
					}
					items[i].setText(index, origin);
				}
			}
		}
	}
	
	/**
	 * Accepts HHmmss or HH:mm:ss with hour 00–23 and minutes and seconds 00–59, rewriting both as
	 * HH:mm:ss, e.g. "073005" becomes "07:30:05". Anything else, including "-", is marked invalid.
	 */
	private void parseHomeTime(final TableItem tableItem, final int index) {
		SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
		SimpleDateFormat formal = new SimpleDateFormat("HH:mm:ss");
		String text = tableItem.getText(index);
		Pattern pattern;
		Matcher matcher;
		if ("-".equals(text)) {
			markInvalid(tableItem, index);
		} else {
			pattern = Pattern.compile("(([0][0-9])|([1][0-9])|([2][0-3]))[0-5][0-9][0-5][0-9]");
			matcher = pattern.matcher(text);
			if (matcher.matches()) {
				try {
					Date date = sdf.parse(text);
					tableItem.setText(index, formal.format(date));
				} catch (ParseException e) {
					markInvalid(tableItem, index);
				}
			} else {
				pattern = Pattern.compile("(([0][0-9])|([1][0-9])|([2][0-3])):[0-5][0-9]:[0-5][0-9]");
				matcher = pattern.matcher(text);
				if (matcher.matches()) {
					try {
						Date date = formal.parse(text);
						tableItem.setText(index, formal.format(date));
					} catch (ParseException e) {
						markInvalid(tableItem, index);
					}
				} else {
					markInvalid(tableItem, index);
				}
			}
		}
	}
	
	/**
	 * Accepts yyyyMMdd or yyyy-MM-dd and rewrites both as yyyy-MM-dd. The patterns reject year
	 * 0000, months outside 01–12 and days beyond 31, 30 or, for February, 28 depending on the
	 * month; failing text is marked invalid.
	 */
	private void parseHomeDate(final TableItem tableItem, final int index) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat formal = new SimpleDateFormat("yyyy-MM-dd");
		String text = tableItem.getText(index);
		Pattern pattern;
		Matcher matcher;
		if ("-".equals(text)) {
			markInvalid(tableItem, index);
		} else {
			pattern = Pattern.compile("([0-9]{3}[1-9]|[0-9]{2}[1-9][0-9]{1}|[0-9]{1}[1-9][0-9]{2}|[1-9][0-9]{3})(((0[13578]|1[02])(0[1-9]|[12][0-9]|3[01]))|((0[469]|11)(0[1-9]|[12][0-9]|30))|(02(0[1-9]|[1][0-9]|2[0-8])))");
			matcher = pattern.matcher(text);
			if (matcher.matches()) {
				try {
					Date date = sdf.parse(text);
					tableItem.setText(index, formal.format(date));
				} catch (ParseException e) {
					markInvalid(tableItem, index);
				}
			} else {
				pattern = Pattern.compile("([0-9]{3}[1-9]|[0-9]{2}[1-9][0-9]{1}|[0-9]{1}[1-9][0-9]{2}|[1-9][0-9]{3})-(((0[13578]|1[02])-(0[1-9]|[12][0-9]|3[01]))|((0[469]|11)-(0[1-9]|[12][0-9]|30))|(02-(0[1-9]|[1][0-9]|2[0-8])))");
				matcher = pattern.matcher(text);
				if (matcher.matches()) {
					try {
						Date date = formal.parse(text);
						tableItem.setText(index, formal.format(date));
					} catch (ParseException e) {
						markInvalid(tableItem, index);
					}
				} else {
					markInvalid(tableItem, index);
				}
			}
		}
	}

	/**
	 * Leaves the text unchanged; "-" or any non-digit marks the cell invalid, while an empty
	 * string passes.
	 */
	protected void parsePassword(TableItem tableItem, int index) {
		String text = tableItem.getText(index);
		if ("-".equals(text)) {
			markInvalid(tableItem, index);
		} else {
			char[] tmp = text.toCharArray();
			for (int i = 0; i < tmp.length; i++) {
				if (tmp[i] < '0' || tmp[i] > '9')
					markInvalid(tableItem, index);
			}
		}
	}

	/**
	 * Leaves the text unchanged; the cell is invalid if it is "-", shorter than 6 characters or
	 * contains a non-digit.
	 */
	protected void parsePhoneNumber(TableItem tableItem, int index) {
		String text = tableItem.getText(index);
		if ("-".equals(text) || text.length() < 6) {
			markInvalid(tableItem, index);
		} else {
			char[] tmp = text.toCharArray();
			for (int i = 0; i < tmp.length; i++) {
				if (tmp[i] < '0' || tmp[i] > '9')
					markInvalid(tableItem, index);
			}
		}
	}
	
	/**
	 * Tries the compact yyyyMMddHHmmss form first with a default, lenient SimpleDateFormat and
	 * rewrites the cell as yyyy-MM-dd HH:mm:ss. If that fails, text shaped like
	 * yyyy-MM-dd?HH:mm:ss with any separator character is accepted. Text shorter than 8 characters
	 * or "-" is marked invalid.
	 */
	protected void parseHomeDateTime(TableItem tableItem, int index) {
		StringBuffer sb = new StringBuffer(); // re-used
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		SimpleDateFormat validDataFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		String text = tableItem.getText(index);
		if ("-".equals(text) || text.length() < 8) {
			markInvalid(tableItem, index);
		} else {
			try {
				Date dataTime = df.parse(text);
				tableItem.setText(index, validDataFormat.format(dataTime));
			} catch (ParseException e1) {
				/* maybe it is a valid string but in wrong format */
				Pattern pattern = Pattern.compile("\\d{4}-\\d{2}-\\d{2}.\\d{2}:\\d{2}:\\d{2}");
				Matcher m = pattern.matcher(text);
				if (m.matches()) {
					// Keeps the 10-character date and the time after index 10, replacing whatever
					// separator was there with a space, so "yyyy-MM-ddTHH:mm:ss" parses with
					// validDataFormat.
					text = sb.append(text.substring(0, 10)).append(' ').append(text.substring(11, text.length())).toString();
					try {
						Date dataTime = validDataFormat.parse(text);
						tableItem.setText(index, validDataFormat.format(dataTime));
					} catch (ParseException e) {
						markInvalid(tableItem, index);
					}
				} else /* not in a pre-defined parsing pattern */ {
					markInvalid(tableItem, index);
				}
			}
		}
	}

	/**
	 * Normalizes three ring forms to "20" + two year digits + AREA_CODE + 6–7 digits; first match
	 * wins. Writing AREA_CODE as AA: "23AA123456" gets "20" prefixed, "23123456" becomes
	 * "2023AA123456", and "2023123456" gets AA inserted after "2023". Because the first pattern is
	 * tried first, a 10-digit text whose third and fourth digits equal AREA_CODE is always
	 * prefixed with "20", even if it begins with "20".
	 */
	protected void parseRingNo(TableItem tableItem, int index) {
		StringBuffer sb = new StringBuffer(); // re-used
		String text = tableItem.getText(index);
		if ("-".equals(text) || text.length() < 8) {
			// Same marking as markInvalid, applied inline for "-" or text shorter than 8
			// characters.
			tableItem.setForeground(index, SWTResourceManager.getColor(SWT.COLOR_RED));
			tableItem.setImage(0, SWTResourceManager.getImage(ImportScoreFileDialog.class, "/com/alrilix/pigeon/icons/delete_2.png"));
		} else {
			/* 优先检查第一种编码格式：YY + 区号 + NNNNNN */
			Pattern pattern = Pattern.compile("\\d{2}" + AREA_CODE + "\\d{6,7}");
			Matcher matcher = pattern.matcher(text);
			if (matcher.matches()) {
				sb.append("20").append(text);
				tableItem.setText(index, sb.toString());
				sb.delete(0, sb.length());
			} else {
				/* 然后检查第二种编码格式：YYNNNNNN */
				pattern = Pattern.compile("\\d{2}\\d{6,7}");
				matcher = pattern.matcher(text);
				if (matcher.matches()) {
					sb.append("20").append(text.substring(0, 2)).append(AREA_CODE).append(text.substring(2, text.length()));
					tableItem.setText(index, sb.toString());
					sb.delete(0, sb.length());
				} else {
					/* 最后检查第三种编码格式：20YYNNNNNN */
					pattern = Pattern.compile("20\\d{2}\\d{6,7}");
					matcher = pattern.matcher(text);
					if (matcher.matches()) {
						sb.append(text.substring(0, 4)).append(AREA_CODE).append(text.substring(4, text.length()));
						tableItem.setText(index, sb.toString());
						sb.delete(0, sb.length());
					} else {
						markInvalid(tableItem, index);
					}
				}
			}
		}
	}

	/**
	 * Text longer than the configured member number length, or "-", is invalid. A non-digit marks
	 * the cell, but the member lookup still runs. A found member rewrites the cell as
	 * "number(name)", the form the OK handler splits at "(".
	 */
	protected void parseLoftNo(TableItem tableItem, int index) {
		String text = tableItem.getText(index);
		if ("-".equals(text) || text.length() > Config.getInstance().getLenOfMemberNo()) {
			markInvalid(tableItem, index);
		} else {
			char[] tmp = text.toCharArray();
			for (int i = 0; i < tmp.length; i++) {
				if (tmp[i] < '0' || tmp[i] > '9')
					markInvalid(tableItem, index);
			}
			
			/* 检查loftNo在数据库中是否存在 */
			IDataService service = ServiceFactory.getService();
			Member m = service.getMemberByNumber(text);
			if (m == null) {
				markInvalid(tableItem, index);
			} else {
				tableItem.setText(index, String.format("%s(%s)", m.getNumber(), m.getName())); //$NON-NLS-1$
			}
		}
	}

	/**
	 * The column 0 icon, not the red color, is what the OK handler and the export test, so one
	 * invalid cell excludes the whole row from import and includes it in the export.
	 */
	private void markInvalid(TableItem tableItem, int index) {
		tableItem.setForeground(index, SWTResourceManager.getColor(SWT.COLOR_RED));
		tableItem.setImage(0, SWTResourceManager.getImage(ImportScoreFileDialog.class, "/com/alrilix/pigeon/icons/delete_2.png"));
	}

	/**
	 * Adds one body menu item that saves every row carrying the icon. Each row is written from its
	 * original data fields, each field followed by a tab, encoded as GBK and ended with CRLF. The
	 * number of rows written is then reported.
	 */
	private void createBodyMenu(final Menu bodyMenu) {
		MenuItem menuItem = new MenuItem(bodyMenu, SWT.NONE);
		menuItem.setText(Messages.getString("ImportScoreFileDialog.menu.body.export_invalid_items")); //$NON-NLS-1$
		menuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog fd = new FileDialog(shell, SWT.SAVE);
				fd.setFilterExtensions(new String[] {"*.txt"}); //$NON-NLS-1$
				String fileName = fd.open();
				if (fileName != null) {
					File file = new File(fileName);
					BufferedOutputStream fos = null;
					try {
						fos = new BufferedOutputStream(new FileOutputStream(file));
						TableItem[] tableItems = table.getItems();
						StringBuffer sb = new StringBuffer();
						int count = 0;
						for (int i = 0; i < tableItems.length; i++) {
							if (tableItems[i].getImage(0) != null) {
								sb.delete(0, sb.length());
								List<String> fields = data.get(i);
								for (String field : fields) {
									sb.append(field).append('\t');
								}
								fos.write(sb.toString().getBytes("GBK")); //$NON-NLS-1$
								fos.write("\r\n".getBytes()); //$NON-NLS-1$
								count++;
							}
						}
						Util.showInfomationBox(String.format(
								Messages.getString("ImportScoreFileDialog.msg.export_success"), //$NON-NLS-1$
								count));
					} catch (Exception e1) {
						Util.showErrorBox(
								Messages.getString("ImportScoreFileDialog.msg.export_failed"), e1); //$NON-NLS-1$
						e1.printStackTrace();
					} finally {
						// Closes the stream whether the writing finished or failed, which also
						// flushes the buffered output.
						if (fos != null)
							try {
								fos.close();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
					}
				}
			}
		});
	}
	
	/**
	 * The list receives one new Score per valid row when OK is pressed; it must be set before open
	 * and be modifiable.
	 */
	public void setScores(final List<Score> scores) {
		this.scores = scores;
	}

	/**
	 * Must be set before open, because creating the contents reads its number and name, and the OK
	 * handler copies its departure data into each Score.
	 */
	public void setRace(final Race race) {
		this.race = race;
	}
}
