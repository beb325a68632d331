/*
 * Shows received homing messages in a checkable table inside a single tab, and keeps each row's
 * checkbox, its icon and the message's accepted flag in step. Incoming messages arrive through
 * propertyChange, which hands them to the UI thread, where addorUpdatePendingIVRHomingMessage
 * inserts or refreshes the row whose data is the HomeMessage with the same id. Toggling a
 * checkbox, directly or through the context menu, sets the accepted flag and saves the message
 * through the service. The menu can also delete checked rows from storage. Dragging out passes the
 * checked, accepted messages through DNDPool, and when the drag ends it removes the dragged rows
 * that have a race number other than "unknown".
 */
package com.alrilix.pigeon.control;

import com.alrilix.pigeon.DNDPool;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.action.ActionException;
import com.alrilix.pigeon.action.ActionFactory;
import com.alrilix.pigeon.action.IAction;
import com.alrilix.pigeon.entity.HomeMessage;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.ServiceFactory;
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
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Acts as a PropertyChangeListener, but only events named "ivr_home_message_receive" change the
 * table.
 */
public class MessageView extends Composite implements PropertyChangeListener {
    
    private Table msgTable;
    /**
     * One formatter is shared by all rows and fills the third column with the home time.
     */
    private SimpleDateFormat msgTimeFmt = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");
    public static final String PIGEON_HOMED = "PIGEON_HOMED";

    /**
     * Create the composite.
     */
    public MessageView(Composite parent, int style) {
        // The style argument is not passed on, so the composite always uses SWT.NONE.
        super(parent, SWT.NONE);
        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        setLayout(gridLayout);

        CTabFolder tabFolder = new CTabFolder(this, SWT.BORDER);
        tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1,
                1));

        CTabItem infoTab = new CTabItem(tabFolder, SWT.NONE);
        infoTab.setText(Messages.getString("MessageView.tab.info"));

        // SWT.CHECK gives each row a checkbox that mirrors the message's accepted flag, and MULTI
        // lets the context menu act on several highlighted rows at once.
        msgTable = new Table(tabFolder, SWT.CHECK | SWT.MULTI | SWT.FULL_SELECTION);
        msgTable.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
        infoTab.setControl(msgTable);

        this.msgTable.setHeaderVisible(true);
        this.msgTable.setLinesVisible(true);

        // The four columns are filled in this order by the text array in
        // addorUpdatePendingIVRHomingMessage: formatted ring number, race code, home time, loft
        // number. Adding or moving a column means changing that array too.
        TableColumn clmnTime = new TableColumn(this.msgTable, SWT.NONE);
        clmnTime.setWidth(140);
        clmnTime.setText(Messages.getString("MessageView.col.chipring_no"));

        TableColumn tableColumn = new TableColumn(this.msgTable, SWT.NONE);
        tableColumn.setWidth(100);
        tableColumn.setText(Messages.getString("MessageView.col.password"));

        TableColumn clmnTextMessage = new TableColumn(this.msgTable, SWT.NONE);
        clmnTextMessage.setWidth(160);
        clmnTextMessage.setText(Messages.getString("MessageView.col.home_time"));
        
        TableColumn loftNo = new TableColumn(this.msgTable, SWT.NONE);
        loftNo.setWidth(100);
        loftNo.setText(Messages.getString("MessageView.col.loft_number"));
        
        tabFolder.setSelection(0);

        // getChildren returns only direct children, here the tab folder, so the table keeps the
        // font it was given above.
        Control[] children = this.getChildren();
        for (int i = 0; i < children.length; i++) {
            children[i].setFont(SWTResourceManager.getFont("微软雅黑", 10,
                    SWT.NORMAL));
        }
        
        // Double-click edits a row, mouse-up rebuilds the context menu, and Selection handles
        // checkbox toggles.
        this.msgTable.addListener(SWT.MouseDoubleClick, new HomeMessageDoubleClickListener());
        this.msgTable.addListener(SWT.MouseUp, new MenuListener());
        this.msgTable.addListener(SWT.Selection, new CheckListener());
        
        // Only text is offered as the transfer type; the real payload travels through DNDPool in
        // dragSetData.
        Transfer[] types = new Transfer[] { TextTransfer.getInstance()};
        int operations = DND.DROP_MOVE | DND.DROP_COPY;
        DragSource source = new DragSource(msgTable, operations);
        source.setTransfer(types);
        source.addDragListener(new DragSourceListener() {
            
            // Rows handed out by dragSetData, kept so that dragFinished can remove them from the
            // table.
            ArrayList<TableItem> selection = new ArrayList<TableItem>();
            
            @Override
            public void dragStart(DragSourceEvent event) {
                TableItem[] items = msgTable.getItems();
                boolean hasSelection = false;
                for (TableItem item : items) {
                    if(item.getChecked()) {
                        hasSelection = true;
                        break;
                    }
                }
                if(!hasSelection) {
                    event.doit = false;
                }
            }
            
            @Override
            public void dragSetData(DragSourceEvent event) {
                if (TextTransfer.getInstance().isSupportedType(event.dataType)) {
                  // The transferred text is a fixed marker; the drop side gets the messages from
                  // DNDPool rather than from this string.
                  event.data = "ivr.racing.pigeons";
                  Collection<Object> msgs = new ArrayList<Object>();
                  TableItem[] items = msgTable.getItems();
                  for (TableItem item : items) {
                      HomeMessage hm = (HomeMessage)item.getData();
                      // Only rows that are both checked and accepted are sent. CheckListener sets
                      // accepted from the checkbox, so a row checked in the table is normally
                      // accepted.
                      if (item.getChecked() && hm.getAccepted()) {
                          msgs.add((HomeMessage)item.getData());
                          selection.add(item);
                      }
                  }
                  DNDPool.setObjects(msgs);
                }
            }
            
            @Override
            public void dragFinished(DragSourceEvent event) {
                if (event.detail == DND.DROP_MOVE) {
                }
                // Runs whatever the drop result was. Rows that are already disposed are skipped,
                // because reading data from a disposed item throws.
                for (TableItem itm : selection) {
                    if (!itm.isDisposed()) {
                        HomeMessage msg = (HomeMessage)itm.getData();
                        // Rows whose race number is null or "unknown" stay in the table after the
                        // drag.
                        if(msg.getRaceNumber() != null &&
                                !msg.getRaceNumber().equals("unknown")) 
                        {
                            itm.dispose();
                        }
                    }
                }
            }
        });
    }

    /**
     * Opens the edit action for the row under the table's selection index, and reports a failed
     * save in a modal error box.
     */
    class HomeMessageDoubleClickListener implements Listener {
        @Override
        public void handleEvent(Event event) {
            Table table = (Table)event.widget;
            TableItem[] items = table.getItems();
            // -1 means no row is selected, for example after a double-click on empty space.
            int index = table.getSelectionIndex();
            if(index == -1)
                return;
            
            IAction action = ActionFactory.getEditHomeMessageAction(items[index]);
            try {
                action.perform();
            } catch (ActionException ex) {
                MessageBox messageBox = 
                        new MessageBox(table.getShell(), SWT.ICON_ERROR | SWT.OK | SWT.APPLICATION_MODAL);
                messageBox.setMessage(Messages.getString("error_message_failed_to_save_object"));
                messageBox.open();
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Finds the row by message id, or appends a new one, then rewrites its text, its checkbox, its
     * icon and its data. Every existing row's data must be a HomeMessage with a non-null id,
     * because the search calls equals on it.
     */
    synchronized public void addorUpdatePendingIVRHomingMessage(HomeMessage homeMessage) {
        TableItem item = null;
        TableItem[] items = msgTable.getItems();
        boolean exist = false;
        for (TableItem itm : items) {
            HomeMessage msg = (HomeMessage)itm.getData();
            if (msg.getId().equals(homeMessage.getId())) {
                item = itm;
                exist = true;
                break;
            }
        }
        // A new message gets a row at the end of the table.
        if (!exist) {
            item = new TableItem(msgTable, SWT.NONE);
        }
        item.setText(new String[] {Util.formatRingNo(homeMessage.getRaceRingId()), 
                homeMessage.getRaceCode(), msgTimeFmt.format(homeMessage.getHomeTime().getTime()),
                homeMessage.getLoftNo()});
        
        // A programmatic setChecked does not fire a Selection event, so refreshing a row here
        // never reaches CheckListener or saves the message again.
        if (!homeMessage.getAccepted()) {
             item.setChecked(false);
             item.setImage(0, 
                     SWTResourceManager.getImage(this.getClass(), 
                    "/com/alrilix/pigeon/icons/question.png"));
        } else {
            item.setChecked(true);
            item.setImage(0, 
                    SWTResourceManager.getImage(this.getClass(), 
                "/com/alrilix/pigeon/icons/pigeon.png"));
            
        }
        // The row's data is what the check, menu, drag and double-click handlers read back.
        item.setData(homeMessage);
        msgTable.layout();
    }
    
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // A final copy is kept so the anonymous Runnable can reach the event.
        final PropertyChangeEvent event = evt;
        Display display = Display.getDefault();
        if(evt.getPropertyName().equals("ivr_home_message_receive")) {
            // The event may arrive on a non-UI thread. asyncExec runs the table update later on
            // the UI thread, which SWT requires for any widget access.
            display.asyncExec(new Runnable() {
                @Override
                public void run() {
                    addorUpdatePendingIVRHomingMessage((HomeMessage)event.getNewValue());
                }
            });
        }
    }
    
    
    /**
     * Turns a checkbox change into the message's accepted flag, saves it, and on success swaps the
     * icon: a question icon when unaccepted, a pigeon icon when accepted.
     */
    class CheckListener implements Listener {

        @Override
        public void handleEvent(Event event) {
            // Selection also fires for ordinary row clicks. Only checkbox toggles (detail CHECK)
            // are handled, including the synthetic ones sent by the context menu.
            if(event.detail != SWT.CHECK)
                return;
            TableItem item = (TableItem)event.item;
            if(item != null) {
                HomeMessage hm = (HomeMessage)item.getData();
                if (item.getChecked()) {
                    hm.setAccepted(true);
                } else {
                    hm.setAccepted(false);
                }
                try {
                    // The icon is changed only after the save succeeds; a DataAccessException
                    // shows an error box instead.
                    ServiceFactory.getService().saveHomeMessage(hm);
                    if(!hm.getAccepted()) {
                        item.setImage(0, SWTResourceManager.getImage(this.getClass(), 
                            "/com/alrilix/pigeon/icons/question.png"));
                    } else {
                        item.setImage(0, SWTResourceManager.getImage(this.getClass(), 
                                "/com/alrilix/pigeon/icons/pigeon.png"));
                    }
                } catch (DataAccessException e) {
                    e.printStackTrace();
                    Util.showErrorBox(Messages.getString("error_message_failed_to_save_object"), e);
                }
            }
        }
        
    }
    
    /**
     * On each mouse-up over a row with the right button, builds a fresh context menu. A mouse-up
     * over empty space clears it.
     */
    final class MenuListener implements Listener {
        
        TableItem item;
        @Override
        public void handleEvent(Event event) {
            final Table table = (Table)event.widget;
            
            Point point = new Point(event.x, event.y);
            item = table.getItem(point);
            if(item != null) {
                // Button 3 is the right button. Any previous menu is disposed first, so repeated
                // right-clicks do not pile up menus.
                if(event.button == 3) {
                    if(table.getMenu() != null)
                        table.getMenu().dispose();
                    Menu menu = new Menu(table);
                    
                    MenuItem menuItem = new MenuItem(menu, SWT.NONE);
                    menuItem.setText(Messages.getString("MessageView.menuitem.select_all"));
                    menuItem.addListener(SWT.Selection, new Listener() {
                        @Override
                        public void handleEvent(Event e) {
                            // Acts on the highlighted rows and checks each one that is unchecked.
                            // A synthetic CHECK event is sent for each so that CheckListener saves
                            // it. For example, with three rows highlighted and one already
                            // checked, two events and two saves follow.
                            TableItem[] items = table.getSelection();
                            Event event = null;
                            for (TableItem itm : items) {
                                if(!itm.getChecked()) {
                                    itm.setChecked(true);
                                    event = new Event();
                                    event.item = itm;
                                    event.detail = SWT.CHECK;
                                    table.notifyListeners(SWT.Selection, event);
                                }
                            }
                        }
                    });
                    
                    menuItem = new MenuItem(menu, SWT.NONE);
                    menuItem.setText(Messages.getString("MessageView.menuitem.unselect"));
                    menuItem.addListener(SWT.Selection, new Listener() {
                        @Override
                        public void handleEvent(Event e) {
                            // Mirrors select-all: each highlighted row that is checked is
                            // unchecked, and CheckListener is notified so the unaccepted state is
                            // saved.
                            TableItem[] items = table.getSelection();
                            Event event = null;
                            for (TableItem itm : items) {
                                if(itm.getChecked()) {
                                    itm.setChecked(false);
                                    event = new Event();
                                    event.item = itm;
                                    event.detail = SWT.CHECK;
                                    table.notifyListeners(SWT.Selection, event);
                                }
                            }
                        }
                    });
                    
                    new MenuItem(menu, SWT.SEPARATOR);
                    
                    menuItem = new MenuItem(menu, SWT.NONE);
                    menuItem.setText(Messages.getString("MessageView.menuitem.delete"));
                    menuItem.addListener(SWT.Selection, new Listener() {

                        @Override
                        public void handleEvent(Event e) {
                            // Deletes the checked rows, not the highlighted ones. The array is a
                            // snapshot, so disposing a row does not shift later indices. A failed
                            // removal leaves that row in place, shows an error box, and the loop
                            // goes on.
                            TableItem[] items = table.getItems();
                            for(int i=0; i<items.length; i++) {
                                if(items[i].getChecked()) {
                                    HomeMessage hmsg = (HomeMessage)items[i].getData();
                                    try {
                                        ServiceFactory.getService().removeHomeMessage(hmsg);
                                        items[i].dispose(); 
                                    }catch (DataAccessException e1) {
                                        Util.showErrorBox(Messages.getString("MessageView.msg.delete_failed"), e1);
                                        e1.printStackTrace();
                                    }
                                }
                            }
                        }
                    });
                    
                    table.setMenu(menu);
                    
                }
                
            } else {
                // A click off any row installs an empty menu, so the previous row's menu cannot
                // appear over blank space.
                if(table.getMenu() != null)
                    table.getMenu().dispose();
                table.setMenu(new Menu(table));
            }
            
        }
    }
}
