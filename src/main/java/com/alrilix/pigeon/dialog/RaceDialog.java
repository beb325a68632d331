/*
 * Shows a modal SWT form for creating or editing a Race and, when OK is pressed, writes the
 * entered values back into that same Race object. Callers must call setRace, and setDialogStyle if
 * needed, before open(), because building the form already reads the race's phase. open() builds
 * the widgets, loads the race into them, and only then attaches listeners. The listeners filter
 * what can be typed, keep the name's leading year in step with the selected annual year, and
 * decide whether OK is enabled. OK copies the fields back through getValue; Cancel leaves the race
 * untouched.
 */
package com.alrilix.pigeon.dialog;

import com.alrilix.pigeon.Config;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.control.Clock;
import com.alrilix.pigeon.control.PeriodControl;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RacePhase;
import com.alrilix.pigeon.util.Util;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Point;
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class RaceDialog extends Dialog {

	/**
	 * Read once when the dialog object is built. It sets the range of years in the annual combo
	 * and that combo's first text.
	 */
	int currentYear = Calendar.getInstance().get(Calendar.YEAR);
	/**
	 * Preset distances listed in the editable distance combo; the user may also type any digits.
	 */
	int[] distances = { 100, 200, 300, 400, 450, 500, 600, 700, 800, 900, 1000, 1500, 2000 };

	public static final int STYLE_EDIT = 0;

	public static final int STYLE_NEW = 1;

	/**
	 * Read only by setValue: STYLE_EDIT loads the period from the race, STYLE_NEW uses clock-based
	 * defaults, and any other value leaves the period control as it is.
	 */
	private int dialogStyle = STYLE_NEW;

	private NumberFormatListener numberFormatListener = new NumberFormatListener();
	/**
	 * True only while the annual listener rewrites the name, so the name's verify listener lets
	 * that multi-character replacement through unfiltered.
	 */
	private boolean syncingName = false;
	/**
	 * Set to SWT.OK or SWT.CANCEL by the buttons; if the shell is closed any other way it keeps
	 * its initial 0.
	 */
	protected int result;
	protected Shell shell;
	private Race race;
	private Text number;
	private Text name;
	private Text location;
	private Combo distanceCombo;
	private Text numOfbonus;
	private PeriodControl period;
	private Combo raceAnnual;
	private Button okBtn;
	private Button cancelBtn;
	private Button seriesRaceBtn;
	private Button acceptMemberRaceitems;
	private Button btnTimebasedscore;

	/**
	 * Create the dialog
	 */
	public RaceDialog(Shell parent, int style) {
		// The title set here is copied onto the shell in createContents.
		super(parent, style);
		setText(Messages.getString("RaceDialog_race"));//$NON-NLS-1$
	}

	/**
	 * Open the dialog
	 * 
	 * @return the result
	 */
	public int open() {
		// The order matters: setValue fills the fields before addListeners, so loaded text is
		// neither filtered nor used to re-check OK. OK therefore stays disabled until the user
		// changes a watched field.
		createContents();
		setValue();
		addListeners();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// Blocks the caller until the OK or Cancel handler disposes the shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return result;
	}

	/**
	 * Create contents of the dialog
	 */
	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		shell.setSize(800, 480);
		shell.setText(getText());
		shell.setLayout(new GridLayout(1, false));
		Util.centerShell(getParent().getDisplay(), shell);
		shell.setImage(SWTResourceManager.getImage(MemberDialog.class, "/com/alrilix/pigeon/icons/add_race.png"));

		Composite composite = new Composite(shell, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		composite.setLayout(new GridLayout(2, false));
		{
			CLabel lblNewLabel = new CLabel(composite, SWT.NONE);
			lblNewLabel.setImage(SWTResourceManager.getImage(RaceDialog.class,
					"/com/alrilix/pigeon/icons/edit_property.png"));
			lblNewLabel.setText(Messages.getString("RaceDialog.label.basic_info"));//$NON-NLS-1$
		}
		{
			Label seperator1 = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
			seperator1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
			seperator1.setText("");
		}
		{
			final CLabel label_1 = new CLabel(composite, SWT.NONE);
			label_1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			label_1.setText(Messages.getString("RaceDialog.label.race_no"));//$NON-NLS-1$
		}
		{
			number = new Text(composite, SWT.BORDER | SWT.READ_ONLY);
			GridData gd_number = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
			gd_number.widthHint = 160;
			number.setLayoutData(gd_number);
		}
		{
			final CLabel label_10 = new CLabel(composite, SWT.NONE);
			label_10.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			label_10.setText(Messages.getString("RaceDialog.label.annual"));//$NON-NLS-1$
		}
		{
			raceAnnual = new Combo(composite, SWT.BORDER | SWT.READ_ONLY);
			GridData gd_raceAnnual = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
			gd_raceAnnual.widthHint = 160;
			raceAnnual.setLayoutData(gd_raceAnnual);
			raceAnnual.setText(new Integer(currentYear).toString());
		}
		{
			final CLabel label_5 = new CLabel(composite, SWT.NONE);
			label_5.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			label_5.setText(Messages.getString("RaceDialog.label.distance"));//$NON-NLS-1$
		}
		{
			distanceCombo = new Combo(composite, SWT.BORDER);
			GridData gd_distanceCombo = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
			gd_distanceCombo.widthHint = 160;
			distanceCombo.setLayoutData(gd_distanceCombo);
			distanceCombo.setVisibleItemCount(20);
		}
		{
			CLabel lblNewLabel_1 = new CLabel(composite, SWT.NONE);
			lblNewLabel_1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			lblNewLabel_1.setText(Messages.getString("RaceDialog.label.race_name"));//$NON-NLS-1$
		}
		{
			name = new Text(composite, SWT.BORDER);
			name.setTextLimit(100);
			name.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
			name.forceFocus();
		}
		{
			final CLabel label_2 = new CLabel(composite, SWT.NONE);
			label_2.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			label_2.setText(Messages.getString("RaceDialog.label.release_time"));//$NON-NLS-1$
		}
		{
			period = new PeriodControl(composite, SWT.NONE);
			period.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		}
		{
			final CLabel label_3 = new CLabel(composite, SWT.NONE);
			label_3.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			label_3.setText(Messages.getString("RaceDialog.label.race_location"));//$NON-NLS-1$
		}
		{
			location = new Text(composite, SWT.BORDER);
			location.setTextLimit(100);
			location.setTextLimit(100);
			location.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		}
		{
			final CLabel label_9 = new CLabel(composite, SWT.NONE);
			label_9.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			label_9.setAlignment(SWT.RIGHT);
			label_9.setText(Messages.getString("RaceDialog.label.bonus_shared"));//$NON-NLS-1$
		}
		{
			numOfbonus = new Text(composite, SWT.BORDER);
			GridData gd_numOfbonus = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
			gd_numOfbonus.widthHint = 160;
			numOfbonus.setLayoutData(gd_numOfbonus);
			numOfbonus.setTextLimit(5);
		}
		{
			// Empty filler in the first grid column, so the checkbox below lands in the second
			// column of the two-column grid.
			new Label(composite, SWT.NONE);
		}
		{
			seriesRaceBtn = new Button(composite, SWT.CHECK);
			seriesRaceBtn.setText(Messages.getString("RaceDialog.button.face.series_game"));//$NON-NLS-1$
		}
		{
			new Label(composite, SWT.NONE);
		}
		{
			acceptMemberRaceitems = new Button(composite, SWT.CHECK);
			acceptMemberRaceitems.setText(Messages.getString("RaceDialog.button.face.accept_member_race_items"));//$NON-NLS-1$
		}
		{
			new Label(composite, SWT.NONE);
		}
		// The time-based checkbox exists only when the config enables it; otherwise the field
		// stays null, and getValue and setValue check for that.
		if (Config.getInstance().isTimebasedScoreSupported()) {
			btnTimebasedscore = new Button(composite, SWT.CHECK);
			btnTimebasedscore.setText(Messages.getString("RaceDialog.btnTimebasedscore.text"));// 时间计分//$NON-NLS-1$
			new Label(composite, SWT.NONE);
		}

		final Composite buttonBar = new Composite(shell, SWT.NONE);
		buttonBar.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		buttonBar.setLayout(new RowLayout(SWT.HORIZONTAL));

		okBtn = new Button(buttonBar, SWT.NONE);

		okBtn.setLayoutData(new RowData(100, SWT.DEFAULT));
		okBtn.setText(Messages.getString("button_face_OK"));//$NON-NLS-1$
		// Only updateOKButton re-enables this button.
		okBtn.setEnabled(false);

		cancelBtn = new Button(buttonBar, SWT.NONE);

		cancelBtn.setLayoutData(new RowData(100, SWT.DEFAULT));
		cancelBtn.setText(Messages.getString("button_face_CANCEL"));//$NON-NLS-1$

		// Fills the combos with their items before setValue later sets their text.
		init();
		Control[] children = composite.getChildren();
		for (int i = 0; i < children.length; i++) {
			// Applies the font to every form child and then resizes each child to its preferred
			// size for that font.
			children[i].setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
			Point p = children[i].computeSize(-1, -1);
			p = children[i].computeSize(p.x, p.y);
			children[i].setSize(p);
		}

		// Once the race phase comes after PLANNING in the enum order, the period can no longer be
		// edited; a null phase leaves it editable.
		if (this.race.getPhase() != null && (this.race.getPhase().ordinal() > RacePhase.PLANNING.ordinal())) {
			period.setEnabled(false);
		}

	}

	private void init() {
		// For current year Y this adds Y-3 through Y+3, seven entries in total.
		for (int i = currentYear - 3; i < currentYear + 4; i++) {
			raceAnnual.add("" + i);
		}

		for (int distance : distances) {
			distanceCombo.add("" + distance);
		}
		// Preselects the first preset, 100, so distance is never empty by default; setValue then
		// overwrites it with the race's distance.
		distanceCombo.select(0);
	}

	private void addListeners() {
		numOfbonus.addVerifyListener(numberFormatListener);

		// When the selected year changes, an empty name becomes the year. A name that starts with
		// four digits has those digits replaced by the new year.
		raceAnnual.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent arg0) {
				name.setEditable(true);

				if (name.getText().length() == 0) {
					name.setText(raceAnnual.getText());
				} else {

					String trimmed = name.getText().trim();
					// names shorter than a year prefix are left unchanged
					if (trimmed.length() < 4) {
						return;
					}
					// The prefix is taken from the trimmed text but replaced in the untrimmed
					// text, so leading spaces are kept. A name that is the old year followed by "
					// Cup" becomes the new year followed by " Cup", and every other occurrence of
					// the old year in the name changes too.
					String year = trimmed.substring(0, 4);

					try {
						Integer.parseInt(year);
						syncingName = true;
						try {
							name.setText(name.getText().replaceAll(year, raceAnnual.getText()));
						} finally {
							syncingName = false;
						}
					} catch (NumberFormatException e) {
						// A prefix that is not a number leaves the name unchanged; the stack trace
						// is only printed.
						e.printStackTrace();
					}
				}

			}
		});

		name.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent arg0) {
				updateOKButton();
			}
		});
		name.addVerifyListener(new VerifyListener() {

			@Override
			public void verifyText(VerifyEvent e) {
				if (syncingName) {
					e.doit = true;
					return;
				}
				// Accepts one letter, digit, '#', whitespace or CJK ideograph, optionally followed
				// by digits. So typing "A" or pasting "A12" passes, but pasting "AB" is rejected.
				Pattern pattern = Pattern.compile("[0-9a-zA-Z#\\s\u4E00-\u9FA5]\\d*");
				Matcher matcher = pattern.matcher(e.text);
				if (matcher.matches()) {
					// Checks the length before the insertion, so one more insert is allowed at 99
					// characters; the text limit of 100 also applies.
					if (name.getText().length() < 100) {
						e.doit = true;
					} else {
						e.doit = false;
					}
				} else {
					// An empty e.text is a deletion or replacement with nothing, which is always
					// allowed.
					if (e.text.length() > 0)
						e.doit = false;
					else {
						e.doit = true;
					}
				}
			}

		});
		distanceCombo.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent arg0) {
				updateOKButton();
			}
		});
		distanceCombo.addVerifyListener(new VerifyListener() {

			@Override
			public void verifyText(VerifyEvent e) {
				// Only whole digit runs may be typed or pasted into the distance, so getValue can
				// parse it as an integer.
				Pattern pattern = Pattern.compile("\\d+");
				Matcher matcher = pattern.matcher(e.text);
				if (matcher.matches()) {
					e.doit = true;
				} else {
					if (e.text.length() > 0)
						e.doit = false;
					else {
						e.doit = true;
					}
				}
			}

		});
		// Uses the same character rule as the name, but with no length check beyond the text
		// limit.
		location.addVerifyListener(new VerifyListener() {

			@Override
			public void verifyText(VerifyEvent e) {
				Pattern pattern = Pattern.compile("[0-9a-zA-Z#\\s\u4E00-\u9FA5]\\d*");
				Matcher matcher = pattern.matcher(e.text);
				if (matcher.matches()) {
					e.doit = true;
				} else {
					if (e.text.length() > 0)
						e.doit = false;
					else {
						e.doit = true;
					}
				}
			}

		});

		location.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent arg0) {
				updateOKButton();

			}
		});

		location.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				updateOKButton();

			}
		});

		// The period's validity is part of the OK rule, so any change to it re-checks the button.
		period.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				updateOKButton();

			}
		});
		numOfbonus.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				updateOKButton();

			}
		});

		okBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				// The race is updated before result is set; disposing the shell ends the loop in
				// open().
				getValue();
				result = SWT.OK;
				shell.dispose();
			}
		});

		cancelBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				// Cancel writes nothing back, so the race keeps whatever values it had when open()
				// was called.
				result = SWT.CANCEL;
				shell.dispose();
			}
		});

		seriesRaceBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {

				updateOKButton();

			}
		});

	}

	protected void updateOKButton() {
		// OK needs a name of at least two characters, a non-empty location and distance, and a
		// valid period. A one-character name such as "A" keeps OK disabled; the bonus count is
		// optional.
		if (this.name.getText().length() > 1 && this.location.getText().length() > 0
				&& this.distanceCombo.getText().length() > 0 && this.period.isValid()) {
			this.okBtn.setEnabled(true);
		} else {
			this.okBtn.setEnabled(false);
		}

	}

	public void setRace(Race race) {
		this.race = race;
	}

	/**
	 * Writes every field back into the race passed to setRace. parseInt throws on a digit string
	 * beyond the int range; the bonus field is limited to five digits, at most 99999, so it always
	 * fits.
	 */
	private void getValue() {
		race.setAnnual(this.raceAnnual.getText());
		race.setNumber(this.number.getText());
		race.setName(this.name.getText());
		race.setLocation_district(this.location.getText());
		race.setDistance(Integer.parseInt(this.distanceCombo.getText()));
		// An empty bonus field is stored as 0.
		if (this.numOfbonus.getText() != null && !"".equals(this.numOfbonus.getText())) //$NON-NLS-1$
			race.setNumberOfBonus(Integer.parseInt(this.numOfbonus.getText()));
		else
			race.setNumberOfBonus(0);
		race.setStart(this.period.getStart());
		race.setEnd(this.period.getEnd());
		race.setSeries(this.seriesRaceBtn.getSelection());
		race.setAcceptMemberRaceItems(this.acceptMemberRaceitems.getSelection());
		if (btnTimebasedscore != null && !btnTimebasedscore.isDisposed()) {
			race.setTimeBasedScore(btnTimebasedscore.getSelection());
		}
	}

	private void setValue() {
		// A null annual year becomes an empty string.
		this.raceAnnual.setText((race.getAnnual() == null) ? "" : race.getAnnual());
		this.number.setText((race.getNumber() == null) ? "" : race.getNumber());
		// The name field gets the annual combo's text when the race name is null or the race
		// number equals the empty string; otherwise it gets the race name.
		this.name
				.setText((race.getName() == null || "".equals(race.getNumber())) ? raceAnnual.getText() : race.getName());
		this.location.setText((race.getLocation_district() == null) ? "" : race.getLocation_district());
		// The int distance is shown as text, for example 500 as "500", whether or not it is one of
		// the presets.
		this.distanceCombo.setText((new Integer(race.getDistance())).toString());
		this.numOfbonus.setText((new Integer(race.getNumberOfBonus())).toString());
		seriesRaceBtn.setSelection(race.getSeries());
		// Edit mode copies the race's start and end, so both must be non-null in that mode.
		if (RaceDialog.STYLE_EDIT == dialogStyle) {
			period.setPeriod(getRaceStart(), getRaceEnd());
		} else if (RaceDialog.STYLE_NEW == dialogStyle) {
			period.setPeriod(getDefaultRaceStart(), getDefaultRaceEnd());
		}
		acceptMemberRaceitems.setSelection(race.getAcceptMemberRaceItems());
		if (btnTimebasedscore != null && !btnTimebasedscore.isDisposed()) {
			btnTimebasedscore.setSelection(race.getTimeBasedScore());
		}
	}

	public void setDialogStyle(int dialogStyle) {
		this.dialogStyle = dialogStyle;
	}

	/**
	 * "[0-9]\\d*" matches one or more digits, so only digits can be typed; deletions pass because
	 * an empty e.text is allowed.
	 */
	class NumberFormatListener implements VerifyListener {
		@Override
		public void verifyText(VerifyEvent e) {
			Pattern pattern = Pattern.compile("[0-9]\\d*");
			Matcher matcher = pattern.matcher(e.text);
			if (matcher.matches()) {
				e.doit = true;
			} else {
				if (e.text.length() > 0)
					e.doit = false;
				else {
					e.doit = true;
				}
			}
		}
	}

	/**
	 * The current clock time rounded down to the hour; 14:37:12 becomes 14:00:00 on the same day.
	 */
	private static Calendar getDefaultRaceStart() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(Clock.getCurrentTime().getTimeInMillis());
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	/**
	 * The same time three days later, rounded down to the hour; 14:37:12 gives 14:00:00 three days
	 * on.
	 */
	private static Calendar getDefaultRaceEnd() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(Clock.getCurrentTime().getTimeInMillis());
		c.add(Calendar.DATE, 3);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	/**
	 * Returns a new Calendar at the same instant as the race start, so the period control is not
	 * given the race's own Calendar object.
	 */
	private Calendar getRaceStart() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(this.race.getStart().getTimeInMillis());
		return c;
	}

	/**
	 * Same as getRaceStart, for the race's end time.
	 */
	private Calendar getRaceEnd() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(this.race.getEnd().getTimeInMillis());
		return c;
	}

}
