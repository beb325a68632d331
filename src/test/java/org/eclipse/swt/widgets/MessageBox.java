package org.eclipse.swt.widgets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.ToIntFunction;

import org.eclipse.swt.SWT;

/**
 * Test double for SWT's native message box, ahead of SWT on the test class path: a native GTK
 * dialog cannot be answered from the test, so this one records what the program shows and
 * answers at once with {@link #answer} (by default the affirmative button of its style).
 */
public class MessageBox extends Dialog {

	/** Every message shown, in order. */
	public static final List<String> shown = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Volatile, so a change made by the test is seen by the thread that opens the box.
	 */
	public static volatile ToIntFunction<MessageBox> answer = MessageBox::affirmative;

	private String message = "";

	public MessageBox(Shell parent) {
		this(parent, SWT.OK | SWT.ICON_INFORMATION | SWT.APPLICATION_MODAL);
	}

	public MessageBox(Shell parent, int style) {
		super(parent, style);
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String string) {
		message = string;
	}

	public int open() {
		// Recorded before answering, so it is in shown even if the answer throws.
		shown.add(message);
		return answer.applyAsInt(this);
	}

	public static int affirmative(MessageBox box) {
		int style = box.getStyle();
		// YES wins over OK, and a style with neither gives CANCEL, for example RETRY | CANCEL.
		if ((style & SWT.YES) != 0) {
			return SWT.YES;
		}
		return (style & SWT.OK) != 0 ? SWT.OK : SWT.CANCEL;
	}

	/** The last message shown that contains the text, or null. */
	public static String last(String part) {
		// Reading a synchronized list by index needs its lock held throughout.
		synchronized (shown) {
			for (int i = shown.size() - 1; i >= 0; i--) {
				// Newest first, and null messages are skipped.
				if (shown.get(i) != null && shown.get(i).contains(part)) {
					return shown.get(i);
				}
			}
		}
		return null;
	}
}
