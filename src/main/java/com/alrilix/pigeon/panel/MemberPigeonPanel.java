/*
 * Shows a member's pigeons in a checkable, multi-select table with an input control for adding
 * pigeons, and passes user actions to handlers that callers plug in through the setters.
 * updateView fills the table from the List stored as this panel's widget data: it reuses existing
 * rows by index, adds or disposes rows to match the list, restores the previous selection, and
 * gives the input control the next auto ring sequence. renderPigeonItem is the one place that
 * turns a Pigeon into cell texts and icons, so every path that adds or changes a row goes through
 * it. The right-click menu is rebuilt on each right-button press over a row and passes the table
 * to the export, unbind and delete handlers, so those three must be set before the first such
 * click.
 */
package com.alrilix.pigeon.panel;

import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.TableSortUtil;
import com.alrilix.pigeon.control.PigeonInput;
import com.alrilix.pigeon.control.PigeonInputRO;
import com.alrilix.pigeon.entity.Pigeon;
import com.alrilix.pigeon.panel.MemberPigeonPanelController.AddPigeonListener;
import com.alrilix.pigeon.panel.MemberPigeonPanelController.AutoAddPigeonListener;
import com.alrilix.pigeon.panel.MemberPigeonPanelController.DeletePigeonHandler;
import com.alrilix.pigeon.panel.MemberPigeonPanelController.ExportPigeonHandler;
import com.alrilix.pigeon.panel.MemberPigeonPanelController.PigeonItemDoubleClickListener;
import com.alrilix.pigeon.panel.MemberPigeonPanelController.UnbindPigeonHandler;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.CodecHelper;
import com.alrilix.pigeon.util.Util;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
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

public class MemberPigeonPanel extends Composite {
    
    private Table memberPigeonTable;    // 赛鸽表
    private DragSource memberPigeonDragSource; // 赛鸽表上可拖拽事件
    private DropTarget dropTarget; // 赛鸽表可接受投放事件
    private MenuListener menuListener = new MenuListener(); // 主列表menu事件
    /**
     * Holds either a PigeonInput or a PigeonInputRO, picked in createControl; the setters below
     * check its runtime type before passing on listeners.
     */
    private Composite pigeonInput;
    /**
     * Highest sequence read from the last three characters of qualifying ring numbers during the
     * latest updateView; reset to 0 at the start of each call.
     */
    private int maxV16Index = 0;
    /**
     * Row index for the updateView runnables: it counts rows filled so far, and afterwards it
     * marks where surplus rows start.
     */
    private int count;
    /**
     * Data of the row that was selected when updateView last started; it is only overwritten when
     * a row is selected, so otherwise it keeps its earlier value.
     */
    private Object selectedPigeon = null;
    
    /**
     * Create the panel.
     */
    public MemberPigeonPanel(Composite parent, int style) {
        super(parent, 0);
        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.verticalSpacing = 0;
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        // One column with no margins or vertical spacing, so the table and the input control stack
        // edge to edge.
        setLayout(gridLayout);

        createControl();
    }
    
    private void createControl() {
        // CHECK gives each row a checkbox; the menu's series and check actions work on checked
        // rows, while the check/uncheck items work on selected rows.
        memberPigeonTable = new Table(this, SWT.CHECK | SWT.FULL_SELECTION | SWT.MULTI);
        memberPigeonTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        memberPigeonTable.setHeaderVisible(true);
        memberPigeonTable.setLinesVisible(true);
        // Mouse-down, not a menu-detect event, drives the context menu: MenuListener builds a
        // fresh menu for the row under the pointer before the platform shows it.
        memberPigeonTable.addListener(SWT.MouseDown, menuListener);

        // Column order here must match the eight-entry text array and image indexes 0 to 3 in
        // renderPigeonItem.
        TableColumn colPigeon = new TableColumn(memberPigeonTable, SWT.NONE);
        colPigeon.setWidth(180);
        colPigeon.setText(Messages.getString("MemberPigeonPanel.table.col.pigeon"));

        TableColumn colChipRing = new TableColumn(memberPigeonTable, SWT.NONE);
        colChipRing.setWidth(80);
        colChipRing.setText(Messages.getString("MemberPigeonPanel.table.col.chipring_bind"));
        
        TableColumn colSeriesRace = new TableColumn(memberPigeonTable, SWT.NONE);
        colSeriesRace.setWidth(70);
        colSeriesRace.setText(Messages.getString("MemberPigeonPanel.table.col.series_game"));
        
        TableColumn colRaceLock = new TableColumn(memberPigeonTable, SWT.NONE);
        colRaceLock.setWidth(120);
        colRaceLock.setText(Messages.getString("MemberPigeonPanel.table.col.race_lock"));

        TableColumn colGender = new TableColumn(memberPigeonTable, SWT.NONE);
        colGender.setWidth(60);
        colGender.setText(Messages.getString("MemberPigeonPanel.table.col.gender"));

        TableColumn colIris = new TableColumn(memberPigeonTable, SWT.NONE);
        colIris.setWidth(60);
        colIris.setText(Messages.getString("MemberPigeonPanel.table.col.iris"));
        
        TableColumn colColro = new TableColumn(memberPigeonTable, SWT.NONE);
        colColro.setWidth(60);
        colColro.setText(Messages.getString("MemberPigeonPanel.table.col.color"));
        
        TableColumn corRaceItem = new TableColumn(memberPigeonTable, SWT.NONE);
        corRaceItem.setWidth(160);
        corRaceItem.setText(Messages.getString("MemberPigeonPanel.table.col.race_items"));

        // TODO 客户个性化特殊处理
        if (Context.getClientCountry().equals("CN")) {
            // Under client country CN the input variant depends on the workspace device version.
            // getClientCountry() must not return null, since equals is called on its result.
            if (Context.getWorkspaceDeviceVersion().equals("V16")) {
                pigeonInput = new PigeonInput(MemberPigeonPanel.this, "V16", SWT.NULL);
            } else {
                pigeonInput = new PigeonInput(MemberPigeonPanel.this, "COMMON", SWT.NULL);
            }
        } else if (!Context.getClientCountry().equals("RO")) {
            // Every country other than CN and RO gets the common input variant.
            pigeonInput = new PigeonInput(MemberPigeonPanel.this, "COMMON", SWT.NULL);
        } else {
            // RO clients get the input with their area codes
            pigeonInput = new PigeonInputRO(MemberPigeonPanel.this, SWT.NULL);
        }
                
        // 选中且未锁定的赛鸽：画边框并在首列后画状态图标
        memberPigeonTable.addListener(SWT.PaintItem, new Listener() {
        	
            // Loaded once when the listener is created and reused on every paint.
            Image image = SWTResourceManager.getImage(getClass(), "/com/alrilix/pigeon/icons/incom_stat.gif");
        	
            public void handleEvent(Event event) {
            	// The index SWT reports as selected decides which row gets the marker; with
            	// several rows selected, only that one is painted.
            	int index = ((Table)event.widget).getSelectionIndex();
            	
            	if (index != -1) {
            		TableItem item = ((Table) event.widget).getItems()[index];
            		
            		// Each row's data must be a Pigeon, or this cast fails on every paint while a
            		// row is selected.
            		Pigeon p = (Pigeon) item.getData();

                    // Only the first column of the row currently being painted is decorated, and
                    // only when that row is the selected one.
                    if (event.index == 0 && event.item.equals(item)) {                   	  
                    	if(p.getLock() == null ||"".equals(p.getLock())) {
	                    		event.gc.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_BLUE));    	
	                            Rectangle bonds = ((TableItem) event.item).getBounds();
	                            // GC.drawRectangle covers width + 1 by height + 1 pixels, so
	                            // subtracting 1 keeps the border inside the row bounds.
	                            event.gc.drawRectangle(bonds.x, bonds.y, bonds.width - 1, bonds.height - 1);
	                            
	                            // The icon goes just past the right edge of the first cell's drawn
	                            // content.
	                            int x = event.x + event.width;
	                         	Rectangle rect = image.getBounds();
	                         	// Centres the icon vertically: a 20-pixel row with a 16-pixel
	                         	// image gives offset 2; Math.max keeps the offset at 0 when the
	                         	// image is taller than the row.
	                         	int offset = Math.max(0, (event.height - rect.height) / 2);
	                         	event.gc.drawImage(image, x, event.y + offset);
                     	}
                   }
            	}
            } 
        });
        
        // Copy-only drag with plain text as the transfer type; the dragged text comes from the
        // listener given to setDragListener.
        memberPigeonDragSource = new DragSource(memberPigeonTable, DND.DROP_COPY);
        Transfer[] transTypes = new Transfer[] { TextTransfer.getInstance() };
        memberPigeonDragSource.setTransfer(transTypes);

        // Accepts copy drops of plain text; handling the drop is left to the listener given to
        // setDropListener.
        dropTarget = new DropTarget(memberPigeonTable, DND.DROP_COPY);
        dropTarget.setTransfer(new Transfer[] { TextTransfer.getInstance() });
        
        // Only the pigeon, color, gender and iris columns get click-to-sort.
        TableSortUtil.addSorter(memberPigeonTable, colPigeon);
        TableSortUtil.addSorter(memberPigeonTable, colColro);
        TableSortUtil.addSorter(memberPigeonTable, colGender);
        TableSortUtil.addSorter(memberPigeonTable, colIris);
                
        // Applies a 10-point font to each direct child created so far, which includes the table
        // and the input control.
        Control[] children = this.getChildren();
        for (int i = 0; i < children.length; i++) {
            children[i].setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
        }
        
    }

    /**
     * Adds rather than replaces, so each call stacks another drop listener.
     */
    public void setDropListener(DropTargetAdapter listener) {
        dropTarget.addDropListener(listener);
    }

	public void setDragListener(DragSourceListener listener) {
		memberPigeonDragSource.addDragListener(listener);
	}

	/**
	 * Fires on a double click anywhere in the table; the listener has to find the row itself.
	 */
	public void setPigeonItemDoubleClickListener(PigeonItemDoubleClickListener listener) {
		memberPigeonTable.addListener(SWT.MouseDoubleClick, listener);
	}
	
	/**
	 * True when SWT reports any selected row; checked rows do not count.
	 */
	public boolean hasSelection() {
		return memberPigeonTable.getSelectionIndex() != -1;
	}
	
	/**
	 * Registers on the table, so it receives the Selection events that updateView and
	 * selectNextFreePigeonLine fire on the table, but not the one addNewPigeon fires on the panel.
	 */
	public void addSelectionListener(SelectionListener listener) {
		memberPigeonTable.addSelectionListener(listener);
	}

    /**
     * Stored only; MenuListener hands the table to it and wires it into each menu it builds.
     */
    public void setDeletePigeonHandler(DeletePigeonHandler deletePigeonHandler) {
        menuListener.setDeletePigeonHandler(deletePigeonHandler);
    }
    
    public void setUnbindPigeonHandler(UnbindPigeonHandler unbindPigeonHandler) {
        menuListener.setUnbindPigeonHandler(unbindPigeonHandler);
    }
    
    /**
     * Only PigeonInput supports auto-add; with the RO input the listener is dropped.
     */
    public void setAutoAddPigeonListener(AutoAddPigeonListener autoAddPigeonLister) {
        if (pigeonInput instanceof PigeonInput) {
            ((PigeonInput) pigeonInput).setAutoAddPigeonListener(autoAddPigeonLister);
        }
    }
    
    /**
     * Both input variants accept a manual-add listener.
     */
    public void setAddPigeonListener(AddPigeonListener addPigeonListener) {
        if (pigeonInput instanceof PigeonInput) {
            ((PigeonInput) pigeonInput).setAddPigeonListener(addPigeonListener);
        } else if (pigeonInput instanceof PigeonInputRO){
            ((PigeonInputRO) pigeonInput).setAddPigeonListener(addPigeonListener);
        }
    }
    
    public void setExportPigeonHandler(ExportPigeonHandler exportPigeonHandler) {
		menuListener.setExportPigeonHandler(exportPigeonHandler);
	}

    /**
     * Rebuilds the table's context menu on each mouse-down: a right-press on a row gets a full
     * menu, and a press of any button on empty space installs an empty one.
     */
    final class MenuListener implements Listener {

        private DeletePigeonHandler deletePigeonHandler;
        private UnbindPigeonHandler unbindPigeonHandler;
        private ExportPigeonHandler exportHandler;

        /**
         * Row under the pointer at the last mouse-down, or null when the press missed every row.
         */
        TableItem item;
        
        void setDeletePigeonHandler(DeletePigeonHandler deletePigeonHandler) {
            this.deletePigeonHandler = deletePigeonHandler;
        }
        
        void setUnbindPigeonHandler(UnbindPigeonHandler unbindPigeonHandler) {
			this.unbindPigeonHandler = unbindPigeonHandler;
		}

        void setExportPigeonHandler(ExportPigeonHandler exportPigeonHandler) {
			this.exportHandler = exportPigeonHandler;
		}
        
        /**
         * Presses on a row with any button but the right one leave the current menu unchanged.
         */
        public void handleEvent(Event event) {
            Point point = new Point(event.x, event.y);
            item = memberPigeonTable.getItem(point);
            if (item != null) {
                // Button 3 is the right mouse button in SWT.
                if (event.button == 3) {
                    
                    // The previous menu is disposed before a new one is built, since a new Menu is
                    // created on every right-click.
                    if (memberPigeonTable.getMenu() != null) {
                        memberPigeonTable.getMenu().dispose();
                    }
                    Menu menu = new Menu(memberPigeonTable);

                    MenuItem menuItem0 = new MenuItem(menu, SWT.NONE);
                    menuItem0.setText(Messages.getString("MemberPigeonPanel.menuitem.select"));
                    menuItem0.setImage(SWTResourceManager.getImage(MemberPigeonPanel.class, "/com/alrilix/pigeon/icons/checkbox2.png"));
                    
                    // Checks each selected row, not the row that was right-clicked.
                    menuItem0.addListener(SWT.Selection, new Listener() {
                        public void handleEvent(Event e) {
                            TableItem[] items = memberPigeonTable.getSelection();

                            for (TableItem item : items) {
                                if (item.getChecked() == false) {
                                    item.setChecked(true);
                                }
                            }
                        }
                    });
                    
                    MenuItem menuItem2 = new MenuItem(menu, SWT.NONE);
                    menuItem2.setText(Messages.getString("MemberPigeonPanel.menuitem.select_all"));
                    menuItem2.setImage(SWTResourceManager.getImage(MemberPigeonPanel.class, "/com/alrilix/pigeon/icons/checkbox2.png"));
                    // Checks every row in the table, whatever the selection.
                    menuItem2.addListener(SWT.Selection, new Listener() {
                        public void handleEvent(Event e) {
                            TableItem[] items = memberPigeonTable.getItems();

                            for (TableItem item : items) {
                                if (item.getChecked() == false) {
                                    item.setChecked(true);
                                }
                            }
                        }
                    });

                    MenuItem menuItem1 = new MenuItem(menu, SWT.NONE);
                    menuItem1.setText(Messages.getString("MemberPigeonPanel.menuitem.unselect"));
                    // Unchecks only the selected rows.
                    menuItem1.addListener(SWT.Selection, new Listener() {
                        public void handleEvent(Event e) {
                            TableItem[] items = memberPigeonTable.getSelection();

                            for (TableItem item : items) {
                                if (item.getChecked() == true) {
                                    item.setChecked(false);
                                }
                            }
                        }
                    });

                    MenuItem menuItem3 = new MenuItem(menu, SWT.NONE);
                    menuItem3.setText(Messages.getString("MemberPigeonPanel.menuitem.unselect_all"));
                    // Unchecks every row in the table.
                    menuItem3.addListener(SWT.Selection, new Listener() {
                        public void handleEvent(Event e) {
                            TableItem[] items = memberPigeonTable.getItems();

                            for (TableItem item : items) {
                                if (item.getChecked() == true) {
                                    item.setChecked(false);
                                }
                            }
                        }
                    });

                    // 赛鸽数据导出到"赛鸽钟"
                    MenuItem exportMenuItem = new MenuItem(menu, SWT.NONE);
                    exportMenuItem.setImage(SWTResourceManager.getImage(MemberPigeonPanel.class, "/com/alrilix/pigeon/icons/export2.png"));
                    exportMenuItem.setText(Messages.getString("MemberPigeonPanel.menuitem.write_to_pigeonclock"));
                    // The handler gets the table on each menu build so it can read the rows when
                    // chosen; a null handler throws here.
                    exportHandler.setTable(memberPigeonTable);
                    exportMenuItem.addSelectionListener(exportHandler);
                    
                    // Items added after setMenu still appear, because the table holds this same
                    // Menu object.
                    memberPigeonTable.setMenu(menu);

                    new MenuItem(menu, SWT.SEPARATOR);

                    MenuItem removeRaceRingItem = new MenuItem(menu, SWT.NONE);
                    removeRaceRingItem.setImage(SWTResourceManager.getImage(MemberPigeonPanel.class, "/com/alrilix/pigeon/icons/delete_link.png"));
                    removeRaceRingItem.setText(Messages.getString("MemberPigeonPanel.menuitem.unbind"));
                    // Same pattern as export: the unbind handler must have been set through
                    // setUnbindPigeonHandler.
                    unbindPigeonHandler.setTable(memberPigeonTable);
                    removeRaceRingItem.addSelectionListener(unbindPigeonHandler);
                    
                    MenuItem menuItem = new MenuItem(menu, SWT.PUSH);
                    menuItem.setImage(SWTResourceManager.getImage(MemberPigeonPanel.class, "/com/alrilix/pigeon/icons/edit_property.png"));
                    menuItem.setText(Messages.getString("MemberPigeonPanel.menuitem.register_series"));
                    // Works on checked rows, not selected ones. Each Pigeon is flagged, saved,
                    // given a series game score, then re-rendered; a DataAccessException is
                    // printed and the loop goes on to the next checked row without re-rendering
                    // this one.
                    menuItem.addSelectionListener(new SelectionAdapter() {
                        public void widgetSelected(SelectionEvent e)  {
                            TableItem[] items = memberPigeonTable.getItems();
                            for (TableItem item : items) {
                                if (item.getChecked()) {
                                    Pigeon p = (Pigeon) item.getData();
                                    p.setSeries(true);
                                    try {
                                        ServiceFactory.getService().savePigeon(p);
                                        ServiceFactory.getService().addPigeonSeriesGameScore(p);
                                        renderPigeonItem(item);
                                    } catch (DataAccessException e1) {
                                        e1.printStackTrace();
                                    }
                                }
                            }
                        }
                    }); 
                    
                    menuItem = new MenuItem(menu, SWT.PUSH);
                    menuItem.setImage(SWTResourceManager.getImage(MemberPigeonPanel.class, "/com/alrilix/pigeon/icons/cancel.png"));
                    menuItem.setText(Messages.getString("MemberPigeonPanel.menuitem.unregister_series"));
                    // Mirror of registration: clears the series flag, saves, removes the series
                    // game score and re-renders each checked row, with the same per-row error
                    // handling.
                    menuItem.addSelectionListener(new SelectionAdapter() {
                        public void widgetSelected(SelectionEvent e)  {
                            TableItem[] items = memberPigeonTable.getItems();
                            for (TableItem item : items) {
                                if (item.getChecked()) {
                                    Pigeon p = (Pigeon) item.getData();
                                    p.setSeries(false);
                                    try {
                                        ServiceFactory.getService().savePigeon(p);
                                        ServiceFactory.getService().removePigeionSeriesGameScore(p);
                                        renderPigeonItem(item);
                                    } catch (DataAccessException e1) {
                                        e1.printStackTrace();
                                    }
                                }
                            }
                        }
                    });
                    
                    MenuItem deleteAllMenuItem = new MenuItem(menu, SWT.PUSH);
                    deleteAllMenuItem.setImage(SWTResourceManager.getImage(MemberPigeonPanel.class, "/com/alrilix/pigeon/icons/full_trash.png"));
                    deleteAllMenuItem.setText(Messages.getString("MemberPigeonPanel.menuitem.delete_pigeon"));
                    // The delete handler must have been set through setDeletePigeonHandler before
                    // a right-click on a row.
                    deletePigeonHandler.setTable(memberPigeonTable);
                    deleteAllMenuItem.addSelectionListener(deletePigeonHandler);

                }

            } else {
                if (memberPigeonTable.getMenu() != null) {
                    memberPigeonTable.getMenu().dispose();
                }
                // An empty menu stops a stale row menu from opening over empty space.
                memberPigeonTable.setMenu(new Menu(memberPigeonTable));
            }

        }

    }
    
	/**
	 * Returns the Pigeon of the row SWT reports as selected, or null when nothing is selected.
	 */
	public Pigeon getSelectedPigeon() {
		int index = memberPigeonTable.getSelectionIndex();
		if (index != -1) {
			return (Pigeon)memberPigeonTable.getItem(index).getData();
		}
		
		return null;
	}
	
	/**
	 * Fills all eight cells and the icons of columns 0 to 3 from the row's Pigeon. Null and ""
	 * count alike, e.g. raceRingNumber "" with series true and lock null gives an empty bound cell
	 * with no icon, the series text with the checkbox icon, and an empty lock cell with no icon.
	 */
	private void renderPigeonItem(TableItem item) {
		
		Pigeon pigeon = (Pigeon)item.getData();
		

		// Column 0 shows the formatted ring number; updateView also parses its last three
		// characters.
		String ringNo = Util.formatRingNo(pigeon.getRingNumber());

		item.setText(new String[] {
		    ringNo,
		    (pigeon.getRaceRingNumber() != null && !"".equals(pigeon.getRaceRingNumber())) ? Messages.getString("MemberPigeonPanel.text.binded") : "",
		    pigeon.getSeries() ? Messages.getString("MemberPigeonPanel.text.list_in_series") : "",
		    (pigeon.getLock() != null && !"".equals(pigeon.getLock())) ? pigeon.getLock() : "",

		    pigeon.getGender() == null ? "" : pigeon.getGender().toString(),
		    pigeon.getIris() == null ? "" : pigeon.getIris().toString(),
		    pigeon.getColor() == null ? "" : pigeon.getColor().toString(),
			pigeon.getRaceItems() == null ? "" : CodecHelper.createRaceItemString(pigeon.getRaceItems())
		});

		// Image indexes match the column order: 0 pigeon, 1 bound, 2 series, 3 lock.
		item.setImage(0, SWTResourceManager.getImage(getClass(), "/com/alrilix/pigeon/icons/pigeon.png"));
		if(pigeon.getSeries()) {
			item.setImage(2, SWTResourceManager.getImage(getClass(), "/com/alrilix/pigeon/icons/checkbox.png"));
		} else {
			item.setImage(2, null);
		}
		
		if(pigeon.getRaceRingNumber() != null && !"".equals(pigeon.getRaceRingNumber())) {
			item.setImage(1, SWTResourceManager.getImage(getClass(), "/com/alrilix/pigeon/icons/bind.png"));
		} else {
			item.setImage(1, null);
		}
		
		if(pigeon.getLock() != null && !"".equals(pigeon.getLock())) {
			item.setImage(3, SWTResourceManager.getImage(getClass(), "/com/alrilix/pigeon/icons/lock.png"));
		} else {
			item.setImage(3, null);
		}
		
	}
	
	/**
	 * Appends a row, scrolls it into view and selects it. The Selection event is sent to the
	 * panel, not the table, so only listeners registered on the panel itself receive it.
	 */
	public void addNewPigeon(Pigeon pigeon) {
		TableItem item = new TableItem(memberPigeonTable, SWT.RIGHT);
		item.setData(pigeon);
		renderPigeonItem(item);
		memberPigeonTable.showItem(item);
		memberPigeonTable.setSelection(item);
		Event event = new Event();
		event.item = item;
		this.notifyListeners(SWT.Selection, event);

	}
	
    /**
     * Matches by id and replaces the data of the first matching row only; with no match nothing
     * changes. Every row's Pigeon needs a non-null id, since equals is called on it.
     */
    public void updatePigeon(Pigeon pigeon) {
        TableItem[] items = memberPigeonTable.getItems();
        for (TableItem item : items) {
            Pigeon p = (Pigeon)item.getData();
            if (p.getId().equals(pigeon.getId())) {
                item.setData(pigeon);
                renderPigeonItem(item);
                break;
            }
        }
    }
    
    /**
     * Synchronized so two callers cannot interleave the shared count and maxV16Index. Each row
     * update runs through Display.syncExec, which blocks until the UI thread has run it, so rows
     * are filled in list order.
     */
    public synchronized void updateView() {
    	
		// The selection is remembered before rows are overwritten, so it can be matched again by
		// Pigeon equality below.
		int selectionIndex = memberPigeonTable.getSelectionIndex();
		if (selectionIndex != -1) {
			selectedPigeon = memberPigeonTable.getItem(selectionIndex).getData();
		}

        maxV16Index = 0;
        count = 0;
        String ringNo = "";
        
        // 事件触发后，会先将组织内所有成员赛鸽头走一次
        List<?> pigoens = (List<?>) getData();
        // With no list set, the table and the auto sequence stay as they were.
        if(pigoens == null) return;
        
        for (final Object obj : pigoens) {
            final Pigeon pigeon = (Pigeon)obj; 
            
            ringNo = Util.formatRingNo(pigeon.getRingNumber());
            
            Display.getDefault().syncExec(new Runnable() {

                public void run() {
                    
                    TableItem item = null;
                    
                    try {
                        // Reuses the row at this index and clears its check mark; past the last
                        // row, getItem throws IllegalArgumentException, which appends a new row.
                        item = memberPigeonTable.getItem(count);
                        item.setChecked(false);                        
                    } catch (IllegalArgumentException e) {
                        item = new TableItem(memberPigeonTable, SWT.RIGHT);
                    }
                    item.setData(pigeon);

                    renderPigeonItem(item);
                    
                    @SuppressWarnings("unused")
                    int itemCount = memberPigeonTable.getItemCount();
                    
                    // Restores the selection on the row now holding an equal Pigeon and fires
                    // Selection on the table so its listeners see the restored choice.
                    if ( selectedPigeon != null && pigeon.equals(selectedPigeon)) {
                        memberPigeonTable.setSelection(item);
                        Event event = new Event();
                        event.item = item;
                        memberPigeonTable.notifyListeners(SWT.Selection, event);
                    }
                        
                    count++;
                }
            });
            
            // Only an auto-added ring feeds the auto sequence: it starts with a digit above 2 (four
            // random digits from 3000, as the controller's PigeonComparator reads it). Its last three
            // characters are read as an integer, e.g. a ring ending in "042" raises maxV16Index to at
            // least 42.
            char first = pigeon.getRingNumber().charAt(0);
            // Needs a non-empty raw ring number for charAt(0), and a formatted one of at least
            // three characters ending in digits, or substring or Integer.valueOf throws.
            if (first > '2' && first <= '9')
            {
                maxV16Index = Math.max(maxV16Index, Integer.valueOf(ringNo.substring(ringNo.length() - 3, ringNo.length())));
            }
            
        }
        
        // Rows left over from a longer earlier list are disposed: with 10 rows and a 7-pigeon
        // list, begin is 7 and end is 9.
        int itemCount = memberPigeonTable.getItemCount();
        if (itemCount > count) {
            final int begin = count;
            final int end = itemCount -1;
            
            Display.getDefault().syncExec(new Runnable() {
                
                public void run() {
                    // Disposing from the end backwards keeps the lower indexes valid while rows
                    // are removed.
                    for (int i=end; i>=begin; i--) {
                        TableItem blank = memberPigeonTable.getItem(i);
                        blank.dispose();
                    }
                }
            });
            
        }
        
        // The next auto ring gets the highest sequence plus one, e.g. 43 after a highest of 042,
        // or 1 when no ring qualifies.
        if (pigeonInput instanceof PigeonInput) {
            ((PigeonInput)pigeonInput).setNextV16AutoRingSequence(maxV16Index + 1);
        }
    	
    }
    
	/**
	 * Modal error box on this panel's shell; open() blocks until the user closes it.
	 */
	public void showErrorMessage(String msg) {
	    MessageBox mbox = new MessageBox(this.getShell(), SWT.APPLICATION_MODAL | SWT.ICON_ERROR | SWT.OK);
	    mbox.setMessage(msg);
	    mbox.open();
	}


	/**
	 * Moves the selection to the first row from the current one onward, counting the current row
	 * itself, whose Pigeon has neither a lock nor a bound race ring. With row 3 selected, rows 3
	 * and 4 bound and row 5 free, row 5 is selected; if no row qualifies, the table ends with
	 * nothing selected.
	 */
	public void selectNextFreePigeonLine() {
		int index = memberPigeonTable.getSelectionIndex();
		int start = 0;
		if (index == -1) {
			start = 0;
		} else {
			start = index;
		}
		
		int end = memberPigeonTable.getItemCount();
		
        // Clearing first ensures that at most one row ends up selected, even when several were
        // selected before.
        memberPigeonTable.deselectAll();
        
		for(int i = start; i < end; i++) {
			Pigeon p = (Pigeon)memberPigeonTable.getItem(i).getData();
			if((p.getLock() != null && !"".equals(p.getLock()))
					|| (p.getRaceRingNumber() != null && !"".equals(p.getRaceRingNumber()))) {
				continue;
			}
			
			memberPigeonTable.setSelection(i);
			Event event = new Event();
			event.item = memberPigeonTable.getItem(i);
			// Fires Selection on the table so listeners react as if the user had picked the row.
			memberPigeonTable.notifyListeners(SWT.Selection, event);
			
			break;
		}
	}

    /**
     * Removes the rows only; the List held as this panel's data and the remembered selectedPigeon
     * stay as they are.
     */
    public void clearMemberPigeonTable()
    {
        memberPigeonTable.removeAll();
    }

}
