/*
 * Lists a race's active items as rows with checkboxes and returns the user's choice as a string of
 * '0' and '1' flags, one position per item sequence. setRace must be called before open(), because
 * setValue loads the items by race id. setValue fills the table sorted by sequence and pre-checks
 * the first row shown. A selection listener keeps the sequence-1 item checked. OK turns the
 * checked rows into the flag string and disposes the shell. Closing the shell any other way leaves
 * the result null.
 */
package com.alrilix.pigeon.dialog;

import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RaceItem;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class ChooseRaceItemDialog extends Dialog {
	/**
	 * Holds the flag string, in which character i stands for the item with sequence i+1. It stays
	 * null unless OK is pressed.
	 */
	protected String result;
    protected Shell shell;
    private Race race;
    private Button okBtn;
    private TableColumn colRaceItem;
    private Table list;
    private TableColumn colRaceItem_name;

    public ChooseRaceItemDialog(Shell parent, int style) {
        super(parent, style);
    }

    public String open() {
        createContents();
        shell.open();
        shell.layout();
        Util.centerShell(getParent().getDisplay(), shell);
        Display display = getParent().getDisplay();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()){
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
        
        // SWT.CHECK gives each row a checkbox. The result comes from the checkbox states, not from
        // which rows are highlighted.
        list = new Table(shell, SWT.BORDER|SWT.FULL_SELECTION|SWT.MULTI|SWT.CHECK);
        list.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        
        colRaceItem = new TableColumn(list, SWT.NONE);
        colRaceItem.setWidth(30);
        
        colRaceItem_name = new TableColumn(list, SWT.NONE);
        colRaceItem_name.setWidth(200);
        
        okBtn = new Button(shell, SWT.NONE);
        GridData gd_okBtn = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
        gd_okBtn.widthHint = 100;
        okBtn.setLayoutData(gd_okBtn);
        okBtn.setText(Messages.getString("button_face_OK"));
        okBtn.addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent e) {
        		// The string length is the highest sequence among the rows shown, and positions
        		// with no row stay '0'. Example: rows with sequences 1, 2 and 4, with 1 and 4
        		// checked, give "1001". An empty table gives "". Each sequence must be at least 1,
        		// or seq-1 indexes out of bounds.
        		int maxSeq = 0;
        		TableItem[] items = list.getItems();
        		for(int i=0; i<items.length; i++){
        			RaceItem rItem = (RaceItem)items[i].getData();
        			int seq = rItem.getSequence();
        			maxSeq = Math.max(maxSeq, seq);
        		}
        		char[] raceItems = new char[maxSeq];
        		for(int i=0; i<raceItems.length; i++){
        			raceItems[i] = '0';
        		}
        		for(int i=0; i<items.length; i++){
        			RaceItem rItem = (RaceItem)items[i].getData();
        			int seq = rItem.getSequence();
        			if(items[i].getChecked()){
        				raceItems[seq-1] = '1';
        			} else {
        				raceItems[seq-1] = '0';
        			}
        		}
        		result = new String(raceItems);
        		shell.dispose();
        	}
        });
        
        // Called after the columns exist, so setText can fill both cells of each row.
        setValue();
        // The first race item always stays checked
        list.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
              // An event.detail of SWT.CHECK means a checkbox was toggled rather than a row
              // selected. Unchecking the sequence-1 item is undone at once.
              TableItem item = (TableItem)event.item;
              if (event.detail == SWT.CHECK && item != null) {
            	  RaceItem it = (RaceItem)item.getData();
            	  if(it.getSequence() == 1){
            		  item.setChecked(true);
            	  }
              }
            }
          });
    }
    
    /**
     * If loading fails, the table stays empty and OK then returns "".
     */
    private void setValue(){
    	List<RaceItem> raceItems = null;
    	try {
    		raceItems = ServiceFactory.getService().getRaceItems(race.getId());
        } catch (DataAccessException e) {
            e.printStackTrace();
            return;
        }
    	// Sorts ascending by sequence. The comparator never returns 0, so items with equal
    	// sequences keep no defined order.
    	Collections.sort(raceItems, new Comparator<RaceItem>(){
    		public int compare(RaceItem o1, RaceItem o2){
    			if(o1.getSequence()<o2.getSequence()){
    				return -1;
    			} else {
    				return 1;
    			}
    		}
    	});
    	// index counts only active items. The row pre-checked is therefore the active item with
    	// the lowest sequence, whatever its sequence number is.
    	int index = 0;
    	for(RaceItem rItem: raceItems){
    		if(!rItem.getActive()){
    			continue;
    		}
    		TableItem item = new TableItem(list, SWT.NONE);
    		// The first column shows the sequence number and the second the item name. getData
    		// later gives back the whole RaceItem.
    		item.setText(new String[]{rItem.getSequence()+"", rItem.getName()});
    		item.setData(rItem);
    		if(index == 0){
    			item.setChecked(true);
    		}
    		index++;
    	}
    }
    
    public void setRace(Race race){
        this.race = race;
    }
}
