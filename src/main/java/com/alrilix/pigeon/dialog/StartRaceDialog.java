/*
 * Builds and runs a modal SWT dialog for starting a race: it shows the race's number and name,
 * lets the user edit release date, time, location, coordinates and weather, and requires a listed
 * referee plus matching password before OK can be pressed. setRace must be called before open,
 * because open builds the widgets and then setValue reads the Race to fill them. verify and the
 * sign-up button decide whether OK is enabled, using the shared releaseTimeChanged flag and the
 * coordinate input's validity. On OK, getValue writes the edited fields back into the same Race
 * object before the shell is disposed, and open returns the result code.
 */
package com.alrilix.pigeon.dialog;

import com.alrilix.pigeon.Config;
import com.alrilix.pigeon.GEOCoordinate;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.control.XtudeInput.XtudeInput;
import com.alrilix.pigeon.control.XtudeInput.XtudeInputType;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.User;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;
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
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * 发车对话框。
 */
public class StartRaceDialog extends Dialog {
	
	/**
	 * Obtained when the dialog is constructed; it is used only to list the referees for the combo.
	 */
	private IDataService service = ServiceFactory.getService();
	
	/**
	 * Set to SWT.OK or SWT.CANCEL by the button bar; if the shell is closed any other way it stays
	 * 0.
	 */
	protected int result;
	protected Shell shell;

	/**
	 * Read by setValue and updated in place by getValue; must be non-null before open, or building
	 * the contents fails.
	 */
	private Race race;
	private CLabel lbRaceName;
	private CLabel lbRaceNumber;
	private DateTime releaseDate;
	private DateTime releaseTime;
	
	private Text password;
	
	private XtudeInput coordinate;
	private Combo refreeCombo;
	private Button okBtn;
	private Text temperature;
	private Text windPower;
	private Text windSpeed;
	private Combo weatherCombo;
	private Combo windDirectionCombo;
	private Composite releaseDateComp;
	private Group group;
	private Composite composite;
	private Text text_location;
	/**
	 * Becomes true only when the user changes the time widget, and nothing resets it, so changing
	 * the date alone does not count. OK stays disabled while it is false.
	 */
	private boolean releaseTimeChanged = false;
	/**
	 * Shown from the start and hidden the first time the release time is changed.
	 */
	private CLabel warning;
	private Button button;

	public StartRaceDialog(Shell parent, int style) {
		super(parent, style);
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public int open() {
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// Blocks the caller and pumps UI events until OK or Cancel disposes the shell, so result
		// is final when the loop ends.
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
		shell.setSize(600, 580);
		shell.setText(getText());
		GridLayout gl_shell = new GridLayout(1, false);
		shell.setLayout(gl_shell);
		
		Util.centerShell(getParent().getDisplay(),shell);
		
		composite = new Composite(shell, SWT.NONE);
		composite.setLayout(new GridLayout(3, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// race number
		CLabel labelRaceNo = new CLabel(composite, SWT.NONE);
		labelRaceNo.setText(Messages.getString("StartRaceDialog.label.race_no"));
		
		lbRaceNumber = new CLabel(composite, SWT.NONE);
		lbRaceNumber.setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_LIGHT_SHADOW));
		lbRaceNumber.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		lbRaceNumber.setText("-");
		
		// race name
		CLabel labelRaceName = new CLabel(composite, SWT.NONE);
		labelRaceName.setText(Messages.getString("StartRaceDialog.3"));
		
		lbRaceName = new CLabel(composite, SWT.NONE);
		lbRaceName.setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_LIGHT_SHADOW));
		lbRaceName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		lbRaceName.setText("-");
		
		// release time
		CLabel labelReleaseTime = new CLabel(composite, SWT.NONE);
		labelReleaseTime.setText(Messages.getString("StartRaceDialog.label.release_time"));
		
		releaseDateComp = new Composite(composite, SWT.NONE);
		releaseDateComp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		GridLayout releaseDateLayout = new GridLayout(3, false);
		releaseDateLayout.marginWidth = 0;
		releaseDateLayout.marginHeight = 0;
		releaseDateComp.setLayout(releaseDateLayout);
		
		releaseDate = new DateTime(releaseDateComp, SWT.BORDER | SWT.LONG);
		releaseTime = new DateTime(releaseDateComp, SWT.BORDER | SWT.TIME | SWT.LONG);
		// Only the time widget marks the release time as changed; the date widget has no listener.
		releaseTime.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				releaseTimeChanged = true;
				warning.setVisible(false);
			}
		});
		warning = new CLabel(releaseDateComp, SWT.NONE);
		warning.setImage(SWTResourceManager.getImage(StartRaceDialog.class, "/com/alrilix/pigeon/icons/message_warning.gif"));
		warning.setVisible(true);
		
		// release 乘坐点
		CLabel label_location = new CLabel(composite, SWT.NONE);
		label_location.setText(Messages.getString("StartRaceDialog.label.release_location"));
		text_location = new Text(composite, SWT.BORDER);
		text_location.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		// release lat - lon
		CLabel labelCoordinate = new CLabel(composite, SWT.NONE);
		labelCoordinate.setText(Messages.getString("StartRaceDialog.label.release_x_tude"));
		// Maps the configured format ordinal to an input type, and any value that matches none of
		// DMS, DM or D falls back to DMS.
		if (Config.getInstance().getPreferedGEOFormat() == GEOCoordinate.DMS.ordinal()) {
			coordinate = new XtudeInput(composite, SWT.NONE, XtudeInputType.DMS);
		}
		else if (Config.getInstance().getPreferedGEOFormat() == GEOCoordinate.DM.ordinal()) {
			coordinate = new XtudeInput(composite, SWT.NONE, XtudeInputType.DM);
		}
		else if (Config.getInstance().getPreferedGEOFormat() == GEOCoordinate.D.ordinal()) {
			coordinate = new XtudeInput(composite, SWT.NONE, XtudeInputType.D);
		}
		else {
			coordinate = new XtudeInput(composite, SWT.NONE, XtudeInputType.DMS);
		}
		
		coordinate.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// Placeholder zeros; setValue overwrites both with the race's coordinates.
		coordinate.setLatitude(0);
		coordinate.setLongitude(0);
		
		// weather
		Label labelRaceWeather = new Label(composite, SWT.NONE);
		labelRaceWeather.setText(Messages.getString("StartRaceDialog.label.race_weather"));

		Label separator = new Label(composite, SWT.HORIZONTAL | SWT.SEPARATOR);
		separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));

		
		Label labelWeather = new Label(composite, SWT.NONE);
		labelWeather.setText(Messages.getString("StartRaceDialog.label.weather"));
		
		weatherCombo = new Combo(composite, SWT.NONE);
		weatherCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		weatherCombo.setTextLimit(10);
		
		// Empty labels fill the third column so each label and field pair starts a new row in the
		// three-column grid.
		new Label(composite, SWT.NONE);
		
		Label labelTemperature = new Label(composite, SWT.NONE);
		labelTemperature.setText(Messages.getString("StartRaceDialog.label.temprature"));

		temperature = new Text(composite, SWT.BORDER);
		temperature.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		temperature.setTextLimit(10);
		
		new Label(composite, SWT.NONE);

		Label labelWindDirection = new Label(composite, SWT.NONE);
		labelWindDirection.setText(Messages.getString("StartRaceDialog.label.wind_direction"));

		windDirectionCombo = new Combo(composite, SWT.NONE);
		windDirectionCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		windDirectionCombo.setTextLimit(10);
		
		new Label(composite, SWT.NONE);

		Label labelWindPower = new Label(composite, SWT.NONE);
		labelWindPower.setText(Messages.getString("StartRaceDialog.label.wind_power"));

		windPower = new Text(composite, SWT.BORDER);
		windPower.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		windPower.setTextLimit(10);

		new Label(composite, SWT.NONE);
		
		Label labelWindSpeed = new Label(composite, SWT.NONE);
		labelWindSpeed.setText(Messages.getString("StartRaceDialog.label.wind_speed"));
		
		windSpeed = new Text(composite, SWT.BORDER);
		windSpeed.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		windSpeed.setTextLimit(10);
		
		// One filler ends the wind-speed row and the next takes the first column, so messageLabel
		// spans columns two and three.
		new Label(composite, SWT.NONE);
		new Label(composite, SWT.NONE);
		
		CLabel messageLabel = new CLabel(composite, SWT.NONE);
		messageLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));

		// referee 标识码
		group = new Group(shell, SWT.NONE);
		group.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
		group.setText(Messages.getString("StartRaceDialog.group.label.referee_sign"));
		group.setLayout(new GridLayout(2, false));

		CLabel labelReferee = new CLabel(group, SWT.NONE);
		labelReferee.setText(Messages.getString("StartRaceDialog.label.referee"));

		refreeCombo = new Combo(group, SWT.NONE);
		refreeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		// Each name is both a combo item and the key for its User via setData; if two referees
		// share a name, the later one is stored under that key.
		for (User refree : service.getRefrees()) {
			refreeCombo.add(refree.getName());
			refreeCombo.setData(refree.getName(), refree);
		}

		CLabel labelPassword = new CLabel(group, SWT.NONE);
		labelPassword.setText(Messages.getString("StartRaceDialog.label.password"));
		
		password = new Text(group, SWT.BORDER | SWT.PASSWORD);
		password.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		

		// Stays disabled until verify sees combo text that names a known referee.
		button = new Button(group, SWT.NONE);
		button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		button.setText(Messages.getString("StartRaceDialog.label.sign_up"));
		button.setEnabled(false);

		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Combo text that is typed but matches no stored name gives null data, and the
				// click then does nothing.
				if (refreeCombo.getText() != null && refreeCombo.getData(refreeCombo.getText()) != null) {
					User refree = (User)refreeCombo.getData(refreeCombo.getText());
					String pass = password.getText();
					if (refree.getPassword().equals(pass)) {
						// Checks run in order: release time first, then coordinates; the first
						// failure shows an error and returns without changing OK's state.
						if (!releaseTimeChanged) {
							MessageBox m = new MessageBox(shell, SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR);
							m.setMessage(Messages.getString("StartRaceDialog.error_release_time_missing"));
							m.open();
							return;
						}
						
						if (!coordinate.isCoordinateValid()) {
							MessageBox m = new MessageBox(shell, SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR);
							m.setMessage(Messages.getString("StartRaceDialog.error_release_corrdinate_invalid"));
							m.open();
							return;
						}
						
						okBtn.setEnabled(true);
					} else {
						// On a wrong password OK is disabled and the button shows the mismatch
						// text and is locked for 3000 ms, after which the timer restores its label
						// and enables it.
						okBtn.setEnabled(false);
						button.setText(Messages.getString("StartRaceDialog.error_msg_pwd_mismatch"));
						button.setEnabled(false);
						shell.getDisplay().timerExec(3000, new Runnable() {
							@Override
							public void run() {
								// The timer can fire after the dialog has been closed, so it
								// touches the button only if it still exists.
								if (!button.isDisposed()) {
									button.setText(Messages.getString("StartRaceDialog.label.sign_up"));
									button.setEnabled(true);
								}
							}
						});
					}
				}
			}
		});
		
		// Checked once the typed text is in the field.
		password.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				verify();
			}
		});
		
		// Fires when a name is picked from the list; typed text does not trigger this, so verify
		// then runs only on a password change.
		refreeCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				verify();
			}
		});

		// button bar
		Composite buttonBar = new Composite(shell, SWT.NONE);
		buttonBar.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		RowLayout rl_buttonBar = new RowLayout(SWT.HORIZONTAL);
		buttonBar.setLayout(rl_buttonBar);
		
		okBtn = new Button(buttonBar, SWT.NONE);
		okBtn.setEnabled(false);
		okBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// getValue reads the widgets, so it must run before dispose destroys them.
				getValue();
				result = SWT.OK;
				shell.dispose();
			}
		});
		okBtn.setLayoutData(new RowData(100, SWT.DEFAULT));
		okBtn.setText(Messages.getString("button_face_OK"));

		Button cancelBtn = new Button(buttonBar, SWT.NONE);
		cancelBtn.setLayoutData(new RowData(100, SWT.DEFAULT));
		cancelBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				result = SWT.CANCEL;
				shell.dispose();
			}
		});
		cancelBtn.setText(Messages.getString("button_face_CANCEL"));
		
		
		// Runs after every widget exists, because setValue fills them and attaches the wind-speed
		// filter.
		setValue();
		
		// setFont reaches only direct children, so the nested date composite and the referee group
		// need their own loops.
		Control[] children = composite.getChildren();
		for (int i = 0;i < children.length; i ++) {
			children[i].setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		}
		
		children = releaseDateComp.getChildren();
		for (int i = 0;i < children.length; i ++) {
			children[i].setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		}
		
		children = composite.getChildren();
		for (int i = 0;i < children.length; i ++) {
			children[i].setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		}

		children = group.getChildren();
		for (int i = 0;i < children.length; i ++) {
			children[i].setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		}
	}

	private void setValue() {
		lbRaceName.setText(race.getName());
		lbRaceNumber.setText(race.getNumber());
		
		// These setText calls run before the verify listener is added below, so the race's initial
		// wind-speed text is not checked by the digits-only filter.
		windSpeed.setText(race.getWindSpeed() +"");
		coordinate.setLongitude(race.getLongitude());
		// A departure time that is null or exactly epoch millisecond 0 counts as unset: the date
		// widget keeps its default and the time is reset to 00:00:00.
		if (race.getDepartureTime() != null && Long.valueOf(race.getDepartureTime().getTimeInMillis()).longValue() != 0) {
			releaseDate.setDate(race.getDepartureTime().get(Calendar.YEAR), race.getDepartureTime().get(Calendar.MONTH), race.getDepartureTime().get(Calendar.DATE));
			releaseTime.setTime(race.getDepartureTime().get(Calendar.HOUR_OF_DAY), race.getDepartureTime().get(Calendar.MINUTE), race.getDepartureTime().get(Calendar.SECOND));
		} else {
			releaseTime.setTime(0, 0, 0);
		}
		text_location.setText(race.getLocation_district());
		coordinate.setLatitude(race.getLatitude());
		weatherCombo.setText(race.getWeather() == null ? "" : race.getWeather());
		temperature.setText(race.getTemperature() == null? "": race.getTemperature());
		windDirectionCombo.setText(race.getWindDirection() == null ? "" : race.getWindDirection());
		windPower.setText(race.getWindPower() == null ? "" : race.getWindPower());
		windSpeed.setText(race.getWindSpeed()+"");
		
		// e.text is the text being inserted; one or more digits such as "15" passes, an empty
		// insert (a deletion) passes, and anything else such as "." or "3a" is rejected.
		windSpeed.addVerifyListener(new VerifyListener() {
			@Override
			public void verifyText(VerifyEvent e) {
				Pattern pattern = Pattern.compile("[0-9]\\d*");
				Matcher matcher = pattern.matcher(e.text);
				if (matcher.matches())
				{
					e.doit = true;
				}
				else if (e.text.length()>0)
				{
					e.doit = false;
				}
				else {
					e.doit = true;
				}
			}
		});

	}
	
	protected void getValue() {
		race.setLongitude(coordinate.getLongitude());
		race.setLatitude(coordinate.getLatitude());
		// Starts from the current time, but every field from year to second is overwritten below,
		// and milliseconds are zeroed separately.
		Calendar departureTime = Calendar.getInstance();
		race.setWeather(weatherCombo.getText());
		race.setTemperature(temperature.getText());
		race.setWindDirection(windDirectionCombo.getText());
		race.setWindPower(windPower.getText());
		race.setLocation_district(text_location.getText());
		String windspeed = windSpeed.getText();
		// Empty text leaves the race's wind speed as it was, and text that fails to parse stores
		// 0.
		if (windspeed != null && !"".equals(windspeed)) {
			try {
				race.setWindSpeed(Double.parseDouble(windspeed));
			} catch (NumberFormatException e) {
				race.setWindSpeed(0);
			}
		}
		// SWT DateTime months are zero-based like Calendar's, so getMonth is passed straight
		// through; for example, a picked March gives 2 in both.
		departureTime.set(releaseDate.getYear(), releaseDate.getMonth(), releaseDate.getDay(), 
				releaseTime.getHours(), releaseTime.getMinutes(), releaseTime.getSeconds());
		departureTime.set(Calendar.MILLISECOND, 0);
		race.setDepartureTime(departureTime);
		// Looks the referee up by the combo text, which must name a stored User; verify and the
		// sign-up check enable OK only when it does.
		User refree = (User)refreeCombo.getData(refreeCombo.getText());
		race.setRefreeName(refree.getName());
	}

	/**
	 * Must be called before open, since building the dialog fills the widgets from this race.
	 */
	public void setRace(Race race) {
		this.race = race;
	}
	
	/**
	 * Runs on each password edit and referee selection. A combo text naming a known referee
	 * enables the sign-up button; OK is enabled only if that referee's password equals the typed
	 * one, the release time was changed, and the coordinate is valid. For example, a correct
	 * password with the time untouched leaves OK disabled.
	 */
	private void verify() {
		if (refreeCombo.getText() != null && refreeCombo.getData(refreeCombo.getText()) != null) {
			User refree = (User)refreeCombo.getData(refreeCombo.getText());
			String pass = password.getText();
			button.setEnabled(true);
			if (refree.getPassword().equals(pass)) {
				// the release time and coordinates must pass as they do for the sign-up button
				okBtn.setEnabled(releaseTimeChanged && coordinate.isCoordinateValid());
			} else {
				okBtn.setEnabled(false);
			}
		}
		else {
			// With no matching referee the sign-up button is disabled, but OK keeps whatever state
			// it had.
			button.setEnabled(false);
		}
		
	}

}
