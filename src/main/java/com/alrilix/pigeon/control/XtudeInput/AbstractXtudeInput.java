/*
 * Provides the base SWT composite for editing one coordinate, a longitude or a latitude chosen by
 * the type argument. The constructor picks label text, runs the subclass hooks createListeners and
 * createContent, then sets a tooltip on the warning label the subclass supplies. The range checks
 * read the subclass value through getGeoCoordinate to show that label or report validity.
 */
package com.alrilix.pigeon.control.XtudeInput;

import com.alrilix.pigeon.Messages;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.wb.swt.SWTResourceManager;

public abstract class AbstractXtudeInput extends Composite {
	/**
	 * Type codes for the constructor; any other value leaves the label empty and makes
	 * isCoordinateValid return false.
	 */
	public static final int LONGIGUTUDE = 0;
	public static final int LATITUDE = 1;
	/**
	 * Bounds are exclusive because both checks compare strictly, so a longitude of exactly 0 or
	 * 180 is out of range.
	 */
	private static final double CHINA_LONGITUDE_MIN = 0;
	private static final double CHINA_LONGITUDE_MAX = 180;
	private static final double CHINA_LATITUDE_MIN = 0;
	private static final double CHINA_LATITUDE_MAX = 90;

	// DoubleFormat for Degree in short format, like 1°
	protected static final NumberFormat NF_DEGREE_SHORT = new DecimalFormat("##0");
	// DoubleFormat forDegree in long format, like 1.123456°
	protected static final NumberFormat NF_DEGREE_LONG = new DecimalFormat("##0.000000");

	// DoubleFormat fro minute in short format, like 1'
	protected static final NumberFormat NF_MINUTE_SHORT = new DecimalFormat("#0");
	// DoubleFormat fro minute in long format, like 1.1234'
	protected static final NumberFormat NF_MINUTE_LONG = new DecimalFormat("#0.0000");

	// DoubleFormat fro second in short format, like 1"
	protected static final NumberFormat NF_SECOND_SHORT = new DecimalFormat("00");
	// DoubleFormat fro second in long format, like 1.12"
	protected static final NumberFormat NF_SECOND_LONG = new DecimalFormat("#0.00");

	private String label = "";
	private int type;

	/**
	 * Create the composite.
	 *
	 * @param parent
	 * @param style
	 * @param type   0:Longitude, 1:Latitude
	 */
	public AbstractXtudeInput(Composite parent, int style, int type) {
		super(parent, style);
		setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));

		this.type = type;

		// The label is chosen before the hooks run, so getLabelText already returns it while
		// createContent builds widgets.
		if (type == LONGIGUTUDE) {
			label = Messages.getString("AbstractXtudeInput.labe.east_longitude");
		} else if (type == LATITUDE) {
			label = Messages.getString("AbstractXtudeInput.labe.north_latitude");
		}

		// Both hooks run inside this constructor, before subclass field initializers execute, so
		// they cannot rely on values those initializers assign.
		createListeners();

		createContent();

		// getWarningLabel must return a created label here, since createContent has already run.
		if (type == LONGIGUTUDE) {
			label = Messages.getString("AbstractXtudeInput.warn.invalid_longitude");
			getWarningLabel().setToolTipText(Messages.getString("AbstractXtudeInput.10"));
		} else if (type == LATITUDE) {
			label = Messages.getString("AbstractXtudeInput.labe.north_latitude");
			getWarningLabel().setToolTipText(Messages.getString("AbstractXtudeInput.warn.invalid_latitude"));
		}
	}

	protected abstract void createListeners();

	protected abstract void createContent();

	public abstract double getGeoCoordinate();

	public abstract void setGeoCoordinate(double value);

	protected abstract CLabel getWarningLabel();

	public abstract void addModifyListener(ModifyListener modifyListener);
	
	public abstract void removeModifyListener(ModifyListener modifyListener);

	protected String getLabelText() {
		return label;
	}

	public int getType() {
		return type;
	}

	/**
	 * A longitude of 116.4 hides the warning and 180 shows it; for an unknown type the visibility
	 * is left unchanged.
	 */
	protected void validateChinaGeoCoordinate() {
		if (getType() == LONGIGUTUDE)
			if (getGeoCoordinate() > CHINA_LONGITUDE_MIN && getGeoCoordinate() < CHINA_LONGITUDE_MAX) {
				getWarningLabel().setVisible(false);
			} else {
				getWarningLabel().setVisible(true);
			}
		else if (getType() == LATITUDE)
			if (getGeoCoordinate() > CHINA_LATITUDE_MIN && getGeoCoordinate() < CHINA_LATITUDE_MAX) {
				getWarningLabel().setVisible(false);
			} else {
				getWarningLabel().setVisible(true);
			}
	}

	/**
	 * A latitude of 90 returns false under the same open-interval test.
	 */
	public boolean isCoordinateValid() {
		if (getType() == LONGIGUTUDE)
			if (getGeoCoordinate() > CHINA_LONGITUDE_MIN && getGeoCoordinate() < CHINA_LONGITUDE_MAX) {
				return true;
			} else {
				return false;
			}
		else if (getType() == LATITUDE)
			if (getGeoCoordinate() > CHINA_LATITUDE_MIN && getGeoCoordinate() < CHINA_LATITUDE_MAX) {
				return true;
			} else {
				return false;
			}
		else
			return false;
	}

	@Override
	public void setFont(Font font) {
		// The font goes only to direct children, and super.setFont is not called, so the composite
		// keeps its own font.
		Control[] children = getChildren();
		for (int i = 0; i < children.length; i++) {
			children[i].setFont(font);
		}
	}
}
