/*
 * A modal SWT dialog asks the user to choose between two conflicting racing pigeon records: a
 * local one and a foreign one. The two records appear side by side, each with a check box. The
 * caller must pass both records through setConflictRacingPigeon before calling open, because
 * createContents reads them while building the two panes. open then blocks in the event loop until
 * a button disposes the shell. It returns the chosen record, or null when the user defers.
 */
package com.alrilix.pigeon.dialog;

import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.entity.RacingPigeon;
import com.alrilix.pigeon.util.Util;

import java.text.SimpleDateFormat;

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
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

public class SolveRacingPigeonDialog extends Dialog {

	/**
	 * Stays null unless OK is pressed. The Later button also sets it to null explicitly, so null
	 * means the conflict was left unresolved.
	 */
	protected RacingPigeon result; 
	protected Shell shell;
	/**
	 * Shown in the local group and returned when the local box is ticked; conflict plays the same
	 * role for the foreign group.
	 */
	private RacingPigeon origin;
	private RacingPigeon conflict;
	private Button optionLocal;
	private Button optionForeign;
	private Button okBtn;
	private Group local;

	/**
	 * Create the dialog.
	 * @param parent
	 * @param style
	 */
	public SolveRacingPigeonDialog(Shell parent, int style) {
		super(parent, style);
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public RacingPigeon open() {
		// The shell only exists after createContents, so the calls below depend on it running
		// first.
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// Blocks the caller until OK or Later disposes the shell. Closing the window from its
		// title bar also ends the loop, and result then keeps whatever it held.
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
		shell.setSize(800, 400);
		shell.setText(getText());
		shell.setLayout(new GridLayout(1, false));
		Util.centerShell(getParent().getDisplay(), shell);
		
		Composite composite = new Composite(shell, SWT.NONE);
		// Two columns place the local and foreign groups side by side; the prompt label spans both
		// columns.
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		CLabel lblNewLabel_2 = new CLabel(composite, SWT.NONE);
		lblNewLabel_2.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		lblNewLabel_2.setText(Messages.getString("SolveRacingPigeonDialog.prompt.text"));
		
		local = new Group(composite, SWT.NONE);
		local.setText(Messages.getString("conflictSolve_dial_text_local"));
		// Each group is a two-column grid: a caption label, then its value label, with the check
		// box spanning a full row.
		local.setLayout(new GridLayout(2, false));
		local.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		this.createRacingPigeonPane(local, origin);
		
		optionLocal = new Button(local, SWT.CHECK);
		optionLocal.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		optionLocal.setText(Messages.getString("SolveRacingPigeonDialog.btnCheckButton.text"));
		
		Group foreign = new Group(composite, SWT.NONE);
		foreign.setText(Messages.getString("conflictSolve_dial_text_foreign"));
		foreign.setLayout(new GridLayout(2, false));
		foreign.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		this.createRacingPigeonPane(foreign, conflict);
		
		optionForeign = new Button(foreign, SWT.CHECK);
		optionForeign.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		optionForeign.setText(Messages.getString("SolveRacingPigeonDialog.btnCheckButton.text"));
		
		// Runs after the panes and check boxes are built, because getChildren only returns
		// controls that already exist. Only direct children of each group get the font.
		Control[] children = local.getChildren();
		for (int i = 0; i < children.length; i++) {
			children[i].setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		}
		
		children = foreign.getChildren();
		for (int i = 0; i < children.length; i++) {
			children[i].setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		}
		
		// The two check boxes exclude each other
		optionLocal.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Button source = (Button) e.getSource();
				boolean seleciton = source.getSelection();
				if (!seleciton) {
					source.setSelection(false);
				} else {
					source.setSelection(true);
					if (optionForeign.getSelection()) {
						optionForeign.setSelection(false);
					}
				}
				
				// Re-evaluated after every change, so OK tracks the current pair of selections.
				updateOKButtonStatus();
			}
			
		});

		optionForeign.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Button source = (Button) e.getSource();
				boolean seleciton = source.getSelection();
				if (!seleciton) {
					source.setSelection(false);
				} else {
					source.setSelection(true);
					if (optionLocal.getSelection()) {
						optionLocal.setSelection(false);
					}
				}
				
				updateOKButtonStatus();
			}
			
		});
		
		Composite buttonBar = new Composite(shell, SWT.NONE);
		buttonBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		buttonBar.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		buttonBar.setLayout(new RowLayout(SWT.HORIZONTAL));
		
		okBtn = new Button(buttonBar, SWT.NONE);
		okBtn.addSelectionListener(new SelectionAdapter() {
		});
		okBtn.setLayoutData(new RowData(100, SWT.DEFAULT));
		okBtn.setText(Messages.getString("button_face_OK"));
		// Starts disabled because both boxes start unticked; only updateOKButtonStatus enables it.
		okBtn.setEnabled(false);
		
		Button laterHandle = new Button(buttonBar, SWT.NONE);
		laterHandle.setLayoutData(new RowData(100, SWT.DEFAULT));
		laterHandle.setText(Messages.getString("SolveRacingPigeonDialog.later.text"));
		
		okBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The listeners keep at most one box ticked, and OK is only enabled with one
				// ticked, so exactly one branch assigns result here.
				if (optionLocal.getSelection()) {
					result = origin;
				} else if (optionForeign.getSelection()) {
					result = conflict;
				}
				
				shell.dispose();
			}
			
		});
		
		laterHandle.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Deferring returns null, the same value open yields when nothing was chosen.
				result = null;
				shell.dispose();
			}
			
		});
		
	}
	
	/**
	 * Enabled exactly when at least one box is ticked. Example: local ticked and foreign clear
	 * gives enabled; both clear gives disabled.
	 */
	private void updateOKButtonStatus() {
		if (!optionLocal.getSelection() && !optionForeign.getSelection()) {
			okBtn.setEnabled(false);
		} else {
			okBtn.setEnabled(true);
		}
	}
	/**
	 * Adds five caption/value rows to the group's two-column grid. A null string field is shown as
	 * an empty label rather than failing.
	 */
	private void createRacingPigeonPane(Group parent, RacingPigeon pigeon) {
		// Only checked when assertions are enabled. Otherwise a null pigeon fails at the first
		// getter call with a NullPointerException.
		assert pigeon != null;
		CLabel lbRingNo;
		CLabel lbCardId;
		CLabel lbMemberNo;
		CLabel lbMemberName;
		
		Label label = new Label(parent, SWT.NONE);
		label.setText(Messages.getString("SolveRacingPigeonDialog.label.text"));
		
		lbRingNo = new CLabel(parent, SWT.NONE);
		lbRingNo.setBackground(SWTResourceManager.getColor(15));
		lbRingNo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lbRingNo.setText(pigeon.getRingNumber() == null ? "" : pigeon.getRingNumber());
		
		Label label_1 = new Label(parent, SWT.NONE);
		label_1.setText(Messages.getString("SolveRacingPigeonDialog.label_1.text"));
		
		lbCardId = new CLabel(parent, SWT.NONE);
		lbCardId.setBackground(SWTResourceManager.getColor(15));
		lbCardId.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lbCardId.setText(pigeon.getRaceRingId() == null? "" : pigeon.getRaceRingId());
		
		Label label_2 = new Label(parent, SWT.NONE);
		label_2.setText(Messages.getString("SolveRacingPigeonDialog.label_2.text"));
		
		lbMemberNo = new CLabel(parent, SWT.NONE);
		lbMemberNo.setBackground(SWTResourceManager.getColor(15));
		lbMemberNo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lbMemberNo.setText(pigeon.getOwnerNumber() == null ? "" : pigeon.getOwnerNumber());
		
		Label lblNewLabel = new Label(parent, SWT.NONE);
		lblNewLabel.setText(Messages.getString("SolveRacingPigeonDialog.lblNewLabel.text"));
		
		lbMemberName = new CLabel(parent, SWT.NONE);
		lbMemberName.setBackground(SWTResourceManager.getColor(15));
		lbMemberName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lbMemberName.setText(pigeon.getOwnerName() == null ? "" : pigeon.getOwnerName());
		
		Label label_3 = new Label(parent, SWT.NONE);
		label_3.setText(Messages.getString("SolveRacingPigeonDialog.label_3.text"));
		
		CLabel lblNewLabel_3 = new CLabel(parent, SWT.NONE);
		lblNewLabel_3.setBackground(SWTResourceManager.getColor(15));
		lblNewLabel_3.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Like the fields above, a record without an assembly time shows it as empty.
		lblNewLabel_3.setText(pigeon.getAssemblyTime() == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(pigeon.getAssemblyTime().getTime()));
		
		Label lblNewLabel_1 = new Label(parent, SWT.NONE);
		// Grabs the group's extra vertical space, so the check box added after this pane sits at
		// the bottom.
		lblNewLabel_1.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));
		lblNewLabel_1.setText("");
		
		// Fills the second column of the spacer row, so the spanning check box starts on a fresh
		// row.
		new Label(parent, SWT.NONE);
	}

	/**
	 * Must be called before open. These same references, not copies made here, are what open
	 * returns as its result.
	 */
	public void setConflictRacingPigeon(RacingPigeon origin, RacingPigeon conflict) {
		this.origin = origin;
		this.conflict = conflict;
	}
}
