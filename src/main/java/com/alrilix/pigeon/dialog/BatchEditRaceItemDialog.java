package com.alrilix.pigeon.dialog;

import com.alrilix.pigeon.ApplicationHelper;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RaceItem;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.RaceItemComparator;

import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Lets the user tick the race items that a whole list of scores gets at once. setRace must be
 * called before open; after SWT.OK, getRaceItems holds the '0'/'1' string with the character for
 * sequence n at index n-1, as long as the highest active sequence.
 */
public class BatchEditRaceItemDialog extends Dialog {

	protected int result;
	protected Shell shell;
	private Race race;
	private Table raceItemTable;
	private String raceItems;

	public BatchEditRaceItemDialog(Shell parent, int style) {
		super(parent, style);
		setText(Messages.getString("BatchEditRaceItemDialog.title"));
	}

	/**
	 * Returns SWT.OK when the OK button closed the dialog, SWT.CANCEL for the cancel button and 0
	 * when the shell was closed another way.
	 */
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
		shell.setSize(270, 380);
		shell.setText(getText());
		shell.setLayout(new GridLayout(1, false));
		ApplicationHelper.centerShell(shell.getDisplay(), shell);

		raceItemTable = new Table(shell, SWT.BORDER | SWT.FULL_SELECTION | SWT.CHECK | SWT.HIDE_SELECTION);
		raceItemTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		TableColumn seq = new TableColumn(raceItemTable, SWT.NONE);
		seq.setWidth(50);

		TableColumn name = new TableColumn(raceItemTable, SWT.NONE);
		name.setWidth(180);

		// the race item with sequence 1 always stays checked
		raceItemTable.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (e.detail == SWT.CHECK) {
					TableItem item = (TableItem) e.item;
					if (((RaceItem) item.getData()).getSequence() == 1) {
						item.setChecked(true);
					}
				}
			}
		});

		Composite buttonBar = new Composite(shell, SWT.NONE);
		buttonBar.setLayout(new GridLayout(2, true));
		buttonBar.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));

		final Button okBtn = new Button(buttonBar, SWT.NONE);
		GridData gd_okBtn = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		gd_okBtn.widthHint = 100;
		okBtn.setLayoutData(gd_okBtn);
		okBtn.setText(Messages.getString("button_face_OK"));
		okBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				TableItem[] items = raceItemTable.getItems();
				int maxSeq = 0;
				for (TableItem item : items) {
					maxSeq = Math.max(maxSeq, ((RaceItem) item.getData()).getSequence());
				}
				char[] chars = new char[maxSeq];
				for (int i = 0; i < chars.length; i++) {
					chars[i] = '0';
				}
				for (TableItem item : items) {
					if (item.getChecked()) {
						chars[((RaceItem) item.getData()).getSequence() - 1] = '1';
					}
				}
				raceItems = new String(chars);
				result = SWT.OK;
				shell.dispose();
			}
		});

		Button cancelBtn = new Button(buttonBar, SWT.NONE);
		GridData gd_cancelBtn = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		gd_cancelBtn.widthHint = 100;
		cancelBtn.setLayoutData(gd_cancelBtn);
		cancelBtn.setText(Messages.getString("button_face_CANCEL"));
		cancelBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				result = SWT.CANCEL;
				shell.dispose();
			}
		});

		bindValues();
		// with no race items there is nothing to apply, so an empty string never reaches the scores
		okBtn.setEnabled(raceItemTable.getItemCount() > 0);
	}

	/**
	 * One row per active race item in sequence order; only the first row starts checked.
	 */
	private void bindValues() {
		try {
			List<RaceItem> items = ServiceFactory.getService().getRaceItems(race.getId());
			Collections.sort(items, new RaceItemComparator());
			for (RaceItem rItem : items) {
				if (!rItem.getActive()) {
					continue;
				}
				TableItem item = new TableItem(raceItemTable, SWT.NONE);
				item.setText(new String[] { rItem.getSequence() + "", rItem.getName() });
				item.setData(rItem);
				item.setChecked(raceItemTable.getItemCount() == 1);
			}
		} catch (DataAccessException e) {
			MessageBox m = new MessageBox(getParent(), SWT.ICON_ERROR | SWT.OK);
			m.setMessage(Messages.getString("EditRaceItemDialog.error_message_load_race_item_failure"));
			m.open();
			e.printStackTrace();
		}
	}

	public void setRace(Race race) {
		this.race = race;
	}

	public String getRaceItems() {
		return raceItems;
	}
}
