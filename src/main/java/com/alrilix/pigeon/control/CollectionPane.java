/*
 * Shows the pigeons collected for one race in an SWT tree grouped by owner, with owner rows at the
 * top level and one child row per racing pigeon. updateTree rebuilds the whole tree from the data
 * service. addRacingPigeon, removeRacingPigeonFromTree and the select methods then change it row
 * by row, keeping each owner row's "count" data and its label in step. Owner rows carry "owner",
 * "race", "count" and "missMember" data, and pigeon rows hold their RacingPigeon as plain data;
 * the render, menu and edit code all read these keys. The race passed to the constructor is stored
 * as widget data and copied into the race field only by updateTree, which the right-click menu and
 * removal code read afterwards. The last collected pigeon is kept in Application so the selection
 * can be restored after a rebuild.
 */
package com.alrilix.pigeon.control;

import com.alrilix.pigeon.Application;
import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.action.ActionException;
import com.alrilix.pigeon.action.ActionFactory;
import com.alrilix.pigeon.action.IAction;
import com.alrilix.pigeon.dialog.EditRaceItemDialog;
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
import java.util.Collections;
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

public class CollectionPane extends Composite {
	/**
	 * Used only by the delete handler in the context menu, to log each unlock attempt.
	 */
	private Logger log = Logger.getLogger(CollectionPane.class.getName());
	
	/**
	 * Month-day and 24-hour time with seconds, without a year, for the collecting-time column. The
	 * field is static, so every pane shares one formatter.
	 */
	private static final SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm:ss");
	/**
	 * The list most recently loaded by updateTree. getPigeonOwners and getMemberRacingPigeons
	 * filter this list, so they only give current results after a load.
	 */
	private List<RacingPigeon> racingPigeons;
	private IDataService service = ServiceFactory.getService();
	private Race race;
	/**
	 * A TreeSet ordered by Owner.compareTo, so owner rows come out sorted by number and entries
	 * with an equal number collapse into one. getPigeonOwners clears and reuses it on each
	 * rebuild.
	 */
	private Set<Owner> owners = new TreeSet<Owner>();
	/**
	 * A reused buffer: getMemberRacingPigeons clears and refills it on every call, so a returned
	 * list is only valid until the next call.
	 */
	private List<Pigeon> pigeons = new ArrayList<Pigeon>();
	private Tree tree;
	/**
	 * Counts the pigeon rows that updateTree has added; only updateTree increments it. Once it is
	 * above zero, a non-forced updateTree returns without reloading.
	 */
	private int totalCount;
	/**
	 * Holds this pane so that the anonymous menu listeners, where "this" is the listener, can pass
	 * the pane to the write action.
	 */
	private CollectionPane instance;

	/**
	 * Create the composite
	 * @param parent
	 * @param style
	 * @param race
	 */
	public CollectionPane(Composite parent, int style, Race race) {
		super(parent, style);

		 // Zero margins let the tree fill the composite up to its edges.
		 GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth =0;
		gridLayout.marginHeight =0;
		setLayout(gridLayout);

		// The tree is built from the race argument's phase before the race is stored as data,
		// because the phase decides the tree's style.
		createAsseblyTree(race);
		// updateTree reads the race back from the widget data each time it runs, rather than from
		// the constructor argument.
		setData(race);
		instance = this;
	}

	private void createAsseblyTree(Race race) {
		// The guard turns any later call into a no-op, so the columns and listeners are added only
		// once.
		if(tree!=null) {return;}

		// Only a race in the assembling phase gets check boxes and multi-selection. The delete
		// menu item acts on the checked rows, and the check listener copies an owner's check state
		// down to its pigeons.
		if(RacePhase.ASSEMBLING.equals(race.getPhase())) {
			tree = new Tree(this, SWT.MULTI | SWT.CHECK | SWT.FULL_SELECTION);
		}else{
			tree = new Tree(this, SWT.FULL_SELECTION);
		}
		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// Column order fixes the indices used elsewhere: 0 ring number, 1 lock icon, 2 race-code
		// icon, 3 gender, 4 colour, 5 iris, 6 race items, 7 collecting time. The setText arrays
		// and the setText(3..6) calls in the double-click editor depend on this order.
		TreeColumn trclmnNewColumn_1 = new TreeColumn(tree, SWT.NONE);
		trclmnNewColumn_1.setWidth(220);
		trclmnNewColumn_1.setText(Messages.getString("AssembingPane.col.ring_no")); //$NON-NLS-1$
		
		TreeColumn trclmnNewColumn_2 = new TreeColumn(tree, SWT.NONE);
		trclmnNewColumn_2.setWidth(40);
		trclmnNewColumn_2.setText(Messages.getString("AssembingPane.col.is_locked")); //$NON-NLS-1$
		
		TreeColumn trclmnNewColumn_8 = new TreeColumn(tree, SWT.NONE);
		trclmnNewColumn_8.setWidth(40);
		trclmnNewColumn_8.setText(Messages.getString("AssembingPane.col.race_code")); //$NON-NLS-1$
		
		TreeColumn trclmnNewColumn_3 = new TreeColumn(tree, SWT.NONE);
		trclmnNewColumn_3.setWidth(50);
		trclmnNewColumn_3.setText(Messages.getString("AssembingPane.col.gender")); //$NON-NLS-1$
		
		TreeColumn trclmnNewColumn_4 = new TreeColumn(tree, SWT.NONE);
		trclmnNewColumn_4.setWidth(50);
		trclmnNewColumn_4.setText(Messages.getString("AssembingPane.col.color")); //$NON-NLS-1$
		
		TreeColumn trclmnNewColumn_5 = new TreeColumn(tree, SWT.NONE);
		trclmnNewColumn_5.setWidth(50);
		trclmnNewColumn_5.setText(Messages.getString("AssembingPane.col.iris")); //$NON-NLS-1$
	
		TreeColumn trclmnNewColumn_6 = new TreeColumn(tree, SWT.NONE);
		trclmnNewColumn_6.setWidth(150);
		trclmnNewColumn_6.setText(Messages.getString("AssembingPane.col.race_item")); //$NON-NLS-1$
	
		TreeColumn trclmnNewColumn_7 = new TreeColumn(tree, SWT.NONE);
		trclmnNewColumn_7.setWidth(120);
		trclmnNewColumn_7.setText(Messages.getString("AssembingPane.col.collecting_time")); //$NON-NLS-1$
	
		
		// MouseDown builds the right-click menu, Selection copies check state, double-click opens
		// the editor, and the key listener opens the search box on Ctrl+F.
		tree.addListener(SWT.MouseDown, new AssemblyTreeListener());
		tree.addListener(SWT.Selection, new AssemblyTreeCheckListener());
		tree.addListener(SWT.MouseDoubleClick, new AssemblyTreeDoubleClickListener());
		tree.addKeyListener(new SearchKeyListener());
		// Sets the named 10-point font on every direct child of the pane; the tree is the only
		// child that this method creates.
		Control[] children = this.getChildren();
		for(int i =0;i<children.length;i++) {
			children[i].setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		}
	}
	
	/**
	 * Re-renders every pigeon row under the first owner row whose number equals the member's
	 * number, then stops. It is called after the group assign or unassign actions so that the
	 * asterisks and sync colours are refreshed. It expects every top-level row to carry "owner"
	 * data.
	 */
	public void updateRacingPigeonsSynState(Member m) {
		TreeItem[] ownerItems = tree.getItems();
		for(TreeItem ownerItem : ownerItems) {
			Owner owner = (Owner) ownerItem.getData("owner");
			if(m.getNumber().equals(owner.number)) {
				TreeItem[] pigeonItems = ownerItem.getItems();
				for(TreeItem pItem : pigeonItems) {
					renderRacingPigeonTreeItem(pItem);
				}
				break;
			}
		}
	}

	/**
	 * Fills one pigeon row from the RacingPigeon stored as its data. The row also recolours its
	 * parent, so it must be a child of an owner row.
	 */
	private void renderRacingPigeonTreeItem(TreeItem item) {
		RacingPigeon p = (RacingPigeon) item.getData();
		String ringNo = Util.formatRingNo(p.getRingNumber());
		// For the client country "RO", the race items are decoded. When the second decoded value
		// is 2, an asterisk is added to the ring number; for example, a decoding of [1, 2] turns
		// the ring number into the formatted ring number followed by "*".
		if("RO".equals(Context.getClientCountry())) {
			int [] items = CodecHelper.decodeRaceItems(p.getRaceItems());	
			if(items.length>1 &&items[1] == 2) {
				ringNo+="*";
			}
		}

		// Columns 1 and 2 get empty text because their content is the lock icon and the race-code
		// icon set below.
		item.setText(new String[] { 
				ringNo,
				"", 
				"", 
				p.getGender()==null?"":p.getGender().toString(), 
				p.getColor()==null?"":p.getColor().toString(),
				p.getIris()==null?"":p.getIris().toString(),
				CodecHelper.createRaceItemString(p.getRaceItems()),
				p.getAssemblyTime()==null?"":df.format(p.getAssemblyTime().getTime()), 

		});
		item.setImage(0, SWTResourceManager.getImage(this.getClass(), "/com/alrilix/pigeon/icons/race_pigeon.png"));
		if (p.getLocked()) {
			item.setImage(1 , SWTResourceManager.getImage(this.getClass(), "/com/alrilix/pigeon/icons/lock.png"));
		}else {
			item.setImage(1 , null);
		}
		// The race code is read as hexadecimal. "00" parses to 0 and shows no icon, "1A" parses to
		// 26 and shows the key icon, and a value that cannot be parsed also shows the key icon. A
		// null code shows no icon.
		String raceCode = p.getRaceCode();
		if(raceCode!=null) {
			try {
				long longRaceCode = Long.valueOf(raceCode, 16);
				if(longRaceCode== 0L) {
					item.setImage(2,  null);
				}else {
					item.setImage(2,  SWTResourceManager.getImage(this.getClass(), "/com/alrilix/pigeon/icons/key.png"));
				}
			}catch(NumberFormatException e) {
				item.setImage(2,  SWTResourceManager.getImage(this.getClass(), "/com/alrilix/pigeon/icons/key.png"));
				e.printStackTrace();
			}
		}else {
			item.setImage(2,  null);
		}
		
		// Each call sets the parent row's colour as well, so the owner row ends up with the colour
		// of the child rendered last. For example, an unsynced pigeon followed by a synced one
		// leaves the owner row black.
		if(!p.getPigeonClockSyn()) {
			item.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_RED));
			item.getParentItem().setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_RED));
		}else {
			item.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLACK));
			item.getParentItem().setForeground(SWTResourceManager.getColor(SWT.COLOR_BLACK));
		}
	} 

	public void updateTree(boolean force) {

		// Re-reading the race from widget data keeps the race field in step with whatever was last
		// passed to setData.
		race=(Race) this.getData();
		// Unless force is true, the tree is built only once; the Refresh menu item passes true.
		if(totalCount>0 &&(!force)) {return;}
		try {
			// The race's total is updated from the size of the freshly loaded list, before the
			// tree is rebuilt.
			racingPigeons = service.getAssemblyRacingPigeons(race.getId());
			race.setTotalPigeons(racingPigeons.size());

			// The tree is cleared and rebuilt from scratch. The row-level helpers keep it current
			// between rebuilds.
			tree.removeAll();
			Set<Owner> owners = getPigeonOwners();
			for(Owner owner : owners) {
				TreeItem ownerItem = new TreeItem(tree, 0);
				Member member = service.getMemberByNumber(owner.number);
				// An owner with no member record gets a warning icon and missMember=true, which
				// disables the "write pigeon clock" menu item for that row.
				if(member==null) {
					ownerItem.setData("missMember", new Boolean(true));
					ownerItem.setImage(SWTResourceManager.getImage(this.getClass(), "/com/alrilix/pigeon/icons/message_warning.gif"));
				}else {
					ownerItem.setData("missMember", new Boolean(false));
					ownerItem.setImage(SWTResourceManager.getImage(this.getClass(), "/com/alrilix/pigeon/icons/member.png"));
				}
				ownerItem.setData("owner", owner );
				ownerItem.setData("race", race);
				int count = 0;
				List<Pigeon> ownerPigeons = getMemberRacingPigeons(owner);
				// Sorts by assembly time through Pigeon.compareTo; pigeons without a time come
				// first.
				Collections.sort(ownerPigeons);
				for( Pigeon p : ownerPigeons) {
					TreeItem pigeonItem = new TreeItem(ownerItem, 0);
					pigeonItem.setData(p.racingPigeon);
					renderRacingPigeonTreeItem(pigeonItem); 
					count++;
					totalCount++;
				}
				ownerItem.setData("count", new Integer(count) );
				// The label reads name(number) followed by the localized count text, for example
				// "name(1234)" plus the text formatted with 3. addRacingPigeon and
				// removeRacingPigeonFromTree rebuild this same label format.
				ownerItem.setText(new String[] { owner.name + "(" + owner.number + ")" + String.format(Messages.getString("AssembingPane.total_pigeon"), count)});
			}
			//Lets re-select last collected pigeon.
			RacingPigeon lastCollectedPigeon  = Application.getLastCollectedPigeon();
			// Restores the selection to the pigeon collected most recently, if it is still present
			// after the rebuild.
			if(lastCollectedPigeon!=null) {
				selectPigeon(lastCollectedPigeon);
			}
		} catch (DataAccessException e) {
			// On a read failure an error box naming the race is shown and the method returns.
			MessageBox mb = new MessageBox(this.getShell(), SWT.APPLICATION_MODAL|SWT.ICON_ERROR|SWT.OK);
			mb.setMessage(String.format(Messages.getString("AssembingPane.error_msg_cannot_read_pigeon"), race.getName()));
			mb.open();		
		}
	}
	
	/**
	 * Inserts one newly collected pigeon. findParent also collapses the owner rows it passes on
	 * the way. The new pigeon becomes the last collected pigeon and is selected.
	 */
	public void addRacingPigeon(RacingPigeon rp){
		TreeItem parent = findParent(rp);
		if(parent!=null) {
			parent.setExpanded(true);
			// The row is appended at the end of the owner's list without re-sorting; the list is
			// ordered by time again on the next full rebuild.
			TreeItem pigeonItem = new TreeItem(parent, 0);
			pigeonItem.setData(rp);
			Application.setLastCollectedPigeon(rp);
			renderRacingPigeonTreeItem(pigeonItem); 
			Owner owner = (Owner) parent.getData("owner");
			Integer count = (Integer) parent.getData("count");
			count++;
			parent.setData("race", race);
			parent.setData("count", count);
			parent.setText(new String[] { owner.name + "(" + owner.number + ")" + String.format(Messages.getString("AssembingPane.total_pigeon"), count)});
			tree.setSelection (pigeonItem);
			// A programmatic setSelection does not notify SWT selection listeners, so a Selection
			// event is sent by hand. Listeners added through addSelectionListener then react to
			// the new pigeon. The check listener ignores this event because its detail is not
			// SWT.CHECK.
			Event event = new Event();
			event.item = pigeonItem;
			tree.notifyListeners(SWT.Selection, event);
		}else {
			// An owner with no row yet gets a new row appended at the bottom, outside the number
			// order, with a count of 1. Its missMember is set to false without looking up the
			// member.
			TreeItem ownerItem = new TreeItem(tree, 0);
			Owner owner = new Owner(rp.getOwnerName(), rp.getOwnerNumber());
			ownerItem.setData("owner", owner );
			ownerItem.setData("race", race);
			ownerItem.setData("count", new Integer(1));
			ownerItem.setData("missMember", new Boolean(false));
			ownerItem.setImage(SWTResourceManager.getImage(this.getClass(), "/com/alrilix/pigeon/icons/member.png"));
			
			TreeItem pigeonItem = new TreeItem(ownerItem, 0);
			pigeonItem.setData(rp);
			Application.setLastCollectedPigeon(rp);
			renderRacingPigeonTreeItem(pigeonItem); 
			ownerItem.setExpanded(true);
			tree.setSelection (pigeonItem);
			tree.setSelection (pigeonItem);
			Event event = new Event();
			event.item = pigeonItem;
			tree.notifyListeners(SWT.Selection, event);
			ownerItem.setText(new String[] { owner.name + "(" + owner.number + ")" + String.format(Messages.getString("AssembingPane.total_pigeon"), new Integer(1))});
		}
	}

	/**
	 * Returns the first owner row whose number matches the pigeon's owner. Every non-matching row
	 * checked before that match is collapsed, while rows after the match keep their state. Returns
	 * null when no row matches.
	 */
	private TreeItem findParent(RacingPigeon rp) {
		TreeItem[] ownerItems = tree.getItems();
		for(int i =0; i<ownerItems.length; i++) {
			if(((Owner)ownerItems[i].getData("owner")).number.equals(rp.getOwnerNumber())){
				return ownerItems[i];
			}else {
				ownerItems[i].setExpanded(false);
			}
		}
		return null;
	}

	
	/**
	 * Expands each owner row with a matching number and selects the pigeon row with the same id.
	 * setSelection replaces the current selection and fires no event. All owner rows are scanned,
	 * even after a match.
	 */
	public void selectPigeon(RacingPigeon rp) {
		TreeItem[] ownerItems = tree.getItems();
		for(int i =0; i<ownerItems.length; i++) {
			TreeItem ownerItem = ownerItems[i];
			if(((Owner)ownerItem.getData("owner")).number.equals(rp.getOwnerNumber())){
				TreeItem[] pigeonItems =ownerItem.getItems();
				ownerItem.setExpanded(true);
				for(int j = 0; j<pigeonItems.length; j++) {
					if(((RacingPigeon)pigeonItems[j].getData()).getId().equals(rp.getId())) {
						tree.setSelection (pigeonItems[j]);
					}
				}
			}
		}	
	}
	

	/**
	 * Wraps each loaded pigeon whose owner number equals the owner's number. The result is the
	 * shared pigeons buffer, which the next call overwrites.
	 */
	private List<Pigeon> getMemberRacingPigeons(Owner owner) {
		pigeons.clear();
		for(RacingPigeon p : racingPigeons) {
			if(p.getOwnerNumber().equals(owner.number)) {
				pigeons.add(new Pigeon(p));
			}
		}
		return pigeons;
	}

	/**
	 * Builds the distinct owners from the loaded list. When several pigeons share an owner number,
	 * TreeSet.add keeps the first Owner, so its name is the one shown.
	 */
	private Set<Owner> getPigeonOwners() {
		owners.clear();
		for(RacingPigeon p : racingPigeons) {
			owners.add(new Owner(p.getOwnerName(), p.getOwnerNumber()));
		}
		return owners;
	}



	/**
	 * Wraps a racing pigeon so owner lists can be sorted by assembly time; pigeons without one
	 * sort first.
	 */
	class Pigeon implements Comparable<Pigeon>{
		RacingPigeon racingPigeon;

		Pigeon(RacingPigeon racingPigeon){
			this.racingPigeon = racingPigeon;
		}
		@Override
		public int compareTo(Pigeon o) {
			// If either time is null, the result is the difference of two 0/1 flags. Null against
			// null gives 0, null against a time gives -1 so the null sorts first, and a time
			// against null gives 1.
			if(racingPigeon.getAssemblyTime()==null || o.racingPigeon.getAssemblyTime()==null) {
				return (racingPigeon.getAssemblyTime()==null?0:1) - (o.racingPigeon.getAssemblyTime()==null?0:1);
			}
			return racingPigeon.getAssemblyTime().compareTo(o.racingPigeon.getAssemblyTime());
		}
	}

	/**
	 * Identity and order come from the number alone, and the name is only for display. Owner rows
	 * are matched on the number throughout the pane.
	 */
	public class Owner implements Comparable<Owner>{
		public String name;
		public String number;

		public Owner(String name, String number){
			this.number = number;
			this.name = name;
		}

		@Override
		public int compareTo(Owner o) {
			// A null number on either side, or a null argument, counts as equal. In the owners
			// TreeSet that makes the entry a duplicate.
			if(number != null && o!=null && o.number!=null) {
				return number.compareTo(o.number);
			}else{
				return 0;
			}
		}

		public String getName(){
			return this.name;
		}

		public String getNumber(){
			return this.number;
		}

	}

	/**
	 * Forwards to the tree. The listener receives user selections and also the Selection events
	 * that addRacingPigeon and removeRacingPigeonFromTree send by hand.
	 */
	public void addSelectionListener(SelectionListener listener) {
		if(this.tree!=null) {
			this.tree.addSelectionListener(listener);
		}
	}

	/**
	 * Unlike selectPigeon, this adds the row to the selection with select, scrolls it into view,
	 * and returns at the first match. It skips top-level rows that have no owner data.
	 */
	public void selectRacingPigeon(RacingPigeon racingPigeon) {
		for(TreeItem item : tree.getItems()) {
			Owner owner = (Owner) item.getData("owner");
			if( owner!=null && owner.number.equals(racingPigeon.getOwnerNumber())) {
				item.setExpanded(true);
				for(TreeItem pItem : item.getItems()) {
					if(((RacingPigeon)pItem.getData()).getId().equals(racingPigeon.getId())) {
						tree.select(pItem);
						tree.showSelection();
						return;
					}
				}
			}
		}
		
	}

	/**
	 * Removes one pigeon row, matched by owner number and then by id, and updates the owner's
	 * count and label. If the owner has no pigeons left, the owner row is removed too. Afterwards
	 * the last remaining pigeon of that owner is selected, or, if none is left, the navigator
	 * reselects the race.
	 */
	public void removeRacingPigeonFromTree(RacingPigeon racingPigeon) {
		for(TreeItem ownerItem : tree.getItems()) {
			Owner owner = (Owner) ownerItem.getData("owner");
			if( owner!=null && owner.number.equals(racingPigeon.getOwnerNumber())) {
				ownerItem.setExpanded(true);
				TreeItem[] pItems = ownerItem.getItems();
				// The length is captured before the loop, and the loop walks the original array,
				// so disposing a row inside it does not shift the indices.
				int length = pItems.length;
				// The last collected pigeon is cleared first; it is set again below if the owner
				// row survives.
				Application.setLastCollectedPigeon(null);

				for(int i =0; i<length; i++) {
					RacingPigeon rp = (RacingPigeon) pItems[i].getData();
					if(rp.getId().equals(racingPigeon.getId())){
						pItems[i].dispose();
						Integer count = (Integer) ownerItem.getData("count");
						count--;
						ownerItem.setData("count", count);
						ownerItem.setText(new String[] { owner.name + "(" + owner.number + ")" + String.format(Messages.getString("AssembingPane.total_pigeon"), (Integer) ownerItem.getData("count"))});
						// A length of 1 means the removed pigeon was the owner's only one, so the
						// now empty owner row is disposed as well.
						if(length ==1){
							ownerItem.dispose();
							Application.setLastCollectedPigeon(null);
						}
					}
				}
				// When the owner row remains, its last child becomes the last collected pigeon and
				// is selected. A Selection event is fired by hand because setSelection notifies no
				// one.
				if(!ownerItem.isDisposed()){
					pItems = ownerItem.getItems();
					length = pItems.length;
					Application.setLastCollectedPigeon((RacingPigeon) pItems[length - 1].getData());
					tree.setSelection(pItems[length - 1]);
					Event event = new Event();
					event.item = pItems[length - 1];
					tree.notifyListeners(SWT.Selection, event);
				} else {
				    // With the owner row gone there is nothing left to select, so the navigator
				    // selects the race held in the race field.
				    Application.getNavigatorController().selectRace(race);
                }
				return;
			}
		}

	}
	
	/**
	 * Bound to check box toggles, this copies an owner row's check state to all of its pigeon rows.
	 */
	class AssemblyTreeCheckListener implements Listener {
		public void handleEvent(Event event) {
			// Only check-box toggles report detail SWT.CHECK, so plain clicks and the synthetic
			// Selection events are ignored. Pigeon rows are skipped because they carry no "owner"
			// data.
			TreeItem item = event.detail == SWT.CHECK ? (TreeItem) event.item : null;
			if(item!=null && item.getData("owner") instanceof Owner) {
				if(item.getChecked()) {
					TreeItem[] itms = item.getItems();
					for(TreeItem itm : itms) {
						itm.setChecked(true);
					}
				} else {
					TreeItem[] itms = item.getItems();
					for(TreeItem itm : itms) {
						itm.setChecked(false);
					}
				}
			}
		}
	}
	
	/**
	 * On double-click over a pigeon row, the pigeon is reloaded and the edit dialog opens, but
	 * only while the pigeon's race is in the assembling phase. When the dialog returns OK, the
	 * pigeon is saved and its row text refreshed.
	 */
	class AssemblyTreeDoubleClickListener implements Listener {
		public void handleEvent(Event event) {
			Point point = new Point(event.x, event.y);
			TreeItem item = tree.getItem(point);
			if(item!=null && item.getData() instanceof RacingPigeon ) {
				RacingPigeon p = (RacingPigeon) item.getData();
				try {
					// The pigeon is reloaded so the dialog shows stored values. If the reload
					// fails, the row's existing object is used instead.
					p = service.getRacingPigeon(p.getId());
					item.setData(p);
				} catch (DataAccessException e1) {
					e1.printStackTrace();
				}
				// The phase is read from the race fetched by the pigeon's own race id, not from
				// the pane's race field.
				Race r = ServiceFactory.getService().getRace(p.getRaceId());
				if(r==null || !RacePhase.ASSEMBLING.equals(r.getPhase())) { //if race is over or archived, not allow editing.
					return;
				}
				EditRaceItemDialog dial = new EditRaceItemDialog(getShell(), SWT.APPLICATION_MODAL | SWT.OK);
				dial.setView(tree);
				dial.setRacingPigeon(p);
				int result = dial.open();
				if(SWT.OK == result) {
					// The item data is the same object that was passed to setRacingPigeon, so this
					// saves that object.
					RacingPigeon pigeon  = (RacingPigeon) item.getData();
					try {
						ServiceFactory.getService().saveRacingPigeon(pigeon);
						// Only columns 3 to 6 are refreshed here; the lock icon, race-code icon
						// and collecting time keep their old values.
						item.setText(3, pigeon.getGender().toString());
						item.setText(4, pigeon.getColor().toString());
						item.setText(5, pigeon.getIris().toString());

						String items = pigeon.getRaceItems();
						item.setText(6, CodecHelper.createRaceItemString(items));
						// A changed home location is copied to every pigeon under the same owner
						// row, and to the member record when one exists. Each of these objects is
						// saved on its own.
						if(dial.getHomeLocationChanged()) {
							TreeItem[] itms = item.getParentItem().getItems();
							for(TreeItem itm : itms) {
								RacingPigeon pg = (RacingPigeon) itm.getData();
								pg.setHomeLongitude(dial.getNewLongitude());
								pg.setHomeLatitude(dial.getNewLatitude());
								ServiceFactory.getService().saveRacingPigeon(pg);
							}
							Member m = ServiceFactory.getService().getMemberByNumber(pigeon.getOwnerNumber());
							if(m!=null) {
								m.setLongitude(dial.getNewLongitude());
								m.setLatitude(dial.getNewLatitude());
								ServiceFactory.getService().saveMember(m);
							}
						}
					}catch(DataAccessException e) {
						Util.showErrorBox(Messages.getString("error_message_failed_to_save_object"), e); //$NON-NLS-1$
						e.printStackTrace();
					}
				}
			}
		}		
	}

	class SearchKeyListener implements KeyListener {

		@Override
		public void keyPressed(KeyEvent event) {
		}

		@Override
		public void keyReleased(KeyEvent event) {

			System.out.println("CTRL +F "+event.toString());
			// SWT reports letter keys as lowercase key codes. The state mask must equal SWT.CTRL
			// exactly, so Ctrl+Shift+F does not open the search box.
			if(event.keyCode=='f' && event.stateMask==SWT.CTRL ) {
				System.out.println("CTRL +F");
				Tree t = (Tree) event.getSource();
				SearchRacingPigeonBox sb = new SearchRacingPigeonBox(t.getShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
				sb.setRacingPigeonTree(t);
				sb.open();
			}
		}

	}

	class AssemblyTreeListener implements Listener{
		/**
		 * Holds the row under the last mouse press. The menu handlers read it when they run, so
		 * they act on the row that was last pressed.
		 */
		private TreeItem selectedTreeItem;
		public void handleEvent(Event event) {
			Point point = new Point(event.x, event.y);
			selectedTreeItem = tree.getItem(point);
			if(selectedTreeItem!=null){
				// Button 3 is the right button. The menu is rebuilt on each right-click, and the
				// previous menu is disposed first.
				if(event.button==3) {
					Object treeData = selectedTreeItem.getData("owner");
					if(tree.getMenu()!=null) {
						tree.getMenu().dispose();
					}
					Menu menu = new Menu(tree);
					tree.setMenu(menu);

					// Owner rows get write and print items only while the race is in the
					// assembling or live phase. The phase comes from the race field that
					// updateTree sets.
					if( (treeData instanceof Owner && RacePhase.ASSEMBLING.equals(race.getPhase()))
							|| (treeData instanceof Owner && RacePhase.LIVE.equals(race.getPhase())) ) { //Only owner can write and print.
						MenuItem menuItem = new MenuItem(menu, SWT.NONE);  
						Owner owner = (Owner) selectedTreeItem.getData("owner");
						menuItem.setData(owner);
						// The write item is disabled for owners flagged as having no member
						// record. A row without the flag keeps the default enabled state.
						if(selectedTreeItem.getData("missMember")!=null) {
							boolean isMissMember = (Boolean) selectedTreeItem.getData("missMember");
							if(isMissMember) {
								menuItem.setEnabled(false);
							}else {
								menuItem.setEnabled(true);
							}
						}
						menuItem.setText(Messages.getString("AssembingPane.menu.write_pigeon_clock"));  
						menuItem.setImage(SWTResourceManager.getImage(CollectionPane.class, "/com/alrilix/pigeon/icons/export2.png"));
						menuItem.addListener (SWT.Selection, new Listener () {  
							public void handleEvent(Event event) {  
								Owner owner  = (Owner) selectedTreeItem.getData("owner");
								Member member = service.getMemberByNumber(owner.number);
								List<RacingPigeon> memberPigeons = new ArrayList<RacingPigeon>();
								for(TreeItem itm : selectedTreeItem.getItems()) {
									memberPigeons.add((RacingPigeon) itm.getData());
								}
								// The member is looked up again when the item is clicked, since it
								// may have been deleted after the menu was built.
								if(member==null) {
									MessageBox m = new MessageBox(getShell(), SWT.APPLICATION_MODAL|SWT.ICON_ERROR|SWT.OK);
									m.setMessage(String.format(Messages.getString("AssembingPane.error_msg_member_deleted"), owner.name )); //$NON-NLS-1$
									m.open();
									return;
								}
								// The write action receives all pigeon rows of the owner together
								// with this pane.
								IAction action = ActionFactory.getWriteRaceAction(member, race, memberPigeons, instance);
								try {
									action.perform();
								} catch (ActionException e) {
									e.printStackTrace();
								}
							}  
						});  

						// The second and third owner items print a receipt and a list for all of
						// the owner's pigeon rows, using the workspace club name. A failed print
						// shows an error box.
						menuItem = new MenuItem(menu, SWT.NONE); 
						menuItem.setData(owner);
						menuItem.addListener (SWT.Selection, new Listener () {  
							public void handleEvent(Event event) {  
								Owner owner = (Owner) selectedTreeItem.getData("owner");
								List<RacingPigeon> pigeons = new ArrayList<RacingPigeon>();
								for(TreeItem itm : selectedTreeItem.getItems()) {
									pigeons.add((RacingPigeon) itm.getData());
								}

								IAction action = ActionFactory.getPrintMemberCollectionReceiptAction( race, Context.getWorkspaceClubName(), owner, pigeons);
								try {
									action.perform();
								} catch (ActionException e) {
									e.printStackTrace();
									MessageBox m = new MessageBox(getShell(), SWT.APPLICATION_MODAL|SWT.ICON_ERROR|SWT.OK);
									m.setMessage(Messages.getString("AssembingPane.error_msg_print_failure")); //$NON-NLS-1$
									m.open();
								}
							}  
						});  
						menuItem.setText(Messages.getString("AssembingPane.menu.print_receipts"));  
						menuItem.setImage(SWTResourceManager.getImage(CollectionPane.class, "/com/alrilix/pigeon/icons/printer.png"));
						menuItem.setEnabled(true);

						menuItem = new MenuItem(menu, SWT.NONE);  
						menuItem.setData(owner);
						menuItem.addListener (SWT.Selection, new Listener () {  
							public void handleEvent(Event event) {  
								Owner owner = (Owner) selectedTreeItem.getData("owner");
								List<RacingPigeon> pigeons = new ArrayList<RacingPigeon>();
								for(TreeItem itm : selectedTreeItem.getItems()) {
									pigeons.add((RacingPigeon) itm.getData());
								}
								IAction action = ActionFactory.getPrintMemberCollectionListAction( race, Context.getWorkspaceClubName(), owner, pigeons);
								try {
									action.perform();
								} catch (ActionException e) {
									e.printStackTrace();
									MessageBox m = new MessageBox(getShell(), SWT.APPLICATION_MODAL|SWT.ICON_ERROR|SWT.OK);
									m.setMessage(Messages.getString("AssembingPane.error_msg_print_failure")); //$NON-NLS-1$
									m.open();
								}
							}  
						});  
						menuItem.setText(Messages.getString("AssembingPane.menu.print_list"));             //$NON-NLS-1$ 
						menuItem.setImage(SWTResourceManager.getImage(CollectionPane.class, "/com/alrilix/pigeon/icons/printer.png"));
						menuItem.setEnabled(true);
					
					} else {
						// Pigeon rows in any phase fall through to here, and so do owner rows
						// outside the assembling and live phases.
						treeData = selectedTreeItem.getData();
						// Deletion is offered only in the assembling phase. The item is disabled
						// when the pigeon that was clicked is locked.
						if(treeData instanceof RacingPigeon && RacePhase.ASSEMBLING.equals(race.getPhase())) { //Only Racing Pigeon can be deleted or modify.
							MenuItem menuItem = new MenuItem(menu, SWT.NONE);  
							menuItem.setText(Messages.getString("AssembingPane.menu.delete_racing_pigeon")); //$NON-NLS-1$
							menuItem.setImage(SWTResourceManager.getImage(CollectionPane.class, "/com/alrilix/pigeon/icons/full_trash.png"));
							if(((RacingPigeon)treeData).getLocked()) {
								menuItem.setEnabled(false);
							}else {
								menuItem.setEnabled(true);
							}
							menuItem.addListener (SWT.Selection, new Listener () {  
								public void handleEvent(Event event) {  
									List<RacingPigeon> pigeons = new ArrayList<RacingPigeon>();
									StringBuffer sb  = new StringBuffer();
									// The delete works on the checked, unlocked rows among the
									// clicked row's siblings, not on the clicked row alone. Their
									// ring numbers are listed, one per line, in the confirmation.
									for(TreeItem itm : selectedTreeItem.getParentItem().getItems()) {
										RacingPigeon p = (RacingPigeon) itm.getData();
										if(itm.getChecked() && !p.getLocked()) {
											pigeons.add(p);
											sb.append(p.getRingNumber()).append("\n");
										}
									}
									if(pigeons.size()>0 && Util.showConfirmBox(Messages.getString("AssembingPane.confirm_msg_delete_racing_pigeon")+sb.toString())){ //$NON-NLS-1$
										try {
											// Each pigeon's underlying record is unlocked first;
											// an unlock failure is logged and the removal goes on.
											// A DataAccessException stops the loop, and pigeons
											// already removed stay removed.
											for(RacingPigeon rpg : pigeons) {
												com.alrilix.pigeon.entity.Pigeon p = service.getPigeon(rpg.getPigeonId());
												if(p!=null) {
													try {
														log.info("Unlocking Pigeon #"+p.getRingNumber()+" from race #"+p.getLock());
														service.unlockPigeon(p);
														log.info("Unlock #"+p.getRingNumber()+" Done.");
													}catch(Exception e) {
														log.severe("Unlock #"+p.getRingNumber()+" Failed!.");
														e.printStackTrace();
													}
												}
												service.removeRacingPigeon(rpg);
												removeRacingPigeonFromTree(rpg);
											}
										} catch (DataAccessException e) {
											Util.showErrorBox(Messages.getString("AssembingPane.error_msg_delete_failure"), e); //$NON-NLS-1$
											e.printStackTrace();
										}
									}
								}  
							});  
						}
						// For client country "RO", two items run the group assign and unassign
						// actions on the clicked row's owner row. The owner's rows are then
						// re-rendered so the asterisks match.
						if("RO".equals(Context.getClientCountry())) {
							MenuItem menuItem = new MenuItem(menu, SWT.NONE);  
							menuItem.setText(Messages.getString("AssembingPane.menu.asterist")); //$NON-NLS-1$
							menuItem.setImage(null);
							menuItem.addListener (SWT.Selection, new Listener () {  
								public void handleEvent(Event event) {  
									IAction action = ActionFactory.getAssignRacingPigeonToFirstGroup(selectedTreeItem.getParentItem());
									try {
										action.perform();
										Owner owner = (Owner) selectedTreeItem.getParentItem().getData("owner");
										Member member = service.getMemberByNumber(owner.number);
										if(member!=null) {
											updateRacingPigeonsSynState(member);
										}
									} catch (ActionException e) {
										e.printStackTrace();
										MessageBox m = new MessageBox(getShell(), SWT.APPLICATION_MODAL|SWT.ICON_ERROR|SWT.OK);
										m.setMessage(Messages.getString("AssembingPane.menu.asterist_failed")); //$NON-NLS-1$
										m.open();
									}
								}  
							});  

							menuItem = new MenuItem(menu, SWT.NONE);  
							menuItem.setText(Messages.getString("AssembingPane.menu.asterist_unassign")); //$NON-NLS-1$
							menuItem.setImage(null);
							menuItem.addListener (SWT.Selection, new Listener () {  
								public void handleEvent(Event event) {  
									IAction action = ActionFactory.getUnassignRacingPigeonToFirstGroup(selectedTreeItem.getParentItem());
									try {
										action.perform();
										Owner owner = (Owner) selectedTreeItem.getParentItem().getData("owner");
										Member member = service.getMemberByNumber(owner.number);
										if(member!=null) {
											updateRacingPigeonsSynState(member);
										}
									} catch (ActionException e) {
										e.printStackTrace();
										MessageBox m = new MessageBox(getShell(), SWT.APPLICATION_MODAL|SWT.ICON_ERROR|SWT.OK);
										m.setMessage(Messages.getString("AssembingPane.menu.asterist_failed")); //$NON-NLS-1$
										m.open();
									}
								}  
							});  
						}
						// The Find item opens the same search box as Ctrl+F.
						MenuItem menuItem = new MenuItem(menu, SWT.NONE);  
						menuItem.setText(Messages.getString("AssembingPane.menu.find"));  //$NON-NLS-1$
						menuItem.setImage(SWTResourceManager.getImage(CollectionPane.class, "/com/alrilix/pigeon/icons/find.png"));
						menuItem.addListener (SWT.Selection, new Listener () {  
							public void handleEvent(Event event) {  
								SearchRacingPigeonBox sb = new SearchRacingPigeonBox(tree.getShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
								sb.setRacingPigeonTree(tree);
								sb.open();
							}});  
					}
					// Refresh is added for every row that is right-clicked; it forces a full
					// rebuild even when rows already exist.
					MenuItem menuItem = new MenuItem(menu, SWT.NONE);  
					menuItem.setText(Messages.getString("AssembingPane.menu.refresh"));   //$NON-NLS-1$               
					menuItem.setImage(SWTResourceManager.getImage(CollectionPane.class, "/com/alrilix/pigeon/icons/restart.png"));
					menuItem.addListener (SWT.Selection, new Listener () {  
						public void handleEvent(Event event) {  
							updateTree(true);
						}  
					});  


				}
			}else {
				// A press on an empty area swaps in an empty menu, so no earlier row's menu can
				// appear there.
				if(tree.getMenu()!=null) {
					tree.getMenu().dispose();
				}
				tree.setMenu(new Menu(tree));
			}
		}

	}

}
