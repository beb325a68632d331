/*
 * Builds and runs a modal SWT dialog for creating or editing one Member record. The caller must
 * call setMember and setDialogStyle before open, because createContents reads both and setValue
 * reads every field of the member. open builds the widgets, loads the member into them, and runs
 * the event loop until the OK or Cancel handler disposes the shell. Verify listeners filter each
 * keystroke or paste per field. Modify listeners on name, registration phone, call-center phone
 * and coordinate rerun updateOKButton, which shows the warning icons and enables or disables OK.
 * OK copies the widget contents back into the same Member instance, which the caller reads after
 * open returns SWT.OK.
 */
package com.alrilix.pigeon.dialog;

import com.alrilix.pigeon.Config;
import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.GEOCoordinate;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.control.XtudeInput.XtudeInput;
import com.alrilix.pigeon.control.XtudeInput.XtudeInputType;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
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
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Shared state is the widget fields, the mode and the Member object; every handler reads or writes
 * them on the UI thread.
 */
public class MemberDialog extends Dialog {

	public static final int STYLE_NEW = 0;
	public static final int STYLE_EDIT = 1;
	/**
	 * Starts at 0, so a dialog whose style is never set behaves as STYLE_NEW.
	 */
	private int mode;
	/**
	 * Holds SWT.OK or SWT.CANCEL once a button is pressed; closing the window any other way leaves
	 * it unchanged, which is 0 on a fresh dialog.
	 */
	protected int result;
	protected Shell shell;
	// 会员号码
	private Text number;
	// 会员名称
	private Text name;
	// 会员地址
	private Text address;
	// 电话
	private Text phone;
	// 手机
	private Text mobilePhone;
	// 邮箱
	private Text email;
	// 共棚标识
	private Text shareTag;
	// 信鸽赛用棚地址
	private Text loftAddress;
	// 信鸽赛用登记电话
	private Text registerPhone;
	/**
	 * Both the source of the initial widget values and the object that getValue overwrites on OK;
	 * it must be non-null before open.
	 */
	private Member member;
	private Button okBtn;
	// 警告
	private CLabel memberNoWarn;
	private CLabel nameWarn;
	/**
	 * Latitude and longitude editor; its isCoordinateValid result gates the OK button.
	 */
	private XtudeInput coordinate;
	// 信鸽赛叫棚电话号码
	private Text callCenter;
	private CLabel callCenterWarn;
	// 是否需要共享
	private Button isSharedBtn;
	// 鸽主备注
	private Text remarks;
	/**
	 * Created only when time-based scoring is enabled in Config, so it stays null otherwise and
	 * both setValue and getValue check for that.
	 */
	private Text txtTime;

	/**
	 * Create the dialog.
	 */
	public MemberDialog(Shell parent, int style) {
		super(parent, style);
		setText(Messages.getString("MemberDialog_title"));
	}

	/**
	 * Open the dialog.
	 * 
	 * @return the result
	 */
	public int open() {
		// Widgets are built on every call, and setValue runs inside createContents, so the member
		// must already be set at this point.
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// Blocks here and pumps events until a button handler disposes the shell; the result field
		// is read only afterwards.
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
		// Builds the whole form; the order matters because setValue runs after the modify
		// listeners are attached but before most verify listeners.
		shell = new Shell(getParent(), getStyle());
		shell.setSize(680, 580);
		shell.setText(getText());
		shell.setLayout(new GridLayout(1, false));
		Util.centerShell(getParent().getDisplay(), shell);
		shell.setImage(SWTResourceManager.getImage(MemberDialog.class, "/com/alrilix/pigeon/icons/add_user.png"));

		// Four-column grid: each row is caption, input, warning icon or filler, then filler; the
		// empty Labels only fill cells so that later rows stay aligned.
		Composite nemberInfoComposite = new Composite(shell, SWT.NONE);
		nemberInfoComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		nemberInfoComposite.setLayout(new GridLayout(4, false));

		CLabel lbBasicSetting = new CLabel(nemberInfoComposite, SWT.NONE);
		lbBasicSetting.setText(Messages.getString("MemberDialog.label.basic_info"));// 基本信息
		lbBasicSetting.setImage(SWTResourceManager.getImage(MemberDialog.class, "/com/alrilix/pigeon/icons/edit_property.png"));

		Label label = new Label(nemberInfoComposite, SWT.SEPARATOR | SWT.HORIZONTAL);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

		CLabel lblNewCLabel = new CLabel(nemberInfoComposite, SWT.NONE);
		lblNewCLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNewCLabel.setText(Messages.getString("MemberDialog.label.member_no"));

		number = new Text(nemberInfoComposite, SWT.BORDER);
		// The limit equals the configured member-number width, so fomatMemberNo only ever pads
		// shorter input with leading zeros and never has to cut it.
		number.setTextLimit(Config.getInstance().getLenOfMemberNo());
		// In edit mode the member number is fixed and cannot be typed over.
		if (STYLE_EDIT == mode) {
			number.setEditable(false);
		}
		number.addVerifyListener(new VerifyListener() {
			@Override
			public void verifyText(VerifyEvent e) {
				// The whole inserted text must be digits; a paste of "12a" is rejected entirely,
				// and empty text (a deletion) is let through.
				Pattern pattern = Pattern.compile("[0-9]\\d*");
				Matcher matcher = pattern.matcher(e.text);
				e.doit = matcher.matches() || e.text.length() <= 0;
			}
		});
		// Leaving the field zero-pads the number and re-runs the OK checks.
		number.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent event) {
				fomatMemberNo();
			}
		});
		number.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// Warning icons start hidden; updateOKButton shows them and sets their tooltip text.
		memberNoWarn = new CLabel(nemberInfoComposite, SWT.NONE);
		memberNoWarn.setImage(SWTResourceManager.getImage(MemberDialog.class, "/com/alrilix/pigeon/icons/message_warning.gif"));
		memberNoWarn.setVisible(false);

		new Label(nemberInfoComposite, SWT.NONE);

		CLabel lblNewCLabel_1 = new CLabel(nemberInfoComposite, SWT.NONE);
		lblNewCLabel_1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNewCLabel_1.setText(Messages.getString("MemberDialog.label.member_name"));// 会员名称

		name = new Text(nemberInfoComposite, SWT.BORDER);
		name.setTextLimit(40);
		// Typing in the name reruns the OK checks, which include the two-character minimum.
		name.addModifyListener(new ModifyListener() {
			// 对话框输入响应
			public void modifyText(ModifyEvent event) {
				updateOKButton(); // 对访问OK 按钮的调用
			}

		});
		name.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		nameWarn = new CLabel(nemberInfoComposite, SWT.NONE);
		nameWarn.setImage(SWTResourceManager.getImage(MemberDialog.class, "/com/alrilix/pigeon/icons/message_warning.gif"));
		nameWarn.setVisible(false);

		new CLabel(nemberInfoComposite, SWT.NONE);

		CLabel lblNewLabel = new CLabel(nemberInfoComposite, SWT.NONE);
		lblNewLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNewLabel.setText(Messages.getString("MemberDialog.label.register_phone"));

		registerPhone = new Text(nemberInfoComposite, SWT.BORDER);
		registerPhone.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		registerPhone.addModifyListener(new ModifyListener() {
			// 对话框输入响应
			public void modifyText(ModifyEvent event) {
				updateOKButton(); // 对访问OK 按钮的调用
			}

		});

		CLabel phoneWarn = new CLabel(nemberInfoComposite, SWT.NONE);
		phoneWarn.setImage(SWTResourceManager.getImage(MemberDialog.class, "/com/alrilix/pigeon/icons/message_warning.gif"));
		phoneWarn.setVisible(false);

		new Label(nemberInfoComposite, SWT.NONE);

		CLabel lblNewLabel_1 = new CLabel(nemberInfoComposite, SWT.NONE);
		lblNewLabel_1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNewLabel_1.setText(Messages.getString("MemberDialog.label.ivr_phone"));

		// The READ_ONLY style is overridden by setEditable(true) on the next line, so the field
		// accepts typing.
		callCenter = new Text(nemberInfoComposite, SWT.READ_ONLY | SWT.BORDER);
		callCenter.setEditable(true);
		callCenter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		callCenter.addModifyListener(new ModifyListener() {
			// 对话框输入响应
			public void modifyText(ModifyEvent event) {
				updateOKButton(); // 对访问OK 按钮的调用
			}

		});

		callCenterWarn = new CLabel(nemberInfoComposite, SWT.NONE);
		callCenterWarn.setImage(SWTResourceManager.getImage(MemberDialog.class, "/com/alrilix/pigeon/icons/message_warning.gif"));
		callCenterWarn.setVisible(false);

		new Label(nemberInfoComposite, SWT.NONE);

		Label label_3 = new Label(nemberInfoComposite, SWT.NONE);
		label_3.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		label_3.setText(Messages.getString("MemberDialog.label.loft_location"));

		// Chooses the coordinate editor format from the preferred format ordinal in Config; an
		// ordinal matching none of the three falls back to DMS.
		if (Config.getInstance().getPreferedGEOFormat() == GEOCoordinate.DMS.ordinal()) {
			coordinate = new XtudeInput(nemberInfoComposite, SWT.NONE, XtudeInputType.DMS);
		} else if (Config.getInstance().getPreferedGEOFormat() == GEOCoordinate.DM.ordinal()) {
			coordinate = new XtudeInput(nemberInfoComposite, SWT.NONE, XtudeInputType.DM);
		} else if (Config.getInstance().getPreferedGEOFormat() == GEOCoordinate.D.ordinal()) {
			coordinate = new XtudeInput(nemberInfoComposite, SWT.NONE, XtudeInputType.D);
		} else {
			// default值为DMS
			coordinate = new XtudeInput(nemberInfoComposite, SWT.NONE, XtudeInputType.DMS);
		}

		coordinate.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		coordinate.addModifyListener(new ModifyListener() {
			// 对话框输入响应
			public void modifyText(ModifyEvent event) {
				updateOKButton(); // 对访问OK 按钮的调用
			}

		});

		new Label(nemberInfoComposite, SWT.NONE);

		new Label(nemberInfoComposite, SWT.NONE);

		CLabel CLabel_3 = new CLabel(nemberInfoComposite, SWT.NORMAL);
		CLabel_3.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		CLabel_3.setText(Messages.getString("MemberDialog.label.loft_address"));

		loftAddress = new Text(nemberInfoComposite, SWT.BORDER | SWT.WRAP | SWT.MULTI | SWT.V_SCROLL);
		loftAddress.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		loftAddress.setTextLimit(200);

		new Label(nemberInfoComposite, SWT.NONE);

		new Label(nemberInfoComposite, SWT.NONE);

		isSharedBtn = new Button(nemberInfoComposite, SWT.CHECK);
		isSharedBtn.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		isSharedBtn.setText(Messages.getString("MemberDialog.check_button.is_shared_loft"));

		// The share tag can only be edited while the shared-loft box is checked; the shareTag
		// field is assigned below but is read only when the box is clicked.
		isSharedBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (isSharedBtn.getSelection()) {
					shareTag.setEnabled(true);
				} else {
					shareTag.setEnabled(false);
				}
			}
		});

		shareTag = new Text(nemberInfoComposite, SWT.BORDER);
		shareTag.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		shareTag.setMessage(Messages.getString("MemberDialog.share_tag.hint"));
		// These two filler cells plus the caption and text add one extra grid row only when the
		// time-adjustment feature is on.
		if (Config.getInstance().isTimebasedScoreSupported()) {
			new Label(nemberInfoComposite, SWT.NONE);
			new Label(nemberInfoComposite, SWT.NONE);

			CLabel CLabel_2 = new CLabel(nemberInfoComposite, SWT.NONE);
			CLabel_2.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			CLabel_2.setText(Messages.getString("MemberDialog.label.fly_time_adjustment"));
			txtTime = new Text(nemberInfoComposite, SWT.BORDER);
			txtTime.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			txtTime.setTextLimit(10);
			// The hint is a format string filled with 0 as its example value.
			txtTime.setMessage(String.format(Messages.getString("MemberDialog.time_base_hint"), 0));
			txtTime.addVerifyListener(new VerifyListener() {
				@Override
				public void verifyText(VerifyEvent e) {
					// The inserted text must be a digit or '-' followed only by digits; the edit
					// is then simulated on the current text to check the result.
					Pattern pattern = Pattern.compile("[0-9\\-]\\d*");
					Matcher matcher = pattern.matcher(e.text);
					if (matcher.matches()) {
						String next = Util.textAfterEdit(txtTime.getText(), e);
						// A lone "-" is allowed so that the user can start typing a negative
						// number.
						if ("-".equals(next)) {
							e.doit = true;
						} else {
							try {
								// Integer.valueOf rejects results such as "12-" or "1-2", and
								// values past the int range, for example "9999999999".
								Integer.valueOf(next);
								e.doit = true;
							} catch (Exception ne) {
								e.doit = false;
							}
						}
					} else {
						e.doit = e.text.length() <= 0;
					}
				}
			});
		}

		new Label(nemberInfoComposite, SWT.NONE);
		new Label(nemberInfoComposite, SWT.NONE);

		CLabel lblNewCLabel_5 = new CLabel(nemberInfoComposite, SWT.NONE);
		lblNewCLabel_5.setText(Messages.getString("MemberDialog.label.contact_info"));// 联系方式
		lblNewCLabel_5.setImage(SWTResourceManager.getImage(MemberDialog.class, "/com/alrilix/pigeon/icons/business_contact.png"));

		Label label_1_1 = new Label(nemberInfoComposite, SWT.SEPARATOR | SWT.HORIZONTAL);
		label_1_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

		CLabel lblNewCLabel_4 = new CLabel(nemberInfoComposite, SWT.NONE);
		lblNewCLabel_4.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		lblNewCLabel_4.setText(Messages.getString("MemberDialog.label.address"));

		address = new Text(nemberInfoComposite, SWT.BORDER | SWT.WRAP | SWT.MULTI | SWT.V_SCROLL);
		address.setTextLimit(200);
		address.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		new Label(nemberInfoComposite, SWT.NONE);

		new Label(nemberInfoComposite, SWT.NONE);

		CLabel lblNewCLabel_6 = new CLabel(nemberInfoComposite, SWT.NONE);
		lblNewCLabel_6.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNewCLabel_6.setText(Messages.getString("MemberDialog.label.phone"));

		phone = new Text(nemberInfoComposite, SWT.BORDER);
		phone.setTextLimit(20);
		phone.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		new Label(nemberInfoComposite, SWT.NONE);

		new Label(nemberInfoComposite, SWT.NONE);

		CLabel lblNewCLabel_7 = new CLabel(nemberInfoComposite, SWT.NONE);
		lblNewCLabel_7.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNewCLabel_7.setText(Messages.getString("MemberDialog.label.mobile_phone"));

		mobilePhone = new Text(nemberInfoComposite, SWT.BORDER);
		mobilePhone.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		new Label(nemberInfoComposite, SWT.NONE);

		new Label(nemberInfoComposite, SWT.NONE);

		CLabel CLabel1 = new CLabel(nemberInfoComposite, SWT.NONE);
		CLabel1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		CLabel1.setText(Messages.getString("MemberDialog.label.email"));

		email = new Text(nemberInfoComposite, SWT.NONE | SWT.BORDER);
		email.setTextLimit(50);
		email.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		new Label(nemberInfoComposite, SWT.NONE);

		new Label(nemberInfoComposite, SWT.NONE);

		CLabel lbRemarks = new CLabel(nemberInfoComposite, SWT.NONE);
		lbRemarks.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		lbRemarks.setText(Messages.getString("MemberDialog.label.remarks"));

		remarks = new Text(nemberInfoComposite, SWT.BORDER | SWT.WRAP | SWT.MULTI | SWT.V_SCROLL);
		remarks.setTextLimit(200);
		remarks.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		new Label(nemberInfoComposite, SWT.NONE);

		new Label(nemberInfoComposite, SWT.NONE);

		new Label(nemberInfoComposite, SWT.NONE);

		Composite buttonBar = new Composite(shell, SWT.NONE);
		buttonBar.setLayout(new RowLayout(SWT.HORIZONTAL));
		buttonBar.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, true, false, 1, 1));

		okBtn = new Button(buttonBar, SWT.NONE);
		// 传入的是新增模式
		if (STYLE_NEW == mode) {
			okBtn.setEnabled(false);// 默认为false
		}
		okBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Writes the widgets into the member before disposal, since the widgets cannot be
				// read once the shell is disposed.
				getValue();
				result = SWT.OK;
				shell.dispose();
			}
		});
		// A height of -1 is SWT.DEFAULT, so only the width is fixed at 100 pixels.
		okBtn.setLayoutData(new RowData(100, -1));
		okBtn.setText(Messages.getString("button_face_OK"));
		Button cancelBtn = new Button(buttonBar, SWT.NONE);
		cancelBtn.setLayoutData(new RowData(100, -1));
		cancelBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				MemberDialog.this.result = SWT.CANCEL;
				shell.dispose();
			}
		});
		cancelBtn.setText(Messages.getString("button_face_CANCEL"));
		// In edit mode the share-tag field is enabled according to the member's shared flag; a new
		// member starts with it disabled.
		if (mode == STYLE_EDIT) {
			if (member.getShared()) {
				shareTag.setEnabled(true);
				shareTag.setText(member.getLoftName() == null ? "" : member.getLoftName());
			} else {
				shareTag.setEnabled(false);
				shareTag.setText("");
			}
		} else {
			shareTag.setEnabled(false);
			shareTag.setText("");
		}
		// Loads the member into the widgets; each setText here fires the modify listeners already
		// attached, so the OK state is evaluated from the loaded data.
		setValue();
		// This and the later verify listeners are attached after setValue, so the stored values
		// loaded from the member are not filtered by them.
		registerPhone.addVerifyListener(new VerifyListener() {
			@Override
			public void verifyText(VerifyEvent e) {
				Pattern pattern = Pattern.compile("[0-9]\\d*");
				Matcher matcher = pattern.matcher(e.text);
				if (matcher.matches()) {
					// Compares the current length plus one with 20, so an insertion is accepted
					// while the field holds fewer than 20 characters.
					e.doit = registerPhone.getText().length() + 1 <= 20;
				} else {
					e.doit = e.text.length() <= 0;
				}
			}
		});

		shareTag.addVerifyListener(new VerifyListener() {
			@Override
			public void verifyText(VerifyEvent e) {
				// Accepts one letter or digit followed only by digits, which a single typed
				// character always satisfies.
				Pattern pattern = Pattern.compile("[a-zA-Z0-9]\\d*");
				Matcher matcher = pattern.matcher(e.text);
				if (matcher.matches()) {
					e.doit = shareTag.getText().length() + 1 <= 20;
				} else {
					e.doit = e.text.length() <= 0;
				}
			}
		});
		loftAddress.addVerifyListener(new VerifyListener() {
			@Override
			public void verifyText(VerifyEvent e) {
				// One digit, ASCII letter, '#', whitespace or CJK ideograph in U+4E00 to U+9FA5,
				// optionally followed by digits.
				Pattern pattern = Pattern.compile("[0-9a-zA-Z#\\s\u4e00-\u9fa5]\\d*");
				Matcher matcher = pattern.matcher(e.text);
				e.doit = matcher.matches() || e.text.length() <= 0;
			}
		});
		name.addVerifyListener(new VerifyListener() {
			@Override
			public void verifyText(VerifyEvent e) {
				// The pattern ends in '+', so unlike the other filters a multi-character paste is
				// checked as a whole run.
				Pattern pattern = Pattern.compile("(?:[^x00-xff]|[0-9]|[a-z]|[A-Z]|\\s)+");
				Matcher matcher = pattern.matcher(e.text);
				e.doit = matcher.matches() || e.text.length() <= 0;
			}
		});
		address.addVerifyListener(new VerifyListener() {
			@Override
			public void verifyText(VerifyEvent e) {
				Pattern pattern = Pattern.compile("[0-9a-zA-Z#\\s\u4e00-\u9fa5]\\d*");
				Matcher matcher = pattern.matcher(e.text);
				e.doit = matcher.matches() || e.text.length() <= 0;
			}
		});
		email.addVerifyListener(new VerifyListener() {
			@Override
			public void verifyText(VerifyEvent e) {
				// Only lowercase letters, digits, '@' and '.' are accepted, while the field holds
				// fewer than 100 characters; the text limit of 50 set earlier also applies.
				Pattern pattern = Pattern.compile("[0-9a-z@.]\\d*");
				Matcher matcher = pattern.matcher(e.text);
				if (matcher.matches()) {
					e.doit = email.getText().length() < 100;
				} else {
					e.doit = e.text.length() <= 0;
				}
			}
		});
		phone.addVerifyListener(new VerifyListener() {
			@Override
			public void verifyText(VerifyEvent e) {
				// A digit or '-' then digits, accepted while the field holds fewer than 20
				// characters.
				Pattern pattern = Pattern.compile("[0-9\\-]\\d*");
				Matcher matcher = pattern.matcher(e.text);
				if (matcher.matches()) {
					e.doit = phone.getText().length() < 20;
				} else {
					e.doit = e.text.length() <= 0;
				}
			}
		});
		mobilePhone.addVerifyListener(new VerifyListener() {
			@Override
			public void verifyText(VerifyEvent e) {
				// Digits only, accepted while the field holds fewer than 11 characters.
				Pattern pattern = Pattern.compile("[0-9]\\d*");
				Matcher matcher = pattern.matcher(e.text);
				if (matcher.matches()) {
					e.doit = mobilePhone.getText().length() < 11;
				} else {
					e.doit = e.text.length() <= 0;
				}
			}
		});
		callCenter.addVerifyListener(new VerifyListener() {
			@Override
			public void verifyText(VerifyEvent e) {
				// Either digits or a single comma, so that several call-center numbers can be
				// separated; the field holds at most 30 characters.
				Pattern pattern = Pattern.compile("[0-9]\\d*|,");
				Matcher matcher = pattern.matcher(e.text);
				if (matcher.matches()) {
					e.doit = callCenter.getText().length() + 1 <= 30;
				} else {
					e.doit = e.text.length() <= 0;
				}
			}
		});

		name.forceFocus();
		// The font is set on the form's direct children only; the OK and Cancel buttons in
		// buttonBar keep the default font.
		Control[] children = nemberInfoComposite.getChildren();
		for (Control control : children) {
			control.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		}
	}

	/**
	 * description:OK 按钮的显示原则
	 */
	private void updateOKButton() {
		// Disables OK up front only when a required text is short and the coordinate is also
		// invalid; the checks below settle the rest, and each later check can only disable it.
		if ((number.getText().length() <= 0 || callCenter.getText().length() <= 5 || name.getText().length() <= 1) && !coordinate.isCoordinateValid()) {
			okBtn.setEnabled(false);
		}
		if (number.getText().length() > 0) {
			memberNoWarn.setVisible(false);
			memberNoWarn.setToolTipText("");
			// In new mode every modify event queries the member service for the current number.
			if (STYLE_NEW == mode) {// 当为新建模式时，需要判断会员编号是否已经存在
				if (isMemberNumberDuplicate()) {
					memberNoWarn.setVisible(true);
					memberNoWarn.setToolTipText(Messages.getString("MemberDialog.warn_msg_duplicate_member_no"));
					okBtn.setEnabled(false);
				} else {
					memberNoWarn.setVisible(false);
					memberNoWarn.setToolTipText("");
					// Example: number "000042" not yet stored, with a valid coordinate, enables
					// OK; the name check below can still disable it.
					if (coordinate.isCoordinateValid()) {
						okBtn.setEnabled(true);
					} else {
						okBtn.setEnabled(false);
					}
				}
			} else {
				if (coordinate.isCoordinateValid()) {
					okBtn.setEnabled(true);
				} else {
					okBtn.setEnabled(false);
				}
			}

		} else {
			memberNoWarn.setVisible(true);
			memberNoWarn.setToolTipText(Messages.getString("MemberDialog.warn_msg_blank_member_no"));
			okBtn.setEnabled(false);
		}
		// The name needs at least two characters; "L" shows the warning and disables OK.
		if (name.getText().length() > 1) {
			nameWarn.setVisible(false);
			nameWarn.setToolTipText("");
		} else {
			nameWarn.setVisible(true);
			nameWarn.setToolTipText(Messages.getString("MemberDialog.warn_msg_at_least_two_chars"));
			okBtn.setEnabled(false);
		}
		// A call-center number of five characters or fewer shows the warning but does not by
		// itself disable OK.
		if (callCenter.getText().length() > 5) {
			callCenterWarn.setVisible(false);
			callCenterWarn.setToolTipText("");
		} else {
			callCenterWarn.setVisible(true);
			callCenterWarn.setToolTipText(Messages.getString("MemberDialog.warn_msg_at_least_six_chars"));
		}
	}

	/**
	 * Returns true when the service finds any stored member with the trimmed number; an empty
	 * field is never a duplicate.
	 */
	private boolean isMemberNumberDuplicate() {
		if (number.getText() != null && !"".equals(number.getText())) {
			Member m = ServiceFactory.getService().getMemberByNumber(number.getText().trim());
			if (m != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Must be called before open; the same instance is filled in by getValue when OK is pressed.
	 */
	public void setMember(Member member) {
		this.member = member;
	}

	/**
	 * Null member fields are shown as empty strings, and the number is zero-padded right after it
	 * is set.
	 */
	private void setValue() {
		number.setText(member.getNumber() == null ? "" : member.getNumber());
		fomatMemberNo();
		name.setText(member.getName() == null ? "" : member.getName());
		address.setText(member.getAddress() == null ? "" : member.getAddress());
		phone.setText(member.getPhone() == null ? "" : member.getPhone());
		mobilePhone.setText(member.getMobilePhone() == null ? "" : member.getMobilePhone());
		email.setText(member.getEmail() == null ? "" : member.getEmail());
		shareTag.setText(member.getLoftName() == null ? "" : member.getLoftName());
		loftAddress.setText(member.getLoftAddress() == null ? "" : member.getLoftAddress());
		registerPhone.setText(member.getRegisterPhone() == null ? "" : member.getRegisterPhone());
		coordinate.setLongitude(member.getLongitude());
		coordinate.setLatitude(member.getLatitude());
		if (STYLE_NEW == mode) {
			// A new member gets the workspace default call-center phone; an existing member keeps
			// its own stored one.
			callCenter.setText(Context.getWorkspaceCallCenterPhone() == null ? "" : Context.getWorkspaceCallCenterPhone());
		} else if (STYLE_EDIT == mode) {
			callCenter.setText(member.getCallCenterPhone() == null ? "" : member.getCallCenterPhone());
		}
		isSharedBtn.setSelection(member.getShared());
		remarks.setText(member.getRemarks() == null ? "" : member.getRemarks());
		// Skipped when time-based scoring is off, because the field was never created.
		if (null != txtTime && !txtTime.isDisposed()) {
			txtTime.setText(member.getTimeAdjustment() + "");
		}
	}

	/**
	 * Writes every widget back into the member, overwriting its fields, including with empty
	 * strings.
	 */
	protected void getValue() {
		member.setNumber(number.getText());

		member.setName(name.getText());

		member.setAddress(address.getText());

		member.setPhone(phone.getText());

		member.setMobilePhone(mobilePhone.getText());

		member.setEmail(email.getText());

		member.setLoftName(shareTag.getText());
		member.setLoftAddress(loftAddress.getText());
		member.setRegisterPhone(registerPhone.getText());
		member.setCallCenterPhone(callCenter.getText());

		member.setLongitude(coordinate.getLongitude());
		member.setLatitude(coordinate.getLatitude());
		member.setShared(isSharedBtn.getSelection());
		member.setRemarks(remarks.getText());
		if (null != txtTime && !txtTime.isDisposed()) {
			// An empty field or a lone "-" leaves the member's existing time adjustment unchanged;
			// any other text already passed the integer check in its verify listener.
			if (null != txtTime.getText() && !"".equals(txtTime.getText()) && !"-".equals(txtTime.getText())) {
				member.setTimeAdjustment(Integer.valueOf(txtTime.getText()));
			}
		}
	}

	/**
	 * Takes STYLE_NEW or STYLE_EDIT and must be called before open, since createContents branches
	 * on it.
	 */
	public void setDialogStyle(int dialogStyle) {
		this.mode = dialogStyle;
	}

	/**
	 * Pads the member number with leading zeros to the configured width: with width 6, "42" and
	 * "007" become "000042" and "000007", and an empty field becomes six zeros.
	 */
	private void fomatMemberNo() {
		StringBuilder sb = new StringBuilder();
		int patternLen = Config.getInstance().getLenOfMemberNo();
		for (int i = 0; i < patternLen; i++) {
			sb.append("0");
		}
		NumberFormat nf = new DecimalFormat(sb.toString());
		long no = 0;
		if (number.getText() != null && !"".equals(number.getText())) {
			// The verify listener admits only digits and the text limit keeps the width small, so
			// parseLong is given digits only.
			no = Long.parseLong(number.getText().trim());
		}
		number.setText(nf.format(no));
		// Reruns the OK checks because padding changes the number, and the duplicate lookup must
		// see the padded form.
		updateOKButton();
	}
}
