// Stand-in for the IKOffice SplitButton widget, which no registry serves: a push button with a
// drop-down arrow beside it. Pressing either part opens, just below the button, the pop-up menu that
// getMenu() returns; the caller fills that menu with items.
package de.ikoffice.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;

public class SplitButton extends Composite {

	private final Button button;

	public SplitButton(Composite parent, int style) {
		super(parent, style & SWT.BORDER);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		setLayout(layout);
		button = new Button(this, SWT.PUSH);
		button.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		Button arrow = new Button(this, SWT.ARROW | SWT.DOWN);
		arrow.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		// The menu is also this control's own pop-up menu, so getMenu() returns it and it goes with the control.
		setMenu(new Menu(this));
		Listener open = e -> {
			Menu menu = getMenu();
			menu.setLocation(toDisplay(0, getSize().y));
			menu.setVisible(true);
		};
		button.addListener(SWT.Selection, open);
		arrow.addListener(SWT.Selection, open);
	}

	public String getText() {
		return button.getText();
	}

	public void setText(String text) {
		button.setText(text);
	}

	public Image getImage() {
		return button.getImage();
	}

	public void setImage(Image image) {
		button.setImage(image);
	}
}
