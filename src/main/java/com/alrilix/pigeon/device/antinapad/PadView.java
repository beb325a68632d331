/*
 * Builds the pad panel: a message bar 30 pixels high on top and a checkbox table below that fills
 * the rest, one row per homing record with ring number and homing time. addHomeRecItem adds or
 * replaces rows, and each row keeps its PigeonClockRacingPigeon as item data. The table is a text
 * drag source. A drag starts only when some row is checked, and the checked rows' record objects
 * go to DNDPool while the text payload is a fixed marker. The message bar shows status text,
 * highlights under the pointer and passes clicks to a listener the controller supplies.
 */
package com.alrilix.pigeon.device.antinapad;

import com.alrilix.pigeon.DNDPool;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.device.pigeonclock.PigeonClockRacingPigeon;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.wb.swt.SWTResourceManager;

public class PadView extends Composite {
	
	private PadMessageBar messageBar;
	private Table table;
	
	public PadView(Composite parent, int style) {
		super(parent, style);
		// Zero margins keep the bar and table flush with the panel edges.
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		setLayout(gridLayout);
		
		
		messageBar = new PadMessageBar(this, SWT.NONE);
		messageBar.setLayout(new GridLayout(1, false));
		GridData gd_progress = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_progress.heightHint = 30;
		messageBar.setLayoutData(gd_progress);
		
		table = new Table(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.CHECK);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		
		TableColumn column_0 = new TableColumn(table, SWT.NONE);
		column_0.setWidth(150);
		column_0.setText(Messages.getString("PadView.table_col_chip_ring_no"));
		
		TableColumn column_1 = new TableColumn(table, SWT.NONE);
		column_1.setWidth(180);
		column_1.setText(Messages.getString("PadView.table_col_home_time"));
		
		messageBar.setToolTipText(Messages.getString("PadView.title_tool_tip")); //$NON-NLS-1$
		// While the pointer is over the bar it shows the hand cursor and the highlight; on
		// leaving, the help cursor returns and the highlight is removed.
		messageBar.addMouseTrackListener(new MouseTrackAdapter() {
			public void mouseEnter(MouseEvent e) {
				messageBar.setCursor(SWTResourceManager.getCursor(SWT.CURSOR_HAND));
				messageBar.showHighlight();
			}
			@Override
			public void mouseExit(MouseEvent e) {
				messageBar.setCursor(SWTResourceManager.getCursor(SWT.CURSOR_HELP));
				messageBar.hideHighlight();
			}
		});
		
		// Only plain text is offered, as a copy or a move.
		Transfer[] types = new Transfer[] { TextTransfer.getInstance() };	
		int operations = DND.DROP_COPY | DND.DROP_MOVE;
		DragSource source = new DragSource(table, operations);
		source.setTransfer(types);
		source.addDragListener(new DragSourceListener() {
			
			ArrayList<TableItem> selection = new ArrayList<TableItem>();
			
			// Checks checkbox state, not row selection; with nothing checked, doit = false cancels
			// the drag before any data is asked for.
			public void dragStart(DragSourceEvent event) {				
				TableItem[] items = table.getItems();				
				boolean hasSelection = false;
				for(TableItem item : items){
					if(item.getChecked()){
						hasSelection = true;
						break;
					}
				}	
				if(hasSelection == false){
					event.doit = false;
				}			
			}
			
			// Drop targets get only the fixed marker text. The real objects, the data of the
			// checked rows in table order, are placed in DNDPool as a side effect.
			public void dragSetData(DragSourceEvent event) {
				if (TextTransfer.getInstance().isSupportedType(event.dataType)) {
					event.data = "antina.pad.racing.pigeons"; //$NON-NLS-1$
					Collection<Object> msgs = new ArrayList<Object>();
					TableItem[] items = table.getItems();
					for(TableItem item : items){
						if(item.getChecked()){
							msgs.add(item.getData());
							selection.add(item);
						}	
					}
					DNDPool.setObjects(msgs);
				}				
			}
			
			public void dragFinished(DragSourceEvent event) {

			}
		
		});
		
		// Runs last so that both children exist; it sets the named font on direct children only.
		Control[] controls = getChildren();
		for(Control control : controls){
			control.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL)); //$NON-NLS-1$
		}
	}
	
	/**
	 * Adds or updates by ring number. Every row is compared and a match is reused instead of
	 * adding a second row; with several matches the last one wins, since the loop does not break.
	 * Each row's data is cast to PigeonClockRacingPigeon, so rows must come from this method.
	 * Example: adding ring "A1" twice leaves one row showing the later homing time.
	 */
	public void addHomeRecItem(PigeonClockRacingPigeon p){
		// Homing time shows as yyyy-MM-dd HH:mm:ss in the default time zone.
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		boolean found = false;
		TableItem item = null;
		TableItem[] items = table.getItems();
		for(TableItem it : items){			
			if(p.getRaceRingNumber().equals(((PigeonClockRacingPigeon)it.getData()).getRaceRingNumber())){
				item = it;
				found = true;
			} 
		}
		if(found == false){
			item = new TableItem(table, SWT.NONE);
		}
		item.setData(p);
        item.setText(new String[] {p.getRaceRingNumber() ==null ? "" : p.getRaceRingNumber(),
        		                   p.getHomingTime() ==null ? "" : sf.format(p.getHomingTime().getTime())});		
	}
	
	public void showMessage(String text){
		// A null text clears the bar.
		messageBar.setText(text==null?"":text);
	}
	
	/**
	 * Each call adds one more listener; earlier ones stay.
	 */
	public void setMessagebarClickListener(PadViewController.MessageBarClickListener messageBarClickListener){
		messageBar.addMouseListener(messageBarClickListener);
	}

}
