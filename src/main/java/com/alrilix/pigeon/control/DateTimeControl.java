/*
 * Combines a date picker and a time picker, side by side in a two-column grid with no margins,
 * into one Calendar value. setTime copies a Calendar into both pickers and keeps it. getTime
 * writes the pickers' current values back into that Calendar with milliseconds set to zero.
 */
package com.alrilix.pigeon.control;

import java.util.Calendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;

public class DateTimeControl extends Composite {
	private Calendar time;
	private DateTime dateField;
	private DateTime timeField;

	public DateTimeControl(Composite parent, int style) {
		super(parent, style);

		GridLayout gridLayout = new GridLayout(2, false);

		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		this.setLayout(gridLayout);

		time = Calendar.getInstance();

		dateField = new DateTime(this, SWT.BORDER | SWT.LONG);
		timeField = new DateTime(this, SWT.TIME | SWT.BORDER | SWT.LONG);
	}

	/**
	 * Returns the stored instance, not a copy, so a Calendar passed to setTime is changed by later
	 * calls. Months are zero-based in both DateTime and Calendar, so they pass through unchanged.
	 */
	public Calendar getTime() {
		time.set(dateField.getYear(), dateField.getMonth(), dateField.getDay(), timeField.getHours(), timeField.getMinutes(), timeField.getSeconds());
		time.set(Calendar.MILLISECOND, 0);
		return time;
	}

	public void setTime(Calendar time) {
		dateField.setDate(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DATE));
		timeField.setTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), time.get(Calendar.SECOND));
		this.time = time;
	}

	@Override
	public void setFont(Font font) {
		dateField.setFont(font);
		timeField.setFont(font);
	}

}
