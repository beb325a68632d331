/*
 * Builds a sixteen-column results table inside a scrolled container, with headings from the
 * LiveRacePane message keys, and accepts plain text dropped onto it as a copy. Table selection is
 * wired straight to the application's TitleBoard, so choosing a row updates the header strip. The
 * add methods let the owning pane attach its own double-click, mouse-down, hover, key and drop
 * handlers. getTable exposes the widget for IDataSheet callers to fill.
 */
package com.alrilix.pigeon.control;

import com.alrilix.pigeon.Application;
import com.alrilix.pigeon.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.wb.swt.SWTResourceManager;

public class TeamScoreTable extends Composite implements IDataSheet{

	private Table table;
	private DropTarget dropTarget;
	
	public TeamScoreTable(Composite parent, int style) {
		super(parent, style);
		
		// The scrolled container is made a child of parent, not of this composite, and the table
		// is placed inside it; both expand flags make the table stretch to fill the visible area.
		ScrolledComposite sc = new ScrolledComposite(parent, SWT.BORDER| SWT.H_SCROLL| SWT.V_SCROLL);
		sc.setExpandHorizontal(true);
		sc.setExpandVertical(true);
		
		table = new Table(sc, SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		GridData gd_tree = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		table.setLayoutData(gd_tree);
		
		// Columns appear in the order they are created, not by the numbers in their variable
		// names, so item text index 0 is the sequence, 4 the speed and 15 the source; inserting a
		// column shifts every later index.
		TableColumn trclmnNewColumn = new TableColumn(table, SWT.RIGHT);
		trclmnNewColumn.setWidth(70);
		trclmnNewColumn.setText(Messages.getString("LiveRacePane.col.seq"));
		
		TableColumn trclmnNewColumn_8 = new TableColumn(table, SWT.NONE);
		trclmnNewColumn_8.setWidth(80);
		trclmnNewColumn_8.setText(Messages.getString("LiveRacePane.col.member_no"));
		
		TableColumn trclmnNewColumn_7 = new TableColumn(table, SWT.NONE);
		trclmnNewColumn_7.setWidth(100);
		trclmnNewColumn_7.setText(Messages.getString("LiveRacePane.col.member_name"));
		
		TableColumn trclmnNewColumn_1 = new TableColumn(table, SWT.NONE);
		trclmnNewColumn_1.setWidth(140);
		trclmnNewColumn_1.setText(Messages.getString("LiveRacePane.col.ring_no"));
		
		TableColumn trclmnNewColumn_0 = new TableColumn(table, SWT.NONE);
		trclmnNewColumn_0.setWidth(120);
		trclmnNewColumn_0.setText(Messages.getString("LiveRacePane.col.speed"));
		
		TableColumn trclmnNewColumn_6 = new TableColumn(table, SWT.NONE);
		trclmnNewColumn_6.setWidth(120);
		trclmnNewColumn_6.setText(Messages.getString("LiveRacePane.col.home_time"));

		TableColumn trclmnNewColumn_9 = new TableColumn(table, SWT.NONE);
		trclmnNewColumn_9.setWidth(100);
		trclmnNewColumn_9.setText(Messages.getString("LiveRacePane.col.distance"));
		
		TableColumn trclmnNewColumn_2 = new TableColumn(table, SWT.NONE);
		trclmnNewColumn_2.setWidth(50);
		trclmnNewColumn_2.setText(Messages.getString("LiveRacePane.col.gender"));
		
		TableColumn trclmnNewColumn_3 = new TableColumn(table, SWT.NONE);
		trclmnNewColumn_3.setWidth(50);
		trclmnNewColumn_3.setText(Messages.getString("LiveRacePane.col.color"));
		
		TableColumn trclmnNewColumn_4 = new TableColumn(table, SWT.NONE);
		trclmnNewColumn_4.setWidth(50);
		trclmnNewColumn_4.setText(Messages.getString("LiveRacePane.col.iris"));
		
		TableColumn trclmnNewColumn_5 = new TableColumn(table, SWT.NONE);
		trclmnNewColumn_5.setWidth(200);
		trclmnNewColumn_5.setText(Messages.getString("LiveRacePane.col.raceitem"));
		
		TableColumn trclmnNewColumn_11 = new TableColumn(table, SWT.NONE);
		trclmnNewColumn_11.setWidth(100);
		trclmnNewColumn_11.setText(Messages.getString("LiveRacePane.col.distance_delta"));
		
		TableColumn trclmnNewColumn_12 = new TableColumn(table, SWT.NONE);
		trclmnNewColumn_12.setWidth(120);
		trclmnNewColumn_12.setText(Messages.getString("LiveRacePane.col.upload_time")); //$NON-NLS-1$
		
		TableColumn trclmnNewColumn_15 = new TableColumn(table, SWT.NONE);
		trclmnNewColumn_15.setWidth(80);
		trclmnNewColumn_15.setText(Messages.getString("LiveRacePane.col.home_time_key")); //$NON-NLS-1$
		
		TableColumn trclmnNewColumn_14 = new TableColumn(table, SWT.NONE);
		trclmnNewColumn_14.setWidth(120);
		trclmnNewColumn_14.setText(Messages.getString("LiveRacePane.col.upload_phone")); //$NON-NLS-1$
		
		TableColumn trclmnNewColumn_13 = new TableColumn(table, SWT.NONE);
		trclmnNewColumn_13.setWidth(120);
		trclmnNewColumn_13.setText(Messages.getString("LiveRacePane.col.source")); //$NON-NLS-1$
		
		// Only DROP_COPY operations carrying plain text are accepted; listeners added through
		// addDropListener decide what the dropped text means.
		dropTarget = new DropTarget(table, DND.DROP_COPY);
		dropTarget.setTransfer(new Transfer[] { TextTransfer.getInstance() });
		
		table.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		
		// Each selection in this table calls TitleBoard.widgetSelected with the selected item,
		// whose data object decides the header's counter and dashboard drawing.
		table.addSelectionListener(Application.getTitleBoard());
		
		// The content is set last, so the scrolled container wraps the fully built table with all
		// its columns.
		sc.setContent(table);
		
	}
	
	public void addListener(LiveRacePane.ResultTableDoubleClickListener listener) {
		// Double-clicks and plain mouse presses reach the given listeners as raw SWT
		// MouseDoubleClick and MouseDown events.
		table.addListener(SWT.MouseDoubleClick, listener);
	}
	
	public void addListener(LiveRacePane.LiveRaceTableListener listener) {
		table.addListener(SWT.MouseDown, listener);
	}
	
	public void addMouseTrackListener(LiveRacePane.LiveRaceTableMouseTrackListener Listenter) {
		table.addMouseTrackListener(Listenter);
	}
	
	public void addKeyListener(CollectionPane.SearchKeyListener listenter) {
		table.addKeyListener(listenter);
	}
	
	public void addDropListener(LiveRacePane.PigeonClockRacingPigeonDropTargetListener listener) {
		dropTarget.addDropListener(listener);
	}
	
	public void addSelectionListener(TitleBoard listener) {
		table.addSelectionListener(listener);
	}
	
	@Override
	public Table getTable() {
		return table;
	}


}
