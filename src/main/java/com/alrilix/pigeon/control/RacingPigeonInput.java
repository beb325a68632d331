/*
 * Provides the race-collection entry form: a member search row, a ring-number row (year, area,
 * serial, gender, iris, colour), a read-only chip-ring display and an add button. A card reader
 * delivers each chip through setChipRing, which beeps, looks the pigeon up by chip number and
 * pre-fills the ring fields on the UI thread. A non-UI caller then blocks in waitForRacingPigeon
 * until the add button or Enter sets the static addButtonClicked flag. It runs createRacingPigeon
 * on the UI thread, where the chip, ring and owner are reconciled with the server. It then saves
 * the entry, locks the pigeon and updates the parent pane. setRace and setScannerConnection need
 * to be called first, because race and cardReaderConnection are dereferenced without checks.
 */
package com.alrilix.pigeon.control;

import com.alrilix.pigeon.Application;
import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.device.ICardReaderConnection;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * 足环录入，包括会员录入区和足环输入区。
 * 
 *
 */

public class RacingPigeonInput extends Composite {

	// 大区代码表。
	private static final int[] AREAS = { 1, 2, 3, 
		4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25,
		26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 50, 66, 77, 88, 99 };
	/**
	 * Shows the formatted chip number of the last accepted card; its being non-empty is half of
	 * the condition that enables collectButton, the other half being a selected member.
	 */
	private final Text chipRingText;
	/**
	 * Detached around programmatic setText calls in setChipRing so the seven-character limit
	 * cannot reject a stored serial.
	 */
	private RingNumberVerityListener ringNumberVerityListener = new RingNumberVerityListener();
	/**
	 * Also detached around programmatic area updates so they bypass the two-digit input checks.
	 */
	private RegionVerifyListener regionVerifyListener = new RegionVerifyListener();
	private Spinner ringno_year;
	private Combo ringno_area;
	private Text ringno_num;
	private Combo gender_combo;
	private Combo color_combo;
	private Combo iris_combo;
	private Button collectButton;
	/**
	 * Supplies the race id for duplicate lookups and the race fields copied into each entry; set
	 * through setRace before any add.
	 */
	private Race race;
	/**
	 * The card last passed to setChipRing, stored even when that call returns false;
	 * createRacingPigeon reads its chip number, extra info and high tag.
	 */
	private RFIDCard chipRing;
	/**
	 * Static, so it is shared by every instance; set on the UI thread by the add button or Enter,
	 * polled and reset by waitForRacingPigeon.
	 */
	private static boolean addButtonClicked;
	private final Combo memberNameCombo;
	private final Text searchBox;
	/**
	 * Pigeon currently bound to the chip; replaced by createPigeon or by a pigeon found under an
	 * edited ring, and reset to null after a save or a duplicate.
	 */
	private Pigeon foundPigeon;
	/**
	 * Selected owner; while null, setChipRing rejects every card and the add button stays
	 * disabled.
	 */
	private Member member;
	/**
	 * Snapshot loaded once in the constructor; every search filters this list in memory.
	 */
	private List<Member> members;
	private List<Member> filteredMembers = new ArrayList<Member>();
	private final Button searchBtn;
	private final CLabel chipRingLabel;
	/**
	 * Static handle stored by waitForRacingPigeon so UI handlers can interrupt it.
	 */
	private static Thread scanningThread;
	private ICardReaderConnection cardReaderConnection;
	/**
	 * Carries the result of createRacingPigeon from the UI thread, where syncExec runs it, back to
	 * the waiting thread.
	 */
	private RacingPigeon entry;

	/**
	 * Create the composite.
	 * @param parent
	 * @param style
	 */
	public RacingPigeonInput(Composite parent, int style) {
		super(parent, style);
		// One column, so the member row, pigeon row, chip row and button stack vertically.
		GridLayout gl_composite = new GridLayout(1, false);
		setLayout(gl_composite);
		setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false, 1, 1));

		// row 1 (member search box and search button)
		Composite memberRow = new Composite(this, SWT.NONE);
		memberRow.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		// Six columns: a spacer, the icon, the search box, the search button, the combo and a
		// spacer; the two grabbing spacers keep the middle controls centred.
		memberRow.setLayout(new GridLayout(6, false));

		Label spacer = new Label(memberRow, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

		CLabel labelMember = new CLabel(memberRow, SWT.NONE);
		labelMember.setImage(SWTResourceManager.getImage(getClass(), "/com/alrilix/pigeon/icons/member.png"));

		searchBox = new Text(memberRow, SWT.BORDER);
		GridData searchBoxLayout = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
		searchBoxLayout.widthHint = 240;
		searchBox.setLayoutData(searchBoxLayout);
		searchBox.setMessage(Messages.getString("RacingPigeonInput.label.message.name_num"));

		searchBtn = new Button(memberRow, SWT.NONE);
		searchBtn.setImage(SWTResourceManager.getImage(getClass(), "/com/alrilix/pigeon/icons/find.png"));

		memberNameCombo = new Combo(memberRow, SWT.BORDER | SWT.READ_ONLY);
		GridData comboLayout = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		comboLayout.widthHint = 360;
		memberNameCombo.setLayoutData(comboLayout);

		spacer = new Label(memberRow, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

		// row 2 (ring no and ring property combo boxes)
		Composite pigeonsRow = new Composite(this, SWT.CENTER);
		pigeonsRow.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		// Eleven columns: spacer, icon, year, dash, area, dash, serial, gender, iris, colour,
		// spacer.
		pigeonsRow.setLayout(new GridLayout(11, false));

		spacer = new Label(pigeonsRow, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

		CLabel label0 = new CLabel(pigeonsRow, SWT.NONE);
		label0.setImage(SWTResourceManager.getImage(getClass(), "/com/alrilix/pigeon/icons/pigeon.png"));

		ringno_year = new Spinner(pigeonsRow, SWT.BORDER);
		GridData ringno_year_gd = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		ringno_year_gd.widthHint = 100;
		ringno_year.setLayoutData(ringno_year_gd);

		Label label = new Label(pigeonsRow, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label.setText("-");

		ringno_area = new Combo(pigeonsRow, SWT.BORDER);
		// Two-digit formatting makes area 1 display as "01", which is the form compared against
		// the club-number prefix below.
		NumberFormat nf = new DecimalFormat("00");
		for (int AREA : AREAS) {
			ringno_area.add(nf.format(AREA));
		}
		ringno_area.select(0);
		ringno_area.addVerifyListener(regionVerifyListener);

		ringno_area.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

		Label label_1 = new Label(pigeonsRow, SWT.NONE);
		label_1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label_1.setText("-");

		ringno_num = new Text(pigeonsRow, SWT.BORDER);
		ringno_num.addVerifyListener(ringNumberVerityListener);
		GridData gdRingNum = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
		gdRingNum.widthHint = 240;
		ringno_num.setLayoutData(gdRingNum);

		// Each item's text is the enum's toString and the enum is stored as data under that same
		// text, so getData(getText()) yields the enum. The item index equals the ordinal, which
		// setChipRing relies on when selecting by ordinal().
		gender_combo = new Combo(pigeonsRow, SWT.READ_ONLY);
		for (int i = 0;	i < PigeonGender.values().length; i++) {
			gender_combo.add(PigeonGender.values()[i].toString(), i);
			gender_combo.setData(PigeonGender.values()[i].toString(), PigeonGender.values()[i]);
		}
		gender_combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		gender_combo.select(0);

		iris_combo = new Combo(pigeonsRow, SWT.READ_ONLY);
		iris_combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		for (int i = 0;	i < PigeonIris.values().length; i++) {
			iris_combo.add(PigeonIris.values()[i].toString(), i);
			iris_combo.setData(PigeonIris.values()[i].toString(), PigeonIris.values()[i]);
		}
		iris_combo.select(0);

		color_combo = new Combo(pigeonsRow, SWT.READ_ONLY);
		for (int i = 0;	i < PigeonFeatherColor.values().length; i++) {
			color_combo.add(PigeonFeatherColor.values()[i].toString(), i);
			color_combo.setData(PigeonFeatherColor.values()[i].toString(), PigeonFeatherColor.values()[i]);
		}
		color_combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		color_combo.select(0);

		spacer = new Label(pigeonsRow, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

		// row 3 (chip ring edit box)
		Composite chipRingRow = new Composite(this, SWT.NONE);
		chipRingRow.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		// Four columns: spacer, bind icon, chip text, spacer.
		chipRingRow.setLayout(new GridLayout(4, false));

		spacer = new Label(chipRingRow, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

		chipRingLabel = new CLabel(chipRingRow, SWT.NONE);
		chipRingLabel.setImage(SWTResourceManager.getImage(getClass(), "/com/alrilix/pigeon/icons/bind.png"));
		chipRingLabel.setVisible(true);

		chipRingText = new Text(chipRingRow, SWT.BORDER | SWT.READ_ONLY);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
		gridData.widthHint = 240;
		chipRingText.setLayoutData(gridData);

		spacer = new Label(chipRingRow, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

		// row 4 (collect button)
		collectButton = new Button(this, SWT.NONE);
		collectButton.setText(Messages.getString("RacingPigeonInput.button.add"));
		GridData buttonLayout = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		buttonLayout.widthHint = 240;
		collectButton.setLayoutData(buttonLayout);

		// The font is set on the root's direct children and then on each row's children, so every
		// control including the rows' contents gets the 18-point font.
		Control[] children = getChildren();
		for (Control aChildren : children) {
			aChildren.setFont(SWTResourceManager.getFont("Microsoft YaHei", 18, SWT.NONE));
		}
		children = memberRow.getChildren();
		for (Control aChildren : children) {
			aChildren.setFont(SWTResourceManager.getFont("Microsoft YaHei", 18, SWT.NONE));
		}
		children = pigeonsRow.getChildren();
		for (Control aChildren : children) {
			aChildren.setFont(SWTResourceManager.getFont("Microsoft YaHei", 18, SWT.NONE));
		}
		children = chipRingRow.getChildren();
		for (Control aChildren : children) {
			aChildren.setFont(SWTResourceManager.getFont("Microsoft YaHei", 18, SWT.NONE));
		}

		
		// set default ring number year as current year
		int year = Calendar.getInstance().get(Calendar.YEAR);
		// Year range is the current year Y down to Y-10, defaulting to Y.
		ringno_year.setMaximum(year);
		ringno_year.setMinimum(year-10);
		ringno_year.setSelection(year);
		
		// Preselects the area whose two-digit text equals the first two characters of the
		// workspace club number, which therefore needs at least two characters. If no item
		// matches, the selection stays at index 0.
		String areaCode = Context.getWorkspaceClubNumber().substring(0,2);
		String[] items = ringno_area.getItems();
		for (int i=0; i<items.length; i++) {
			if (items[i].equals(areaCode)) {
				ringno_area.select(i);
				break;
			}
		}
		
		// listeners
		memberNameCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Items are keyed by their label text, so reading data with the visible text
				// returns the chosen Member.
				Object selected = e.widget.getData(((Combo) e.widget).getText());
				if (selected != null) {
					member = (Member)selected;					
					searchBox.setText(member.getNumber());
					// Add is enabled only if a chip has already been read.
					collectButton.setEnabled(chipRingText.getText().length() > 0);
				}
			}
		});

		searchBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setSearchResult();
			}
		});

		searchBox.addTraverseListener(new TraverseListener() {
			@Override
			public void keyTraversed(TraverseEvent e) {
				// Enter on either the main keyboard or the keypad searches, like the button.
				if (e.keyCode == SWT.KEYPAD_CR || e.keyCode == SWT.CR) {
					setSearchResult();
				}
			}
		});
		
		// Disabled until both a member and a chip are present.
		collectButton.setEnabled(false);
		collectButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Interrupting the stored thread ends a sleep in it at once; if that is the thread
				// polling in waitForRacingPigeon, the flag is seen without waiting out the
				// one-second poll.
				addButtonClicked = true;
				if (scanningThread != null)
					scanningThread.interrupt();
			}
		});

		ringno_num.addTraverseListener(new TraverseListener() {
			@Override
			public void keyTraversed(TraverseEvent e) {
				// Enter in the serial field acts as the add button, but only while the button
				// itself is enabled.
				if (!collectButton.getEnabled())
					return;
				if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
					addButtonClicked = true;
					if (scanningThread != null)
						scanningThread.interrupt();
				}
			}
		});
		// Members are fetched once here, so members created later are not found until a new
		// instance is built.
		members = ServiceFactory.getService().getAllMembers(false);
	}

	/**
	 * 执行搜索会员信息
	 */
	private void setSearchResult() {
		// Matching is a case-sensitive substring test on number or name. An empty search box
		// matches every member, because contains("") is true.
		memberNameCombo.removeAll();
		for (Member m : members) {
			if (m.getNumber().contains(searchBox.getText()) || m.getName().contains(searchBox.getText())) {
				String label = m.getName() +" " + m.getNumber();
				memberNameCombo.add(label);
				memberNameCombo.setData(label, m);
			}
		}
		// The first match is auto-selected so member is set without another click.
		if (memberNameCombo.getItemCount() > 0) {
			memberNameCombo.select(0);
			member = (Member)memberNameCombo.getData(memberNameCombo.getText());
			collectButton.setEnabled(chipRingText.getText().length() > 0);
		}
		else {
			// With no match the member is cleared and add is disabled; the combo text shows the
			// result-count message, which is zero here.
			member = null;
			collectButton.setEnabled(false);
			memberNameCombo.setText(String.format(Messages.getString("RacingPigeonInput.message.number_of_result_list"), memberNameCombo.getItemCount()));
		}
	}

	/**
	 * 指定请求参加的比赛
	 * @param race
	 */
	public void setRace(Race race) {
		this.race = race;
	}

	/**
	 * 设置足环，并从服务器中查询、填充足环相应的鸽子信息
	 * @param rfidCard
	 * @return
	 */
	public boolean setChipRing(RFIDCard rfidCard) {
		// Stored before the checks, so a rejected card still replaces the previous chipRing.
		this.chipRing = rfidCard;

		if (member == null) {
			// The error box is posted with asyncExec because this method is not assumed to run on
			// the UI thread.
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					Util.showErrorBox(Messages.getString("RacingPigeonInput.error.message.select_member_first"), null);			
				}});
			return false;
		}

		// A card with a null or empty electronic ring number is rejected without any message.
		if (rfidCard.getElecRingNo() == null || "".equals(rfidCard.getElecRingNo())) {
			return false;
		}

		// Beeps only after both checks pass; needs setScannerConnection to have been called.
		cardReaderConnection.bellRing();

		// Posts the chip display and green button state to the UI thread. The button is enabled
		// once the member and the now-filled chip text are both present.
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				chipRingText.setText(Util.formatChipRingNo(chipRing.getElecRingNo()));
				collectButton.setBackground(SWTResourceManager.getColor(SWT.COLOR_DARK_GREEN));
				collectButton.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
				collectButton.setEnabled(member != null && chipRingText.getText().length() > 0);
			}
		});

		// check if chip ring number exists in server

		try {
			// Lookup by chip number; the result in foundPigeon is read later by the posted
			// runnable and by createRacingPigeon.
			foundPigeon = ServiceFactory.getService()
					.getPigeonByRaceRingNumber(chipRing.getElecRingNo());

			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					// On no match the form is reset for manual entry. The area becomes the first
					// two characters of the club number, or empty if that number has two
					// characters or fewer; the serial is cleared and focused.
					if (foundPigeon == null) {
						// not found
						String region = "";
						String clubNumber = Context.getClubNumber();
						if (clubNumber != null && clubNumber.length() > 2)
							region = clubNumber.substring(0, 2);
						ringno_area.removeVerifyListener(regionVerifyListener);
						ringno_area.setText(region);
						ringno_area.addVerifyListener(regionVerifyListener);
						ringno_num.setText("");
						iris_combo.select(0);
						gender_combo.select(0);
						color_combo.select(0);
						ringno_num.forceFocus();
					}
					else {
						// found
						String ringNum = foundPigeon.getRingNumber();
						// Selecting by ordinal works because the constructor added the enum values
						// in ordinal order.
						iris_combo.select(foundPigeon.getIris().ordinal());
						gender_combo.select(foundPigeon.getGender().ordinal());
						color_combo.select(foundPigeon.getColor().ordinal());
						// Rings longer than six characters are split into a four-character year, a
						// two-character area and the remaining serial, e.g. a twelve-character
						// ring yields a six-character serial.
						if (ringNum.length() > 6) {
							// 已有足环号
							int year = Calendar.getInstance().get(Calendar.YEAR);
							// A non-numeric year prefix is printed and replaced by the current
							// year.
							try {
								year = Integer.parseInt(ringNum.substring(0, 4));
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
							ringno_year.setSelection(year);
							ringno_area.removeVerifyListener(regionVerifyListener);
							ringno_area.setText(ringNum.substring(4, 6));
							ringno_area.addVerifyListener(regionVerifyListener);
							ringno_num.removeVerifyListener(ringNumberVerityListener);
							ringno_num.setText(ringNum.substring(6));
							// Selecting the serial lets the next typed digits replace it.
							ringno_num.selectAll();
							ringno_num.addVerifyListener(ringNumberVerityListener);
						}
					}
				}
			});
		} catch (DataAccessException e1) {
			// On a lookup failure the chip is discarded in the UI and add is disabled; false tells
			// the caller the card was not accepted.
			e1.printStackTrace();
			foundPigeon = null;
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					chipRingText.setText("");
					collectButton.setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_BACKGROUND));
					collectButton.setForeground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_FOREGROUND));
					collectButton.setEnabled(false);
				}});
			return false;
		}
		// True means the card was accepted, whether or not a pigeon was found for it.
		return true;
	}

	/**
	 * 创建一羽赛鸽实体。需要考虑以下两种情况：
	 * （1）Pigeon数据文件中已经存在足环输入区中输入的足环号，并且足环号指定的鸽子拥有者与会员录入区
	 * 中所指定的拥有者为同一个人，就把从Pigeon对象中取得的该羽鸽子的信息设置到RacingPigeon实体，
	 * 并添加；如果不是同一个人，就把该羽鸽子转让到会员录入区所指定的会员名下。
	 * （2）Pigeon数据中尚无足环输入区中输入的足环号，则使用从会员录入区获取的会员信息以及
	 * 当前录入的足环号等，创建一个新的Pigeon实体，并把当前读到的芯片足环号设置为该实体的比赛
	 * 脚环号，并把该实体添加到服务器中。
	 * 
	 * @return
	 */
	private RacingPigeon createRacingPigeon() {
		// The ring is the plain concatenation of the three fields, e.g. a four-digit year, "05"
		// and "123456" give a twelve-character ring.
		String selectedRingNo = ringno_year.getText() + ringno_area.getText() + ringno_num.getText();
		// Requires a year, an area of at least two characters and a serial of at least six. The
		// serial field's verify listener caps it at seven, so a valid serial is six or seven
		// characters.
		if (ringno_year.getText().length() == 0 || ringno_area.getText().length() < 2 ||
				ringno_num.getText().length() < 6) {
			Util.showErrorBox(String.format(Messages.getString("RacingPigeonInput.error.message.invalid_ring_no"), selectedRingNo), null);
			return null;
		}

		// Three cases: the chip matched a pigeon and the ring is unchanged, the chip matched but
		// the ring was edited, or the chip matched nothing.
		if (foundPigeon != null) {
			// Ring comparison ignores case.
			if (selectedRingNo.equalsIgnoreCase(foundPigeon.getRingNumber())) {
				// 足环号没有变化
				// 查找是否存在重复报到的赛鸽基本信息
				RacingPigeon rp = null;
				// A lookup failure is only printed, so it is treated the same as no duplicate.
				try {
					rp = ServiceFactory.getService().getRacingPigeonByRingNumber(race.getId(), foundPigeon.getRingNumber());
				} catch (DataAccessException e) {
					e.printStackTrace();
				}
				if (rp != null) {
					handleDuplicatedCollection(rp);
					return null;
				}

				// A different stored owner moves the pigeon to the selected member;
				// transferPigeonOwner also overwrites colour, gender and iris from the combos.
				if (!foundPigeon.getMemberId().equals(member.getId())) {
					// 鸽子存在，足环号没有变化，但是与现在所在会员录入区输入的会员信息不一致
					// 则以会员录入区的会员信息为准
					Member originalOwner = ServiceFactory.getService().getMember(foundPigeon.getMemberId());
					transferPigeonOwner(originalOwner, member);
				}
			}
			else { // 足环号有变化
				// 足环号有变化时,需要考虑以下几种情况：
				// (1) 是否重复报到
				RacingPigeon rp = null;
				try {
					// The duplicate check uses the edited ring, not the chip's stored ring.
					rp = ServiceFactory.getService().getRacingPigeonByRingNumber(race.getId(), selectedRingNo);
				} catch (DataAccessException e) {
					e.printStackTrace();
				}
				if (rp != null) {
					handleDuplicatedCollection(rp);
					return null;
				}

				// (2) 是新录入的足环号是否已经存在于服务器上
				Pigeon newPigeon = null;
				try {
					newPigeon = ServiceFactory.getService().getPigeonByRingNumber(selectedRingNo);
				} catch (DataAccessException e) {
					e.printStackTrace();
				}

				if (newPigeon != null) {
					// 如果新录入的足环号已经存在于服务器上
					// 将当前鸽子的芯片足环号设置置空
					// 将新录入的足环号关联的芯片足环号设置为当前录入的全球芯片足环号
					try {
						// Moves the chip. The old pigeon is saved with an empty chip number before
						// the other pigeon is saved with it, and both saves share one try, so a
						// failed first save skips the second.
						foundPigeon.setRaceRingNumber("");
						ServiceFactory.getService().savePigeon(foundPigeon);
						Util.getLogger().log(Level.INFO, "Chip ring detached, ring number {0} - {1} -> NULL", 
								new Object[] {foundPigeon.getRingNumber(), chipRing.getElecRingNo()});
						String originalChipRing = newPigeon.getRaceRingNumber();
						// From here foundPigeon refers to the pigeon under the edited ring, so the
						// owner check and the entry use it.
						foundPigeon = newPigeon;
						foundPigeon.setRaceRingNumber(chipRing.getElecRingNo());
						ServiceFactory.getService().savePigeon(foundPigeon);
						Util.getLogger().log(Level.INFO, "Chip ring replaced, ring number {0} - {1} -> {2}", 
								new Object[] {foundPigeon.getRingNumber(), originalChipRing, chipRing.getElecRingNo()});
					} catch (DataAccessException e) {
						e.printStackTrace();
						Util.getLogger().log(Level.SEVERE, e.toString(), e);
					}
				}
				else {
					// 如果新录入的足环号在服务器上找不到
					// 就人工创建一个新的鸽子实体
					createPigeon(selectedRingNo, member, chipRing);
				}

				// 如果与之前不同的话，更改鸽子的拥有者，转让到新录入的会员名下
				if (!foundPigeon.getMemberId().equals(member.getId())) {
					Member originalOwner = ServiceFactory.getService().getMember(foundPigeon.getMemberId());
					transferPigeonOwner(originalOwner, member);
				}
			}
		}
		else {
			// 没有找到这个芯片为脚环的鸽子
			// 但是，鸽主输入的环号有可能是正确的

			// (1) 是否重复报到
			RacingPigeon rp = null;
			// Even without a chip match, the typed ring may already be entered in this race.
			try {
				rp = ServiceFactory.getService().getRacingPigeonByRingNumber(race.getId(), selectedRingNo);
			} catch (DataAccessException e) {
				e.printStackTrace();
			}
			if (rp != null) {
				handleDuplicatedCollection(rp);
				return null;
			}

			// (2) 是新录入的足环号是否已经存在于服务器上
			Pigeon newPigeon = null;
			try {
				newPigeon = ServiceFactory.getService().getPigeonByRingNumber(selectedRingNo);
			} catch (DataAccessException e) {
				e.printStackTrace();
			}

			if (newPigeon != null) {
				// 如果新录入的足环号已经存在于服务器上
				// 将新录入的足环号关联的芯片足环号设置为当前录入的全球芯片足环号
				try {
					// The existing pigeon takes this chip and the chip it held before is logged;
					// no other pigeon is touched here.
					String originalChipRing = newPigeon.getRaceRingNumber();
					foundPigeon = newPigeon;
					foundPigeon.setRaceRingNumber(chipRing.getElecRingNo());
					ServiceFactory.getService().savePigeon(foundPigeon);
					Util.getLogger().log(Level.INFO, "Chip ring replaced, ring number {0} - {1} -> {2}", 
							new Object[] {foundPigeon.getRingNumber(), originalChipRing, chipRing.getElecRingNo()});
				} catch (DataAccessException e) {
					e.printStackTrace();
					Util.getLogger().log(Level.SEVERE, e.toString(), e);
				}
			}
			else {
				// 如果新录入的足环号在服务器上找不到
				// 就人工创建一个新的鸽子实体
				createPigeon(selectedRingNo, member, chipRing);
			}

			// 如果与之前不同的话，更改鸽子的拥有者，转让到新录入的会员名下
			if (!foundPigeon.getMemberId().equals(member.getId())) {
				Member originalOwner = ServiceFactory.getService().getMember(foundPigeon.getMemberId());
				transferPigeonOwner(originalOwner, member);
			}
		}

		RacingPigeon entry = EntityFactory.getNewObject(RacingPigeon.class);
		Calendar tm = Calendar.getInstance();
		// A fresh Calendar receives the clock's milliseconds, so the entry does not share the
		// clock's Calendar object.
		tm.setTimeInMillis(Clock.getCurrentTime().getTimeInMillis());
		entry.setAssemblyTime(tm);
		entry.setRaceId(race.getId());
		entry.setRaceNumber(race.getNumber());
		// The race code comes from the card's extra info, not from the race.
		entry.setRaceCode(chipRing.getExtraInfo());
		entry.setPigeonId(foundPigeon.getId());
		entry.setRingNumber(foundPigeon.getRingNumber());
		entry.setColor(foundPigeon == null ? PigeonFeatherColor.GRAY : foundPigeon.getColor());
		entry.setGender(foundPigeon == null ? PigeonGender.MALE : foundPigeon.getGender());
		entry.setIris(foundPigeon == null ? PigeonIris.Y : foundPigeon.getIris());
		//赛鸽道具数据：比赛接受鸽主道具数据时，采用鸽子预录入的道具数据；否则使用默认道具数据。
		if (race.getAcceptMemberRaceItems()) {
			entry.setRaceItems(foundPigeon.getRaceItems());
		}
		else { //默认道具数据
			entry.setRaceItems("1000000000000000");
		}
		// Owner fields come from the selected member, which by now also owns the pigeon unless its
		// save failed.
		entry.setOwnerId(member.getId());
		entry.setOwnerName(member.getName());
		entry.setOwnerNumber(member.getNumber());
		entry.setLoftNumber(member.getLoftNumber());
		entry.setHomeLongitude(member.getLongitude());
		entry.setHomeLatitude(member.getLatitude());
		entry.setHomed(false);
		entry.setTimeAdjustment(member.getTimeAdjustment());
		entry.setRaceRingId(chipRing.getHighTag());		/* 芯片高频Id */
		entry.setRaceRingNumber(foundPigeon.getRaceRingNumber());	/* 比赛芯片号 */
		// fill assembly referee info with the current assembly referee of the race
		User assemblyReferee = Application.getAssemblyReferees().get(race.getId());
		entry.setAssemblyRefereeId(assemblyReferee == null ? "" : assemblyReferee.getId());
		entry.setAssemblyRefereeName(assemblyReferee == null ? "" : assemblyReferee.getName());
		entry.setAssemblyOperatorId(Context.getLoginUser().getId());
		entry.setAssemblyOperatorName(Context.getLoginUser().getName());

		entry.setRefereeName("");

		// Clearing the chip text first makes the enable expression false, so add stays disabled
		// until the next card.
		chipRingText.setText("");			// clear chip ring number edit box
		collectButton.setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_BACKGROUND));
		collectButton.setForeground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_FOREGROUND));
		collectButton.setEnabled(member != null && chipRingText.getText().length() > 0);

		return entry;
	}

	/**
	 * 处理重复报到的数据
	 * @param rp
	 */
	private void handleDuplicatedCollection(RacingPigeon rp) {
		// Highlights the existing entry on the title board and in the parent, which must be a
		// CollectionPane for the cast to succeed.
		Application.getTitleBoard().setActiveObject(rp);
		((CollectionPane)getParent()).selectPigeon(rp);
		// A temporary shell owns the modal box; open blocks until it is dismissed and the shell is
		// then disposed.
		Shell shell = new Shell();
		MessageBox m = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK | SWT.APPLICATION_MODAL);
		m.setMessage(String.format(Messages.getString("RacePanel.msg.duplicate.collecting"),
				rp.getRingNumber(), rp.getOwnerName(), rp.getOwnerNumber()));
		m.setText(Messages.getString("RacePanel.messageBox.title.duplicate.collecting"));
		m.open();
		shell.dispose();

		// restore components to initial state
		chipRingText.setText("");			// clear chip ring number edit box
		collectButton.setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_BACKGROUND));
		collectButton.setForeground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_FOREGROUND));
		collectButton.setEnabled(member != null && chipRingText.getText().length() > 0);			
		ringno_num.setText("");
		foundPigeon = null;
	}

	/**
	 * 鸽子转让到新录入的会员名下
	 * 如果与之前不同的话，更改鸽子的拥有者，转让到新录入的会员名下
	 * @param originalOwner
	 * @param newOwner
	 */
	private void transferPigeonOwner(Member originalOwner, Member newOwner) {
		// add pigeon容错，更正羽色，性别，瞳别等属性
		foundPigeon.setMemberId(newOwner.getId());
		// Attributes are taken from the combos by their text keys, correcting the stored colour,
		// gender and iris as part of the transfer.
		foundPigeon.setColor((PigeonFeatherColor) color_combo.getData(color_combo.getText()));
		foundPigeon.setGender((PigeonGender) gender_combo.getData(gender_combo.getText()));
		foundPigeon.setIris((PigeonIris) iris_combo.getData(iris_combo.getText()));
		// A failed save is only logged; the in-memory owner change stays and the caller continues
		// with it.
		try {
			ServiceFactory.getService().savePigeon(foundPigeon);
			Util.getLogger().log(Level.INFO, "Transfer pigeon {0}-{1} from {2} to {3}", new Object[] {
					foundPigeon.getRingNumber(), foundPigeon.getRaceRingNumber(),
					originalOwner == null ? "(Null Origin owner)" : originalOwner.getName() +"(" + originalOwner.getNumber() + ")",
							newOwner == null ? "(Null New owner)" : newOwner.getName() +"(" + newOwner.getNumber() + ")"
			});
		} catch (DataAccessException e) {
			Util.getLogger().log(Level.SEVERE, e.toString(), e);
		}
	}

	/**
	 * 如果新录入的足环号在服务器上找不到
	 * 就将新录入的足环号等录入信息创建一个新的鸽子实体，并保存到服务器中
	 * @param selectedRingNo
	 * @param member
	 * @param rfidCard
	 */
	private void createPigeon(String selectedRingNo, Member member, RFIDCard rfidCard) {
		// Replaces foundPigeon; the member parameter shadows the field but createRacingPigeon
		// passes that field.
		foundPigeon = EntityFactory.getNewObject(Pigeon.class);
		foundPigeon.setMemberId(member.getId());
		foundPigeon.setRingNumber(selectedRingNo);
		foundPigeon.setRaceRingNumber(rfidCard.getElecRingNo());
		// Default race items, identical to the default used for entries.
		foundPigeon.setRaceItems("1000000000000000");
		foundPigeon.setColor((PigeonFeatherColor) color_combo.getData(color_combo.getText()));
		foundPigeon.setGender((PigeonGender) gender_combo.getData(gender_combo.getText()));
		foundPigeon.setIris((PigeonIris) iris_combo.getData(iris_combo.getText()));
		try {
			ServiceFactory.getService().savePigeon(foundPigeon);
			Util.getLogger().log(Level.INFO, "create new pigeon. owner = {0} ring = {1} chip ring = {2} ",
					new Object[] {member.getName() +"(" + member.getNumber() + ")", selectedRingNo, rfidCard.getElecRingNo()});
		} catch (DataAccessException e1) {
			// A save failure is only printed; foundPigeon still refers to the unsaved entity.
			e1.printStackTrace();
		}
	}

	/**
	 * 等待添加操作并创建参赛鸽资料
	 */
	public void waitForRacingPigeon(Thread scanningThread) {
		// Stored statically so the add button and Enter handlers can interrupt this thread.
		RacingPigeonInput.scanningThread = scanningThread;
		// 是否点击了“添加”按钮，还是点击回车键？
		while (!addButtonClicked) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
			}
		}
		// 要恢复以初始化状态
		addButtonClicked = false;

		// 要在事件分发线程中执行
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				entry = createRacingPigeon();
			}
		});

		// Null means invalid ring fields or a duplicate; the chip is cleared so another card must
		// be read.
		if (entry == null) {
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					chipRingText.setText("");
					collectButton.setEnabled(member != null && chipRingText.getText().length() > 0);
				}});
			return;
		}

		try {
			// After saving, the owner's collected count for this race is recounted and stored with
			// the member on the race's collecting-member record.
			ServiceFactory.getService().saveRacingPigeon(entry);
			long totalPigeonsOfOwner = ServiceFactory.getService()
					.countTotalCollectedPigeonsOfOwner(race.getId(), entry.getOwnerId());
			race.getCollectingMember().setMember(member);
			race.getCollectingMember().setTotalCollected((int) totalPigeonsOfOwner);

			Util.logRacingPigeon(race, entry);
			// The pigeon is locked with the race number and saved before foundPigeon is cleared.
			foundPigeon.setLock(race.getNumber());
			ServiceFactory.getService().savePigeon(foundPigeon);
			foundPigeon = null;

			// UI follow-up is posted asynchronously: the title counter if it is still alive, the
			// parent list, a chip-field reset and the ring-number view if one exists.
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					TitleCounter titleCounter = Application.getTitleBoard().getTitleCounter();
					if (titleCounter != null && !titleCounter.isDisposed()) {
						titleCounter.setData(entry);
					}

					CollectionPane parent = (CollectionPane)getParent();
					parent.addRacingPigeon(entry);

					// restore components to initial state
					chipRingText.setText("");			// clear chip ring number edit box
					collectButton.setEnabled(member != null && chipRingText.getText().length() > 0);
					if (Context.getRingNumberView() != null) {
						Context.getRingNumberView().setRaceEntry(entry);
					}
				}});
			// 短暂暂停
			try {
				// Brief pause before the caller continues.
				Thread.sleep(800);
			} catch (InterruptedException e1) {
			}
		} catch (DataAccessException e1) {
			// Any save or count failure is logged as a warning; the UI is not updated and
			// foundPigeon keeps its value.
			Util.getLogger().log(Level.WARNING, e1.toString(), e1);
		}
	}

	/**
	 * Must be set before setChipRing, which beeps through this connection without a null check.
	 */
	public void setScannerConnection(ICardReaderConnection cardReaderConnection) {
		this.cardReaderConnection = cardReaderConnection;
	}

	/**
	 * 监听足环编辑框中的文字内容校验
	 * Only number, delete, backspace are allowed to input
	 *
	 */
	class RingNumberVerityListener implements VerifyListener {
		@Override
		public void verifyText(VerifyEvent e) {
			// Applies to typed or pasted text; the pattern accepts any non-empty run of digits.
			Pattern pattern = Pattern.compile("[0-9]\\d*");
			Matcher matcher  = pattern.matcher(e.text);
			if (matcher.matches()) {
				// Digits are accepted while the field holds at most six characters, so typing
				// stops at seven. When a selection exists the digits replace it and are accepted
				// at any length.
				e.doit = ringno_num.getText().length() + 1 < 8 || ringno_num.getSelectionCount() > 0;
			}
			else {
				// Non-digit text is rejected; empty text, from delete or backspace, is allowed.
				e.doit = e.text.length() <= 0;
			}
		}
	}

	/**
	 * Listener to handle input text in region edit box verification.
	 *
	 */
	class RegionVerifyListener implements VerifyListener {
		@Override
		public void verifyText(VerifyEvent e) {
			// Exactly two digits are always accepted, e.g. choosing "05" from the list or setting
			// the text.
			Pattern pattern =  Pattern.compile("[0-9]{2}");
			Matcher matcher  = pattern.matcher(e.text);
			if (matcher.matches()) {
				e.doit = true;
			}
			else {
				// Other digit runs pass only if the current text plus the new text fit in two
				// characters, e.g. "3" typed into "0" gives "03" and is accepted, but into "03" it
				// is rejected.
				pattern =  Pattern.compile("[0-9]\\d*");
				matcher  = pattern.matcher(e.text);
				if (matcher.matches()) {
					e.doit = ringno_area.getText().length() + e.text.length() <= 2;
				}
				else {
					// Non-digit text is rejected; empty text is allowed so deletions work.
					e.doit = e.text.length() <= 0;
				}
			}
		}
	}
}
