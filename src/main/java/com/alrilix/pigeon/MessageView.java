/*
 * Shows received home messages in a table on a single tab, with one row per origin id, and lets
 * checked, accepted rows be dragged out. Messages arrive through propertyChange, which moves each
 * update onto the display thread, where addorUpdatePendingIVRHomingMessage adds or refreshes the
 * row. A drag carries only a text marker, while the HomeMessage objects themselves go into the
 * static DNDPool for the drop side to read. Dragged rows are disposed once a drop completes, and
 * double-clicking a row runs an edit action for it.
 */
package com.alrilix.pigeon;

import com.alrilix.pigeon.action.ActionException;
import com.alrilix.pigeon.action.ActionFactory;
import com.alrilix.pigeon.action.IAction;
import com.alrilix.pigeon.entity.HomeMessage;
import com.alrilix.pigeon.util.Util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Message view:<br/>
 * 
 * Lists the received IVR home messages.
 *
 */
public class MessageView extends Composite implements PropertyChangeListener {


	public static final String PIGEON_HOMED = "PIGEON_HOMED";
	private Table msgTable;
	private SimpleDateFormat msgTimeFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Create the composite
	 * @param parent parent composite
	 * @param style
	 * @wbp.parser.constructor
	 */
	public MessageView(Composite parent, int style) {
		super(parent, SWT.NONE);
		
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		setLayout(gridLayout);
		
		CTabFolder tabFolder = new CTabFolder(this, SWT.BORDER);
		GridData gd_tabFolder = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		tabFolder.setLayoutData(gd_tabFolder);
		
		CTabItem tbtmNewItem_1 = new CTabItem(tabFolder, SWT.NONE);
		tbtmNewItem_1.setText(Messages.getString("MessageView.tab.info"));
		
		// SWT.CHECK gives each row a check box. Checked rows, not highlighted ones, are what a
		// drag carries.
		msgTable = new Table(tabFolder, SWT.CHECK | SWT.MULTI | SWT.FULL_SELECTION);
		msgTable.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		tbtmNewItem_1.setControl(msgTable);
		
		msgTable.setHeaderVisible(true);
		msgTable.setLinesVisible(true);
		
		TableColumn tableColumn = new TableColumn(msgTable, SWT.NONE);
		tableColumn.setWidth(140);
		tableColumn.setText(Messages.getString("MessageView.col.chipring_no"));
		
		TableColumn tableColumn_1 = new TableColumn(msgTable, SWT.NONE);
		tableColumn_1.setWidth(160);
		tableColumn_1.setText(Messages.getString("MessageView.col.home_time"));
		
		TableColumn tableColumn_2 = new TableColumn(msgTable, SWT.NONE);
		tableColumn_2.setWidth(100);
		tableColumn_2.setText(Messages.getString("MessageView.col.loft_number"));

		tabFolder.setSelection(0);
		
		// The same font is set on every direct child, which here is the tab folder alone.
		Control[] children = getChildren();
		for (int i = 0; i < children.length; i++) {
			children[i].setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		}
		
		msgTable.addListener(SWT.MouseDoubleClick, new HomeMessageDoubleClickListener());
		
		// Only text is offered as a transfer type, so the objects must travel through DNDPool.
		Transfer[] types = new Transfer[] { TextTransfer.getInstance() };
		int operations = DND.DROP_COPY | DND.DROP_MOVE;
		DragSource source = new DragSource(msgTable, operations);
		source.setTransfer(types);
		source.addDragListener(new DragSourceListener() {
			
			// Holds the rows whose messages dragSetData put into the pool, so that dragFinished
			// can dispose of them.
			ArrayList<TableItem> selection = new ArrayList<TableItem>();
			
			// Cancels the drag unless at least one row is checked. The highlighted selection plays
			// no part in this check.
			public void dragStart(DragSourceEvent event) {
				TableItem[] items = msgTable.getItems();
				boolean hasSelection = false;
				for (TableItem tableItem : items) {
					if (tableItem.getChecked()) {
						hasSelection = true;
						break;
					}
				}
				if (!hasSelection) {
					event.doit = false;
				}
			}

			public void dragSetData(DragSourceEvent event) {
				if (TextTransfer.getInstance().isSupportedType(event.dataType)) {
					// the real payload is handed over through the DNDPool
					event.data = "ivr.racing.pigeons";
					// Only rows that are both checked and accepted are passed on, so checked rows
					// still waiting for acceptance stay in the table. setObjects replaces whatever
					// an earlier drag left in the pool.
					Collection<Object> msgs = new ArrayList<Object>();
					TableItem[] items = msgTable.getItems();
					for (TableItem item : items) {
						HomeMessage hm = ((HomeMessage)item.getData());
						if (item.getChecked() && hm.getAccepted()) {
							msgs.add((HomeMessage)item.getData());
							selection.add(item);
						}
					}
					DNDPool.setObjects(msgs);
				}
			}

			// Rows are disposed only when the drop was accepted (the live race table takes it as a copy).
			public void dragFinished(DragSourceEvent event) {
				int detail = event.detail;
				// selection is cleared after each drag, so rows from earlier drags are not kept.
				if (detail != DND.DROP_NONE) {
					for (TableItem itm : selection) {
						itm.dispose();
					}
				}
				selection.clear();
			}
		});		
	}

	/**
	 * Runs the edit action for the highlighted row. If the action throws ActionException, it shows
	 * an error box and prints the stack trace.
	 */
	class HomeMessageDoubleClickListener implements Listener {
		public void handleEvent(Event event) {
			Table table = (Table) event.widget;
			HomeMessage msg;
			TableItem[] items = table.getItems();
			// getSelectionIndex returns -1 when no row is highlighted, and in that case nothing
			// happens.
			int index = table.getSelectionIndex();
			if (index == -1) {
				return;
			}
			msg = (HomeMessage) items[index].getData();
			IAction action = ActionFactory.getEditHomeMessageAction(items[index]);
			try {
				action.perform();
			} catch (ActionException ex) {
				MessageBox m = new MessageBox(table.getShell(), SWT.ICON_ERROR | SWT.OK);
				m.setMessage(Messages.getString("error_message_failed_to_save_object"));
				m.open();
				ex.printStackTrace();
				return;
			}
		}
	}
	

	/**
	 * Must run on the SWT display thread, because table widgets may only be touched there;
	 * propertyChange arranges this. Being synchronized also keeps the shared date format from
	 * being used by two calls at once.
	 */
	public synchronized void addorUpdatePendingIVRHomingMessage(HomeMessage homeMessage) {
		TableItem item = null;
		TableItem[] items = msgTable.getItems();
		boolean exist = false;
		itemsLoop: for (TableItem itm : items) {
			HomeMessage msg = (HomeMessage)itm.getData();
			// A row whose message has the same origin id is overwritten instead of duplicated.
			// Every stored message needs a non-null origin id, or this equals call fails.
			if (msg.getOriginId().equals(homeMessage.getOriginId())) {
				item = itm;
				exist = true;
				break itemsLoop;
			}
		}
		
		if (!exist) {
			item = new TableItem(msgTable, SWT.NONE);
		}

		// The three columns hold the formatted ring number, the home time in yyyy-MM-dd HH:mm:ss
		// form, and the loft number.
		item.setText(
				new String[] { 
						Util.formatRingNo(homeMessage.getRaceRingId()), 
						msgTimeFmt.format(homeMessage.getHomeTime().getTime()),
						homeMessage.getLoftNo() });
		// Unaccepted messages get a question icon and accepted ones the pigeon image. Only
		// accepted rows are carried by a drag.
		if (!homeMessage.getAccepted()) {
			item.setImage(0, SWTResourceManager.getImage(getClass(), "/com/alrilix/pigeon/icons/question.png"));
		} else {
			item.setImage(0, SWTResourceManager.getImage(getClass(), "/com/alrilix/pigeon/icons/pigeon.jpg"));
		}
		
		// The row's data is the message that the drag and double-click handlers read back.
		item.setData(homeMessage);
		msgTable.layout();
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		final PropertyChangeEvent event = evt;
		// asyncExec queues the table update on the UI thread and returns at once, so these events
		// may be fired from any thread.
		Display display = Display.getDefault();
		
		// Events with any other property name are ignored.
		if (evt.getPropertyName().equals("ivr_home_message_receive")) {
			display.asyncExec(new Runnable() {
				
				@Override
				public void run() {
					addorUpdatePendingIVRHomingMessage((HomeMessage)event.getNewValue());					
				}
			});
		}
		
	}
}
