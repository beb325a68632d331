/*
 * Shows a modal SWT form for one RaceItem: the parent race's number and name, a read-only
 * sequence, an editable name and a fee. Callers must call setRaceItem before open(). setValue
 * loads the item and looks up its race through the service factory. OK copies the sequence, name
 * and fee back into the same RaceItem; Cancel closes without writing. Listeners are attached while
 * the widgets are built, so the OK state follows the loaded name, and the fee field accepts only
 * typed digits.
 */
package com.alrilix.pigeon.dialog;

import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RaceItem;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class RaceItemDialog extends Dialog {

	protected int result;
	protected Shell shell;
	private Text fee;
	private Text itemSeq;
	private Text itemName;
	private RaceItem raceItem;
	private CLabel raceNumber;
	private CLabel raceName;
	/**
	 * Kept in a field so setValue can detach and reattach this same listener around the formatted
	 * fee text.
	 */
	private NumberFormatListener numberFormatListener = new NumberFormatListener();

	/**
	 * Create the dialog
	 */
	public RaceItemDialog(Shell parent, int style) {
		super(parent, style);
		setText(Messages.getString("new_race_item"));//$NON-NLS-1$
	}

	/**
	 * Open the dialog
	 * 
	 * @return the result
	 */
	public int open() {
		// setRaceItem must have been called first, because setValue reads the item and its race
		// ID.
		createContents();
		setValue();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return result;
	}

	/**
	 * Create contents of the dialog
	 */
	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		shell.setSize(450, 400);
		shell.setText(getText());
		shell.setLayout(new GridLayout(1, false));
		Util.centerShell(getParent().getDisplay(), shell);

		Composite composite = new Composite(shell, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		composite.setLayout(new GridLayout(2, false));
		{
			final CLabel label_1 = new CLabel(composite, SWT.NONE);
			label_1.setText(Messages.getString("RaceItemDialog.label.race_no"));//$NON-NLS-1$
		}
		{
			raceNumber = new CLabel(composite, SWT.NONE);
			raceNumber.setText("");
		}
		{
			CLabel lblNewLabel_1 = new CLabel(composite, SWT.NONE);
			lblNewLabel_1.setText(Messages.getString("RaceItemDialog.label.race_name"));//$NON-NLS-1$
		}
		{
			raceName = new CLabel(composite, SWT.NONE);
			raceName.setText("");
		}
		{
			final CLabel label_2 = new CLabel(composite, SWT.NONE);
			label_2.setText(Messages.getString("RaceItemDialog.label.race_item_seq"));//$NON-NLS-1$
		}
		{
			itemSeq = new Text(composite, SWT.BORDER);
			// Filled from the item's int sequence and read back with parseInt, so the value makes
			// the round trip without change.
			itemSeq.setEditable(false);
			itemSeq.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		}
		{
			final CLabel label_3 = new CLabel(composite, SWT.NONE);
			label_3.setText(Messages.getString("RaceItemDialog.label.race_item_name"));//$NON-NLS-1$
		}
		{
			itemName = new Text(composite, SWT.BORDER);
			itemName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		}
		{
			Label label_7 = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
			label_7.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		}
		{
			final CLabel label_8 = new CLabel(composite, SWT.NONE);
			label_8.setText(Messages.getString("RaceItemDialog.label.race_item_fee"));//$NON-NLS-1$
		}
		{
			fee = new Text(composite, SWT.BORDER);
			fee.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			fee.addModifyListener(new ModifyListener() {

				@Override
				public void modifyText(ModifyEvent e) {
					// An emptied fee field is reset to "0". That reset fires this listener once
					// more with non-empty text, which stops the repeat.
					if (((Text) e.getSource()).getText().length() == 0) {
						((Text) e.getSource()).setText("0"); //$NON-NLS-1$
					}
				}
			});
		}

		final Composite buttonBar = new Composite(shell, SWT.NONE);
		buttonBar.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		buttonBar.setLayout(new RowLayout(SWT.HORIZONTAL));

		final Button okBtn = new Button(buttonBar, SWT.NONE);
		okBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				getValue();
				result = SWT.OK;
				shell.dispose();
			}
		});
		okBtn.setLayoutData(new RowData(100, SWT.DEFAULT));
		okBtn.setText(Messages.getString("button_face_OK"));//$NON-NLS-1$

		final Button cancelBtn = new Button(buttonBar, SWT.NONE);
		cancelBtn.setLayoutData(new RowData(100, SWT.DEFAULT));
		cancelBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				// Closing here leaves result at its initial 0 and the item unchanged.
				shell.dispose();
			}
		});
		cancelBtn.setText(Messages.getString("button_face_CANCEL"));//$NON-NLS-1$
		itemName.forceFocus();
		// Puts the caret at the start of the name field.
		itemName.setSelection(0);
		itemName.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				// OK is enabled exactly when the name is non-empty; this listener also runs when
				// setValue loads the name.
				String tmp = itemName.getText();
				if (tmp == null || tmp.length() == 0) {
					okBtn.setEnabled(false);
				} else {
					okBtn.setEnabled(true);
				}
			}
		});
		Control[] children = composite.getChildren();
		for (int i = 0; i < children.length; i++) {
			children[i].setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		}

	}

	public void setRaceItem(RaceItem item) {
		raceItem = item;
	}

	private void getValue() {
		// Also sets the item's sequence from the read-only field.
		raceItem.setSequence(Integer.parseInt(itemSeq.getText()));
		raceItem.setName(this.itemName.getText());
		// the fee is shown with grouping separators, which parseDouble does not accept
		raceItem.setFee(Double.parseDouble((this.fee.getText() == null) ? "0" : this.fee.getText().replace(",", "")));//$NON-NLS-1$
	}

	private void setValue() {
		// The formatted fee contains ',' and '.', which the digit-only listener would reject, so
		// it is detached while the text is set. For example, 1234.5 is shown as "1,234.50" with US
		// symbols.
		fee.removeVerifyListener(numberFormatListener);
		fee.setText(new DecimalFormat("###,##0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(raceItem.getFee()));//$NON-NLS-1$
		fee.addVerifyListener(numberFormatListener);
		this.itemSeq.setText((new Integer(raceItem.getSequence())).toString());
		this.itemName.setText((raceItem.getName() == null) ? "" : raceItem.getName());
		// The race is fetched by the item's race ID only to show its number and name; the code
		// expects a non-null result.
		Race race = ServiceFactory.getService().getRace(this.raceItem.getRaceId());
		this.raceNumber.setText((race.getNumber() == null) ? "" : race.getNumber());
		this.raceName.setText((race.getName() == null) ? "" : race.getName());
	}

	class NumberFormatListener implements VerifyListener {
		@Override
		public void verifyText(VerifyEvent e) {
			// "[0-9]\\d*" matches one or more digits, so typing or pasting anything else into the
			// fee is rejected; empty input, meaning a deletion, passes.
			Pattern pattern = Pattern.compile("[0-9]\\d*");
			Matcher matcher = pattern.matcher(e.text);
			if (matcher.matches()) {
				e.doit = true;
			} else {
				if (e.text.length() > 0)
					e.doit = false;
				else {
					e.doit = true;
				}
			}
		}
	}
}
