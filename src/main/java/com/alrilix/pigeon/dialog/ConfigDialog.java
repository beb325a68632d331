/*
 * A modal SWT settings window that edits the shared Config object across four tabs: basic
 * settings, advanced switches with language, data-management actions, and a user panel. open()
 * builds every widget through createContents, fills them from config through setValue, then runs
 * its own event loop until the shell is disposed. Most combos, the scale and the checkboxes write
 * into config as soon as they are selected, while the text fields are copied only by saveConfig
 * when OK is pressed, which then calls config.save(). Cancel only disposes the shell, so values
 * already written by listeners stay in the in-memory config. Some data-management buttons dispose
 * the main application shell after they finish.
 */
package com.alrilix.pigeon.dialog;

import com.alrilix.pigeon.Application;
import com.alrilix.pigeon.Config;
import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.GEOCoordinate;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.UserPanel;
import com.alrilix.pigeon.action.ActionException;
import com.alrilix.pigeon.action.ActionFactory;
import com.alrilix.pigeon.action.IAction;
import com.alrilix.pigeon.device.CommPortListener;
import com.alrilix.pigeon.device.DeviceException;
import com.alrilix.pigeon.device.cardreader.CardReaderNGConnection;
import com.alrilix.pigeon.device.cardreader.CardReaderWorkThread;
import com.alrilix.pigeon.entity.Role;
import com.alrilix.pigeon.entity.User;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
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
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Keeps widget references as fields because three steps share them: createContents creates them,
 * setValue fills them, and saveConfig and the OK handler read them back.
 */
public class ConfigDialog extends Dialog {

	Logger log = Logger.getLogger(ConfigDialog.class.getName());
	/**
	 * The settings object that the selection listeners and saveConfig write into; it is persisted
	 * only when saveConfig calls config.save().
	 */
	private Config config = Config.getInstance();
	protected Object result;
	protected Shell shell;
	private Text validDistanceDelta;
	private Text phone168OfClub;
	private UserPanel userPanel;
	private Text textAnnualFee;
	private Combo numberNoLenCombo;
	private Scale scaleReadSpeed;
	private Combo geoFormatCombo;
	private Combo printerPort;
	private Combo scannerPort;
	private Combo pigeonClockPort;
	private Combo oldPigeonClockPort;
	private Combo languageCombo;
	private Combo scannerTypeCombo;
	/**
	 * Set by the language combo listener whenever the chosen language differs from the one shown
	 * when the dialog was built. The OK handler reads it to decide whether to show the restart
	 * message and exit the application.
	 */
	private boolean languageChanged = false;
	/**
	 * Snapshot of the call-center number taken in setValue, with null stored as an empty string.
	 * phoneNoChanged compares the edited field against it to decide whether the workspace must be
	 * updated after saving.
	 */
	private String originCallCenterPhone = "";
	private Button btnTimebaseScoreSupport;
	private Combo seriesRaceScoreCombo;
	private Button allowBroadcastScoreBtn;
	private Button onsiteChipringMatching;

	public ConfigDialog(Shell parent, int style) {
		super(parent, style);
		setText(Messages.getString("ConfigDialog.title"));
	}

	/**
	 * Open the dialog.
	 * 
	 * @return the result
	 */
	public Object open() {
		// createContents must run first, because setValue writes into widgets that only exist
		// after it.
		createContents();
		setValue();

		// Accepts an edit only if the inserted text is one or more digits, or is empty, as it is
		// for a deletion. Typing "7" passes, typing "a" is refused, and pasting "1a" is refused as
		// a whole. The listener is added after setValue, so the stored value that setValue writes
		// is not filtered; only later edits are.
		validDistanceDelta.addVerifyListener(new VerifyListener() {
			public void verifyText(VerifyEvent e) {
				Pattern pattern = Pattern.compile("[0-9]\\d*");
				Matcher matcher = pattern.matcher(e.text);
				if (matcher.matches())
					e.doit = true;
				else {
					if (e.text.length() > 0)
						e.doit = false;
					else
						e.doit = true;
				}
			}
		});
		// From here the method blocks in a local event loop. OK, Cancel and the member-import path
		// end it by disposing the shell, and open then returns.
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
		shell.setSize(530, 600);
		shell.setText(getText());
		shell.setLayout(new GridLayout(1, false));
		Util.centerShell(getParent().getDisplay(), shell);
		
		Composite composite = new Composite(shell, SWT.NONE);
		composite.setLayout(new FillLayout(SWT.HORIZONTAL));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// The folder sits in a composite that fills the single column of the shell grid; the
		// button bar created later takes the second row.
		final TabFolder tabFolder = new TabFolder(composite, SWT.NONE);

		TabItem tabItem = new TabItem(tabFolder, SWT.NONE);
		tabItem.setText(Messages.getString("ConfigDialog.tab.basicsetting.text"));

		Composite basicConfigComp = new Composite(tabFolder, SWT.NONE);
		tabItem.setControl(basicConfigComp);
		basicConfigComp.setLayout(new GridLayout(2, false));

		CLabel lblAnnualFee = new CLabel(basicConfigComp, SWT.NONE);
		lblAnnualFee.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		lblAnnualFee.setText(Messages.getString("ConfigDialog.label.anural_fee"));

		textAnnualFee = new Text(basicConfigComp, SWT.BORDER);
		textAnnualFee.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Same digit-only filter as the distance field. This one is attached before setValue runs,
		// so SWT also passes the annual fee written by setValue through it.
		textAnnualFee.addVerifyListener(new VerifyListener() {
			public void verifyText(VerifyEvent e) {
				Pattern pattern = Pattern.compile("[0-9]\\d*");
				Matcher matcher = pattern.matcher(e.text);
				if (matcher.matches())
					e.doit = true;
				else {
					if (e.text.length() > 0)
						e.doit = false;
					else
						e.doit = true;
				}
			}
		});

		CLabel lblMemberNoLen = new CLabel(basicConfigComp, SWT.NONE);
		lblMemberNoLen.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		lblMemberNoLen.setText(Messages.getString("ConfigDialog.label.length_of_member_no"));

		numberNoLenCombo = new Combo(basicConfigComp, SWT.READ_ONLY);
		numberNoLenCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// Offers the lengths 3 to 8 as text items, since the loop stops before 9. setValue selects
		// an item by matching the stored length's text, and saveConfig parses the selected text
		// back into an int.
		for (int i = 3; i < 9; i++) {
			numberNoLenCombo.add("" + i);
		}

		CLabel lblDistanceDelta = new CLabel(basicConfigComp, SWT.NONE);
		lblDistanceDelta.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		lblDistanceDelta.setText(Messages.getString("ConfigDialog.label_12.text"));

		validDistanceDelta = new Text(basicConfigComp, SWT.BORDER);
		validDistanceDelta.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		CLabel lblGeoFormat = new CLabel(basicConfigComp, SWT.NONE);
		lblGeoFormat.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		lblGeoFormat.setText(Messages.getString("ConfigDialog.label.default_xtude_format"));

		geoFormatCombo = new Combo(basicConfigComp, SWT.READ_ONLY);
		geoFormatCombo.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The display string is the data key, and the loop below maps each key to its enum
				// constant. The listener therefore recovers the constant from the selected text
				// and stores its ordinal, for example 2 for the third constant.
				GEOCoordinate co = (GEOCoordinate) geoFormatCombo.getData(geoFormatCombo.getText());
				config.setPreferedGEOFormat(co.ordinal());
			}
		});
		geoFormatCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// Items are added in values() order, so item index i is the constant with ordinal i.
		// setValue relies on this when it selects the item by the stored ordinal.
		for (GEOCoordinate coordinate : GEOCoordinate.values()) {
			geoFormatCombo.add(coordinate.toString());
			geoFormatCombo.setData(coordinate.toString(), coordinate);
		}

		CLabel lblIvrPhone = new CLabel(basicConfigComp, SWT.NONE);
		lblIvrPhone.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		lblIvrPhone.setText(Messages.getString("ConfigDialog.label.ivr_phone_number"));

		phone168OfClub = new Text(basicConfigComp, SWT.BORDER);
		phone168OfClub.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label firstSeparator = new Label(basicConfigComp, SWT.SEPARATOR | SWT.HORIZONTAL);
		firstSeparator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		CLabel lblPrinterPort = new CLabel(basicConfigComp, SWT.NONE);
		GridData gdPrinterPort = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gdPrinterPort.widthHint = 233;
		lblPrinterPort.setLayoutData(gdPrinterPort);
		lblPrinterPort.setText(Messages.getString("ConfigDialog.printer_port.text"));

		printerPort = new Combo(basicConfigComp, SWT.READ_ONLY);
		printerPort.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// The configured port is added as the first item so it can be shown even when it is not
		// currently detected; a null port becomes an empty first item. addSerialPorts then appends
		// only detected ports that are not already listed.
		printerPort.add(Config.getInstance().getPrinterPort() == null ? "" : Config.getInstance().getPrinterPort());
		addSerialPorts(printerPort);
		printerPort.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The chosen port is applied to config at once and shown on the application status
				// line, without waiting for OK.
				config.setPrinterPort(printerPort.getText());
				Application.getStatusLine().setPrinterPort(Messages.getString("text.printer")
						+ (printerPort.getText() == null ? "\t\t" : printerPort.getText()));
			}
		});

		// Scanner Port ----------------------------------------
		CLabel lblScannerPort = new CLabel(basicConfigComp, SWT.NONE);
		lblScannerPort.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		lblScannerPort.setText(Messages.getString("ConfigDialog.lblScannerPort.text"));

		scannerPort = new Combo(basicConfigComp, SWT.READ_ONLY);
		scannerPort.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// The same pattern as the printer port: configured value first, detected ports after it,
		// and an immediate write plus a status-line update on selection.
		scannerPort.add(Config.getInstance().getScannerPort() == null ? "" : Config.getInstance().getScannerPort());
		addSerialPorts(scannerPort);
		scannerPort.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				config.setScannerPort(scannerPort.getText());
				Application.getStatusLine().setScannerPort(Messages.getString("text.scanner") + (scannerPort.getText() == null ? "\t\t" : scannerPort.getText()));
			}
		});
		// ------------------------------------------------------

		// Pigeon Clock Port ----------------------------------------
		CLabel lblPigeonClockPort = new CLabel(basicConfigComp, SWT.NONE);
		lblPigeonClockPort.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		lblPigeonClockPort.setText(Messages.getString("ConfigDialog.lblPigeonClockPort.text"));

		pigeonClockPort = new Combo(basicConfigComp, SWT.READ_ONLY);
		pigeonClockPort.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Same configured-first, then-detected item order as the other port combos.
		pigeonClockPort.add(Config.getInstance().getPigeonClockPort() == null ? "" : Config.getInstance()
				.getPigeonClockPort());
		addSerialPorts(pigeonClockPort);
		pigeonClockPort.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				config.setPigeonClockPort(pigeonClockPort.getText());
				Application.getStatusLine().setPigeonClockPort(
						Messages.getString("text.pigeon_clock")
								+ (pigeonClockPort.getText() == null ? "\t\t" : pigeonClockPort.getText()));
			}
		});

		// Old Pigeon Clock Port ----------------------------------------
		CLabel oldPigeonClock = new CLabel(basicConfigComp, SWT.NONE);
		oldPigeonClock.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		// The label text is a format string that gets the workspace device version inserted into
		// it.
		oldPigeonClock.setText(String.format(Messages.getString("ConfigDialog.old_pigeonclock.text"),
				Context.getWorkspaceDeviceVersion()));

		oldPigeonClockPort = new Combo(basicConfigComp, SWT.READ_ONLY);
		oldPigeonClockPort.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		oldPigeonClockPort.add(Config.getInstance().getOldPigeonClockPort() == null ? "" : Config.getInstance()
				.getOldPigeonClockPort());
		addSerialPorts(oldPigeonClockPort);
		oldPigeonClockPort.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				config.setOldPigeonClockPort(oldPigeonClockPort.getText());
				// The status line entry is prefixed with the workspace device version instead of a
				// message text.
				Application.getStatusLine().setOldPigeonClockPort(
						Context.getWorkspaceDeviceVersion() + " : " + oldPigeonClockPort.getText());
			}
		});

		Label seperator = new Label(basicConfigComp, SWT.SEPARATOR | SWT.HORIZONTAL);
		seperator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		CLabel lbScannerType = new CLabel(basicConfigComp, SWT.NONE);
		lbScannerType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		lbScannerType.setText(Messages.getString("ConfigDialog.lbScannerType.text"));

		scannerTypeCombo = new Combo(basicConfigComp, SWT.READ_ONLY);
		scannerTypeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Each model name from Config.SCANNER_MODELS becomes one item; the listener below stores
		// the selected name as the scanner model.
		for (String model : Config.SCANNER_MODELS) {
			scannerTypeCombo.add(model);
		}
		if (config.getScannerModel() == null || "".equals(config.getScannerModel())) {
			scannerTypeCombo.setText(Config.getInstance().getScannerModel());
		} else {
			scannerTypeCombo.setText(config.getScannerModel());
		}
		scannerTypeCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				config.setScannerModel(scannerTypeCombo.getText());
			}

		});

		CLabel lblScanSpeed = new CLabel(basicConfigComp, SWT.NONE);
		lblScanSpeed.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		lblScanSpeed.setText(Messages.getString("ConfigDialog.label.scanner_speed"));

		// The Scale shows no number itself, so the listener copies each new position into the
		// tooltip while writing it to config as the card reader speed.
		scaleReadSpeed = new Scale(basicConfigComp, SWT.NONE);
		scaleReadSpeed.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				config.setCardReaderSpeed(scaleReadSpeed.getSelection());
				scaleReadSpeed.setToolTipText(scaleReadSpeed.getSelection() + "");
			}
		});
		// Range is 50 to 1000, moving in steps of 50 per page. The 300 set here is a start value
		// that setValue replaces with the stored speed.
		scaleReadSpeed.setPageIncrement(50);
		scaleReadSpeed.setMaximum(1000);
		scaleReadSpeed.setMinimum(50);
		scaleReadSpeed.setSelection(300);
		scaleReadSpeed.setToolTipText(scaleReadSpeed.getSelection() + "");
		scaleReadSpeed.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		final TabItem advancedTabItem = new TabItem(tabFolder, SWT.NONE);
		advancedTabItem.setText(Messages.getString("ConfigDialog.tab.advanced.text"));

		Composite advancedComp = new Composite(tabFolder, SWT.NONE);
		advancedTabItem.setControl(advancedComp);
		advancedComp.setLayout(new GridLayout(2, true));

		// This checkbox and the on-site chip-ring checkbox write to config on every click, and
		// saveConfig writes both again from their state. The time-based score checkbox below is
		// written only by its listener.
		allowBroadcastScoreBtn = new Button(advancedComp, SWT.CHECK);
		allowBroadcastScoreBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		allowBroadcastScoreBtn.setText(Messages.getString("ConfigDialog.allowBroadcastScoreBtn.text"));
		allowBroadcastScoreBtn.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean support = ((Button) e.getSource()).getSelection();
				config.setScoreBroadcastSupported(support);
			}
		});

		onsiteChipringMatching = new Button(advancedComp, SWT.CHECK);
		onsiteChipringMatching.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		onsiteChipringMatching.setText(Messages.getString("ConfigDialog.text.on_site_chipring_matching"));
		onsiteChipringMatching.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean support = ((Button) e.getSource()).getSelection();
				config.setMatchChipringOnsite(support);
			}
		});
		btnTimebaseScoreSupport = new Button(advancedComp, SWT.CHECK);
		btnTimebaseScoreSupport.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		btnTimebaseScoreSupport.setText(Messages.getString("ConfigDialog.btnTimebaseScoreSupport.text"));
		btnTimebaseScoreSupport.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean support = ((Button) e.getSource()).getSelection();
				config.setTimebasedScoreSupported(support);
			}
		});

		Label lblSeriesScore = new Label(advancedComp, SWT.NONE);
		lblSeriesScore.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		lblSeriesScore.setText(Messages.getString("ConfigDialog.label.series_score.text"));

		seriesRaceScoreCombo = new Combo(advancedComp, SWT.READ_ONLY);
		seriesRaceScoreCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Each display string is used as a data key that maps to its score-type constant, and the
		// listener stores the constant for the selected text. setValue selects by index using the
		// stored type value, so this add order (total, then average) is what maps a stored type to
		// its item.
		seriesRaceScoreCombo.add(Messages.getString("Config.series_race_score_type_total"));
		seriesRaceScoreCombo.setData(Messages.getString("Config.series_race_score_type_total"),
				Config.SERIES_RACE_SCORE_TYPE_TOTAL);
		seriesRaceScoreCombo.add(Messages.getString("Config.series_race_score_type_average"));
		seriesRaceScoreCombo.setData(Messages.getString("Config.series_race_score_type_average"),
				Config.SERIES_RACE_SCORE_TYPE_AVERAGE);
		seriesRaceScoreCombo.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				config.setSeriesRaceScoreType((Integer) seriesRaceScoreCombo.getData(seriesRaceScoreCombo.getText()));
			}
		});
		seperator = new Label(advancedComp, SWT.SEPARATOR | SWT.HORIZONTAL);
		seperator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		CLabel lbLanguage = new CLabel(advancedComp, SWT.NONE);
		lbLanguage.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		lbLanguage.setText(Messages.getString("ConfigDialog.label.language"));

		languageCombo = new Combo(advancedComp, SWT.READ_ONLY);
		languageCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Finds the position of the locale whose language tag matches the configured locale. If
		// none matches, selection stays 0 and the first locale is shown.
		int index = 0;
		int selection = 0;
		for (Locale locale : Application.locales) {
			languageCombo.add(locale.getDisplayLanguage());
			languageCombo.setData(locale.getDisplayLanguage(), locale);
			if (Config.getInstance().getLocale().toLanguageTag().equals(locale.toLanguageTag())) {
				selection = index;
			}
			index++;
		}
		languageCombo.select(selection);
		// Captures the language shown at build time; the listener compares later choices against
		// it.
		final String lang = languageCombo.getText();
		languageCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Combo source = (Combo) e.getSource();
				Locale locale = (Locale) source.getData(source.getText());
				// The locale is written to config at once. Choosing the original language again
				// resets languageChanged to false, so OK then skips the restart.
				Config.getInstance().setLocale(locale);
				if (!lang.equals(locale.getDisplayLanguage())) {
					languageChanged = true;
				} else {
					languageChanged = false;
				}
			}

		});

		TabItem dataManagementTabItem = new TabItem(tabFolder, SWT.NONE);
		dataManagementTabItem.setText(Messages.getString("ConfigDialog.tab.data_management"));

		Composite dataManagementComp = new Composite(tabFolder, SWT.NONE);
		dataManagementTabItem.setControl(dataManagementComp);
		dataManagementComp.setLayout(new GridLayout(2, false));

		Group group = new Group(dataManagementComp, SWT.NONE);
		group.setLayout(new GridLayout(1, false));
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		group.setText(Messages.getString("ConfigDialog.tab.data_management.import_export"));

		Button importLongfeirMemberBtn = new Button(group, SWT.NONE);
		importLongfeirMemberBtn.setText(Messages.getString("ConfigDialog.label.import_card_archive"));
		importLongfeirMemberBtn.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Picks a file and runs the card-archive import action on it. Closing the file
				// dialog returns null, and then nothing happens. An ActionException is shown only
				// as a generic import-failed message.
				FileDialog dialog = new FileDialog(shell, SWT.OPEN);
				dialog.setFilterNames(new String[] { "*.dat" });
				String fileName = dialog.open();
				if (fileName != null) {
					IAction action = ActionFactory.getImportCardArchiveAction(fileName);
					try {
						action.perform();
					} catch (ActionException e1) {
						MessageBox mbox = new MessageBox(shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL
								| SWT.ICON_INFORMATION);
						mbox.setMessage(Messages.getString("ConfigDialog.label.import_failed"));
						mbox.open();
					}
				}
			}
		});

		Button importElecRingBtn = new Button(group, SWT.NONE);
		importElecRingBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		importElecRingBtn.setText(Messages.getString("ConfigDialog.label.import_members"));

		importElecRingBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog = new FileDialog(shell, SWT.OPEN);
				String fileName = dialog.open();
				if (fileName != null) {
					// for importing file
					ImportMemberDialog dial = new ImportMemberDialog(getParent(), SWT.TITLE | SWT.APPLICATION_MODAL);
					dial.setFile(fileName);
					dial.open();

					// for exporting invalid
					String userShare = System.getenv().get("ALLUSERSPROFILE");
					File errorFile = new File(userShare + File.separator + ".pigeon" + File.separator
							+ "error_members.txt");
					boolean pending = true;
					if (errorFile.exists()) {
						if (errorFile.length() > 0) {
							File dest = null;
							// Keeps asking for a destination until the user picks a file that does
							// not exist yet, confirms overwriting an existing one, or cancels.
							// Declining the overwrite prompt opens the save dialog again.
							while (pending) {
								FileDialog fdail = new FileDialog(shell, SWT.SAVE);
								fdail.setText(Messages.getString("ConfigDialog.dial.title.export_invalid_members"));
								fdail.setFilterExtensions(new String[] { "*.txt" });
								String fn = fdail.open();
								if (fn != null && !"".equals(fn)) {
									dest = new File(fn);
									if (dest.exists()) {
										MessageBox m = new MessageBox(shell, SWT.OK | SWT.CANCEL
												| SWT.APPLICATION_MODAL | SWT.ICON_QUESTION);
										m.setMessage(Messages.getString("ConfigDialog.msg.confire_file_override"));
										if (SWT.OK == m.open()) {
											pending = false;
										} else {
											pending = true;
										}
									} else {
										pending = false;
									}
								} else {
									pending = false;
								}
							}

							// Copies the error list to the destination in 1024-byte chunks, then
							// deletes the source so the same errors are not offered after the next
							// import. I/O errors are only printed to the console.
							if (dest != null) {
								if (dest.exists()) {
									dest.delete();
								}
								try {
									FileOutputStream fos = new FileOutputStream(dest);
									FileInputStream fis = new FileInputStream(errorFile);

									byte[] buf = new byte[1024];
									int len = 0;
									while ((len = fis.read(buf)) != -1) {
										fos.write(buf, 0, len);
									}

									fos.close();
									fis.close();
									errorFile.delete();
								} catch (FileNotFoundException e1) {
									e1.printStackTrace();
								} catch (IOException e1) {
									e1.printStackTrace();
								}
							}
							// Disposes this dialog's shell, which ends the event loop in open once
							// this handler returns.
							shell.dispose();
						}
					}

					// A fresh top-level shell is the parent for the completion message, because
					// the dialog shell may already be disposed at this point. The local variable
					// hides the shell field.
					Shell shell = new Shell(Display.getDefault());
					MessageBox mbox = new MessageBox(shell, SWT.OK | SWT.ICON_INFORMATION);
					mbox.setMessage(Messages.getString("ConfigDialog.msg.import_member_completed"));
					mbox.open();

					shell.dispose();
					// After any member import, the main application shell is disposed as well as
					// the message shell.
					Application.getShell().dispose();
				}
			}
		});

		// DATA CLEAN -------------------------------------------------------------------------------------
		Group group_2 = new Group(dataManagementComp, SWT.NONE);
		group_2.setLayout(new GridLayout(1, false));
		group_2.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		group_2.setText(Messages.getString("ConfigDialog.tab.data_management.grouptitle.cleandata"));

		Button cleanPigeonButton = new Button(group_2, SWT.NONE);
		cleanPigeonButton.setText(Messages.getString("ConfigDialog.clean_pigeon_button.text"));

		Button formatScannerBtn = new Button(group_2, SWT.NONE);
		formatScannerBtn.setText(Messages.getString("ConfigDialog.format_scanner_button.text"));

		Button clearSerieFlagBtn = new Button(group_2, SWT.NONE);
		clearSerieFlagBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		clearSerieFlagBtn.setText(Messages.getString("ConfigDialog.clear_series_race_flag_button.text"));
		clearSerieFlagBtn.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (Util.showConfirmBox(Messages.getString("ConfigDialog.confirm_clear_series_race_flag"))) {
					IDataService service = ServiceFactory.getService();
					// Resets the series flag on every row of T_PIGEON in one native statement, and
					// only after the user confirms.
					String updateFlagSQL = "UPDATE T_PIGEON SET SERIES = 0";
					try {
						service.execNativeSQL(updateFlagSQL);
						Util.showInfomationBox(Messages.getString("ConfigDialog.series_race_flag_clear_success"));
					} catch (DataAccessException e1) {
						Util.showErrorBox(Messages.getString("ConfigDialog.series_race_flag_clear_failure"), e1);
						e1.printStackTrace();
					}
				}
			}
		});
		// Formatting needs two conditions: the user must be an administrator, and the card reader
		// worker must have a CardReaderNGConnection. Each check can only disable the button, so
		// failing either one leaves it disabled.
		if (!Context.getLoginUser().getRole().equals(Role.ADMINISTRATOR)) {
			formatScannerBtn.setEnabled(false);
		}
		// The worker is read once while the dialog is built and kept in a final variable for the
		// listener. Later changes to the viewer's worker are not seen here.
		final CardReaderWorkThread worker = Application.getCardReaderViewer().getWorker();
		if (worker == null || worker.getConnection() == null
				|| !(worker.getConnection() instanceof CardReaderNGConnection)) {
			formatScannerBtn.setEnabled(false);
		}
		formatScannerBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (Util.showConfirmBox(Messages.getString("ConfigDialog.confire_format_scanner"))) {
					// The button is enabled only when this connection was a CardReaderNGConnection
					// while the dialog was built, which is what the cast relies on.
					CardReaderNGConnection conn = (CardReaderNGConnection) worker.getConnection();
					if (conn == null) {
						return;
					} else {
						log.info("will pause scanning ...");
						// Scanning is paused before formatting, and resumeScanning runs after
						// either success or a DeviceException, because the catch block falls
						// through to it.
						worker.pauseScanning();
						try {
							log.info("Scanning stopped, will format Card reader");
							conn.formatCardReader(Context.getWorkspaceDevCode());
							Util.showInfomationBox(Messages.getString("ConfigDialog.format_scanner_success"));
						} catch (DeviceException e1) {
							Util.showErrorBox(Messages.getString("ConfigDialog.format_scanner_failure"), e1);
							e1.printStackTrace();
							log.info("format card reader failed : " + e1.getMessage());
						}
						worker.resumeScanning();
					}
				}
			}
		});
		cleanPigeonButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The shell comes from the clicked button, so it is this dialog's shell. The local
				// result hides the field of the same name.
				Shell shell = ((Button) e.getSource()).getShell();
				MessageBox m = new MessageBox(shell, SWT.OK | SWT.CANCEL | SWT.APPLICATION_MODAL | SWT.ICON_WARNING);
				m.setMessage(Messages.getString("PurgePigeonsAction.warning_message"));
				int result = m.open();
				if (result != SWT.OK) {
					return;
				}
				IAction purgePigeonsAction = ActionFactory.purgePigeonsAction();
				try {
					purgePigeonsAction.perform();
					m = new MessageBox(shell, SWT.ICON_WARNING | SWT.APPLICATION_MODAL | SWT.OK);
					m.setMessage(Messages.getString("ConfigDialog.delete_pigeons_success"));
					m.open();
					// After a successful purge, the main application shell is disposed.
					Application.getShell().dispose();
				} catch (ActionException e1) {
					m = new MessageBox(shell, SWT.OK | SWT.CANCEL | SWT.APPLICATION_MODAL | SWT.ICON_WARNING);
					m.setMessage(Messages.getString("ConfigDialog.delete_pigeons_failed"));
					m.open();
					e1.printStackTrace();
				}
			}
		});
		User usr = Context.getLoginUser();
		// Purging pigeons is available only to administrators; all other roles get a disabled
		// button.
		if (Role.ADMINISTRATOR.equals(usr.getRole())) {
			cleanPigeonButton.setEnabled(true);
		} else
			cleanPigeonButton.setEnabled(false);

		TabItem usersTabItem = new TabItem(tabFolder, SWT.NONE);
		usersTabItem.setText(Messages.getString("ConfigDialog.tab.users"));

		Composite container = new Composite(tabFolder, SWT.NONE);
		usersTabItem.setControl(container);
		container.setLayout(new FillLayout(SWT.HORIZONTAL));

		// The panel starts empty; setValue fills it by calling updateUserTable.
		userPanel = new UserPanel(container, SWT.NONE);

		Composite buttonlBar = new Composite(shell, SWT.NONE);
		buttonlBar.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		RowLayout rl_buttonlBar = new RowLayout(SWT.HORIZONTAL);
		buttonlBar.setLayout(rl_buttonlBar);

		Button okBtn = new Button(buttonlBar, SWT.NONE);
		okBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Settings are saved before the language check, so they are persisted even when
				// Application.exit ends the program.
				saveConfig();
				if (languageChanged) {
					MessageBox m = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.APPLICATION_MODAL | SWT.OK);
					m.setMessage(Messages.getString("ConfigDialog.msg.languange_changed_restart"));
					m.open();
					Application.exit();
				}
				shell.dispose();
			}
		});
		okBtn.setLayoutData(new RowData(100, SWT.DEFAULT));
		okBtn.setText(Messages.getString("button_face_OK"));

		Button cancelBtn = new Button(buttonlBar, SWT.NONE);
		cancelBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.dispose();
			}
		});

		cancelBtn.setLayoutData(new RowData(100, SWT.DEFAULT));
		cancelBtn.setText(Messages.getString("button_face_CANCEL"));

		// Sets a fixed font family at size 10. getChildren returns only direct children, so these
		// loops cover the tab folder and the controls directly on each tab page. Controls inside
		// the groups and inside the user panel keep their own fonts.
		Control[] children = composite.getChildren();
		for (int i = 0; i < children.length; i++) {
			children[i].setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		}

		children = basicConfigComp.getChildren();
		for (int i = 0; i < children.length; i++) {
			children[i].setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		}

		children = advancedComp.getChildren();
		for (int i = 0; i < children.length; i++) {
			children[i].setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		}

		children = dataManagementComp.getChildren();
		for (int i = 0; i < children.length; i++) {
			children[i].setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		}

	}

	/**
	 * Adds a "COM" plus number item for each port that CommPortListener reports and that the combo
	 * does not already contain. The existing items are joined with spaces into one string for a
	 * substring check. For example, items ["COM3"] and ports [3, 5] give "COM3 ", and only COM5 is
	 * added. A null port array leaves the combo unchanged.
	 */
	private void addSerialPorts(Combo combo) {
		StringBuffer sb = new StringBuffer();
		String[] items = combo.getItems();
		for (String item : items) {
			sb.append(item).append(" ");
		}
		String exists = sb.toString();
		int[] ports = CommPortListener.getAvaliablePortNumbers();
		if (ports == null) {
			return;
		}
		for (int i = 0; i < ports.length; i++) {
			String newItem = "COM" + ports[i];
			if (!exists.contains(newItem)) {
				combo.add(newItem);
			}
		}

	}

	/**
	 * Copies the stored config into the widgets. It is called once from open, after createContents
	 * and before the event loop starts.
	 */
	private void setValue() {
		onsiteChipringMatching.setSelection(config.isMatchChipringOnsite());
		allowBroadcastScoreBtn.setSelection(config.isScoreBroadcast());
		btnTimebaseScoreSupport.setSelection(config.isTimebasedScoreSupported());
		// The integer fee is converted to text with Integer.toString.
		textAnnualFee.setText(new Integer(config.getAnnualFee()).toString());
		validDistanceDelta.setText(config.getDistanceDelta() + "");
		// A null number is normalised to an empty string and kept as the snapshot that
		// phoneNoChanged compares against.
		originCallCenterPhone = config.getCallCenterNumber() == null ? "" : config.getCallCenterNumber();
		phone168OfClub.setText(originCallCenterPhone);
		// A stored speed of 0 is shown as 50, the lowest position on the scale.
		scaleReadSpeed.setSelection(config.getCardReaderSpeed() == 0 ? 50 : config.getCardReaderSpeed());
		numberNoLenCombo.setText("" + config.getLenOfMemberNo());

		// An ordinal outside 0 to values().length - 1 falls back to the first format instead of
		// selecting an item that does not exist.
		if (config.getPreferedGEOFormat() >= 0 && config.getPreferedGEOFormat() < GEOCoordinate.values().length) {
			geoFormatCombo.select(config.getPreferedGEOFormat());
		} else {
			geoFormatCombo.select(0);
		}

		// On these read-only combos setText selects a matching item. The configured port is always
		// an item, because createContents added it first.
		printerPort.setText(Config.getInstance().getPrinterPort() == null ? "" : Config.getInstance().getPrinterPort());
		scannerPort.setText(Config.getInstance().getScannerPort() == null ? "" : Config.getInstance().getScannerPort());
		pigeonClockPort.setText(Config.getInstance().getPigeonClockPort() == null ? "" : Config.getInstance()
				.getPigeonClockPort());
		oldPigeonClockPort.setText(Config.getInstance().getOldPigeonClockPort() == null ? "" : Config.getInstance()
				.getOldPigeonClockPort());
		userPanel.updateUserTable();
		// Selects the score type by using the stored value directly as the item index.
		seriesRaceScoreCombo.select(Config.getInstance().getSeriesRaceScoreType());
	}

	/**
	 * Copies the text fields, the member-number length and two checkboxes into config, then
	 * persists config. An empty fee or distance field is skipped, so config keeps its earlier
	 * value. The digit filters keep the text numeric, but a value above Integer.MAX_VALUE, such as
	 * 3000000000, makes parseInt throw NumberFormatException.
	 */
	protected void saveConfig() {

		if (textAnnualFee.getText() != null && !"".equals(textAnnualFee.getText())) {
			config.setAnnualFee(Integer.parseInt(textAnnualFee.getText()));
		}
		if (validDistanceDelta.getText() != null && !"".equals(validDistanceDelta.getText())) {
			config.setDistanceDelta(Integer.parseInt(validDistanceDelta.getText()));
		}
		// The number is trimmed before it is stored, which matches the trimmed comparison in
		// phoneNoChanged.
		config.setCallCenterNumber(phone168OfClub.getText().trim());
		config.setLenOfMemberNo(Integer.parseInt(numberNoLenCombo.getText()));
		config.setMatchChipringOnsite(onsiteChipringMatching.getSelection());
		config.setScoreBroadcastSupported(allowBroadcastScoreBtn.getSelection());

		try {
			// The workspace is updated only after config.save() succeeds and the trimmed number
			// differs from the snapshot. On IOException an error box is shown and the workspace
			// update is skipped; the OK handler still closes the dialog afterwards.
			config.save();
			if (phoneNoChanged()) {
				Context.setWorkspaceCallCenterPhone(phone168OfClub.getText().trim());
				Util.updateWorkspace();
			}

		} catch (IOException e) {
			MessageBox mbox = new MessageBox(shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.ICON_ERROR);
			mbox.setMessage(Messages.getString("error_message_failed_to_save_object"));
			mbox.open();
		}
	}

	/**
	 * Compares the trimmed field with the snapshot, ignoring case. A field of " 12345 " against a
	 * snapshot of "12345" counts as unchanged.
	 */
	private boolean phoneNoChanged() {
		return (!originCallCenterPhone.equalsIgnoreCase(phone168OfClub.getText().trim()));
	}

}
