/*
 * Lets the user replace the ring number of one race entry, shown read-only beside an editable
 * copy. setRaceEntry must supply the entry before open, because createContents calls initControls,
 * which reads it at once. As the user types, a verify listener upper-cases and filters the input.
 * A modify listener then looks the number up through the service, shows a conflict warning, and
 * enables OK only for an unused, non-empty number. OK writes the number to the race entry and to
 * its pigeon record, then disposes the shell so open returns SWT.OK.
 */
package com.alrilix.pigeon.dialog;

import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.entity.Pigeon;
import com.alrilix.pigeon.entity.RacingPigeon;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;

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
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class ChangeRingNumberDialog extends Dialog {

	/**
	 * Holds SWT.OK or SWT.CANCEL from the buttons; closing the window any other way leaves it at
	 * the int default 0.
	 */
	protected int result;
	protected Shell shell;
	private Text oldRingNumber;
	private Text newRingNumber;
	private RacingPigeon entry;
	private CLabel warning;
	private Button okButton;
	
	public ChangeRingNumberDialog(Shell parent, int style) {
		super(parent, style);
	}

	public int open() {
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	private void createContents() {

		shell = new Shell(getParent(), getStyle());
		shell.setSize(480, 320);
		shell.setText(getText());

		Util.centerShell(getParent().getDisplay(), shell);
		GridLayout gridLayout = new GridLayout(1, false);
		shell.setLayout(gridLayout);

		Composite container = new Composite(shell, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		container.setLayout(new GridLayout(2, false));
		
		CLabel lbOldRingNumber = new CLabel(container, SWT.NONE);
		lbOldRingNumber.setText(Messages.getString("ChangeRingNumberDialog.label.old_number"));
		lbOldRingNumber.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false, false, 1, 1));
		
		oldRingNumber = new Text(container, SWT.BORDER | SWT.READ_ONLY);
		oldRingNumber.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		CLabel lbNewRingNumber = new CLabel(container, SWT.NONE);
		lbNewRingNumber.setText(Messages.getString("ChangeRingNumberDialog.label.new_number"));
		lbNewRingNumber.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false, false, 1, 1));
		
		newRingNumber = new Text(container, SWT.BORDER);
		newRingNumber.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

		// Hidden until the modify listener finds another pigeon with the typed number; it spans
		// both columns under the fields.
		warning = new CLabel(container, SWT.NONE);
		warning.setImage(SWTResourceManager.getImage(this.getClass(), "/com/alrilix/pigeon/icons/warning.png"));
		warning.setVisible(false);
		warning.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));

		Composite buttonBar = new Composite(shell, SWT.NONE);

		buttonBar.setLayout(new GridLayout(3, false));
		buttonBar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

		// Grabs the spare width in the first column, which pushes the OK and Cancel buttons to the
		// right.
		Label buttonBarSpacer = new Label(buttonBar, SWT.NONE);
		buttonBarSpacer.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));

		okButton = new Button(buttonBar, SWT.NONE);
		GridData gd_nextPageButton = new GridData(SWT.TRAIL, SWT.CENTER, false, false, 1, 1);
		gd_nextPageButton.widthHint = 80;
		okButton.setLayoutData(gd_nextPageButton);
		okButton.setAlignment(SWT.CENTER);
		okButton.setText(Messages.getString("button_face_OK"));
		okButton.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		okButton.setEnabled(true);
		okButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The entry is changed in memory before the save; if the update throws, the entry
				// gets its previous number back unless it was saved, and the dialog stays open.
				final String previousRingNo = entry.getRingNumber();
				entry.setRingNumber(newRingNumber.getText().trim());
				boolean entrySaved = false;
				try {
					// The pigeon record is found by the entry's pigeon id; a null result means
					// only the race entry is updated.
					Pigeon pigeon = ServiceFactory.getService().getPigeon(entry.getPigeonId());
					ServiceFactory.getService().saveRacingPigeon(entry);
					// From here on the entry's new number is persisted, so a failure in savePigeon
					// leaves the entry changed while the pigeon record keeps its old number.
					entrySaved = true;
					if(pigeon != null) {
						pigeon.setRingNumber(newRingNumber.getText().trim());
						ServiceFactory.getService().savePigeon(pigeon);
					}
					result = SWT.OK;
					shell.dispose();
				} catch (DataAccessException e1) {
					e1.printStackTrace();
					if (!entrySaved)
						entry.setRingNumber(previousRingNo);
					Util.showErrorBox(Messages.getString("error_message_failed_to_save_object"), e1);
				}
			};
		});

		// 取消
		Button cancelButton = new Button(buttonBar, SWT.NONE);
		GridData gd_cancelButton = new GridData(SWT.TRAIL, SWT.CENTER, false, false, 1, 1);
		gd_cancelButton.widthHint = 80;
		cancelButton.setLayoutData(gd_cancelButton);

		cancelButton.setAlignment(SWT.CENTER);
		cancelButton.setText(Messages.getString("button_face_CANCEL"));
		cancelButton.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		cancelButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				result = SWT.CANCEL;
				shell.dispose();
			}
		});
		
		// Must run after the widgets above exist, since it fills and wires oldRingNumber,
		// newRingNumber, warning and okButton.
		initControls();
		
		Control[] children = container.getChildren();
		for(Control child : children){
			child.setFont(SWTResourceManager.getFont("Microsoft YaHei", 10, SWT.NORMAL));
		}
		
		shell.layout();
	}
	
	/**
	 * Fills both fields with the current number and selects the new one so typing replaces it.
	 * Both listeners are added after the setText calls, so the prefilled number is neither
	 * filtered nor checked, and OK starts enabled.
	 */
	private void initControls() {
		final String oldRingNo = entry.getRingNumber();
		oldRingNumber.setText(entry.getRingNumber());
		newRingNumber.setText(entry.getRingNumber());
		newRingNumber.forceFocus();
		newRingNumber.selectAll();
		
		newRingNumber.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				try {
					Pigeon pigeon = ServiceFactory.getService().getPigeonByRingNumber(((Text)e.widget).getText().trim());
					// Example with old number A123: if no pigeon has A124, typing A124 hides the
					// warning and enables OK. Typing a number another pigeon holds shows the
					// warning and disables OK. If the lookup for A123 returns a pigeon whose
					// number equals it ignoring case, no warning appears but OK stays disabled.
					warning.setVisible(pigeon != null && !pigeon.getRingNumber().equalsIgnoreCase(oldRingNo));
					warning.setText(pigeon == null ? "":(pigeon.getRingNumber().equalsIgnoreCase(oldRingNo)) ? "" : Messages.getString("ChangeRingNumberDialog.message.ring_number_conflict"));
					okButton.setEnabled(pigeon == null && ((Text)e.widget).getText().trim().length() > 0);
				} catch (DataAccessException e1) {
					// A lookup failure is only printed, which leaves the warning and the OK button
					// as they were.
					e1.printStackTrace();
				}
			} 
		});
		
		newRingNumber.addVerifyListener(new VerifyListener() {
			public void verifyText(VerifyEvent e) {
				// matches() needs the whole inserted text to be one character of this class, so
				// pasting several characters at once is rejected.
				Pattern p = Pattern.compile("[0-9|a-zA-Z\\d*]");
				// Changing e.text changes the text that is actually inserted, so typed letters go
				// in upper case.
				e.text = e.text.toUpperCase();
				Matcher m = p.matcher(e.text);
				// Empty text, as sent for deletions, is let through.
				e.doit = m.matches() || e.text.length() <= 0;
			}
		});
		
	}
	
	public void close() {
		shell.dispose();
	}

	/**
	 * Must be called before open; this object is the one the OK button changes and saves.
	 */
	public void setRaceEntry(RacingPigeon entry) {
		this.entry = entry;
	}
	
}
