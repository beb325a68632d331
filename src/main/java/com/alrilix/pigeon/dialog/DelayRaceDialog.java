/*
 * Modal SWT dialog that lets the user move a race's start and end times. setRace must be called
 * before open, because open fills the pickers from the race's start and end calendars and shows
 * its current race time string. While the shell is open, any change to the date and time pickers
 * re-runs validateTime, which disables OK unless the new period is long enough. OK writes the
 * picked values back into the same Race object and returns SWT.OK; Cancel returns SWT.CANCEL.
 */
package com.alrilix.pigeon.dialog;

import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.util.Util;

import java.util.Calendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

public class DelayRaceDialog extends Dialog {

	/**
	 * SWT.OK or SWT.CANCEL, set by the button handlers; if the shell is closed any other way it
	 * keeps its default of 0.
	 */
	protected int result;
	protected Shell shell;
	/**
	 * Race being edited; getValue changes it in place, so the caller sees the new times on the
	 * object it passed to setRace.
	 */
	private Race race;
	private CLabel lbOldPeriod;
	private DateTime startDate;
	private DateTime startTime;
	private DateTime endDate;
	private DateTime endTime;
	private Button okBtn;
	private CLabel prompt;

	public DelayRaceDialog(Shell parent, int style) {
		super(parent, style);
		setText(Messages.getString("DelayRaceDialog.label.change_race_time"));
	}

	/**
	 * Builds the widgets, loads the race into them, then runs a local event loop until a button
	 * handler disposes the shell, so the call blocks until the dialog closes.
	 */
	public int open() {
		createContents();
		// setValue reads race, so setRace must have been called before open.
		setValue();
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

	/**
	 * Four-column grid where each picker row is a label, a date picker and a time picker, with a
	 * right-aligned OK/Cancel bar in a second composite below.
	 */
	private void createContents() {

		shell = new Shell(getParent(), getStyle());

		shell.setSize(530, 300);
		shell.setText(getText());
		shell.setLayout(new GridLayout(1, false));
		Util.centerShell(getParent().getDisplay(), shell);

		Composite composite = new Composite(shell, SWT.NONE);
		composite.setLayout(new GridLayout(4, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		CLabel label = new CLabel(composite, SWT.NONE);
		label.setText(Messages.getString("DelayRaceDialog.label.old_race_time"));

		lbOldPeriod = new CLabel(composite, SWT.NONE);
		lbOldPeriod.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		lbOldPeriod.setText("-");


		CLabel label_1 = new CLabel(composite, SWT.NONE);
		label_1.setText(Messages.getString("DelayRaceDialog.label.new_race_time"));

		Label label_4 = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
		label_4.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		// Empty placeholder that fills one grid cell so the following label and pickers fall into
		// the intended columns.
		new Label(composite, SWT.NONE);


		CLabel label_2 = new CLabel(composite, SWT.NONE);
		label_2.setText(Messages.getString("DelayRaceDialog.label.start_time")); //$NON-NLS-1$

		startDate = new DateTime(composite, SWT.BORDER | SWT.LONG);
		startDate.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				validateTime();
			}
		});
		

		startTime = new DateTime(composite, SWT.BORDER | SWT.TIME | SWT.SHORT);
		startTime.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				validateTime();
			}
		});
		

		new Label(composite, SWT.NONE);

		CLabel label_3 = new CLabel(composite, SWT.NONE);
		label_3.setText(Messages.getString("DelayRaceDialog.label.end_time"));

		endDate = new DateTime(composite, SWT.BORDER | SWT.LONG);
		endDate.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				validateTime();
			}
		});

		endTime = new DateTime(composite, SWT.BORDER | SWT.TIME | SWT.SHORT);
		new Label(composite, SWT.NONE);

		// Shows the icon and message from validateTime; left empty while the period is valid.
		prompt = new CLabel(composite, SWT.NONE);
		prompt.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		endTime.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				validateTime();
			}
		});
		
		
		
		Composite buttonBar = new Composite(shell, SWT.NONE);
		buttonBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		buttonBar.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		buttonBar.setLayout(new RowLayout(SWT.HORIZONTAL));

		okBtn = new Button(buttonBar, SWT.NONE);
		okBtn.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Copies the picker values into race before disposing, since the widgets can no
				// longer be read once the shell is gone.
				getValue();
				result = SWT.OK;
				shell.dispose();
			}

		});
		okBtn.setLayoutData(new RowData(100, SWT.DEFAULT));
		okBtn.setText(Messages.getString("button_face_OK")); //$NON-NLS-1$

		Button cancelBtn = new Button(buttonBar, SWT.NONE);
		cancelBtn.setLayoutData(new RowData(100, SWT.DEFAULT));
		cancelBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				result = SWT.CANCEL;
				shell.dispose();
			}
		});

		cancelBtn.setText(Messages.getString("button_face_CANCEL")); //$NON-NLS-1$

		// Only the grid's children get this font; the button bar keeps its default font.
		Control[] children = composite.getChildren();
		for (int i = 0; i < children.length; i++) {
			children[i].setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		}
	}
	
	
	/**
	 * Builds millisecond timestamps for the picked start and end and enables OK only when end is
	 * at least two days after start. Example: 2 * 24 * 3600 * 1000 = 172,800,000 ms; a start of
	 * 10:00 on day 1 and an end of 10:00 on day 3 differ by exactly that and enable OK, while
	 * 09:59 on day 3 is 60,000 ms short and disables it.
	 */
	protected void validateTime() {
		
		// One Calendar is reused for both instants; each six-argument set overwrites the date and
		// time fields, and MILLISECOND is zeroed so the current time's milliseconds do not enter
		// the difference.
		Calendar cal = Calendar.getInstance();
		
		int year = startDate.getYear();
		// SWT DateTime months are zero-based like Calendar.MONTH, so the value passes straight
		// through.
		int month = startDate.getMonth();
		int day = startDate.getDay();
		int hour = startTime.getHours();
		int minute = startTime.getMinutes();
		int second = startTime.getSeconds();
		
		cal.set(year, month, day, hour, minute, second);
		cal.set(Calendar.MILLISECOND, 0);
		long start = cal.getTimeInMillis();
		
		year = endDate.getYear();
		month = endDate.getMonth();
		day = endDate.getDay();
		hour = endTime.getHours();
		minute = endTime.getMinutes();
		second = endTime.getSeconds();
		
		cal.set(year, month, day, hour, minute, second);
		cal.set(Calendar.MILLISECOND, 0);
		long end = cal.getTimeInMillis();
		
		// An end before the start gives a negative difference and also takes the else branch.
		if(end - start >= (24 * 3600 * 1000L * 2L)){
			okBtn.setEnabled(true);
			prompt.setImage(null);
			prompt.setText("");
		}else{
			okBtn.setEnabled(false);
			prompt.setImage(SWTResourceManager.getImage(DelayRaceDialog.class, "/com/alrilix/pigeon/icons/question.png"));
			prompt.setText(Messages.getString("DelayRaceDialog.error_message.race_period_less_than_72hours"));
		}
	}


	/**
	 * Copies the race's current period text and its start and end calendars into the widgets; runs
	 * once from open, before the shell is shown.
	 */
	private void setValue() {
		
		lbOldPeriod.setText(race.getRaceTime());
		
		Calendar start = race.getStart();
		
		startDate.setDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
		startTime.setTime(start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE), start.get(Calendar.SECOND));
	
		Calendar end = race.getEnd();
		endDate.setDate(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH));
		endTime.setTime(end.get(Calendar.HOUR_OF_DAY), end.get(Calendar.MINUTE), end.get(Calendar.SECOND));
		
	}

	
	/**
	 * Builds new Calendar instances from the pickers and passes them to setStart and setEnd.
	 */
	protected void getValue() {
		Calendar start = Calendar.getInstance();
		start.set(startDate.getYear(), startDate.getMonth(), startDate.getDay(), 
				startTime.getHours(), startTime.getMinutes(), startTime.getSeconds());
		race.setStart(start);
		
		Calendar end = Calendar.getInstance();
		end.set(endDate.getYear(), endDate.getMonth(), endDate.getDay(), 
				endTime.getHours(), endTime.getMinutes(), endTime.getSeconds());
		race.setEnd(end);
	}

	/**
	 * Must be called before open.
	 */
	public void setRace(Race race) {
		this.race = race;
		
	}
}
