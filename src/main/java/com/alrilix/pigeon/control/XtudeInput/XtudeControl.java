/*
 * Stacks two coordinate inputs of one chosen format in a single column, with longitude above
 * latitude, and presents them as one widget. The format argument decides which AbstractXtudeInput
 * subclass is built for both rows, and each row is given its type, 0 or 1. Enabling, getters,
 * setters, validation and modify listeners are forwarded to the two inputs, so callers never touch
 * the inner fields.
 */
package com.alrilix.pigeon.control.XtudeInput;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class XtudeControl extends Composite {
	
	private AbstractXtudeInput longitude;
	private AbstractXtudeInput latitude;
	/**
	 * Create the composite.
	 */
	public XtudeControl(Composite parent, int style, XtudeInputType type) {
		super(parent, style);
		
		// One column with no margins or spacing, so the two rows sit flush; each row's GridData
		// makes it fill the width.
		GridLayout gridLayout = new GridLayout(1, true);
		gridLayout.verticalSpacing = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		setLayout(gridLayout);
		
		// input type 0 is longitude, 1 is latitude
		if (type.equals(XtudeInputType.D)) {
			longitude = new XtudeD(this, SWT.NONE, 0);
			longitude.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			
			latitude = new XtudeD(this, SWT.NONE, 1);
			latitude.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		} else if (type.equals(XtudeInputType.DM)) {
			longitude = new XtudeDM(this, SWT.NONE, 0);
			longitude.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			
			latitude = new XtudeDM(this, SWT.NONE, 1);
			latitude.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		} else if (type.equals(XtudeInputType.DMS)) {
			longitude = new XtudeDMS(this, SWT.NONE, 0);
			longitude.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			
			latitude = new XtudeDMS(this, SWT.NONE, 1);
			latitude.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		}
	}
	
	@Override
	public void setFont(Font font) {
		// Hands the font to each child, which with the layout above means the two inputs.
		Control[] children = getChildren();
		for (int i = 0; i < children.length; i++) {
			children[i].setFont(font);
		}
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		longitude.setEnabled(enabled);
		latitude.setEnabled(enabled);
	}
	
	public double getLongitude() {
		return longitude.getGeoCoordinate();
	}
	
	public void setLongitude(double value) {
		longitude.setGeoCoordinate(value);
	}
	
	public double getLatitude() {
		return latitude.getGeoCoordinate();
	}
	
	public void setLatitude(double value) {
		latitude.setGeoCoordinate(value);
	}
	
	public boolean validateCoordinate() {
		// True only when both rows report valid; the latitude check runs first and short-circuits
		// the longitude check.
		return latitude.isCoordinateValid() && longitude.isCoordinateValid();
	}
	
	public void addModifyListener(ModifyListener modifyListener) {
		// The same listener is registered on both rows, so it fires for an edit in either, and the
		// same object must be passed to remove it from both.
		longitude.addModifyListener(modifyListener);
		latitude.addModifyListener(modifyListener);
	}
	
	public void removeModifyListener(ModifyListener modifyListener) {
		longitude.removeModifyListener(modifyListener);
		latitude.removeModifyListener(modifyListener);
	}
	
}
