/*
 * Builds a one-row pigeon entry form like PigeonInput but with a different ring-number layout: an
 * editable year combo prefilled with the current year and listing the fifteen years before it
 * through three after, and a read-only area combo holding three fixed codes. Changes to the ring
 * parts re-run validateNewPigeon to enable the add button, and RingNumberVerityListener keeps the
 * number field to digits. There is no mode parameter or auto add button, so the grid has 12
 * columns. The controller connects through setAddPigeonListener, and reset2DefaultValue advances
 * the number while keeping its width.
 */
package com.alrilix.pigeon.control;

import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.entity.PigeonFeatherColor;
import com.alrilix.pigeon.entity.PigeonGender;
import com.alrilix.pigeon.entity.PigeonIris;
import com.alrilix.pigeon.panel.MemberPigeonPanelController;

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

public class PigeonInputRO extends Composite {
	
	private RingNumberVerityListener ringNumberVerityListener = new RingNumberVerityListener();
	/**
	 * Set after super() returns but before the constructor body runs, so the year loop can use it;
	 * it is fixed for the life of the instance.
	 */
	int currentYear = Calendar.getInstance().get(Calendar.YEAR);
	
	private Combo ringno_year;
	private Combo ringno_area;
	private Text ringno_num;
	private Combo gender_combo;
	private Combo color_combo;
	private Combo iris_combo;
	private Button add_button;

	/**
	 * Create the composite.
	 */
	public PigeonInputRO(Composite parent, int style) {
		super(parent, style);
		GridLayout gl_composite = new GridLayout(12, false);
		
		
		setLayout(gl_composite);
		setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false, 2, 1));
		
		//ring no input
		Label label0 = new Label(this, 0);
		label0.setText(Messages.getString("PigeonInput.label.ring_no"));
		
		// Not read-only, so setText works before any items exist and any typed text is accepted;
		// validateNewPigeon checks only that the year has 4 characters.
		setRingno_year(new Combo(this, SWT.BORDER));
		getRingno_year().setText(Calendar.getInstance().get(Calendar.YEAR) + "");
		// Example: with a current year of 2024 the items are 2009 through 2027, nineteen entries.
		for(int i = currentYear-15; i< currentYear+4;i++)
			getRingno_year().add(i+"");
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
		
		
		setRingno_area(new Combo(this, SWT.BORDER | SWT.READ_ONLY));
		String[] options = {"FRSC", "UCPR", "FCPR"}; 
		// The bound of 3 matches the options array, and select(0) then makes the first code the
		// default.
		for(int i=0;i<3;i++)
		{
			getRingno_area().add(options[i]);
		}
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
		// Shared instance so reset2DefaultValue can detach and reattach it around its own setText.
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
			// Each item's text doubles as a data key for its enum constant, so the chosen constant
			// is found with getData(getText()); the iris and color combos use the same scheme.
			getGender_combo().add(PigeonGender.values()[i].toString(),i);
			getGender_combo().setData(PigeonGender.values()[i].toString(), PigeonGender.values()[i]);
		}
		getGender_combo().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		getGender_combo().select(0);
		
		setIris_combo(new Combo(this, SWT.READ_ONLY));
		getIris_combo().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		for( int i=0;i<PigeonIris.values().length;i++)
		{
			getIris_combo().add(PigeonIris.values()[i].toString(),i);
			getIris_combo().setData(PigeonIris.values()[i].toString(), PigeonIris.values()[i]);
		}
		getIris_combo().select(0);
		
		setColor_combo(new Combo(this, SWT.READ_ONLY));
		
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
	
	
	/**
	 * Increments the number and left-pads it with zeros to the previous width: "0000099" (length
	 * 7) gives 100, four zeros of padding, result "0000100". A non-digit or empty field makes
	 * parseInt throw NumberFormatException.
	 */
	public void reset2DefaultValue()
	{
		//ring no
		int len = getRingno_num().getText().length();
		int nextNo = Integer.parseInt(getRingno_num().getText()) +1;
		// Without this, the verify listener would veto the new text whenever the field already
		// holds 7 characters.
		getRingno_num().removeVerifyListener(ringNumberVerityListener);
		StringBuffer sb = new StringBuffer();
		for(int i=0, lenDelta = len - Integer.toString(nextNo).length(); i< lenDelta;i++)
		{
			sb.append('0');
		}
		sb.append(Integer.toString(nextNo));
		// The modify listener still fires here, so the add button is re-evaluated.
		getRingno_num().setText(sb.toString());
		getRingno_num().addVerifyListener(ringNumberVerityListener);
		
	}
	
	class RingNumberVerityListener implements VerifyListener
	{
		public void verifyText(VerifyEvent e)
		{
			Pattern pattern = Pattern.compile("[0-9]\\d*");  
			Matcher matcher = pattern.matcher(e.text);
			// Digit text passes only while the field holds at most 6 characters (6 + 1 < 8). Other
			// non-empty text is vetoed, and empty text from a deletion is always allowed.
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
	 * Unlike PigeonInput, the area is not checked; its four-letter codes would fail a
	 * two-character test. The result is true for a 4-character year and a 6- or 7-character
	 * number, so "2024" with "123456" enables the add button.
	 */
	private boolean validateNewPigeon()
	{
		if(getRingno_year().getText().length() == 4 &&
				getRingno_num().getText().length() > 5 &&
				getRingno_num().getText().length() < 8)
			return true;
		else return false;
	}


}
