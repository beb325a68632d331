/*
 * A one-row SWT input strip for entering a pigeon. It holds a ring number made of three parts: a
 * random four-digit first part, a five-digit area taken from the member's number, and a
 * three-digit serial kept per member. It also has read-only combos for gender, iris and feather
 * colour, and an add button whose listener is attached from outside. setMember fills the area and
 * serial fields and remembers the member. reset2DefaultValue draws a new first part and advances
 * that member's serial in a map keyed by member number.
 */
package com.alrilix.pigeon.control;

import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.PigeonFeatherColor;
import com.alrilix.pigeon.entity.PigeonGender;
import com.alrilix.pigeon.entity.PigeonIris;
import com.alrilix.pigeon.panel.MemberPigeonPanelController;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class BJPigeonInput extends Composite {
	int currentYear = Calendar.getInstance().get(Calendar.YEAR);

	private Text ringno_year;
	private Text ringno_area;
	private Text ringno_num;

	private Combo gender_combo;
	private Combo color_combo;
	private Combo iris_combo;

	private Button add_button;

	/**
	 * Maps a member number to the serial last shown for that member. It is an instance field, so a
	 * new BJPigeonInput starts every member at 1 again.
	 */
	private Map<String, Integer> serialNums = new HashMap<String, Integer>();
	private Member member;

	public BJPigeonInput(Composite parent, int style) {
		super(parent, style);
		// Twelve columns hold all twelve controls created below in one row: ring label, three text
		// fields with two dash labels, feature label, three combos, spacer and button.
		GridLayout gl_composite = new GridLayout(12, false);
		this.setLayout(gl_composite);
		this.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false, 2, 1));

		Label label0 = new Label(this, SWT.NONE);
		label0.setText(Messages.getString("PigeonInput.label.ring_no"));

		this.setRingno_year(new Text(this, SWT.BORDER | SWT.READ_ONLY));
		this.getRingno_year().setText(create4digitRand());
		this.getRingno_year().setLayoutData(
				new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label label = new Label(this, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false,
				1, 1));
		label.setText("-");

		this.setRingno_area(new Text(this, SWT.BORDER | SWT.READ_ONLY));

		this.getRingno_area().setLayoutData(
				new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label label_1 = new Label(this, SWT.NONE);
		label_1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		label_1.setText("-");

		this.setRingno_num(new Text(this, SWT.BORDER | SWT.READ_ONLY));
		if (member != null && serialNums.get(member.getNumber()) != null) {
			NumberFormat nf = new DecimalFormat("000");
			int next = serialNums.get(member.getNumber()) + 1;
			this.getRingno_num().setText(
					nf.format(serialNums.get(member.getNumber()) + 1));
			serialNums.put(member.getNumber(), next);
		} else {
			// No member has been set during construction, so the serial starts at 001 until
			// setMember replaces it.
			this.getRingno_num().setText("001");
		}
		this.getRingno_num().setLayoutData(
				new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblNewLabel = new Label(this, SWT.NONE);
		lblNewLabel
				.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNewLabel.setText(Messages.getString("PigeonInput.label.feature"));

		this.setGender_combo(new Combo(this, SWT.READ_ONLY));
		// Each constant is added at its ordinal index, and its display string is mapped back to
		// the constant with setData, so a caller can get the enum from the combo text. Two
		// constants with the same toString would share one data key, and the later one would win.
		for (int i = 0; i < PigeonGender.values().length; i++) {
			this.getGender_combo().add(
					PigeonGender.values()[i].toString(), i);
			this.getGender_combo().setData(
					PigeonGender.values()[i].toString(),
					PigeonGender.values()[i]);
		}
		this.getGender_combo().setLayoutData(
				new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		this.getGender_combo().select(0);

		this.setIris_combo(new Combo(this, SWT.READ_ONLY));
		this.getIris_combo().setLayoutData(
				new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		for (int i = 0; i < PigeonIris.values().length; i++) {
			this.getIris_combo().add(PigeonIris.values()[i].toString(), i);
			this.getIris_combo().setData(PigeonIris.values()[i].toString(),
					PigeonIris.values()[i]);
		}
		this.getIris_combo().select(0);

		this.setColor_combo(new Combo(this, SWT.READ_ONLY));
		for (int i = 0; i < PigeonFeatherColor.values().length; i++) {
			this.getColor_combo().add(
					PigeonFeatherColor.values()[i].toString(), i);
			this.getColor_combo().setData(
					PigeonFeatherColor.values()[i].toString(),
					PigeonFeatherColor.values()[i]);
		}
		this.getColor_combo().setLayoutData(
				new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		this.getColor_combo().select(0);

		// spacer cell before the add button
		new Label(this, SWT.NONE);

		add_button = new Button(this, SWT.NONE);
		add_button.setText(Messages.getString("PigeonInput.button.add"));

		// This must run after every control exists, because a child created later would keep the
		// default font.
		Control[] children = this.getChildren();
		for (int i = 0; i < children.length; i++) {
			children[i].setFont(SWTResourceManager.getFont("微软雅黑", 10,
					SWT.NORMAL));
		}
	}

	/**
	 * Returns a string from 1000 to 9999.
	 */
	private String create4digitRand() {
		int max = 9999;
		int min = 1000;
		Random random = new Random();

		// nextInt(9999) gives 0 to 9998, and the modulo by 9000 folds that into 0 to 8999 before
		// adding 1000. For example, 9500 % 9000 = 500 gives 1500.
		int s = random.nextInt(max) % (max - min + 1) + min;
		return s + "";
	}

	public Text getRingno_num() {
		return ringno_num;
	}

	public void setRingno_num(Text ringno_num) {
		this.ringno_num = ringno_num;
	}

	public Text getRingno_area() {
		return ringno_area;
	}

	public void setRingno_area(Text ringno_area) {
		this.ringno_area = ringno_area;
	}

	public Combo getIris_combo() {
		return iris_combo;
	}

	public void setIris_combo(Combo iris_combo) {
		this.iris_combo = iris_combo;
	}

	public Combo getGender_combo() {
		return gender_combo;
	}

	public void setGender_combo(Combo gender_combo) {
		this.gender_combo = gender_combo;
	}

	public Combo getColor_combo() {
		return color_combo;
	}

	public void setColor_combo(Combo color_combo) {
		this.color_combo = color_combo;
	}

	public Text getRingno_year() {
		return ringno_year;
	}

	public void setRingno_year(Text ringno_year) {
		this.ringno_year = ringno_year;
	}

	/**
	 * Call this after construction. SWT keeps every listener added, so calling it twice makes one
	 * click fire the listener twice.
	 */
	public void setAddPigeonListener(
			MemberPigeonPanelController.AddPigeonListener addPigeonListener) {
		add_button.addSelectionListener(addPigeonListener);
	}

	public void reset2DefaultValue() {
		this.getRingno_year().setText(create4digitRand());
		if (member == null)
			return;
		NumberFormat nf = new DecimalFormat("000");
		// setMember always stores an entry, so this holds whenever member is set.
		if (serialNums.get(member.getNumber()) != null) {
			int next = serialNums.get(member.getNumber()) + 1;
			// The serial wraps after 999. A stored 999 gives next = 1000, which becomes 1 and is
			// shown as 001.
			if (next > 999)
				next = 1;
			this.getRingno_num().setText(nf.format(next));
			serialNums.put(member.getNumber(), next);
		}
	}

	/**
	 * update ringno_area and ringno_num for the given member
	 */
	public void setMember(Member m) {
		NumberFormat nf_num = new DecimalFormat("000");

		// parseInt throws NumberFormatException for a non-numeric member number, and that leaves
		// the area field and member unchanged. The area is padded to five digits, so 42 becomes
		// 00042, while longer numbers print in full.
		int no = Integer.parseInt(m.getNumber());
		NumberFormat nf = new DecimalFormat("00000");
		this.getRingno_area().setText(nf.format(no));
		this.member = m;
		// A member seen for the first time starts at 1. Otherwise the stored serial is shown
		// without advancing. For example, set A shows 001, a reset shows 002, set B shows 001, and
		// set A again shows 002.
		if (serialNums.get(m.getNumber()) == null) {
			serialNums.put(m.getNumber(), new Integer(1));
			this.getRingno_num().setText(
					nf_num.format(serialNums.get(m.getNumber())));
		} else
			this.getRingno_num().setText(
					nf_num.format(serialNums.get(m.getNumber())));
	}
}
