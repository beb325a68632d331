/*
 * Edits the gender, feather colour, iris and series flag of one pigeon in an SWT dialog, and shows
 * its member, ring numbers and lock as read-only text. A caller first passes the member and pigeon
 * to setMemberPigeon, then calls open. open builds the widgets, copies the pigeon into them with
 * setValue, and runs the event loop until the shell is disposed. OK writes the widget state back
 * into that same pigeon object and returns SWT.OK; Cancel or closing the window leaves the pigeon
 * unchanged and returns 0.
 */
package com.alrilix.pigeon.dialog;

import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.Pigeon;
import com.alrilix.pigeon.entity.PigeonFeatherColor;
import com.alrilix.pigeon.entity.PigeonGender;
import com.alrilix.pigeon.entity.PigeonIris;
import com.alrilix.pigeon.util.Util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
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

public class PigeonDialog extends Dialog {

	/**
	 * Stays at its default 0 unless OK is pressed, because only the OK listener assigns it.
	 */
	protected int result;
	protected Shell shell;
	/**
	 * Set by setMemberPigeon and read at once by setValue inside open, so it must be non-null
	 * before open is called.
	 */
	private Pigeon pigeon;
	private Text textRingNumber;
	private Combo comboGender;
	private Combo comboColor;
	private Combo comboIris;
	private Text lbCurrRace;
	private Text lbName;
	/**
	 * May be null, in which case the name field shows "-".
	 */
	private Member member;
	private Text lbRaceRing;
	private Button seriesBtn;

	public PigeonDialog(Shell parent, int style) {
		super(parent, style);
		setText(Messages.getString("PigeonDialog.title")); //$NON-NLS-1$
	}

	/**
	 * createContents must run before setValue because setValue writes into the widgets it creates;
	 * the method blocks until the shell is disposed.
	 */
	public int open() {
		createContents();
		setValue();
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

	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		shell.setSize(295, 328);
		shell.setText(getText());
		shell.setLayout(new GridLayout(1, false));
		// Centres using the fixed 295x328 size set just above, because the layout has not run yet.
		Util.centerShell(getParent().getDisplay(), shell);

		Composite composite = new Composite(shell, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,
				1, 1));

		CLabel lablMemberNo = new CLabel(composite, SWT.NONE);
		lablMemberNo.setText(Messages.getString("PigeonDialog.label.member_name")); //$NON-NLS-1$

		lbName = new Text(composite, SWT.BORDER | SWT.READ_ONLY);
		lbName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false,
				1, 1));
		lbName.setText("-");

		CLabel lablRingNo = new CLabel(composite, SWT.NONE);
		lablRingNo.setText(Messages.getString("PigeonDialog.label.ring_no")); //$NON-NLS-1$

		textRingNumber = new Text(composite, SWT.BORDER | SWT.READ_ONLY);
		textRingNumber.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));

		CLabel labelBindRing = new CLabel(composite, SWT.NONE);
		labelBindRing.setText(Messages
				.getString("PigeonDialog.label_bind_racering.text"));

		lbRaceRing = new Text(composite, SWT.BORDER | SWT.READ_ONLY);
		lbRaceRing.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
				false, 1, 1));

		CLabel lablCurrentRace = new CLabel(composite, SWT.NONE);
		lablCurrentRace.setText(Messages.getString("PigeonDialog.label.current_race")); //$NON-NLS-1$

		lbCurrRace = new Text(composite, SWT.BORDER | SWT.READ_ONLY);
		lbCurrRace.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
				false, 1, 1));
		lbCurrRace.setText("-");

		CLabel lablGender = new CLabel(composite, SWT.NONE);
		lablGender.setText(Messages.getString("PigeonDialog.label.gender")); //$NON-NLS-1$

		comboGender = new Combo(composite, SWT.READ_ONLY);
		comboGender.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));
		// Each item is inserted at index i in enum declaration order, and its text is also a data
		// key mapping back to the constant. getValue uses that key to turn the selected text into
		// an enum, and setValue selects by ordinal because index equals ordinal. If two constants
		// shared a toString, the later one would own the key.
		for (int i = 0; i < PigeonGender.values().length; i++) {
			comboGender.add(PigeonGender.values()[i].toString(), i);
			comboGender.setData(PigeonGender.values()[i].toString(),
					PigeonGender.values()[i]);
		}

		CLabel lablFeatherColor = new CLabel(composite, SWT.NONE);
		lablFeatherColor.setText(Messages.getString("PigeonDialog.label.feather_color")); //$NON-NLS-1$

		comboColor = new Combo(composite, SWT.READ_ONLY);
		comboColor.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));
		for (int i = 0; i < PigeonFeatherColor.values().length; i++) {
			comboColor.add(PigeonFeatherColor.values()[i].toString(), i);
			comboColor.setData(PigeonFeatherColor.values()[i].toString(),
					PigeonFeatherColor.values()[i]);
		}

		CLabel lablIris = new CLabel(composite, SWT.NONE);
		lablIris.setText(Messages.getString("PigeonDialog.label.iris")); //$NON-NLS-1$

		comboIris = new Combo(composite, SWT.READ_ONLY);
		comboIris.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
				1, 1));

		// empty cell to align the check box with the value column
		new Label(composite, SWT.NONE);
		seriesBtn = new Button(composite, SWT.CHECK);
		seriesBtn.setText(Messages
				.getString("PigeonDialog.button.face.series"));

		// The iris list is filled after the checkbox is created; only the item order matters, and
		// it matches the other combos.
		for (int i = 0; i < PigeonIris.values().length; i++) {
			comboIris.add(PigeonIris.values()[i].toString(), i);
			comboIris.setData(PigeonIris.values()[i].toString(),
					PigeonIris.values()[i]);
		}

		Composite buttonBar = new Composite(shell, SWT.NONE);
		buttonBar.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		buttonBar.setLayout(new RowLayout(SWT.HORIZONTAL));
		Button btnOK = new Button(buttonBar, SWT.NONE);
		btnOK.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Reads the widgets before dispose, since disposed widgets can no longer be
				// queried.
				getValue();
				result = SWT.OK;
				shell.dispose();
			}
		});
		// Fixes both buttons at 100 pixels wide; -1 keeps the default height.
		btnOK.setLayoutData(new RowData(100, -1));
		btnOK.setText(Messages.getString("button_face_OK")); //$NON-NLS-1$

		Button cancel = new Button(buttonBar, SWT.NONE);
		cancel.setLayoutData(new RowData(100, -1));
		cancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent paramSelectionEvent) {
				shell.dispose();
			}
		});
		cancel.setText(Messages.getString("button_face_CANCEL")); //$NON-NLS-1$

		// Sets the font only on direct children of the field grid, so the OK and Cancel buttons
		// keep the default font.
		Control[] children = composite.getChildren();
		for (int i = 0; i < children.length; i++) {
			children[i].setFont(SWTResourceManager.getFont(
					"\u5FAE\u8F6F\u96C5\u9ED1", 10, SWT.NORMAL));
		}
	}

	/**
	 * Overwrites all four pigeon properties from the widgets, even ones the user did not change,
	 * by looking each enum up from the combo's displayed text.
	 */
	private void getValue() {
		pigeon.setGender((PigeonGender) comboGender
				.getData(comboGender.getText()));
		pigeon.setColor((PigeonFeatherColor) comboColor.getData(comboColor
				.getText()));
		pigeon.setIris((PigeonIris) comboIris.getData(comboIris.getText()));
		pigeon.setSeries(seriesBtn.getSelection());
	}

	/**
	 * Maps null values to placeholders: " - " for no lock, "-" for no member, an empty string for
	 * no race ring, and index 0 for a null gender, colour or iris. For example, a pigeon with null
	 * gender shows the first gender constant, and pressing OK then stores that constant instead of
	 * null.
	 */
	private void setValue() {
		lbCurrRace.setText(pigeon.getLock() == null ? " - " : pigeon.getLock());
		lbName.setText(member == null ? "-" : String.format("%s (%s)",
				member.getName(), member.getNumber()));
		textRingNumber.setText(Util.formatRingNo(pigeon.getRingNumber()));
		lbRaceRing
				.setText(pigeon.getRaceRingNumber() == null ? "" : pigeon
						.getRaceRingNumber());

		comboGender
				.select(pigeon.getGender() == null ? 0 : pigeon.getGender()
						.ordinal());
		comboColor
				.select(pigeon.getColor() == null ? 0 : pigeon.getColor()
						.ordinal());
		comboIris
				.select(pigeon.getIris() == null ? 0 : pigeon.getIris()
						.ordinal());
		seriesBtn.setSelection(pigeon.getSeries());
	}

	/**
	 * Stores the references as given; OK later modifies this same pigeon object.
	 */
	public void setMemberPigeon(Member member, Pigeon pigeon) {
		this.member = member;
		this.pigeon = pigeon;
	}
}
