/*
 * Shows the pigeons collected for one race as a two-level SWT tree, with one top item per owner
 * and that owner's pigeons beneath it. updateTree loads the race's pigeons from the data service,
 * groups them through the shared owners and pigeons sets, and builds every item. addRacingPigeon
 * and removeRacingPigeonFromTree then change the tree one pigeon at a time and keep each owner
 * item's "count" data and label in step. Owner items hold "owner", "count" and "missMember" keyed
 * data, and pigeon items hold their RacingPigeon as default data; the listeners and the search
 * rely on that split. Mouse and key listeners add context menus for writing to the pigeon clock,
 * printing, deleting checked pigeons and searching, plus a double-click editor for race items.
 */
package com.alrilix.pigeon.control;

import com.alrilix.pigeon.Application;
import com.alrilix.pigeon.ApplicationHelper;
import com.alrilix.pigeon.Config;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.action.ActionException;
import com.alrilix.pigeon.action.ActionFactory;
import com.alrilix.pigeon.action.IAction;
import com.alrilix.pigeon.device.pigeonclock.PigeonClockController;
import com.alrilix.pigeon.dialog.EditRaceItemDialog;
import com.alrilix.pigeon.dialog.SelectGroupRacingPigeonDialog;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RacePhase;
import com.alrilix.pigeon.entity.RacingPigeon;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.CodecHelper;
import com.alrilix.pigeon.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.wb.swt.SWTResourceManager;

public class AssembingPane extends Composite {

	/**
	 * Groups pigeons by owner. Ordering and TreeSet identity use only the number, so two owners
	 * with the same number but different names count as one, and the name seen first is kept.
	 */
	public class Owner implements Comparable<Owner>{

		String number;
		String name;

		public Owner(String name, String number){
			this.number = number;
			this.name = name;
		}
		@Override
		public int compareTo(Owner o) {
			// A null number on either side makes the two owners compare as equal.
			if(number != null && o!= null && o.number!=null)
				return number.compareTo(o.number);
			else
				return 0;
		}
		public String getName() {
			return name;
		}
		public String getNumber() {
			return number;
		}
	}
	
	/**
	 * Pigeons are ordered by assembly time, so each owner's pigeons are listed oldest first. In
	 * the TreeSet, pigeons with the same assembly time are ordered by id and kept apart.
	 */
	class Pigeon implements Comparable<Pigeon>{
		
		RacingPigeon racingPigeon;
		
		Pigeon(RacingPigeon racingPigeon){
			this.racingPigeon = racingPigeon;
		}
		
		@Override
		public int compareTo(Pigeon o) {
			// The assembly time is dereferenced directly, so every pigeon placed in the set needs
			// one.
			int c = racingPigeon.getAssemblyTime().compareTo(o.racingPigeon.getAssemblyTime());
			if(c != 0)
				return c;
			// Ids are compared as text, so numeric ids sort lexically: id 10 comes before id 9.
			return String.valueOf(racingPigeon.getId()).compareTo(String.valueOf(o.racingPigeon.getId()));
		}
		
	}

	/**
	 * Formats the collecting-time column as month, day and 24-hour time, without a year.
	 */
	private static final SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm:ss");
	/**
	 * Set by updateTree; both grouping helpers read it, so it must be loaded before they are
	 * called.
	 */
	private List<RacingPigeon> racingPigeons ;
	private IDataService service = ServiceFactory.getService();
	private Race race;
	/**
	 * Reused on every call of getPigeonOwners, which clears it first and returns this same object.
	 */
	private Set<Owner> owners = new TreeSet<Owner>();
	/**
	 * Reused on every call of getMemberRacingPigeons, so a set returned earlier is emptied by the
	 * next call; updateTree reads each owner's set fully before asking for the next one.
	 */
	private Set<Pigeon> pigeons = new TreeSet<Pigeon>();
	private Tree tree;
	/**
	 * Increased for every pigeon item that updateTree builds; once it is positive, an unforced
	 * updateTree does not reload.
	 */
	private int totalCount;
	
	/**
	 * The tree is built from the race passed in, and only afterwards is the race stored as this
	 * control's data, where updateTree reads it.
	 */
	public AssembingPane(Composite parent, int style, Race race) {
		super(parent, style);
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		setLayout(gridLayout);
		// The race comes as a parameter because getData does not hold it yet.
		createAsseblyTree(race);
		setData(race);
	}
	
	private void createAsseblyTree(Race race) {
		// A repeat call leaves the existing tree in place.
		if(tree != null)
			return;
		
		// Only the ASSEMBLING phase gets checkboxes and multi-selection, which the delete menu and
		// AssemblyTreeCheckListener rely on.
		if(RacePhase.ASSEMBLING.equals(race.getPhase()))
			tree = new Tree(this, SWT.FULL_SELECTION | SWT.CHECK | SWT.MULTI);
		else
			tree = new Tree(this, SWT.FULL_SELECTION);
		
		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		TreeColumn trclmnNewColumn_1 = new TreeColumn(tree, SWT.NONE);
		trclmnNewColumn_1.setWidth(320);
		trclmnNewColumn_1.setText(Messages.getString("AssembingPane.col.ring_no"));
		
		TreeColumn trclmnNewColumn_2 = new TreeColumn(tree, SWT.NONE);
		trclmnNewColumn_2.setWidth(30);
		// Untitled column that holds only the image set on each pigeon item.
		trclmnNewColumn_2.setText("");
		
		TreeColumn trclmnNewColumn_3 = new TreeColumn(tree, SWT.NONE);
		trclmnNewColumn_3.setWidth(100);
		trclmnNewColumn_3.setText(Messages.getString("AssembingPane.col.gender"));
		
		TreeColumn trclmnNewColumn_4 = new TreeColumn(tree, SWT.NONE);
		trclmnNewColumn_4.setWidth(100);
		trclmnNewColumn_4.setText(Messages.getString("AssembingPane.col.color"));
		
		TreeColumn trclmnNewColumn_5 = new TreeColumn(tree, SWT.NONE);
		trclmnNewColumn_5.setWidth(100);
		trclmnNewColumn_5.setText(Messages.getString("AssembingPane.col.iris"));
		
		TreeColumn trclmnNewColumn_6 = new TreeColumn(tree, SWT.NONE);
		trclmnNewColumn_6.setWidth(100);
		trclmnNewColumn_6.setText(Messages.getString("AssembingPane.col.race_item"));
		
		TreeColumn trclmnNewColumn_7 = new TreeColumn(tree, SWT.NONE);
		trclmnNewColumn_7.setWidth(150);
		trclmnNewColumn_7.setText(Messages.getString("AssembingPane.col.collecting_time"));
		
		// MouseDown builds the right-click menu before it is shown. MouseHover copies an owner's
		// check state to its pigeons.
		tree.addListener(SWT.MouseDown, new AssemblyTreeListener());
		tree.addListener(SWT.MouseHover, new AssemblyTreeCheckListener());
		tree.addListener(SWT.MouseDoubleClick, new AssemblyTreeDoubleClickListener());
		
		//listener search
        tree.addKeyListener(new SearchKeyListener());

		// Only direct children get the font, which here is the tree.
		Control[] children = getChildren();
		for(int i = 0; i< children.length; i++){
			children[i].setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		}
		
	}
	
	/**
	 * Rebuilds the whole tree from the service. force makes it reload even after pigeons have
	 * already been counted.
	 */
	public void updateTree(boolean force){
		//update Data
		race = (Race) getData();
		
		// The first call, with totalCount still zero, always loads.
		if(totalCount <= 0 || force){
			try {
				racingPigeons = service.getAssemblyRacingPigeons(race.getId());
				// Runs only after the load has succeeded, so a failed load leaves the items
				// already shown in place.
				tree.removeAll();
				
				// This local hides the field but refers to the same set that the helper fills.
				Set<Owner> owners = getPigeonOwners();
				for(Owner owner : owners){
					TreeItem ownerItem= new TreeItem(tree, SWT.NONE);
					Member member = service.getMemberByNumber(owner.number);
					// The owner is flagged as missing when the service has no member with that
					// number or the member's stored name differs. The flag later disables the
					// clock-writing menu item.
					if(member!=null && member.getName().equals(owner.name)){
						ownerItem.setData("missMember", new Boolean(false));
						ownerItem.setImage(SWTResourceManager.getImage(getClass(), "/com/alrilix/pigeon/icons/member.jpg"));
					}else{
						ownerItem.setData("missMember", new Boolean(true));
						ownerItem.setImage(SWTResourceManager.getImage(getClass(), "/com/alrilix/pigeon/icons/message_warning.gif"));
					}
					ownerItem.setData("owner", owner);
					
					int count =0;
					Set<Pigeon> ownerPigeons = getMemberRacingPigeons(owner);
					for(Pigeon p : ownerPigeons){
						TreeItem pigeonItem = new TreeItem(ownerItem, SWT.NONE);
						pigeonItem.setData(p.racingPigeon);
						// Values follow the column order; the second value is empty because that
						// column shows only an image.
						pigeonItem.setText(new String[] {
								Util.formatRingNo(p.racingPigeon.getRingNumber()), "",
								p.racingPigeon.getGender().toString(),
								p.racingPigeon.getColor().toString(),
								p.racingPigeon.getIris().toString(),
								CodecHelper.createRaceItemString(p.racingPigeon.getRaceItems()),
								df.format(p.racingPigeon.getAssemblyTime().getTime())});
						pigeonItem.setImage(0, SWTResourceManager.getImage(getClass(), "/com/alrilix/pigeon/icons/pigeon.jpg"));
						pigeonItem.setImage(1, SWTResourceManager.getImage(getClass(), "/com/alrilix/pigeon/icons/bind.jpg"));
						// Red text marks a pigeon whose pigeon-clock sync flag is false.
						if(!p.racingPigeon.getPigeonClockSyn())
							pigeonItem.setForeground(SWTResourceManager.getColor(SWT.COLOR_RED));
						else
							pigeonItem.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLACK));			
						count++;
						totalCount++;			
					}
					
					// Stored so that addRacingPigeon and removeRacingPigeonFromTree can update the
					// label without counting the children again.
					ownerItem.setData("count", new Integer(count));
					ownerItem.setText(new String[] { owner.name + "(" + owner.number + ")" + 
							 String.format(Messages.getString("AssembingPane.total_pigeon"), count)});
				}
				
				// Selects the pigeon collected last again after the rebuild.
				RacingPigeon lastCollectedPigeon = Application.getLastCollectedPigeon();
				if(lastCollectedPigeon != null){
					selectPigeon(lastCollectedPigeon);
				}
				
			} catch (DataAccessException e) {
				// Reports the failure by race name; the tree is left as it was.
				MessageBox mb = new MessageBox(this.getShell(), SWT.ICON_ERROR | SWT.OK);
         		mb.setMessage(String.format(Messages.getString("AssembingPane.error_msg_cannot_read_pigeon"), race.getName()));
         		mb.open();
			}
		}
	}
	
	/**
	 * Adds one newly collected pigeon at the end of its owner's list, or adds a new owner when
	 * none matches, and records it as the last collected pigeon.
	 */
	public void addRacingPigeon(RacingPigeon rp) {
		// findParent also collapses every owner item it passes before the match.
		TreeItem parent = findParent(rp);
		if(parent!= null){
			parent.setExpanded(true);
			TreeItem pigeonItem = new TreeItem(parent, SWT.NONE);
			pigeonItem.setData(rp);
			Application.setLastCollectedPigeon(rp);
			pigeonItem.setText(new String[] {
					Util.formatRingNo(rp.getRingNumber()), "",
					rp.getGender().toString(),
					rp.getColor().toString(),
					rp.getIris().toString(),
					CodecHelper.createRaceItemString(rp.getRaceItems()),
					df.format(rp.getAssemblyTime().getTime())});
			pigeonItem.setImage(0, SWTResourceManager.getImage(getClass(), "/com/alrilix/pigeon/icons/pigeon.jpg"));
			pigeonItem.setImage(1, SWTResourceManager.getImage(getClass(), "/com/alrilix/pigeon/icons/bind.jpg"));
			Owner owner = (Owner) parent.getData("owner");
			Integer count = (Integer) parent.getData("count");
			// Assumes the owner item has a "count" value, which both updateTree and the new-owner
			// branch set.
			count +=1;
			parent.setData("count", count);
			parent.setText(new String[] { owner.name + "(" + owner.number + ")" + 
					 String.format(Messages.getString("AssembingPane.total_pigeon"), count)});
			if(!rp.getPigeonClockSyn())
				pigeonItem.setForeground(SWTResourceManager.getColor(SWT.COLOR_RED));
			else
				pigeonItem.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLACK));	
			
			//select the new pigeon
			TreeItem[] pigeonItems = parent.getItems();
			// Matches by id; the new item is last, so it ends up as the selection even if an
			// earlier item has the same id.
			for(int j=0; j< pigeonItems.length; j++){
				if(((RacingPigeon)pigeonItems[j].getData()).getId().equals(rp.getId())){
					tree.setSelection(pigeonItems[j]);
				}
			}
		}else{
			// The new owner item goes at the end of the tree, not in number order. It is flagged
			// as not missing without asking the service, so its clock menu item is enabled.
			TreeItem ownerItem= new TreeItem(tree, SWT.NONE);
			Owner owner = new Owner(rp.getOwnerName(), rp.getOwnerNumber());
			ownerItem.setData("owner", owner);
			ownerItem.setData("count", new Integer(1));
			ownerItem.setData("missMember", new Boolean(false));
			ownerItem.setImage(SWTResourceManager.getImage(getClass(), "/com/alrilix/pigeon/icons/member.jpg"));
			
			TreeItem pigeonItem = new TreeItem(ownerItem, SWT.NONE);
			pigeonItem.setData(rp);
			Application.setLastCollectedPigeon(rp);
			pigeonItem.setText(new String[] {
					Util.formatRingNo(rp.getRingNumber()), "",
					rp.getGender().toString(),
					rp.getColor().toString(),
					rp.getIris().toString(),
					CodecHelper.createRaceItemString(rp.getRaceItems()),
					df.format(rp.getAssemblyTime().getTime())});
			pigeonItem.setImage(0, SWTResourceManager.getImage(getClass(), "/com/alrilix/pigeon/icons/pigeon.jpg"));
			pigeonItem.setImage(1, SWTResourceManager.getImage(getClass(), "/com/alrilix/pigeon/icons/bind.jpg"));
			if(!rp.getPigeonClockSyn())
				pigeonItem.setForeground(SWTResourceManager.getColor(SWT.COLOR_RED));
			else
				pigeonItem.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLACK));			
			ownerItem.setExpanded(true);
			tree.setSelection(pigeonItem);
			ownerItem.setText(new String[] { owner.name + "(" + owner.number + ")" + 
					 String.format(Messages.getString("AssembingPane.total_pigeon"), 1)});
		}
	}

	/**
	 * Returns the first owner item whose number equals the pigeon's owner number, or null. Owner
	 * items checked before the match are collapsed, so a miss collapses them all.
	 */
	private TreeItem findParent(RacingPigeon rp) {
		TreeItem[] ownerItems = tree.getItems();
		for(int i=0; i<ownerItems.length; i++){
			 // Each owner's number is dereferenced directly, so every owner item needs a non-null
			 // number.
			 if(((Owner)ownerItems[i].getData("owner")).number.equals(rp.getOwnerNumber()))
				 return ownerItems[i];
			 else
				 ownerItems[i].setExpanded(false);
		}
		return null;
	}
	
	/**
	 * Expands each owner with a matching number and selects the pigeon with the same id. It scans
	 * the whole tree and does not scroll, unlike selectRacingPigeon.
	 */
	public void selectPigeon(RacingPigeon rp){
		TreeItem[] ownerItems = tree.getItems();
		for(int i=0; i<ownerItems.length; i++){
			 if(((Owner)ownerItems[i].getData("owner")).number.equals(rp.getOwnerNumber())){
				TreeItem[] pigeonItems = ownerItems[i].getItems(); 
				ownerItems[i].setExpanded(true);
				for(int j=0; j< pigeonItems.length; j++){
					if(((RacingPigeon)pigeonItems[j].getData()).getId().equals(rp.getId())){
						tree.setSelection(pigeonItems[j]);
					}
				}
			 }
		}
	}

	
	/**
	 * Returns the owner's pigeons ordered by Pigeon.compareTo, so they come out oldest assembly
	 * time first.
	 */
	private Set<Pigeon> getMemberRacingPigeons(Owner owner) {
		pigeons.clear();
		for(RacingPigeon p : racingPigeons){
			if(p.getOwnerNumber().equals(owner.number))
				pigeons.add(new Pigeon(p));
		}
		return pigeons;
	}

	/**
	 * Builds the distinct owners, ordered by number, from the loaded pigeons.
	 */
	private Set<Owner> getPigeonOwners() {
		owners.clear();
		for(RacingPigeon p : racingPigeons){
			owners.add(new Owner(p.getOwnerName(), p.getOwnerNumber()));
		}
		return owners;
	}
	
	/**
	 * Attaches to the tree, since the pane itself raises no selection events.
	 */
	public void addSelectionListener(SelectionListener listener){
		if(tree != null)
			tree.addSelectionListener(listener);
	}
	
	/**
	 * Stops at the first match and scrolls it into view. In a multi-selection tree, select adds
	 * the item to the selection rather than replacing it.
	 */
	public void selectRacingPigeon(RacingPigeon racingPigeon){
		for (TreeItem item : tree.getItems()){
			Owner owner = ((Owner) item.getData("owner"));
			if(owner!= null && owner.number.equals(racingPigeon.getOwnerNumber())){
				item.setExpanded(true);
				for(TreeItem pItem : item.getItems()){
					if(((RacingPigeon) pItem.getData()).getId().equals(racingPigeon.getId())){
						tree.select(pItem);
						tree.showSelection();
						return;
					}	
				}
			}	
		}
	}
	
	/**
	 * Removes the item from the tree only; the delete menu removes the pigeon through the service
	 * first. It also moves the last collected pigeon to the one listed before.
	 */
	public void removeRacingPigeonFromTree(RacingPigeon racingPigeon){
		for (TreeItem ownerItem : tree.getItems()){
			Owner owner = ((Owner) ownerItem.getData("owner"));
			if(owner!= null && owner.number.equals(racingPigeon.getOwnerNumber())){
				ownerItem.setExpanded(true);
				TreeItem[] pItems = ownerItem.getItems();
				// The array and length are taken before dispose, so the loop and the single-pigeon
				// test use the list as it was before the removal.
				int pItemCount = pItems.length; 
				for(int i=0; i< pItemCount; i++){
					if(((RacingPigeon) pItems[i].getData()).getId().equals(racingPigeon.getId())){
						pItems[i].dispose();
						Integer count = (Integer) ownerItem.getData("count");
						count -= 1;
						ownerItem.setData("count", count);
						ownerItem.setText(new String[] { owner.name + "(" + owner.number + ")" + 
								 String.format(Messages.getString("AssembingPane.total_pigeon"), ownerItem.getData("count"))});
						// When this was the owner's only pigeon, the owner item goes too.
						if(pItemCount == 1){
							ownerItem.dispose();
							Application.setLastCollectedPigeon(null);
						}else{
							// Removing the third of four pigeons makes the second the last
							// collected pigeon; removing the first leaves none.
							if(i>0)
								Application.setLastCollectedPigeon((RacingPigeon) pItems[i-1].getData());
							else
								Application.setLastCollectedPigeon(null);
						}
						return;
					}	
				}
			}	
		}
	}

	/**
	 * Rebuilds the context menu on each mouse press over an item, before the right-click menu
	 * opens.
	 */
	class AssemblyTreeListener implements Listener{
		/**
		 * Keeps the item under the pointer so the menu handlers act on the item that was
		 * right-clicked.
		 */
		private TreeItem selectedTreeItem;
		
		@Override
		public void handleEvent(Event event) {
			Point point = new Point(event.x, event.y);
			selectedTreeItem = tree.getItem(point);
			if(selectedTreeItem !=null){
				// Button 3 is the secondary mouse button in SWT.
				if(event.button == 3){
					Object treeData = selectedTreeItem.getData("owner");
					
					// Owner item selected in phase ASSEMBLING or LIVE
					if(treeData instanceof Owner && RacePhase.ASSEMBLING.equals(race.getPhase())
							|| treeData instanceof Owner && RacePhase.LIVE.equals(race.getPhase())){
						// Owner items in the ASSEMBLING or LIVE phase get a clock-writing item and
						// a print item.
						Menu menu = new Menu(tree);
						tree.setMenu(menu);
						MenuItem menuItem = new MenuItem(menu, 0);
						Owner owner = (Owner) selectedTreeItem.getData("owner");
						menuItem.setData(owner);
						// The clock-writing item is disabled when updateTree flagged this owner as
						// missing.
						if(selectedTreeItem.getData("missMember") != null){
							boolean isMissMember = ((Boolean) selectedTreeItem.getData("missMember")).booleanValue();
							if(isMissMember)
								menuItem.setEnabled(false);
							else
								menuItem.setEnabled(true);
						}
						
						menuItem.setText(Messages.getString("AssembingPane.menu.write_pigeon_clock"));
						menuItem.addListener(SWT.Selection, new Listener(){
							public void handleEvent(Event event) {
								Owner owner = (Owner) selectedTreeItem.getData("owner");
								List<RacingPigeon> memberPigeons = new ArrayList<RacingPigeon>();
								List<RacingPigeon> groupPigeons = new ArrayList<RacingPigeon>();
								// Collects every pigeon listed under the owner, checked or not.
								for(TreeItem itm : selectedTreeItem.getItems()){
									memberPigeons.add((RacingPigeon) itm.getData());
								}
								PigeonClockController controller = Application.getPigeonClockController();
								Member member = service.getMemberByNumber(owner.number);
								if(member != null){
								
									// A member who is not shared, or whose loft has no share
									// members, gets only their own pigeons written.
									if(!member.getShared())
										controller.writeRace(member, race, memberPigeons);
									else{
										List<Member> groupMembers = service.getLoftShareMembers(member.getLoftName());
										if(groupMembers.size() == 0 )
											controller.writeRace(member, race, memberPigeons);
										else{
											try {
												// Gathers the collected pigeons of every loft-share
												// member. The dialog then picks what to write, and
												// nothing is written if it returns null or an empty
												// list.
												for(Member m : groupMembers)
													groupPigeons.addAll(service.getAssembliedRacingPigeons(race.getId(), m.getId()));
												SelectGroupRacingPigeonDialog dial = new SelectGroupRacingPigeonDialog(getShell(), SWT.DIALOG_TRIM);
												dial.setPigeonGroups(memberPigeons, groupPigeons);
												dial.setMember(member);
												List<RacingPigeon> selection = dial.open();
												if(selection!=null && selection.size()>0)
													controller.writeRace(member, race, selection);
											} catch (DataAccessException e) {
												// Reports the failure by owner name and logs it;
												// nothing is written.
												MessageBox box = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
												box.setMessage(String.format(Messages.getString("AssembingPane.error_msg_cannot_read_pigeon"), owner.name));
												box.open();
												Logger.getLogger(getClass().getName()).severe(e.getMessage());
											}
										}
									}
								}else{
									MessageBox m = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
		                    		m.setMessage(String.format(Messages.getString("AssembingPane.error_msg_member_deleted"), owner.name));
		                    		m.open();
								}
							}
						});
						menuItem = new MenuItem(menu, 0);
						menuItem.setData(owner);
						menuItem.addListener(SWT.Selection, new Listener(){
							public void handleEvent(Event event) {
								Owner owner = (Owner) selectedTreeItem.getData("owner");
								List<RacingPigeon> pigeons = new ArrayList<RacingPigeon>();
								for(TreeItem itm : selectedTreeItem.getItems())
									pigeons.add((RacingPigeon) itm.getData());
								// Prints the collection list for this owner's pigeons under the
								// configured client name.
								IAction action = ActionFactory.getPrintMemberCollectionListAction(race, Config.getInstance().getClientName(), owner, pigeons);
								try {
									action.perform();
								} catch (ActionException e) {
									e.printStackTrace();
									MessageBox m = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
		                    		m.setMessage(Messages.getString("AssembingPane.error_msg_print_failure"));
		                    		m.open();
								}
							}
						});
						menuItem.setText(Messages.getString("AssembingPane.menu.print_receipts"));
						menuItem.setEnabled(true);
						tree.setMenu(menu);
					}else{             // other items or phases
						// Pigeon items keep their RacingPigeon as default data. Owner items
						// outside ASSEMBLING and LIVE fall through to here and get only the find
						// item.
						treeData = selectedTreeItem.getData();
						Menu menu = new Menu(tree); 
					
						// Mouse selected a racing pigeon in phase ASSEMBLING
						if(treeData instanceof RacingPigeon  && RacePhase.ASSEMBLING.equals(race.getPhase())){
							// Deleting is offered only during ASSEMBLING, when the tree has
							// checkboxes.
							MenuItem menuItem = new MenuItem(menu, 0);
							menuItem.setText(Messages.getString("AssembingPane.menu.delete_racing_pigeon"));
							menuItem.addListener(SWT.Selection, new Listener(){
		
								@Override
								public void handleEvent(Event event) {
									List<RacingPigeon> pigeons = new ArrayList<RacingPigeon>();
									StringBuffer sb = new StringBuffer();
									// Deletes the checked pigeons under the clicked pigeon's
									// owner; the clicked pigeon itself is deleted only if it is
									// checked.
									for(TreeItem itm : selectedTreeItem.getParentItem().getItems()){
										if(itm.getChecked()){
											pigeons.add((RacingPigeon) itm.getData());
											sb.append(((RacingPigeon) itm.getData()).getRingNumber()).append("\n");
										}
									}
									
									if(pigeons.size() >0 ){
		    							if(ApplicationHelper.showConfirmBox(Messages.getString("AssembingPane.confirm_msg_delete_racing_pigeon") +sb.toString())){
		    								try {
		    									// Each pigeon is removed from the service and then
		    									// from the tree. A failure stops the loop, and the
		    									// pigeons already removed stay removed.
		    									for(RacingPigeon rpg : pigeons){
		    										ServiceFactory.getService().removeRacingPigeon(rpg);
		    										removeRacingPigeonFromTree(rpg);
		    									}
		    									
		    								} catch (DataAccessException e) {
		    									ApplicationHelper.showErrorBox(Messages.getString("AssembingPane.error_msg_delete_failure"), e);
		    									e.printStackTrace();
		    								}
		    							}
									}
								}
								
							});
						}
						// Every pigeon item, and owner items outside ASSEMBLING and LIVE, get a
						// find item that opens the search box on this tree.
						MenuItem menuItem = new MenuItem(menu, 0);
						menuItem.setText(Messages.getString("AssembingPane.menu.find"));
						menuItem.addListener(SWT.Selection, new Listener(){
							@Override
							public void handleEvent(Event event) {
								SearchRacingPigeonBox sb = new SearchRacingPigeonBox(tree.getShell(),SWT.CLOSE| SWT.APPLICATION_MODAL);
								sb.setRacingPigeonTree(tree);
								sb.open();
							}
						});
						
						tree.setMenu(menu);
					}
					
				}
			}else{
				// A press away from any item installs an empty menu, so the last item's menu does
				// not appear.
				tree.setMenu(new Menu(tree));
			}
		}
	}
	
	/**
	 * Opens the race-item editor for a double-clicked pigeon. On OK it refreshes the race-item
	 * column from the same pigeon object that was given to the dialog.
	 */
	class AssemblyTreeDoubleClickListener implements Listener{

		@Override
		public void handleEvent(Event event) {
			Point point = new Point(event.x, event.y);
			TreeItem item = tree.getItem(point);
			if(item != null && item.getData() instanceof RacingPigeon){
				EditRaceItemDialog dial = new EditRaceItemDialog(AssembingPane.this.getShell(), SWT.TITLE | SWT.APPLICATION_MODAL);
	            dial.setRacingPigeon((RacingPigeon) item.getData());
	            if(SWT.OK == dial.open()){
	            	String items = ((RacingPigeon) item.getData()).getRaceItems();
	            	item.setText(5, CodecHelper.createRaceItemString(items));      
	            }
			}
		}
		
	}
	
    // search listener
    class SearchKeyListener implements KeyListener 
    {
        public void keyPressed(KeyEvent event) {}

        public void keyReleased(KeyEvent event) 
        {
            // Requires key code 102 with CTRL as the only modifier; because stateMask is compared
            // for equality, an extra modifier such as Shift does not open the search.
            if ((event.keyCode == 102) && (event.stateMask == SWT.CTRL)) 
            {
            	System.out.println("CTRL +F");
            	Tree t = (Tree)event.getSource();
            	SearchRacingPigeonBox sb = new SearchRacingPigeonBox(t.getShell(),SWT.CLOSE| SWT.APPLICATION_MODAL);
            	sb.setRacingPigeonTree(t);
            	sb.open();
            }
        }
    }
    
	/**
	 * On hover over an owner item, copies its check state to all of its pigeon items, so checking
	 * an owner takes effect on its pigeons once the pointer rests on it.
	 */
	class AssemblyTreeCheckListener implements Listener{

		@Override
		public void handleEvent(Event event) {
			Point point = new Point(event.x, event.y);
			TreeItem item = tree.getItem(point);
			if(item != null && item.getData("owner") instanceof Owner){
				if(item.getChecked()){
					for(TreeItem itm : item.getItems()){
						itm.setChecked(true);
					}
				}else{
					for(TreeItem itm : item.getItems()){
						itm.setChecked(false);
					}
				}
					
			}
		}

	}
}
