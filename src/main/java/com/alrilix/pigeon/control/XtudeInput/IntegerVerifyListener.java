package com.alrilix.pigeon.control.XtudeInput;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alrilix.pigeon.util.Util;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Text;

public class IntegerVerifyListener implements VerifyListener {

	private final int type;

	public IntegerVerifyListener(int type) {
		this.type = type;
	}

	@Override
	public void verifyText(VerifyEvent e) {
		Text degreeText = (Text) e.widget;
		// Only digit runs pass; an empty insert such as a deletion falls to the else branch.
		Pattern pattern = Pattern.compile("[0-9]\\d*");
		Matcher matcher = pattern.matcher(e.text);
		if (matcher.matches()) {
			try {
				// The new text is tested in place of the replaced range, so typing "0" alone is refused
				// because zero fails the lower bound.
				double value = Double.parseDouble(Util.textAfterEdit(degreeText.getText(), e));
				// Type 0 bounds below 180, type 1 below 90, any other type below 60, all exclusive
				// of zero.
				if (type == 0) {
					e.doit = 0 < value && value < 180;
				} else if (type == 1) {
					e.doit = 0 < value && value < 90;
				} else {
					e.doit = 0 < value && value < 60;
				}
			} catch (NumberFormatException e1) {
				e.doit = false;
			}
		} else {
			e.doit = e.text.length() <= 0;
		}
	}
}
