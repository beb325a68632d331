/*
 * Single-field input for one coordinate in decimal degrees: a caption, a text field, a degree sign
 * and a hidden warning icon in one row. A verify listener limits keystrokes to digits or a dot and
 * keeps the resulting number inside the row type's range. A modify listener marks user edits and
 * reruns validation. setGeoCoordinate stores a value and rewrites the field without tripping
 * either listener, and getGeoCoordinate returns that stored value until the user edits, then
 * parses the field. A main method opens a small test window.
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

public class XtudeD extends AbstractXtudeInput {
	
	private Text degreeText;
	private Label typeLabel;
	private CLabel warning;
	private DegreeVerityListener degreeVerityListener;
	private ChinaGEOModifyListener chinaGEOModifyListener;
	/**
	 * Set by the modify listener on a user edit and cleared by setGeoCoordinate; it decides
	 * whether getGeoCoordinate reads the field or the stored value.
	 */
	private boolean valueChanged = false;
	// True while setGeoCoordinate writes the text, so the internal modify listener ignores it.
	private boolean updating = false;
	private double value = 0;

	public XtudeD(Composite parent, int style, int type) {
		// The style argument is not passed on; the superclass always receives SWT.BORDER.
		super(parent, SWT.BORDER, type);
	}

	@Override
	protected void createContent() {
		// Four columns: caption, text field, degree sign, warning icon.
		GridLayout gridLayout = new GridLayout(4, false);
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
		
		warning = new CLabel(this, SWT.NONE);
		warning.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		warning.setImage(SWTResourceManager.getImage(XtudeD.class, "/com/alrilix/pigeon/control/XtudeInput/message_warning.gif"));
		warning.setVisible(false);
		
		// The initial text is written before the listeners are attached, so it is neither verified
		// nor counted as a user edit. The listeners come from createListeners, which must already
		// have run.
		degreeText.setText(NF_DEGREE_LONG.format(value));
		degreeText.addVerifyListener(degreeVerityListener);
		degreeText.addModifyListener(chinaGEOModifyListener);
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		degreeText.setEnabled(enabled);
	}
	
	@Override
	public void addModifyListener(ModifyListener modifyListener) {
		degreeText.addModifyListener(modifyListener);
	}
	
	@Override
	public void removeModifyListener(ModifyListener modifyListener) {
		degreeText.removeModifyListener(modifyListener);
	}

	@Override
	protected void createListeners() {
		degreeVerityListener = new DegreeVerityListener();
		chinaGEOModifyListener = new ChinaGEOModifyListener();
	}
	
	@Override
	protected CLabel getWarningLabel(){
		return warning;
	}
	
	class DegreeVerityListener implements VerifyListener {
		@Override
		public void verifyText(VerifyEvent e) {
			// Accepts one run of digits or a lone dot per event; a pasted "1.5" or a minus sign
			// fails the match and is rejected below.
			Pattern pattern = Pattern.compile("[0-9]\\d*|\\.");
			Matcher matcher = pattern.matcher(e.text);
			
			if (matcher.matches()) {
				double value = 0.0;
				try {
					// Checks the text as it would read with the insertion placed over the edited
					// range. With "17" and "9" typed, 179 passes for
					// longitude and fails for latitude.
					value = Double.parseDouble(Util.textAfterEdit(degreeText.getText(), e));
					// type 0 is longitude, type 1 is latitude
					if (getType() == 0) {
						// Both bounds are exclusive, so 0 and 180 are refused. A lone dot typed
						// into an empty field gives ".", which fails to parse and lands in the
						// catch.
						if (value > 0 && value < 180)
							e.doit = true;
						else
							e.doit = false;
					} else if (getType() == 1) {
						// Latitude lies strictly between 0 and 90, so typing "9" after "9" (99) is
						// refused. A type other than 0 or 1 leaves doit as the event delivered it.
						if (value > 0 && value < 90)
							e.doit = true;
						else 
							e.doit = false;
					}
				} catch (NumberFormatException nfe) {
					e.doit = false;
				}
			} else if (e.text.length() > 0) {
				e.doit = false;
			} else {
				// Empty text means a deletion, which always passes, even if it leaves the field
				// empty or out of range.
				e.doit = true;
			}
		}
	}

	@Override
	public double getGeoCoordinate() {
		if (valueChanged) {
			double v = 0;
			try {
				// An empty field reads as 0 and commas become dots, so "12,5" gives 12.5. If
				// parsing still fails, the code writes "0" to the field and returns 0.
				v = Double.parseDouble(degreeText.getText().isEmpty() ? "0.0" : degreeText.getText().replaceAll(",", "."));
			} catch (Exception e) {
				degreeText.setText("0");
			}
			return v;
		} else {
			return value;
		}	
	}

	@Override
	public void setGeoCoordinate(double value) {
		this.value = value;
		valueChanged = false;
		// The verify listener is detached while the text is replaced, so the verifier cannot reject
		// the formatted value, and the updating flag keeps valueChanged false.
		updating = true;
		degreeText.removeVerifyListener(degreeVerityListener);
		degreeText.setText(NF_DEGREE_LONG.format(value));
		degreeText.addVerifyListener(degreeVerityListener);
		updating = false;
		// Validation runs by hand here because the modify listener returned early while updating
		// was set.
		validateChinaGeoCoordinate();
	}
	
	class ChinaGEOModifyListener implements ModifyListener {
		@Override
		public void modifyText(ModifyEvent event) {
			if (updating) {
				return;
			}
			// Any real edit switches getGeoCoordinate over to reading the field.
			valueChanged = true;
			validateChinaGeoCoordinate();
		}
	}
	
	public static void main(String[] args) {
		// Demo window: typing a number into the plain text field pushes it into a latitude input,
		// and TEST writes the input's current value back.
		Display display = Display.getDefault();
		Shell shell = new Shell();
		shell.setSize(400, 200);
		shell.setLayout(new RowLayout());
		final XtudeD geo = new XtudeD(shell, SWT.NONE, 1);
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
				text.setText(""+geo.getGeoCoordinate());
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
