/*
 * Degree-and-minute input for one coordinate: a caption, an integer degree field, a degree sign, a
 * decimal minute field, a minute mark and a hidden warning icon in one row. Each field has its own
 * verify listener that limits keystrokes and the resulting value. Both fields share one modify
 * listener that marks user edits and reruns validation. setGeoCoordinate stores the decimal value
 * and splits it into degrees and minutes through updateControl, which writes both fields without
 * tripping the listeners. getGeoCoordinate returns the stored value until the user edits, then
 * rebuilds degrees plus minutes over 60 from the fields.
 */
package com.alrilix.pigeon.control.XtudeInput;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alrilix.pigeon.util.Util;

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
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class XtudeDM extends AbstractXtudeInput {
	
	private Text degreeText;
	private Text minuteText;
	private Label typeLabel;
	private CLabel warning;
	private DegreeVerityListener degreeVerityListener;
	private MinuteVerifyListener minuteVerifyListener;
	private ChinaGEOModifyListener chinaGEOModifyListener;
	private double value = 0;
	/**
	 * Picks the source for getGeoCoordinate: while false it returns value unchanged, and once true
	 * it rebuilds the number from both fields.
	 */
	private boolean valueChanged = false;
	// True while updateControl writes the fields, so the internal modify listener ignores it.
	private boolean updating = false;
	
	public XtudeDM(Composite parent, int style, int type) {
		// As in XtudeD, the style argument is dropped in favour of SWT.BORDER.
		super(parent, SWT.BORDER, type);
	}

	@Override
	protected void createContent() {
		// Six columns: caption, degree field, degree sign, minute field, minute mark, warning
		// icon.
		GridLayout gridLayout = new GridLayout(6, false);
		gridLayout.verticalSpacing =0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.horizontalSpacing = 0;
		setLayout(gridLayout);

		typeLabel = new Label(this, SWT.NONE);
		typeLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		typeLabel.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		typeLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		typeLabel.setText(getLabelText());

		degreeText = new Text(this, SWT.RIGHT);
		degreeText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblNewLabel = new Label(this, SWT.NONE);
		lblNewLabel.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		lblNewLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNewLabel.setText("°");

		minuteText = new Text(this, SWT.RIGHT);
		minuteText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label label_1 = new Label(this, SWT.NONE);
		label_1.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		label_1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label_1.setText("'");
		
		warning = new CLabel(this, SWT.NONE);
		warning.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		warning.setImage(SWTResourceManager.getImage(XtudeDM.class, "/com/alrilix/pigeon/control/XtudeInput/message_warning.gif"));
		warning.setVisible(false);
		// Listeners are attached before the first fill, which updateControl shields from them;
		// they come from createListeners, which must already have run.
		degreeText.addVerifyListener(degreeVerityListener);
		degreeText.addModifyListener(chinaGEOModifyListener);
		minuteText.addVerifyListener(minuteVerifyListener);
		minuteText.addModifyListener(chinaGEOModifyListener);
		// Starts at 0° 0', written through updateControl so the value is not marked as
		// changed.
		updateControl(0, 0);
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		degreeText.setEnabled(enabled);
		minuteText.setEnabled(enabled);
	}
	
	@Override
	public void addModifyListener(ModifyListener modifyListener) {
		degreeText.addModifyListener(modifyListener);
		// One listener on both fields fires for an edit to either, which lets XtudeControl hear a
		// change to any field through a single registration.
		minuteText.addModifyListener(modifyListener);
	}
	
	@Override
	public void removeModifyListener(ModifyListener modifyListener) {
		degreeText.removeModifyListener(modifyListener);
		minuteText.removeModifyListener(modifyListener);
	}

	@Override
	protected void createListeners() {
		degreeVerityListener = new DegreeVerityListener();
		minuteVerifyListener = new MinuteVerifyListener();
		chinaGEOModifyListener = new ChinaGEOModifyListener();
	}
	
	@Override
	protected CLabel getWarningLabel(){
		return warning;
	}
	
	class DegreeVerityListener implements VerifyListener {
		@Override
		public void verifyText(VerifyEvent e) {
			// Digits only, with no dot, so the degree field holds whole numbers and any fraction
			// of a degree must go into the minute field.
			Pattern pattern = Pattern.compile("[0-9]\\d*");
			Matcher matcher = pattern.matcher(e.text);
			if (matcher.matches()) {
				double value = 0;
				try {
					// The check runs on the text as it would read after the edit and uses
					// exclusive bounds, so degree 0 cannot be typed.
					value = Double.parseDouble(Util.textAfterEdit(degreeText.getText(), e));
					// type 0 is longitude, type 1 is latitude
					if (getType() == 0) {
						// Longitude accepts whole degrees from 1 to 179. A type other than 0 or 1
						// matches neither branch and leaves doit as delivered.
						if (value > 0 && value < 180)
							e.doit = true;
						else
							e.doit = false;
					} else if (getType() == 1) {
						if (value > 0 && value < 90)
							e.doit = true;
						else {
							e.doit = false;
						}
					}
				} catch (NumberFormatException nfe) {
					e.doit = false;
				}
			} else if (e.text.length() > 0) {
				e.doit = false;
			} else {
				// Deletions always pass, even when they leave the field empty, which
				// getGeoCoordinate then reads as 0.
				e.doit = true;
			}
		}
	}

	class MinuteVerifyListener implements VerifyListener {
		@Override
		public void verifyText(VerifyEvent e) {
			// Unlike the degree field, a dot may be typed here, so minutes can be fractional, such
			// as 30.5.
			Pattern pattern = Pattern.compile("[0-9]\\d*|\\.");
			Matcher matcher = pattern.matcher(e.text);
			if (matcher.matches()) {
				double value;
				try {
					value = Double.parseDouble(Util.textAfterEdit(minuteText.getText(), e));
					// Zero is allowed and 60 is not, so "5" then "9" reaches 59, while a further
					// "0" making 590 is refused.
					if (value >= 0 && value < 60)
						e.doit = true;
					else
						e.doit = false;
				} catch (NumberFormatException nfe) {
					e.doit = false;
				}
			} else if (e.text.length() > 0) {
				e.doit = false;
			} else {
				e.doit = true;
			}
		}
	}

	@Override
	public double getGeoCoordinate() {
		if (valueChanged) {
			double coordinate = 0;
			// Example: degree "30" and minute "30" give 30 + 30/60 = 30.5; an empty field counts
			// as 0.
			coordinate += Double.parseDouble(degreeText.getText().isEmpty() ? "0.0" : degreeText.getText());
			double m = 0;
			try {
				// Minutes get the same comma-to-dot handling as XtudeD. On failure the code writes
				// "0" to the field and uses 0 minutes.
				m = Double.parseDouble(minuteText.getText().isEmpty() ? "0.0" : minuteText.getText().replaceAll(",", "."));
			} catch (Exception e) {	
				minuteText.setText("0");
			}
			coordinate += (m / 60);
			return coordinate;
		} else {
			return value;
		}
	}

	@Override
	public void setGeoCoordinate(double value) {
		this.value = value;
		valueChanged = false;
		// The int cast truncates toward zero to give whole degrees, so 30.5 becomes 30.
		double degree =(int) value;
		double minute = 0;
		// With degree 0 the remainder below would be NaN, so the whole value is converted instead:
		// 0.25 gives 15 minutes.
		if(degree==0){
			minute = value * 60;
		}else{
			// For 30.5 the remainder by 30 is 0.5, which gives 30 minutes.
			minute = (value%((int)degree))* 60;
		}
		updateControl(degree, minute);
	}
	
	/**
	 * Writes both fields with their verify listeners detached so the verifiers cannot reject the
	 * values, and the updating flag leaves valueChanged untouched, then validates once by hand.
	 */
	private void updateControl(double degree, double minute){
		updating = true;
		degreeText.removeVerifyListener(degreeVerityListener);
		degreeText.setText(NF_DEGREE_SHORT.format(degree));
		degreeText.addVerifyListener(degreeVerityListener);

		minuteText.removeVerifyListener(minuteVerifyListener);
		minuteText.setText(NF_MINUTE_LONG.format(minute));
		minuteText.addVerifyListener(minuteVerifyListener);
		updating = false;
		validateChinaGeoCoordinate();
	}
	
	class ChinaGEOModifyListener implements ModifyListener {
		@Override
		public void modifyText(ModifyEvent event) {
			if (updating) {
				return;
			}
			valueChanged = true;
			validateChinaGeoCoordinate();
		}
	}
	
	public static void main(String[] args) {
		// Demo window for a latitude input: typing a number pushes it in through setGeoCoordinate,
		// and TEST shows the rebuilt value formatted with NF_DEGREE_LONG.
		Display display = Display.getDefault();
		Shell shell = new Shell();
		shell.setSize(400, 200);
		shell.setLayout(new RowLayout());
		final XtudeDM geo = new XtudeDM(shell, SWT.NONE, 1);
		final Text text = new Text(shell,SWT.NONE);
		text.setText("           ");
		text.addModifyListener(new ModifyListener(){
			@Override
			public void modifyText(ModifyEvent event) {
				geo.setGeoCoordinate(Double.parseDouble(text.getText()));
			}			
		});
		
		
		Button btn = new Button(shell,SWT.NONE);
		btn.setText("TEST");
		btn.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				text.setText(""+NF_DEGREE_LONG.format(geo.getGeoCoordinate()));
			}
		});
		shell.open();
		shell.layout();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		System.exit(0);
		
	} 

}
