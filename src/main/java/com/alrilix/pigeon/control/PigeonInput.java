/*
 * Builds a one-row SWT form for entering a pigeon: a ring number split into a year, a two-digit
 * area and a numeric sequence, plus gender, iris and feather-color combos and an add button. Each
 * change to one of the three ring parts re-runs validateNewPigeon, which enables the add button
 * only when every part has an accepted length. RingNumberVerityListener filters keystrokes in the
 * sequence field before they land. The owning controller attaches its listeners through
 * setAddPigeonListener and, in V16 mode, through setAutoAddPigeonListener and
 * setNextV16AutoRingSequence, while reset2DefaultValue advances the sequence field by one and
 * keeps its width.
 */
package com.alrilix.pigeon.control;

import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.entity.PigeonFeatherColor;
import com.alrilix.pigeon.entity.PigeonGender;
import com.alrilix.pigeon.entity.PigeonIris;
import com.alrilix.pigeon.panel.MemberPigeonPanelController;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class PigeonInput extends Composite {
	
	/**
	 * One shared instance, so reset2DefaultValue can detach and reattach the same listener around
	 * its own setText.
	 */
	private RingNumberVerityListener ringNumberVerityListener = new RingNumberVerityListener();
	private Combo ringno_year;
	private Combo ringno_area;
	private Text ringno_num;
	private Combo gender_combo;
	private Combo color_combo;
	private Combo iris_combo;
	private Button add_button;
	private Button auto_add_button;

	/**
	 * Create the composite.
	 */
	public PigeonInput(Composite parent, String mode, int style) {
		super(parent, style);
		// "V16" adds one column for the auto add button.
		GridLayout gl_composite = new GridLayout("V16".equals(mode) ? 13 : 12, false);
		
		
		// The children created below (label, year, dash, area, dash, number, feature label, three
		// feature combos, spacer, add button) are twelve, exactly filling one row of the 12-column
		// grid.
		setLayout(gl_composite);
		setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false, 2, 1));
		
		//ring no input
		Label label0 = new Label(this, 0);
		label0.setText(Messages.getString("PigeonInput.label.ring_no"));
		
		setRingno_year(new Combo(this, SWT.BORDER|SWT.READ_ONLY));
		
		// The list covers 2000 through 2098; the current year is preselected once it is listed (a
		// read-only combo takes only the text of an item).
		for(int i = 2000; i<2099;i++)
			getRingno_year().add(i+"");
		getRingno_year().setText(Calendar.getInstance().get(Calendar.YEAR) + "");
		// Re-checks all ring parts on every change so the add button tracks the current input; the
		// area combo and number field attach the same check.
		getRingno_year().addModifyListener(new ModifyListener()
		{

			@Override
			public void modifyText(ModifyEvent arg0) {
				if(validateNewPigeon())
					add_button.setEnabled(true);
				else add_button.setEnabled(false);
			}
			
		});
		
		getRingno_year().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label label = new Label(this, 0);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label.setText("-");
		
		
		setRingno_area(new Combo(this, SWT.BORDER|SWT.READ_ONLY));
		getRingno_area().setText(Calendar.getInstance().get(Calendar.MONTH) + "");
		NumberFormat nf = new DecimalFormat("00");
		// The "00" pattern pads single digits, so the items run "01" to "36", each two characters
		// long as validateNewPigeon requires.
		for(int i=0;i<36;i++)
		{
			getRingno_area().add(nf.format(i+1));
		}
		// Makes "01" the starting area; this runs before the modify listener is attached, so it
		// triggers no validation.
		getRingno_area().select(0);
		getRingno_area().addModifyListener(new ModifyListener()
		{

			@Override
			public void modifyText(ModifyEvent arg0) {
				if(validateNewPigeon())
					add_button.setEnabled(true);
				else add_button.setEnabled(false);
			}
			
		});
		getRingno_area().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label label_1 = new Label(this, 0);
		label_1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label_1.setText("-");
		
		setRingno_num(new Text(this, SWT.BORDER));
		// The verify listener runs before the text changes and can veto it; the modify listener
		// below runs only after a change is accepted.
		getRingno_num().addVerifyListener(ringNumberVerityListener);
		getRingno_num().addModifyListener(new ModifyListener()
		{

			@Override
			public void modifyText(ModifyEvent arg0) {
				if(validateNewPigeon())
					add_button.setEnabled(true);
				else add_button.setEnabled(false);
			}
			
		});
		getRingno_num().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		// Feature
		Label lblNewLabel = new Label(this, SWT.NONE);
		lblNewLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNewLabel.setText(Messages.getString("PigeonInput.label.feature"));
		
		setGender_combo(new Combo(this, SWT.READ_ONLY));
		for( int i=0;i<PigeonGender.values().length;i++)
		{
			// Each item's text doubles as a data key mapping back to its enum constant, so the
			// chosen constant is found with getData(getText()); two constants with the same
			// toString would share one key, the later replacing the earlier.
			getGender_combo().add(PigeonGender.values()[i].toString(),i);
			getGender_combo().setData(PigeonGender.values()[i].toString(), PigeonGender.values()[i]);
		}
		getGender_combo().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		getGender_combo().select(0);
		
		setIris_combo(new Combo(this, SWT.READ_ONLY));
		getIris_combo().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Same text-to-constant data scheme as the gender combo.
		for( int i=0;i<PigeonIris.values().length;i++)
		{
			getIris_combo().add(PigeonIris.values()[i].toString(),i);
			getIris_combo().setData(PigeonIris.values()[i].toString(), PigeonIris.values()[i]);
		}
		getIris_combo().select(0);
		
		setColor_combo(new Combo(this, SWT.READ_ONLY));
		
		// Same text-to-constant data scheme as the gender combo.
		for( int i=0;i<PigeonFeatherColor.values().length;i++)
		{
			getColor_combo().add(PigeonFeatherColor.values()[i].toString(),i);
			getColor_combo().setData(PigeonFeatherColor.values()[i].toString(), PigeonFeatherColor.values()[i]);
		}
		getColor_combo().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		getColor_combo().select(0);
		
		// Empty label acting as a spacer column before the add button.
		new Label(this, SWT.NONE);
		
		add_button = new Button(this,SWT.NONE);
		add_button.setText(Messages.getString("PigeonInput.button.add"));
		// Starts disabled because the number field is empty and fails validateNewPigeon.
		add_button.setEnabled(false);
		
		// V16 only: creates a pigeon with a generated ring number through AutoAddPigeonListener;
		// enabled once setNextV16AutoRingSequence has given the first free sequence.
		if ("V16".equals(mode)) {
			auto_add_button = new Button(this, SWT.NONE);
			auto_add_button.setText(Messages.getString("PigeonInput.button.auto_add"));
			// Keyed entry; setNextV16AutoRingSequence stores the sequence as the button's unkeyed
			// data, so the two values never overwrite each other.
			auto_add_button.setData("mode", "single");
			auto_add_button.setEnabled(false);
		}
		
		// Applies a fixed 10-point font to every child created so far, including the auto add
		// button when present.
		Control[] children = getChildren();
		for(int i=0;i<children.length;i++)
			children[i].setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NONE));
		
	}

	public Text getRingno_num() {
		return ringno_num;
	}

	public void setRingno_num(Text ringno_num) {
		this.ringno_num = ringno_num;
	}

	public Combo getRingno_area() {
		return ringno_area;
	}

	public void setRingno_area(Combo ringno_area) {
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

	public Combo getRingno_year() {
		return ringno_year;
	}

	public void setRingno_year(Combo ringno_year) {
		this.ringno_year = ringno_year;
	}

	public void setAddPigeonListener(MemberPigeonPanelController.AddPigeonListener addPigeonListener) {
		add_button.addSelectionListener(addPigeonListener);
	}
	
	public void setAutoAddPigeonListener(MemberPigeonPanelController.AutoAddPigeonListener autoAddPigeonListener) {
		// Does nothing outside V16 mode, where the auto add button is never created.
		if (auto_add_button != null)
			auto_add_button.addSelectionListener(autoAddPigeonListener);
	}
	
	/**
	 * Sequence (1 to 999) of the next generated ring number; past 999 the auto add button is off.
	 */
	public void setNextV16AutoRingSequence(int nextSequence) {
		if (auto_add_button != null) {
			auto_add_button.setData(nextSequence);
			// Example: 999 enables the button, 1000 disables it.
			auto_add_button.setEnabled(nextSequence <= 999);
		}
	}
	
	
	/**
	 * Increments the sequence and left-pads it with zeros to the field's previous width: "000123"
	 * (length 6) gives 124, three zeros of padding, result "000124". A carry that adds a digit
	 * gets no padding, so "9999999" becomes the eight-character "10000000". The field must hold
	 * only digits, since an empty field makes parseInt throw NumberFormatException.
	 */
	public void reset2DefaultValue()
	{
		//ring no
		int len = getRingno_num().getText().length();
		int nextNo = Integer.parseInt(getRingno_num().getText()) +1;
		// Detached because the verify listener would veto this setText whenever the field already
		// holds 7 characters; it is reattached right after.
		getRingno_num().removeVerifyListener(ringNumberVerityListener);
		StringBuffer sb = new StringBuffer();
		for(int i=0, lenDelta = len - Integer.toString(nextNo).length(); i< lenDelta;i++)
		{
			sb.append('0');
		}
		sb.append(Integer.toString(nextNo));
		// setText still fires the modify listener, so the add button is re-evaluated for the new
		// value.
		getRingno_num().setText(sb.toString());
		getRingno_num().addVerifyListener(ringNumberVerityListener);
		
	}
	
	/**
	 * e.text is the text being inserted, and it is empty for a deletion.
	 */
	class RingNumberVerityListener implements VerifyListener
	{
		public void verifyText(VerifyEvent e)
		{
			Pattern pattern = Pattern.compile("[0-9]\\d*");  
			Matcher matcher = pattern.matcher(e.text);
			// Digits are accepted while the field holds at most 6 characters: with "123456",
			// typing 7 passes (6 + 1 < 8), but with "1234567", typing 8 is vetoed. Non-empty
			// non-digit text is vetoed, and deletions are always allowed.
			if( matcher.matches())
			{
				if(getRingno_num().getText().length() + 1 < 8)
					e.doit = true;
				else
					e.doit = false;
			}
				
			else if( e.text.length() > 0 )
				e.doit = false;
			else
				e.doit = true;
		}
	}
	
	/**
	 * True only for a 4-character year, a 2-character area and a 6- or 7-character sequence; for
	 * example "12345" keeps the add button off and "123456" turns it on.
	 */
	private boolean validateNewPigeon()
	{
		if(getRingno_year().getText().length() == 4 &&
				getRingno_area().getText().length() == 2 &&
				getRingno_num().getText().length() > 5 &&
				getRingno_num().getText().length() < 8)
			return true;
		else return false;
	}


}
