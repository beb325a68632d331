/*
 * A dialog that finds the first row of an externally owned results table whose formatted ring
 * number, or whose member number or name, contains the typed text. It then scrolls to that row and
 * selects it. setGameResultTable must be called before the search button is pressed, and the data
 * of every row must be a Score. open builds the shell, centres it, and runs a nested event loop
 * until the shell is disposed.
 */
package com.alrilix.pigeon.control;

import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.entity.Score;
import com.alrilix.pigeon.util.Util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class SearchGameResultBox extends Dialog {

	protected Object result;
	protected Shell shell;
	private Table table;
	private Text text;
	private Button searchBtn;
	private Label prompt;
	private Button memberRadioButton;
	private Button pigeonRadioButton;
	
	/**
	 * Create the dialog.
	 */
	public SearchGameResultBox(Shell parent, int style) {
		super(parent, style);
		setText(Messages.getString("SearchRacingPigeonBox.title"));
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open() {
		createContents();
		
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		Util.centerShell(display, shell);
		// Keeps the caller blocked while dispatching events; returns only after the dialog shell
		// is disposed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		
		return result;
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		shell.setSize(450, 183);
		shell.setText(getText());
		// Three columns; the empty labels below only fill cells so that each row lines up. The
		// rows are: a top spacer row, the find row, the radio group row, the prompt row and a
		// bottom spacer row. The first and last rows grab extra height, which keeps the middle
		// rows centred vertically.
		shell.setLayout(new GridLayout(3, false));
		
		Label lblNewLabel_1 = new Label(shell, SWT.NONE);
		lblNewLabel_1.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, true, 1, 1));
		new Label(shell, SWT.NONE);
		new Label(shell, SWT.NONE);
		
		Label lblNewLabel = new Label(shell, SWT.NONE);
		lblNewLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNewLabel.setText(Messages.getString("SearchRacingPigeonBox.find"));
		
		text = new Text(shell, SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		
		searchBtn = new Button(shell, SWT.NONE);
		GridData gd_btnNewButton = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_btnNewButton.widthHint = 100;
		searchBtn.setLayoutData(gd_btnNewButton);
		searchBtn.setText(Messages.getString("SearchRacingPigeonBox.find"));
		new Label(shell, SWT.NONE);
		
		Group group = new Group(shell, SWT.NONE);
		group.setLayout(new GridLayout(2, false));
		group.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		memberRadioButton = new Button(group, SWT.RADIO);
		memberRadioButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		memberRadioButton.setText(Messages.getString("SearchRacingPigeonBox.member"));
		// Member search is the default; the two radio buttons share one group, so selecting one
		// clears the other.
		memberRadioButton.setSelection(true);
		
		pigeonRadioButton = new Button(group, SWT.RADIO);
		pigeonRadioButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		pigeonRadioButton.setText(Messages.getString("SearchRacingPigeonBox.pigeon"));
		new Label(shell, SWT.NONE);
		new Label(shell, SWT.NONE);
		
		prompt = new Label(shell, SWT.NONE);
		prompt.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		new Label(shell, SWT.NONE);
		
		Label lblNewLabel_2 = new Label(shell, SWT.NONE);
		lblNewLabel_2.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));
		new Label(shell, SWT.NONE);
		new Label(shell, SWT.NONE);
		
		searchBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String ringNo = "";
				String memberNo = "";
				String memberName = "";
				
				boolean found = false;
				if (pigeonRadioButton.getSelection()) {
					// A row index is counted alongside the loop so that setTopIndex can scroll the
					// match to the top.
					int index = 0;
					for (TableItem item : table.getItems()) {
						Score result = (Score) item.getData();
						ringNo = Util.formatRingNo(result.getRingNumber());
						// A case-sensitive substring test on the formatted ring number; empty
						// search text matches the first row. The first match wins.
						if (ringNo.contains(text.getText())) {
							table.setTopIndex(index);
							table.setSelection(item);
							found = true;
							prompt.setText("");
							break;
						}
						
						if (found) {
							prompt.setText("");
							break;
						}
						index++;
					}
				} else if (memberRadioButton.getSelection()) {
					int index = 0;
					for (TableItem item : table.getItems()) {
						Score result = (Score) item.getData();
						memberNo = result.getMemberNumber();
						memberName = result.getMemberName();
						// A row matches on either its member number or its member name; the first
						// such row wins.
						if (memberNo.contains(text.getText()) || memberName.contains(text.getText())) {
							table.setTopIndex(index);
							table.setSelection(item);
							found = true;
							prompt.setText("");
							break;
						}
						index++;
					}
				}

				// Reached with found still false when the table is empty or no row contains the
				// text; a later successful search clears this message.
				if (!found) {
					prompt.setText(Messages.getString("SearchRacingPigeonBox.not_found"));
				}
			}
		});
		
		// getChildren returns only direct children, so the radio buttons inside the group need the
		// second loop to get the font.
		Control[] children = shell.getChildren();
		for (int i = 0; i < children.length; i++) {
			children[i].setFont(SWTResourceManager.getFont("微软雅黑", 10, 0));
		}
		
		children = group.getChildren();
		for (int i = 0; i < children.length; i++) {
			children[i].setFont(SWTResourceManager.getFont("微软雅黑", 10, 0));
		}
		
	}
	
	/**
	 * Stores the table by reference; each search reads its current rows.
	 */
	public void setGameResultTable(Table t) {
		this.table = t;
	}

}
