/*
 * Builds a modal SWT form that registers an organization with a remote service and then accepts
 * and checks the authorization code the service issues. The country picked in the combo decides
 * which pair of service URLs, taken from Config, is used. Submitting posts the form plus the host
 * id and, on an "ok" reply, saves the entered values to a properties file under the all-users
 * profile directory. Opening the dialog later refills the form from that file. Querying fetches a
 * code for the host id, and validating it through Context enables OK and stores the club number
 * back into the same file.
 */
package com.alrilix.pigeon.dialog;

import com.alrilix.pigeon.Config;
import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.control.DistrictSelector.LocationSelector;
import com.alrilix.pigeon.location.City;
import com.alrilix.pigeon.location.District;
import com.alrilix.pigeon.location.Province;
import com.alrilix.pigeon.util.HardWareUtils;
import com.alrilix.pigeon.util.HttpRequester;
import com.alrilix.pigeon.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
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
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * This shell is used to apply the authorization code. The backend operation is
 * to store the application data into properties to avoid the duplicated
 * application Once the applications finished, the authorization code will
 * appear in the shell.
 *
 *
 */
public class ApplyAuthCodeDialog extends Dialog {

	/**
	 * Name of the properties file in the ".pigeon" folder under ALLUSERSPROFILE. Registration
	 * writes it, validation rewrites it, and retrieveApplyData reads it to refill the form.
	 */
	private static final String APPLY_FILE = "apply";

	/**
	 * Used only to note that the apply file could not be read when the form is filled.
	 */
	private static Logger log = Logger
			.getLogger(ApplyAuthCodeDialog.class.getName());

	/**
	 * The countries offered in the combo. Each entry's display country name is both the combo item
	 * and the key under which the Locale is attached as data.
	 */
	private static final Locale[] countries = new Locale[] {
			Locale.forLanguageTag("zh-cn"), Locale.forLanguageTag("ro-ro") };

	/**
	 * Verify listener for organization number
	 *
	 */
	private final class OrgNumberVerifyListener implements VerifyListener {
		/**
		 * Only digit runs are inserted, and only while the field holds fewer than five characters.
		 * For example, typing "3" into "1234" is accepted, but typing into "12345" is rejected. An
		 * edit with empty text, such as a deletion, is always let through.
		 */
		@Override
		public void verifyText(VerifyEvent e) {
			Text source = (Text) e.getSource();
			Pattern pattern = Pattern.compile("[0-9]\\d*"); //$NON-NLS-1$
			Matcher matcher = pattern.matcher(e.text);
			if (!matcher.matches()) {
				// A non-digit edit is rejected unless its text is empty. Backspace and delete send
				// empty text, so they still work.
				e.doit = (e.text.length() > 0 ? false : true);
			} else {
				// The limit is checked against the length before the edit. It is the current text
				// that must be shorter than five characters.
				e.doit = (source.getText().length() < 5 ? true : false);
			}
		}
	}

	/**
	 * The web service address which provides the Authentication code.
	 */
	private static String AUTH_SERVICE_URL = ""; //$NON-NLS-1$

	/**
	 * The web service address which provides the Registration service
	 */
	private static String REGISTER_SERVICE_URL = ""; //$NON-NLS-1$

	/**
	 * Before the authentication, the status of authentication
	 */
	private static final String AUTH_PENDING = "pending"; //$NON-NLS-1$

	/**
	 * The key length
	 */
	private static final int KEY_LENGTH = 5;

	/**
	 * Set to SWT.OK or SWT.CANCEL by the two bottom buttons and returned by open(). It stays 0 if
	 * the shell is closed any other way.
	 */
	protected int result;

	protected Shell shell;

	private CLabel lbDueDate;
	private Text clientNumberText;
	private Text clientName;
	private Text machineId;
	private Text activeCodeText;
	private CLabel validateMessage;
	private Text contact;
	private Text phone;
	private LocationSelector locationSelector;
	private Button registButton;
	private Button okBtn;
	private Button validateButton;
	private Text email;

	private Text orgNoText;

	/**
	 * A single instance is kept so that retrieveApplyData can remove it and add it back again
	 * around a programmatic setText.
	 */
	private OrgNumberVerifyListener orgNumberVerfyListener = new OrgNumberVerifyListener();

	/**
	 * Create the dialog.
	 *
	 * @param parent
	 * @param style
	 */
	public ApplyAuthCodeDialog(Shell parent, int style) {
		super(parent, style);
		// Sets the title kept by the Dialog. createContents builds the shell from the parent and
		// style only.
		setText(Messages.getString("ApplyAuthCodeDialog.label.title")); //$NON-NLS-1$
	}

	/**
	 * Open the dialog.
	 *
	 * @return the result
	 */
	public int open() {
		// The shell and every widget must exist before it opens, because the listeners wired in
		// createControl refer to the fields.
		createContents();
		shell.open();
		setText(REGISTER_SERVICE_URL);
		shell.layout();
		Display display = getParent().getDisplay();
		// A standard SWT modal loop: it dispatches events until OK, Cancel or the window close
		// disposes the shell, and only then returns result.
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
		// The shell size is fixed before centering, since Util.centerShell is called with the
		// shell at this size.
		shell.setSize(800, 600);
		shell.setLayout(new GridLayout(1, false));
		Util.centerShell(getParent().getDisplay(), shell);

		// Builds every widget and finally refills them from a saved apply file.
		createControl();
	}

	/**
	 * Create the internal control
	 */
	private void createControl() {
		Composite composite = new Composite(shell, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1,
				1));

		/*
		 * Country selection, which decides the registration service to use
		 */
		CLabel countryLabel = new CLabel(composite, SWT.NONE);
		countryLabel.setText(Messages.getString("ApplyAuthCodeDialog.label.country"));

		/*
		 * Country picker
		 */
		final Combo countryCombo = new Combo(composite, SWT.READ_ONLY);
		// Attaching the Locale under its display name lets the selection listener turn the chosen
		// text back into a Locale.
		for (Locale country : countries) {
			countryCombo.add(country.getDisplayCountry());
			countryCombo.setData(country.getDisplayCountry(), country);
		}

		// Switches the location selector to the chosen country and picks the service URLs. A
		// country code of "RO" selects the Romanian pair; any other choice selects the Chinese
		// pair.
		countryCombo.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				Combo widget = ((Combo) e.widget);
				Locale country = (Locale) widget.getData(widget.getText());
				locationSelector.setCountry(country);

				if ("RO".equals(country.getCountry())) {
					// These URLs are static, so the choice is shared by every instance of the
					// dialog and outlives the one that set it.
					AUTH_SERVICE_URL = Config.RO_AUTH_SERVICE_URL;
					REGISTER_SERVICE_URL = Config.RO_REGISTER_SERVICE_URL;
				} else {
					AUTH_SERVICE_URL = Config.CN_AUTH_SERVICE_URL;
					REGISTER_SERVICE_URL = Config.CN_REGISTER_SERVICE_URL;
				}
			}
		});

		CLabel localeLabel = new CLabel(composite, SWT.NONE);
		localeLabel.setText(Messages.getString("ApplyAuthCodeDialog.label.locale"));

		/* province selector control */
		locationSelector = new LocationSelector(composite, SWT.NONE);
		locationSelector.setLayoutData(new GridData(SWT.FILL,
				SWT.CENTER, true, false, 1, 1));

		// XXX: select current locale, once the province selector it sets exists
		for (int i = 0; i < countryCombo.getItemCount(); i++) {
			// Only an exact match on the default Locale selects an entry. With any other default
			// locale, no country is selected and both URLs keep their prior values.
			if (countryCombo.getData(countryCombo.getItem(i)).equals(
					Locale.getDefault())) {
				countryCombo.select(i);
				Event e = new Event();
				e.widget = countryCombo;
				// Calling select() on its own does not fire the selection listener, so an event is
				// sent by hand. Without it, the location selector and the URLs would not be set
				// for the preselected country.
				countryCombo.notifyListeners(SWT.Selection, e);
				break;
			}
		}

		CLabel clientNumberLabel = new CLabel(composite, SWT.NONE);
		clientNumberLabel.setText(Messages.getString("ApplyAuthCodeDialog.label_org_number.text")); //$NON-NLS-1$

		orgNoText = new Text(composite, SWT.BORDER);
		orgNoText.setText(""); //$NON-NLS-1$
		orgNoText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));

		// Restricts the organization number to at most five digits typed by the user.
		orgNoText.addVerifyListener(orgNumberVerfyListener);

		// The organization number, name, contact and phone fields each re-check the register
		// button on every change. Email does not.
		orgNoText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent arg0) {
				updateRegisterButton();
			}
		});

		/*
		 * Organization name
		 */
		CLabel clientNameLabel = new CLabel(composite, SWT.NONE);
		clientNameLabel.setText(Messages.getString("ApplyAuthCodeDialog.label_org_name.text")); //$NON-NLS-1$

		clientName = new Text(composite, SWT.BORDER);
		clientName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
				1, 1));
		clientName.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent arg0) {
				updateRegisterButton();
			}
		});

		// XXX: contact info
		CLabel contactLabel = new CLabel(composite, SWT.NONE);
		contactLabel.setText(Messages.getString("ApplyAuthCodeDialog.label.contact"));

		contact = new Text(composite, SWT.BORDER);
		contact.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
				1, 1));
		contact.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent arg0) {
				updateRegisterButton();
			}
		});

		// XXX: phone info
		CLabel phoneLabel = new CLabel(composite, SWT.NONE);
		phoneLabel.setText(Messages.getString("ApplyAuthCodeDialog.label.phone"));

		phone = new Text(composite, SWT.BORDER);
		phone.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1,
				1));
		phone.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent arg0) {
				updateRegisterButton();
			}
		});

		// XXX: email
		Label emaillLabel = new Label(composite, SWT.NONE);
		emaillLabel.setText(Messages.getString("ApplyAuthCodeDialog.label.email"));

		email = new Text(composite, SWT.BORDER);
		email.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1,
				1));

		/*
		 * Text field for Apply No
		 */
		CLabel applyNoLabel = new CLabel(composite, SWT.NONE);
		applyNoLabel.setText(Messages.getString("ApplyAuthCodeDialog.label.apply_no")); //$NON-NLS-1$
		machineId = new Text(composite, SWT.BORDER);
		machineId.setEditable(false);
		// Read-only host identifier. It is sent as machine_id both when registering and when
		// querying for the code.
		machineId.setText(HardWareUtils.getHostId());
		machineId.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
				1, 1));

		// Submit the application
		Composite submitBar = new Composite(composite, SWT.NONE);
		submitBar.setLayout(new GridLayout(4, false));
		submitBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 2, 1));

		Label leftSpacer = new Label(submitBar, SWT.NONE);
		leftSpacer.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1,
				1));

		registButton = new Button(submitBar, SWT.NONE);
		registButton.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false,
				false, 1, 1));
		// Starts disabled; updateRegisterButton enables it once the required fields are filled in.
		registButton.setEnabled(false);
		/* Submit the application action */
		registButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Declared outside the try so that the finally block can close it when the
				// properties write fails.
				FileOutputStream fos = null;
				try {
					HttpRequester request = new HttpRequester();
					request.setDefaultContentEncoding("UTF-8"); //$NON-NLS-1$
					Map<String, String> params = new HashMap<String, String>();
					params.put("action", //$NON-NLS-1$
							"register_club"); //$NON-NLS-1$
					/*
					 * The following data needs to be pass to the authentication
					 * server
					 */
					if (!"".equals(locationSelector.getProvinceCombo().getText())) {
						// The combo text is used as the key to fetch the Province attached to it.
						// Both the name and the numeric pid, turned into a string, are sent.
						params.put("province",
								((Province) locationSelector.getProvinceCombo().getData(
										locationSelector.getProvinceCombo().getText()))
										.getName()); //$NON-NLS-1$
						params.put("province_code",
								((Province) locationSelector.getProvinceCombo().getData(
										locationSelector.getProvinceCombo().getText()))
										.getPid()+""); //$NON-NLS-1$
					}

					// Same lookup for the city, sending its name and cid whenever the city combo
					// shows text.
					if (!"".equalsIgnoreCase(locationSelector.getCityCombo()
							.getText())) {
						params.put("city", //$NON-NLS-1$
								((City) locationSelector.getCityCombo().getData(
										locationSelector.getCityCombo()
												.getText())).getName());
						params.put("city_code",
								((City) locationSelector.getCityCombo().getData(
										locationSelector.getCityCombo()
												.getText())).getCid() + ""); //$NON-NLS-1$
					}

					if (!"".equalsIgnoreCase(locationSelector
							.getDistrictCombo().getText())) {
						String text = locationSelector.getDistrictCombo()
								.getText();
						// a district typed in by hand has no data attached
						if (locationSelector.getDistrictCombo().getData(text) != null) {
							// For a district picked from the list, the name and did are sent. For
							// typed text, that text is the name and the code is sent empty.
							District district = (District) locationSelector
									.getDistrictCombo().getData(text);
							params.put("district", district.getName()); //$NON-NLS-1$
							params.put("district_code", district.getDid() + ""); //$NON-NLS-1$//$NON-NLS-2$
						} else {
							params.put("district", text); //$NON-NLS-1$
							params.put("district_code", ""); //$NON-NLS-1$//$NON-NLS-2$
						}
					}

					// The organization number and the read-only host id go through unchanged.
					params.put("org_no", orgNoText.getText());
					params.put("machine_id", machineId.getText()); //$NON-NLS-1$
					// Single quotes in the free-text fields are doubled for the POST only. For
					// example, "O'Neil" is sent as "O''Neil", while the saved properties keep
					// "O'Neil".
					params.put("club_name", clientName.getText().replaceAll("'",
							"''")); //$NON-NLS-1$ //$NON-NLS-2$
					params.put("contact", contact.getText().replaceAll("'", "''")); //$NON-NLS-1$
					params.put("phone", phone.getText().replaceAll("'", "''")); //$NON-NLS-1$
					params.put("email", email.getText().replaceAll("'", "''")); //$NON-NLS-1$

					// Also sends the database user from Context, an empty db_pass and a fixed
					// client version string.
					params.put("db_name", Context.getDBUser()); //$NON-NLS-1$
					params.put("db_pass", ""); //$NON-NLS-1$//$NON-NLS-2$ // password
					params.put("version", "1.6.8"); //$NON-NLS-1$

					/*
					 * Submit the data to server
					 */
					String result = request.sendPost(
							REGISTER_SERVICE_URL, params).getContent();
					// CR and LF become spaces before trimming, and the comparison ignores case. A
					// reply of "OK\r\n" becomes "OK" and counts as success; any other reply shows
					// the error box.
					if ("ok".equalsIgnoreCase(result.replace('\r', ' ')
							.replace('\n', ' ').trim())) {

						// Only after a successful reply are the entered values kept. They are raw,
						// not quote-doubled, so retrieveApplyData can show them again.
						Properties p = new Properties();
						if (!"".equalsIgnoreCase(locationSelector
								.getProvinceCombo().getText())) {
							p.setProperty(
									"province",
									((Province) locationSelector
											.getProvinceCombo()
											.getData(locationSelector
													.getProvinceCombo()
													.getText())).getName()); //$NON-NLS-1$
						}

						if (!"".equalsIgnoreCase(locationSelector
								.getCityCombo().getText())) {

							p.setProperty(
									"city",
									((City) locationSelector
											.getCityCombo()
											.getData(locationSelector
													.getCityCombo().getText()))
											.getName()); //$NON-NLS-1$
						}

						if (!"".equalsIgnoreCase(locationSelector
								.getDistrictCombo().getText())) {
							String districtText = locationSelector.getDistrictCombo().getText();
							District district = (District) locationSelector.getDistrictCombo().getData(districtText);
							// A district typed by hand has no District data, so the typed text is
							// stored instead.
							p.setProperty("district", district != null ? district.getName() : districtText); //$NON-NLS-1$
						}

						/*
						 * Store the organization information to avoid the
						 * duplicated application
						 */
						p.setProperty(
								"club_name", clientName.getText() == null ? "" : clientName.getText()); //$NON-NLS-1$
						p.setProperty("contact", contact.getText() == null ? "" : contact.getText()); //$NON-NLS-1$
						p.setProperty("phone", phone.getText() == null ? "" : phone.getText()); //$NON-NLS-1$
						p.setProperty("email", email.getText() == null ? "" : email.getText()); //$NON-NLS-1$
						p.setProperty("org_no", orgNoText.getText() == null ? "" : orgNoText.getText()); //$NON-NLS-1$
						
						// The folder is built from the ALLUSERSPROFILE environment variable.
						// FileOutputStream does not create folders, so an absent folder raises an
						// IOException that the catch below reports as a failed submit.
						String userShare = System.getenv().get("ALLUSERSPROFILE") +File.separator+ ".pigeon";
						fos = new FileOutputStream(new File(userShare+File.separator+(APPLY_FILE))); //$NON-NLS-1$
						p.store(fos, ""); //$NON-NLS-1$
						fos.close();
						// Disabled after success to stop an immediate resubmit. Editing a required
						// field runs updateRegisterButton and can enable it again.
						registButton.setEnabled(false);

						/*
						 * Pop up the message box to indicate the application
						 * was successfully submitted
						 */
						MessageBox box = new MessageBox(shell,
								SWT.ICON_INFORMATION | SWT.OK);
						box.setMessage(Messages
								.getString("ApplyAuthCodeDialog.submit.success_msg")); //$NON-NLS-1$
						box.open();
					} else {
						MessageBox box = new MessageBox(shell,
								SWT.APPLICATION_MODAL | SWT.ICON_ERROR | SWT.OK);
						box.setMessage(Messages.getString("ApplyAuthCodeDialog.submit.err_msg")); //$NON-NLS-1$
						box.open();

					}

				} catch (IOException e1) {

					
					/*
					 * Pop up the message box to indicate the application could
					 * not be submitted
					 */
					MessageBox box = new MessageBox(shell, SWT.ICON_ERROR
							| SWT.OK);
					box.setMessage(Messages.getString("ApplyAuthCodeDialog.submit.err_msg")); //$NON-NLS-1$
					box.open();
					
					
				} finally {
					if (fos != null)
						try {
							fos.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
				}
			}
		});
		// The catch covers both the HTTP POST and the file write. Either failure shows the same
		// submit error message.
		registButton.setText(Messages
				.getString("ApplyAuthCodeDialog.register.button_face")); //$NON-NLS-1$

		/*
		 * Query auth. code button
		 */
		Button queryButton = new Button(submitBar, SWT.NONE);
		// Asks the auth service for a code for this host id and puts any returned code into the
		// code field.
		queryButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				retrieveAuthCode();
			}
		});
		queryButton.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false,
				false, 1, 1));
		queryButton
				.setText(Messages
						.getString("ApplyAuthCodeDialog.button.face.query_auth")); //$NON-NLS-1$

		Label rightSpacer = new Label(submitBar, SWT.NONE);
		rightSpacer.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false,
				1, 1));
		new Label(composite, SWT.NONE);

		Label authCodeInputLabel = new Label(composite, SWT.NONE);
		authCodeInputLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
				false, false, 1, 1));
		authCodeInputLabel
				.setText(Messages
						.getString("ApplyAuthCodeDialog.label.input.auth_code")); //$NON-NLS-1$
		Group group = new Group(composite, SWT.NONE);
		group.setLayout(new GridLayout(3, false));
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

		CLabel clubNumberLabel = new CLabel(group, SWT.NONE);
		clubNumberLabel
				.setText(Messages
						.getString("ApplyAuthCodeDialog.label.club_number")); //$NON-NLS-1$

		// Read-only; filled with Context.getClubNumber() after a successful validation.
		clientNumberText = new Text(group, SWT.BORDER);
		clientNumberText.setEditable(false);
		clientNumberText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));

		new Label(group, SWT.NONE);

		/* input the auth -code */
		CLabel authCodeLabel = new CLabel(group, SWT.NONE);
		authCodeLabel
				.setText(Messages.getString("ApplyAuthCodeDialog.label.auth_code")); //$NON-NLS-1$

		activeCodeText = new Text(group, SWT.WRAP | SWT.BORDER
				| SWT.V_SCROLL | SWT.MULTI);
		activeCodeText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true, 1, 1));
		// Validation is enabled only for text longer than KEY_LENGTH. For example, 5 characters
		// keep the button disabled, and 6 enable it.
		activeCodeText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent arg0) {
				if (activeCodeText.getText().length() > KEY_LENGTH) {
					validateButton.setEnabled(true);
				} else {
					validateButton.setEnabled(false);
				}
			}
		});

		/* start to validate the auth key */
		validateButton = new Button(group, SWT.NONE);
		validateButton.setText(Messages
				.getString("ApplyAuthCodeDialog.button.verify")); //$NON-NLS-1$
		validateButton.setEnabled(false);
		validateButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The code is trimmed before Context checks it. On success, the club number and
				// the due date are read back from Context.
				if (Context.validateKey(activeCodeText.getText().trim())) {
					clientNumberText.setText(Context.getClubNumber());
					Calendar authDueDate = Context.getAuthDueDate();
					if (authDueDate != null) {
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd"); //$NON-NLS-1$
						// The due date is shown as year-month-day. For example, a Calendar set to
						// 3 March 2031 shows "2031-03-03".
						lbDueDate.setText(df.format(authDueDate.getTime()));
						validateMessage
								.setText(Messages
										.getString("ApplyAuthCodeDialog.msg.key_is_valid")); //$NON-NLS-1$
						okBtn.setEnabled(true);
						/*
						 * Save the club number into the applying form
						 */
						try {
							// Rewrites the apply file so that org_no holds the club number from
							// Context. If the file is missing, the load fails here and the
							// exception is only printed, so nothing is saved.
							String userShare = System.getenv().get("ALLUSERSPROFILE") +File.separator+ ".pigeon";
							FileInputStream fis = new FileInputStream(new File(
									userShare+File.separator+new File("apply"))); //$NON-NLS-1$
							Properties p = new Properties();
							p.load(fis);
							fis.close();
							p.setProperty("org_no", Context.getClubNumber()); //$NON-NLS-1$
							FileOutputStream fos = new FileOutputStream(
									new File(userShare+File.separator+(APPLY_FILE))); //$NON-NLS-1$
							p.store(fos, ""); //$NON-NLS-1$
							fos.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}

					} else {
						// A valid key without a due date shows "-" and sets no validation message.
						lbDueDate.setText("-"); //$NON-NLS-1$
					}

					// OK is enabled for any valid key, whether or not it has a due date.
					okBtn.setEnabled(true);
				} else {
					// An invalid key leaves the OK button and the due date as they were.
					MessageBox m = new MessageBox(shell, SWT.APPLICATION_MODAL | SWT.ICON_WORKING | SWT.OK);
					m.setMessage(Messages.getString("ApplyAuthCodeDialog.message.validate_failure")); //$NON-NLS-1$
					m.open();
				}
			}
		});

		CLabel dueDateLabel = new CLabel(group, SWT.NONE);
		dueDateLabel.setText(Messages
				.getString("ApplyAuthCodeDialog.label.due_date")); //$NON-NLS-1$

		lbDueDate = new CLabel(group, SWT.NONE);
		lbDueDate.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false,
				1, 1));
		// "-" is the placeholder used until a key with a due date is validated.
		lbDueDate.setText("-"); //$NON-NLS-1$
		new Label(group, SWT.NONE);

		new Label(composite, SWT.NONE);

		validateMessage = new CLabel(composite, SWT.NONE);
		validateMessage.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
				false, 1, 1));
		// Red text holding the valid-key message once a code with a due date passes.
		validateMessage.setForeground(SWTResourceManager.getColor(SWT.COLOR_RED));
		validateMessage.setText(""); //$NON-NLS-1$

		/*
		 * The cancel and confirmation button
		 */
		Composite buttonBar = new Composite(shell, SWT.NONE);
		// The bar sits directly on the shell, below the form, and is aligned to the trailing edge.
		buttonBar.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false,
				false, 1, 1));
		buttonBar.setLayout(new RowLayout(SWT.HORIZONTAL));

		okBtn = new Button(buttonBar, SWT.NONE);
		okBtn.setEnabled(false);
		okBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// OK is only enabled after a key passes validation, so SWT.OK is returned only in
				// that case.
				result = SWT.OK;
				shell.dispose();
			}
		});

		okBtn.setLayoutData(new RowData(100, SWT.DEFAULT));
		okBtn.setText(Messages.getString("button_face_OK")); //$NON-NLS-1$

		Button cancelBtn = new Button(buttonBar, SWT.NONE);
		cancelBtn.setLayoutData(new RowData(100, SWT.DEFAULT));
		cancelBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				result = SWT.CANCEL;
				shell.dispose();
			}
		});
		cancelBtn.setText(Messages.getString("button_face_exit")); //$NON-NLS-1$

		// Only direct children of the form composite get this font. SWT does not pass a font down
		// to the children of the group or the submit bar.
		Control[] children = composite.getChildren();
		for (Control aChildren : children) {
			aChildren
					.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL)); //$NON-NLS-1$
		}

		/*
		 * Load the application from the apply file if it was ever been
		 * applied
		 */
		retrieveApplyData();

	}

	/**
	 * Retrieve the apply data from APPLY file
	 */
	private void retrieveApplyData() {
		// Retrieve the apply data if it is ever been applied
		try {
			// Same folder as the one the register and validate handlers write to. A missing file
			// raises an IOException, which is caught below.
			String dataPath = System.getenv().get("ALLUSERSPROFILE") +File.separator+ ".pigeon";
			FileInputStream fis = new FileInputStream(
					dataPath+File.separator+new File(APPLY_FILE)); //$NON-NLS-1$
			Properties p = new Properties();
			p.load(fis);

			// Restores the saved location choice; a key that was never saved is passed as null.
			locationSelector.selectProvince(p.getProperty("province")); //$NON-NLS-1$
			locationSelector.selectCity(p.getProperty("city")); //$NON-NLS-1$
			locationSelector.selectDistrict(p.getProperty("district")); //$NON-NLS-1$

			// Each setText fires the field's modify listener, so the register button is recomputed
			// from the restored values.
			clientName.setText(p.getProperty("club_name") == null ? "" : p.getProperty("club_name"));
			contact.setText(p.getProperty("contact") == null ? "" : p.getProperty("contact"));
			phone.setText(p.getProperty("phone") == null ? "" : p.getProperty("phone"));
			email.setText(p.getProperty("email") == null ? "" : p.getProperty("email"));
			// The verify listener is removed while the saved number is set, so the value is shown
			// as stored even if it is longer than five characters or not all digits. For example,
			// a club number saved after validation is shown whole.
			orgNoText.removeVerifyListener(orgNumberVerfyListener);
			orgNoText.setText(p.getProperty("org_no") == null ? "" : p.getProperty("org_no"));
			orgNoText.addVerifyListener(orgNumberVerfyListener);
		} catch (IOException e2) {

			// Any read failure, most commonly a missing file on first use, leaves the form empty.
			log.info("Initial run"); //$NON-NLS-1$

		}
	}

	/**
	 * Send an HTTP POST with the machine id to the authentication service and
	 * show the returned authorization code, or a notice while the application
	 * is still pending.
	 */
	private void retrieveAuthCode() {
		// Uses the AUTH_SERVICE_URL chosen by the country combo. Only the action and the host id
		// are sent.
		HttpRequester hrequest = new HttpRequester();
		hrequest.setDefaultContentEncoding("UTF-8"); //$NON-NLS-1$

		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "retrieve_active_code"); //$NON-NLS-1$ //$NON-NLS-2$
		params.put("machine_id", machineId.getText()); //$NON-NLS-1$
		try {
			String authCode = hrequest.sendPost(AUTH_SERVICE_URL, params).getContent();
			// The reply is normalised the same way as the register reply: line breaks become
			// spaces and the result is trimmed.
			authCode = authCode.replace('\r', ' ').replace('\n', ' ').trim();

			// The exact, case-sensitive text "pending" means the application is not yet approved,
			// and only a notice is shown.
			if (AUTH_PENDING.equals(authCode)) {
				MessageBox m = new MessageBox(shell, SWT.APPLICATION_MODAL | SWT.ICON_WORKING | SWT.OK);
				m.setMessage(Messages
						.getString("ApplyAuthCodeDialog.message.request_processing")); //$NON-NLS-1$
				m.open();
			} else {
				// Any other reply, including an empty one, is placed in the code field. The modify
				// listener then decides whether validation can be used.
				activeCodeText.setText(""); //$NON-NLS-1$
				activeCodeText.setText(authCode);
			}
		} catch (IOException e1) {
			// A network failure is reported in a notice box, and the code field is left as it was.
			MessageBox m = new MessageBox(shell, SWT.APPLICATION_MODAL | SWT.ICON_WORKING | SWT.OK);
			m.setMessage(Messages
					.getString("ApplyAuthCodeDialog.message.cannot_get_auth_from_network")); //$NON-NLS-1$
			m.open();
		}

	}

	/**
	 * Enable the register button only when the required fields are filled.
	 *
	 */
	private void updateRegisterButton() {
		// The province must be an item from the combo list, since only those items have data
		// attached. Name, contact, phone and organization number each need at least two
		// characters. For example, an organization number of "7" keeps the button disabled, while
		// "72" enables it once the other checks pass. Email is optional.
		if (locationSelector.getProvinceCombo().getData(locationSelector.getProvinceCombo().getText()) == null
				|| clientName.getText().length() <= 1
				|| contact.getText().length() <= 1
				|| phone.getText().length() <= 1
				|| orgNoText.getText().length() <= 1) {
			registButton.setEnabled(false);
		} else {
			registButton.setEnabled(true);
		}
	}
}
