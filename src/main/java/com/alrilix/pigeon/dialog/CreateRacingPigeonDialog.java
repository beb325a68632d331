/*
 * Builds one race entry for a pigeon whose electronic ring has just been read, letting an operator
 * confirm the owner and the printed ring number before the bird is collected. setChipRing,
 * setRacingPigeon and setRace must be called before open, because createContents reads the chip
 * ring, the previous entry's owner and the race while it fills the form. validate runs after
 * almost every edit and enables the collect button only when the form is complete. The collect
 * handler creates or updates the Pigeon record, builds a RacingPigeon from the pigeon, member,
 * race and logged-in user, stores it in result and disposes the shell, which ends the event loop
 * in open.
 */
package com.alrilix.pigeon.dialog;

import com.alrilix.pigeon.Application;
import com.alrilix.pigeon.Config;
import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.control.Clock;
import com.alrilix.pigeon.device.cardreader.RFIDCard;
import com.alrilix.pigeon.entity.EntityFactory;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.Pigeon;
import com.alrilix.pigeon.entity.PigeonFeatherColor;
import com.alrilix.pigeon.entity.PigeonGender;
import com.alrilix.pigeon.entity.PigeonIris;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RacingPigeon;
import com.alrilix.pigeon.entity.User;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class CreateRacingPigeonDialog extends Dialog {

	/**
	 * Area codes offered in the area combo. Each is shown with at least two digits through the
	 * "00" format, so 5 becomes "05" and 99 stays "99". The chosen text becomes characters five
	 * and six of the full ring number.
	 */
	private static final int[] AREAS = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36,
			50, 66, 77, 88, 99 };

	/**
	 * Stays null unless the collect handler runs, so open returns null when the window is closed
	 * without collecting.
	 */
	protected RacingPigeon result;
	protected Shell shell;
	/**
	 * Read by createContents for the electronic ring number and by the collect handler for that
	 * number and its extra info, so it must be set before open.
	 */
	private RFIDCard chipRing;
	private Text raceText;
	private Text memberNumberText;
	/**
	 * Owner of the entry being built. Prefill, a combo pick or the member-number filter sets it,
	 * and the filter clears it when the typed number does not match exactly one member. validate
	 * requires it to be non-null.
	 */
	private Member lastMember;
	private Race currentRace;
	/**
	 * Pigeon already registered under the chip's electronic ring number. A null value makes the
	 * collect handler create and save a new pigeon instead of updating this one.
	 */
	private Pigeon foundPigeon;
	private Button collectButton;
	/**
	 * Previous entry, used to preset the year and area when the chip's ring is not yet registered.
	 */
	private RacingPigeon lastEntry;
	private Text ringNumber;
	private Combo ringNoCombo_year;
	private Combo ringNoCombo_area;

	public CreateRacingPigeonDialog(Shell parent, int style) {
		super(parent, style);
		setText(Messages.getString("CreateRacingPigeonDialog.title"));
	}

	public void setChipRing(RFIDCard chipRing) {
		this.chipRing = chipRing;
	}

	/**
	 * Also looks up the owner of the previous entry so that consecutive entries keep the same
	 * member selected. Passing null clears that member.
	 */
	public void setRacingPigeon(RacingPigeon lastEntry) {
		this.lastEntry = lastEntry;
		lastMember = lastEntry == null ? null : ServiceFactory.getService().getMember(lastEntry.getOwnerId());
	}

	public void setRace(Race currentRace) {
		this.currentRace = currentRace;
	}

	/**
	 * Builds the widgets, shows and centres the shell, then dispatches events until the shell is
	 * disposed, either by the collect handler or by the user closing the window.
	 */
	public RacingPigeon open() {
		createContents();
		shell.open();
		Util.centerShell(getParent().getDisplay(), shell);
		shell.setImage(SWTResourceManager.getImage(MemberDialog.class, "/com/alrilix/pigeon/icons/collecting.png"));
		shell.setLayout(new FillLayout(SWT.HORIZONTAL));
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		shell.setSize(450, 300);
		shell.setText(getText());
		Composite container = new Composite(shell, 0);
		container.setLayout(new GridLayout(4, false));

		Label lbRace = new Label(container, SWT.NONE);
		lbRace.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lbRace.setText(Messages.getString("CreateRacingPigeonDialog.label.race"));

		raceText = new Text(container, SWT.BORDER | SWT.READ_ONLY);
		GridData gd_text = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
		gd_text.widthHint = 307;
		raceText.setLayoutData(gd_text);
		Label lbMember = new Label(container, SWT.NONE);
		lbMember.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lbMember.setText(Messages.getString("CreateRacingPigeonDialog.label.member"));

		memberNumberText = new Text(container, SWT.BORDER);
		memberNumberText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		memberNumberText.setMessage(Messages.getString("CreateRacingPigeonDialog.text_message.input_loft_no"));

		Combo memberCombo = new Combo(container, SWT.NONE);
		memberCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lbRing = new Label(container, SWT.NONE);
		lbRing.setText(Messages.getString("CreateRacingPigeonDialog.label.ringNo"));
		ringNoCombo_year = new Combo(container, SWT.BORDER | SWT.READ_ONLY);
		ringNoCombo_year.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		ringNoCombo_area = new Combo(container, SWT.BORDER | SWT.READ_ONLY);
		ringNoCombo_area.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		ringNumber = new Text(container, SWT.BORDER);
		ringNumber.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lbFeature = new Label(container, SWT.NONE);
		lbFeature.setText("");

		Combo genderCombo = new Combo(container, SWT.READ_ONLY);
		genderCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		Combo irisCombo = new Combo(container, SWT.READ_ONLY);
		irisCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		Combo colorCombo = new Combo(container, SWT.READ_ONLY);
		colorCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Composite composite = new Composite(container, SWT.NONE);
		composite.setLayout(new GridLayout(3, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));
		new Label(composite, SWT.NONE);

		Label spacer_top = new Label(composite, SWT.NONE);
		GridData gd_spacer_top = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_spacer_top.heightHint = 35;
		spacer_top.setLayoutData(gd_spacer_top);
		new Label(composite, SWT.NONE);

		Label spacer_left = new Label(composite, SWT.NONE);
		GridData gd_spacer_left = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_spacer_left.widthHint = 84;
		spacer_left.setLayoutData(gd_spacer_left);
		collectButton = new Button(composite, SWT.NONE);
		collectButton.setEnabled(false);
		collectButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		collectButton.setText(Messages.getString("CreateRacingPigeonDialog.button.collect"));
		Label spacer_right = new Label(composite, SWT.NONE);
		GridData gd_spacer_right = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_spacer_right.widthHint = 74;
		spacer_right.setLayoutData(gd_spacer_right);
		new Label(composite, SWT.NONE);

		Label spacer_bottom = new Label(composite, SWT.NONE);
		GridData gd_spacer_bottom = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_spacer_bottom.heightHint = 38;
		spacer_bottom.setLayoutData(gd_spacer_bottom);
		new Label(composite, SWT.NONE);

		// Each combo item is shown through toString, and setData stores the enum constant under
		// that same text. The collect handler maps the selected text back to a constant with
		// getData(getText()), and select(0) below picks the first constant in declaration order.
		for (int i = 0; i < PigeonGender.values().length; i++) {
			genderCombo.add(PigeonGender.values()[i].toString(), i);
			genderCombo.setData(PigeonGender.values()[i].toString(), PigeonGender.values()[i]);
		}

		for (int i = 0; i < PigeonFeatherColor.values().length; i++) {
			colorCombo.add(PigeonFeatherColor.values()[i].toString(), i);
			colorCombo.setData(PigeonFeatherColor.values()[i].toString(), PigeonFeatherColor.values()[i]);
		}

		for (int i = 0; i < PigeonIris.values().length; i++) {
			irisCombo.add(PigeonIris.values()[i].toString(), i);
			irisCombo.setData(PigeonIris.values()[i].toString(), PigeonIris.values()[i]);
		}

		// The loop bound is exclusive, so the years run from 2000 to 2098. On a read-only SWT
		// combo, setText only changes the selection when the text matches an item, so a current
		// year outside this list would leave the year blank and keep the button disabled.
		for (int i = 2000; i < 2099; i++) {
			ringNoCombo_year.add("" + i);
		}
		ringNoCombo_year.setText(Calendar.getInstance().get(Calendar.YEAR) + "");

		NumberFormat nf = new DecimalFormat("00");
		for (int i = 0; i < AREAS.length; i++) {
			ringNoCombo_area.add(nf.format(AREAS[i]));
		}

		// Choosing a year or an area checks the collect button again.
		SelectionAdapter ringPartListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				validate();
			}
		};
		ringNoCombo_year.addSelectionListener(ringPartListener);
		ringNoCombo_area.addSelectionListener(ringPartListener);

		// Accepts an insertion only if it consists entirely of digits, so pasting "12a" is
		// rejected as a whole. Deletions arrive with empty text, which the pattern does not match
		// because it needs at least one digit, and they fall through to the last branch and are
		// allowed.
		ringNumber.addVerifyListener(new VerifyListener() {

			@Override
			public void verifyText(VerifyEvent e) {
				Pattern pattern = Pattern.compile("[0-9]\\d*");
				Matcher matcher = pattern.matcher(e.text);
				if (matcher.matches()) {
					e.doit = true;
				} else if (e.text.length() > 0) {
					e.doit = false;
				} else {
					e.doit = true;
				}
			}
		});
		// Cuts the serial down to seven characters. Pasting "12345678" into an empty field leaves
		// "1234567", and the setText call fires this listener again with seven characters, so that
		// nested call only validates.
		ringNumber.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				String text = ((Text) e.widget).getText();
				if (text.length() > 7) {
					((Text) e.widget).setText(text.substring(0, 7));
					((Text) e.widget).selectAll();
				}

				validate();
			}
		});
		// Pressing Enter in the serial field fires the collect button's selection listeners
		// directly when validate passes, which takes the same path as a click.
		ringNumber.addTraverseListener(new TraverseListener() {
			@Override
			public void keyTraversed(TraverseEvent e) {
				if (e.detail == SWT.TRAVERSE_RETURN) {
					if (validate()) {
						Event event = new Event();
						event.widget = collectButton;
						collectButton.notifyListeners(SWT.Selection, event);
					}
				}
			}
		});

		// Finds the Member stored under the selected item's text. Typed text that matches no item
		// gives null and leaves lastMember unchanged.
		memberCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Object selected = ((Combo) e.widget).getData(((Combo) e.widget).getText());
				if (selected != null) {
					lastMember = (Member) selected;
					validate();
				}
			}
		});

		genderCombo.select(0);
		irisCombo.select(0);
		colorCombo.select(0);

		// DO RACING PIGEON ASSEMBLE;

		Pigeon p = null;
		Member member = null;
		try {
			p = ServiceFactory.getService().getPigeonByRaceRingNumber(chipRing.getElecRingNo());
			if (p != null) {
				member = ServiceFactory.getService().getMember(p.getMemberId());
			}
		} catch (DataAccessException e2) {
			e2.printStackTrace();
		}

		// The owner of the chip's pigeon takes precedence over the previous entry's owner when the
		// two differ. These setText calls run before the member-number listeners are added below,
		// so they trigger neither the length check nor the filtering.
		if (lastMember != null) {
			if (member != null && !lastMember.equals(member)) {
				lastMember = member;
			}
			memberNumberText.setText(lastMember.getNumber());
			// Labels built here have no space before the parenthesis, while the filter listener
			// puts one in. The two forms are therefore separate setData keys.
			String label = lastMember.getName() + "(" + lastMember.getNumber() + ")";
			memberCombo.setText(label);
			memberCombo.add(label);
			memberCombo.setData(label, lastMember);
			ringNumber.setFocus();
		} else if (member != null) {
			memberNumberText.setText(member.getNumber());
			String label = member.getName() + "(" + member.getNumber() + ")";
			memberCombo.setText(label);
			memberCombo.add(label);
			memberCombo.setData(label, member);
			ringNumber.setFocus();
			lastMember = member;
		} else {
			memberNumberText.setFocus();
			memberNumberText.selectAll();
		}

		// Shows the race as name followed by its number in brackets. Without a race the field
		// stays empty and validate keeps collection disabled.
		if (currentRace != null) {
			raceText.setText(currentRace.getName() + "[" + currentRace.getNumber() + "]");
		}

		// Sets the font only on the direct children of the two composites. The collect button is
		// reached through the inner composite's children.
		Control[] children = container.getChildren();
		for (int i = 0; i < children.length; i++) {
			children[i].setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NONE));
		}
		children = composite.getChildren();
		for (int i = 0; i < children.length; i++) {
			children[i].setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NONE));
		}

		// Ring numbers are split as four characters of year, two of area and the rest as serial:
		// "202405123456" gives "2024", "05" and "123456". A number of six characters or fewer is
		// not split at all.
		if (chipRing.getElecRingNo() != null && !"".equals(chipRing.getElecRingNo())) {
			try {

				foundPigeon = ServiceFactory.getService().getPigeonByRaceRingNumber(chipRing.getElecRingNo());
				if (foundPigeon == null) {
					// For an unregistered chip, the previous entry's year and area are reused and
					// the serial is cleared, so only the new serial has to be typed.
					if (lastEntry != null) {

						String ringNum = lastEntry.getRingNumber();
						if (ringNum.length() > 6) {
							ringNoCombo_year.setText(ringNum.substring(0, 4));
							ringNoCombo_area.setText(ringNum.substring(4, 6));
							ringNumber.setText("");
						}
					}
				} else {
					String ringNum = foundPigeon.getRingNumber();
					if (ringNum.length() > 6) {
						ringNoCombo_year.setText(ringNum.substring(0, 4));
						ringNoCombo_area.setText(ringNum.substring(4, 6));
						// This setText fires the serial modify listener, so validate runs before
						// the explicit call below as well.
						ringNumber.setText(ringNum.substring(6, ringNum.length()));
						ringNumber.selectAll();
						validate();
					}
				}
			} catch (DataAccessException e1) {
				e1.printStackTrace();
			}
		}

		// Digits are accepted only while the current text is shorter than the member-number length
		// from Config. Any other non-empty insertion is refused, and deletions are always allowed.
		memberNumberText.addVerifyListener(new VerifyListener() {
			@Override
			public void verifyText(VerifyEvent e) {
				Pattern pattern = Pattern.compile("[0-9]\\d*");
				Matcher matcher = pattern.matcher(e.text);
				if (matcher.matches()) {
					if (((Text) e.widget).getText().length() < Config.getInstance().getLenOfMemberNo()) {
						e.doit = true;
					} else {
						e.doit = false;
					}
				} else if (e.text.length() > 0) {
					e.doit = false;
				} else {
					e.doit = true;
				}
			}
		});

		// Reloads all members on every change and lists those whose number contains the typed
		// text, or all of them when the field is empty. Typing "12" when members "0123" and "1200"
		// exist leaves two items and no member chosen, so the button stays disabled until one is
		// picked from the combo.
		memberNumberText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				String text = ((Text) e.widget).getText();

				List<Member> members = ServiceFactory.getService().getAllMembers(false);
				int count = 0;
				String label = "";
				memberCombo.removeAll();
				for (Member m : members) {
					if (text == null || text.length() == 0) {
						label = m.getName() + " (" + m.getNumber() + ")";
						memberCombo.add(label);
						memberCombo.setData(label, m);
						++count;
					} else {
						if (m.getNumber().contains(text)) {
							label = m.getName() + " (" + m.getNumber() + ")";
							memberCombo.add(label);
							memberCombo.setData(label, m);
							++count;
						}
					}
				}
				if (count == 1) {
					memberCombo.setText(memberCombo.getItem(0));
					lastMember = (Member) memberCombo.getData(memberCombo.getItem(0));
				} else {
					lastMember = null;
				}
				validate();
			}
		});

		collectButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				// Joins year, area and serial into the full ring number, for example "2024" + "05"
				// + "123456" = "202405123456".
				String selectedRingNo = ringNoCombo_year.getText() + ringNoCombo_area.getText() + CreateRacingPigeonDialog.this.ringNumber.getText();

				// For a registered pigeon, the ring number is saved only when it differs, ignoring
				// case, and no other pigeon already holds it. On a conflict an error box shows the
				// other ring number, and the entry is still built with the pigeon's unchanged ring
				// number.
				if (foundPigeon != null) {
					if (!selectedRingNo.equalsIgnoreCase(foundPigeon.getRingNumber())) {
						Pigeon conflict;
						try {
							conflict = ServiceFactory.getService().getPigeonByRingNumber(selectedRingNo);
							if (conflict == null) {
								foundPigeon.setRingNumber(selectedRingNo);
								ServiceFactory.getService().savePigeon(foundPigeon);
							} else {
								MessageBox mbox = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
								mbox.setMessage(String.format(Messages.getString("CreateRacingPigeonDialog.error_message_pigeon_exsits_conflict"), conflict.getRingNumber()));
								mbox.open();
							}
						} catch (DataAccessException e1) {
							e1.printStackTrace();
						}
					}
				} else {
					// A new pigeon belongs to the selected member, is bound to the chip's
					// electronic ring and is locked to the current race number. Its traits come
					// from the three combos, and it must be saved before its id is copied into the
					// entry.
					foundPigeon = (Pigeon) EntityFactory.getNewObject(Pigeon.class);
					foundPigeon.setMemberId(lastMember.getId());
					foundPigeon.setRingNumber(selectedRingNo);
					foundPigeon.setRaceRingNumber(chipRing.getElecRingNo());
					foundPigeon.setLock(currentRace.getNumber());
					foundPigeon.setRaceItems("1000000000000000");
					foundPigeon.setLastUpdate(Calendar.getInstance());
					foundPigeon.setColor((PigeonFeatherColor) colorCombo.getData(colorCombo.getText()));
					foundPigeon.setGender((PigeonGender) genderCombo.getData(genderCombo.getText()));
					foundPigeon.setIris((PigeonIris) irisCombo.getData(irisCombo.getText()));
					try {
						ServiceFactory.getService().savePigeon(foundPigeon);
					} catch (DataAccessException e1) {
						e1.printStackTrace();
					}
				}

				// The assembly time is copied from Clock into a new Calendar, so the entry does
				// not share the Calendar object that Clock returns.
				RacingPigeon entry = (RacingPigeon) EntityFactory.getNewObject(RacingPigeon.class);
				Calendar tm = Calendar.getInstance();
				tm.setTimeInMillis(Clock.getCurrentTime().getTimeInMillis());
				entry.setAssemblyTime(tm);
				entry.setRaceId(currentRace.getId());
				entry.setRaceNumber(currentRace.getNumber());
				entry.setRaceCode(chipRing.getExtraInfo());
				entry.setPigeonId(foundPigeon.getId());
				entry.setRingNumber(foundPigeon.getRingNumber());
				entry.setColor(foundPigeon == null ? PigeonFeatherColor.GRAY : foundPigeon.getColor());
				entry.setGender(foundPigeon == null ? PigeonGender.MALE : foundPigeon.getGender());
				entry.setIris(foundPigeon == null ? PigeonIris.Y : foundPigeon.getIris());
				// The pigeon's own race items are used only when the race accepts member race
				// items. Otherwise the entry gets the same fixed default that a new pigeon
				// receives.
				if (currentRace.getAcceptMemberRaceItems()) {
					entry.setRaceItems(foundPigeon.getRaceItems());
				} else {
					entry.setRaceItems("1000000000000000");
				}
				entry.setOwnerId(lastMember.getId());
				entry.setOwnerName(lastMember.getName());
				entry.setOwnerNumber(lastMember.getNumber());
				entry.setLoftNumber(lastMember.getLoftNumber());
				entry.setHomeLongitude(lastMember.getLongitude());
				entry.setHomeLatitude(lastMember.getLatitude());
				entry.setHomed(false);
				entry.setTimeAdjustment(lastMember.getTimeAdjustment());
				entry.setRaceRingId(foundPigeon.getRaceRingNumber());
				entry.setRaceRingNumber(foundPigeon.getRaceRingNumber());
				// The assembly referee is looked up by race id in the application-wide map, and
				// its id and name are left blank when that race has none. The operator is always
				// the logged-in user.
				User assemblyReferee = (User) Application.getAssemblyReferees().get(currentRace.getId());
				entry.setAssemblyRefereeId(assemblyReferee == null ? "" : assemblyReferee.getId());
				entry.setAssemblyRefereeName(assemblyReferee == null ? "" : assemblyReferee.getName());
				entry.setAssemblyOperatorId(Context.getLoginUser().getId());
				entry.setAssemblyOperatorName(Context.getLoginUser().getName());
				entry.setRefereeName("");

				// Setting result before disposing matters, because disposing the shell ends the
				// loop in open, which then returns this entry.
				result = entry;
				shell.dispose();
			}
		});

		// Sets the button's first state from whatever the prefill above managed to fill in.
		validate();
	}

	/**
	 * Returns the enabled state it has just set, so the Enter handler can reuse the same check
	 * before firing the collect button.
	 */
	private boolean validate() {
		// The button is enabled only with a chosen member, a race, a year, an area and a ring serial
		// of 6 or 7 digits; the modify listener already caps the field at 7, so the upper bound
		// matters only for text set directly.
		collectButton.setEnabled(lastMember != null && currentRace != null && !"".equals(ringNoCombo_year.getText())
				&& !"".equals(ringNoCombo_area.getText()) && ringNumber.getText().length() > 5 && ringNumber.getText().length() < 8);
		return collectButton.getEnabled();
	}

}
