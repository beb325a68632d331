/*
 * Vetoes edits to an SWT Text unless they leave a non-negative number below max.
 */
package com.alrilix.pigeon.control.XtudeInput;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Text;

public class FloatVerifyListener implements VerifyListener {
	private final int type;
	double max;

	public FloatVerifyListener(int type) {
		this.type = type;
	}

	public void setMax(double max) {
		this.max = max;
	}

	@Override
	public void verifyText(VerifyEvent e) {
		Text minuteText = (Text) e.widget;
		Pattern pattern = Pattern.compile("[0-9]\\d*|\\.");
		Matcher matcher = pattern.matcher(e.text);
		if (matcher.matches()) {
			try {
				// Inserted text is tested as appended to the whole field, and an empty field
				// counts as 0.0; with max 60, typing "6" then "0" gives 60 and is refused.
				double value = Double.parseDouble("".equals(minuteText
						.getText()) ? "0.0" : minuteText.getText() + e.text);
				e.doit = 0 <= value && value < max;
			} catch (NumberFormatException e1) {
				e.doit = false;
			}
		} else {
			// A non-matching edit passes only when its text is empty, as with a deletion.
			e.doit = e.text.length() <= 0;
		}
	}

}
