/*
 * Builds and maintains a side navigation panel made of a filter box, two toggle buttons and a tree
 * with a members root and a races root, whose children are one item per race phase. Member and
 * Race objects are stored as tree item data, and the public update, add, move, select and remove
 * methods keep the items in step with them, redrawing each with an icon and colour chosen by
 * phase. The toggle buttons and the tree's expand and collapse listeners keep each other's state
 * matched. Selections made in code are followed by a hand-sent SWT.Selection event so that tree
 * selection listeners react to them too. Listeners supplied by a controller are forwarded to the
 * inner widgets.
 */
package com.alrilix.pigeon;

import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RacePhase;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.wb.swt.SWTResourceManager;

public class Navigator extends Composite
{
	/**
	 * Tags stored as item data on the two root items, so the expand and collapse listeners can
	 * tell which root was toggled.
	 */
	public static final String MEMBER = "member";
	public static final String RACE = "race";
	public static final String STATISTIC = "statistic";

	/**
	 * Reused text buffer for updateMember; it is cleared before each use.
	 */
	private StringBuffer sb = new StringBuffer();

	private Tree tree;

	private Text filterText;

	/**
	 * Phase items under the race root, in enum order. Phases hidden outside an owned workspace
	 * have no entry here, so getRacePhaseRoot can return null for them.
	 */
	private List<TreeItem> phaseItems = new ArrayList<>();

	private TreeItem raceTree;

	private TreeItem memberTree;

	private Composite composite;

	public MenuItem formatDeviceMenuItem = null;

	public MenuItem setupDeviceMenuItem = null;

	private Button membersExpend;

	private Button racesExpend;

	/**
	 * Running position used by updateMembers to walk existing member items. It ends equal to the
	 * number of members shown.
	 */
	private int index;

	public Navigator(Composite parent, int style)
	{
		super(parent, style);

		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		this.setLayout(gridLayout);
		// The tree is created inside createControl, so it must run before the two root items are
		// built.
		createControl();
		createMemberTree();

		createRaceTree();
		// setExpanded from code sends no Expand event. The event below is sent by hand so that
		// NavigatorTreeExpandListener switches the races toggle on to match.
		raceTree.setExpanded(true);
		for(TreeItem item : raceTree.getItems())
		{
			item.setExpanded(true);
		}
		Event event = new Event();
		event.item = raceTree;
		tree.notifyListeners(SWT.Expand, event);

	}


	private void createMemberTree()
	{
		memberTree = new TreeItem(tree, 0);
		memberTree.setText(Messages.getString("Navigator.tree_lable.member")); //$NON-NLS-1$
		memberTree.setImage(SWTResourceManager.getImage(Navigator.class, "/com/alrilix/pigeon/icons/members.png")); //$NON-NLS-1$
		memberTree.setData(MEMBER);
	}

	private void createRaceTree()
	{
		raceTree = new TreeItem(tree, 0);
		raceTree.setText(Messages.getString("Navigator.tree_lable.race")); //$NON-NLS-1$
		raceTree.setImage(SWTResourceManager.getImage(Navigator.class, "/com/alrilix/pigeon/icons/races.png")); //$NON-NLS-1$
		raceTree.setData(RACE);
		// Placeholder child; createRacePhases clears it straight away with removeAll.
		new TreeItem(raceTree,0);
		createRacePhases(raceTree);
	}



	private void createControl()
	{
		composite = new Composite(this, SWT.BORDER);
		composite.setLayout(new GridLayout(3, false));
		composite.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false, 2, 1));

		filterText = new Text(composite, SWT.BORDER);
		filterText.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false, 1, 1));
		filterText.setMessage(Messages.getString("Application.label_filter.text")); //$NON-NLS-1$

		membersExpend = new Button(composite, SWT.TOGGLE);
		membersExpend.setImage(SWTResourceManager.getImage(Navigator.class, "/com/alrilix/pigeon/icons/members.png")); //$NON-NLS-1$
		// Activating the members toggle expands the member root and collapses the race root, and
		// it clears the races toggle so that only one toggle shows as active.
		membersExpend.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				if(membersExpend.getSelection())
				{
					membersExpend.setSelection(true);
					memberTree.setExpanded(true);
					raceTree.setExpanded(false);
			
					racesExpend.setSelection(false);
					
				}
				else
				{
					membersExpend.setSelection(false);
					memberTree.setExpanded(false);
				}
			}
		});
		racesExpend = new Button(composite, SWT.TOGGLE);
		racesExpend.setImage(SWTResourceManager.getImage(Navigator.class, "/com/alrilix/pigeon/icons/race.png")); //$NON-NLS-1$
		// Mirrors the members toggle, but it also expands every phase item so that the races
		// inside become visible.
		racesExpend.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				if(racesExpend.getSelection())
				{
					racesExpend.setSelection(true);
					raceTree.setExpanded(true);
					for(TreeItem item : raceTree.getItems())
					{
						item.setExpanded(true);
					}
					memberTree.setExpanded(false);
					membersExpend.setSelection(false);
				}
				else
				{
					racesExpend.setSelection(false);
					raceTree.setExpanded(false);
				}
			}
		});

		tree = new Tree(this, SWT.FULL_SELECTION | SWT.BORDER);
		tree.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL)); //$NON-NLS-1$
		tree.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 2, 1));
		tree.setLayout(new FillLayout());
		// These listeners run only for user or hand-sent expand and collapse events. They move the
		// matching toggle button to the tree's state.
		tree.addListener(SWT.Expand, new NavigatorTreeExpandListener());
		tree.addListener(SWT.Collapse, new NavigatorTreeCollapseListener());
			
	}

	class NavigatorTreeExpandListener implements Listener
	{

		@Override
		public void handleEvent(Event event)
		{
			// Phase and race items carry RacePhase or Race data, which never equals these strings,
			// so only the two roots affect the toggles.
			TreeItem root = (TreeItem)event.item;
			if(root.getData().equals("member"))
			{
				membersExpend.setSelection(true);	
			}
			else if(root.getData().equals("race"))
			{
				racesExpend.setSelection(true);
			}
			
			
		}

	}

	class NavigatorTreeCollapseListener implements Listener
	{

		@Override
		public void handleEvent(Event event)
		{
			TreeItem root = (TreeItem)event.item;
			if(root.getData().equals("member"))
			{
				membersExpend.setSelection(false);
			}
			else if(root.getData().equals("race"))
			{
				racesExpend.setSelection(false);
			}
			
			
		}

	}

	/**
	 * The first two phases by ordinal are always added. Each phase item gets an empty child so
	 * that it shows an expand arrow before any races are loaded; the update methods remove that
	 * child.
	 */
	private void createRacePhases(TreeItem root)
	{
		root.removeAll();
		
		
		for(RacePhase phase : RacePhase.values())
		{
			// the later phases are only shown in an owned workspace
			if(phase.ordinal() < 2)
			{
				TreeItem item = new TreeItem(root, 0);
				item.setText(phase.toString());
				item.setData(phase);
				new TreeItem(item,0);
				phaseItems.add(item);
				setPhaseItemStyle(item);
			}
			else if(Context.isOwnedWorkspace())
			{
				TreeItem item = new TreeItem(root, 0);
				
				item.setText(phase.toString());
				item.setData(phase);
				new TreeItem(item,0);
				phaseItems.add(item);
				setPhaseItemStyle(item);
			}
		}

	}

	/**
	 * Only the phase root items are styled here; race items are drawn by renderRaceItem.
	 */
	private void setPhaseItemStyle(TreeItem item)
	{
		RacePhase ph = (RacePhase)item.getData();

		if(RacePhase.PLANNING.equals(ph))
		{
			item.setImage(SWTResourceManager.getImage(getClass(), "/com/alrilix/pigeon/icons/planning.png")); //$NON-NLS-1$
			item.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLACK));
		}
		else if(RacePhase.ASSEMBLING.equals(ph))
		{
			item.setImage(SWTResourceManager.getImage(getClass(), "/com/alrilix/pigeon/icons/collecting.png")); //$NON-NLS-1$
			item.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_RED));
		}
		else if(RacePhase.LIVE.equals(ph))
		{
			item.setImage(SWTResourceManager.getImage(getClass(), "/com/alrilix/pigeon/icons/running.png")); //$NON-NLS-1$
			item.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GREEN));
		}
		else if(RacePhase.FINISHED.equals(ph))
		{
			item.setImage(SWTResourceManager.getImage(getClass(), "/com/alrilix/pigeon/icons/finished.png")); //$NON-NLS-1$
			item.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_BLUE));
		}
	}

	/**
	 * The target phase is the next constant in declaration order. At the last constant, for
	 * example ordinal N-1 of N, the target is N, which is clamped back to N-1. That equals the
	 * current phase, so nothing moves.
	 */
	public void moveRaceForward(Race race)
	{
		RacePhase currentPhase = race.getPhase();

		int nextPhaseOrdinal = currentPhase.ordinal() + 1;
		if(nextPhaseOrdinal >= RacePhase.values().length)
		{
			nextPhaseOrdinal = RacePhase.values().length - 1;
		}
		RacePhase nextPhase = RacePhase.values()[nextPhaseOrdinal];
		if(currentPhase.equals(nextPhase))
		{
			return;
		}

		//remove from current phase
		TreeItem currentPhaseRoot = getRacePhaseRoot(currentPhase);
		// The race is matched with equals and only its first matching item is disposed.
		TreeItem[] items = currentPhaseRoot.getItems();
		for(TreeItem item : items)
		{
			Race r = (Race)item.getData();
			if(r.equals(race))
			{
				item.dispose();
				break;
			}
		}

		//add to next phase
		TreeItem nextPhaseRoot = getRacePhaseRoot(nextPhase);
		// The target phase may be hidden outside an owned workspace. The race has then already
		// left its old phase item and is not re-added.
		if(nextPhaseRoot == null)
		{
			return;
		}
		// The new item goes at the end of the target phase. renderRaceItem styles it by
		// race.getPhase(), so the caller must update the race's own phase for the icon to match.
		TreeItem item = new TreeItem(nextPhaseRoot, 0);
		item.setData(race);
		renderRaceItem(item);
	}

	/**
	 * Mirror of moveRaceForward towards ordinal 0. A race already at the first phase is clamped to
	 * 0 and left in place.
	 */
	public void moveRaceBackward(Race race)
	{
		RacePhase currentPhase = race.getPhase();

		int nextPhaseOrdinal = currentPhase.ordinal() - 1;
		if(nextPhaseOrdinal < 0)
		{
			nextPhaseOrdinal = 0;
		}

		RacePhase nextPhase = RacePhase.values()[nextPhaseOrdinal];
		if(currentPhase.equals(nextPhase))
		{
			return;
		}

		//remove old
		TreeItem currentPhaseRoot = getRacePhaseRoot(currentPhase);
		TreeItem[] items = currentPhaseRoot.getItems();
		for(TreeItem item : items)
		{
			Race r = (Race)item.getData();
			if(r.equals(race))
			{
				item.dispose();
				break;
			}
		}

		//add to next phase
		TreeItem nextPhaseRoot = getRacePhaseRoot(nextPhase);
		TreeItem item = new TreeItem(nextPhaseRoot, 0);
		item.setData(race);
		renderRaceItem(item);
	}

	/**
	 * Sets the text to the race name and picks an icon and colour by the race's phase. Assembling
	 * races show a lock icon once getCollected is true and an unlock icon otherwise.
	 */
	private void renderRaceItem(TreeItem item)
	{
		Race r = (Race)item.getData();
		item.setText(r.getName());
		if(RacePhase.PLANNING.equals(r.getPhase()))
		{
			item.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLACK));
			item.setImage(SWTResourceManager.getImage(Navigator.class, "/com/alrilix/pigeon/icons/planning.png")); //$NON-NLS-1$
		}
		else if(RacePhase.ASSEMBLING.equals(r.getPhase()))
		{
			if(r.getCollected())
			{
				item.setImage(SWTResourceManager.getImage(Navigator.class, "/com/alrilix/pigeon/icons/lock.png")); //$NON-NLS-1$
			}
			else
			{
				item.setImage(SWTResourceManager.getImage(Navigator.class, "/com/alrilix/pigeon/icons/unlock.png")); //$NON-NLS-1$
			}
			item.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_RED));
		}
		else if(RacePhase.LIVE.equals(r.getPhase()))
		{
			item.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GREEN));
			item.setImage(SWTResourceManager.getImage(Navigator.class, "/com/alrilix/pigeon/icons/running.png")); //$NON-NLS-1$
		}
		else if(RacePhase.FINISHED.equals(r.getPhase()))
		{
			item.setImage(SWTResourceManager.getImage(Navigator.class, "/com/alrilix/pigeon/icons/finished.png")); //$NON-NLS-1$
			item.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_BLUE));
		}

	}

	/**
	 * Rebuilds the finished phase item from the list. removeAll also drops the placeholder child,
	 * and a hidden phase ignores the list. The three methods below work the same way for their own
	 * phases.
	 */
	public void updateFinishedRaces(List<Race> finishedRaces)
	{
		TreeItem root = getRacePhaseRoot(RacePhase.FINISHED);
		if(root == null)
		{
			return;
		}

		root.removeAll();
		for(Race race : finishedRaces)
		{
			TreeItem item = new TreeItem(root, 0);
			item.setData(race);
			renderRaceItem(item);
		}
	}

	public void updateLiveRaces(List<Race> liveRaces)
	{
		TreeItem root = getRacePhaseRoot(RacePhase.LIVE);
		if(root == null)
		{
			return;
		}

		root.removeAll();
		for(Race race : liveRaces)
		{
			TreeItem item = new TreeItem(root, 0);
			item.setData(race);
			renderRaceItem(item);
		}
	}

	public void updateAssemblingRaces(List<Race> assemblingRaces)
	{
		TreeItem root = getRacePhaseRoot(RacePhase.ASSEMBLING);
		if(root == null)
		{
			return;
		}

		root.removeAll();
		for(Race race : assemblingRaces)
		{
			TreeItem item = new TreeItem(root, 0);
			item.setData(race);
			renderRaceItem(item);
		}
	}

	public void updatePlanningRaces(List<Race> planningRaces)
	{
		TreeItem root = getRacePhaseRoot(RacePhase.PLANNING);
		if(root == null)
		{
			return;
		}

		root.removeAll();
		for(Race race : planningRaces)
		{
			TreeItem item = new TreeItem(root, 0);
			item.setData(race);
			renderRaceItem(item);
		}
	}

	/**
	 * Linear scan of phaseItems by the RacePhase stored as data; returns null when that phase was
	 * not created.
	 */
	private TreeItem getRacePhaseRoot(RacePhase phase)
	{
		for(TreeItem item : phaseItems)
		{
			if(phase.equals((RacePhase)item.getData()))
			{
				return item;
			}
		}

		return null;
	}

	public void updateMembers(List<Member> members)
	{
		    // Existing child items are reused by position, and a new item is added only when
		    // getItem throws for an index past the end. Items beyond members.size() are disposed,
		    // so a shorter list leaves no stale trailing entries.
		    index = 0;
			// A local buffer that shadows the field of the same name; each member's text is built
			// as number, four spaces, then name.
			StringBuffer sb = new StringBuffer();	
			for(Member m : members)
			{
				sb.delete(0, sb.length());
				TreeItem item = null;
				try
				{
					item = memberTree.getItem(index);
				}
				catch(IllegalArgumentException e)
				{
					item = new TreeItem(memberTree, 0);
				}
				item.setText(sb.append(m.getNumber()).append("    ").append(m.getName()).toString()); //$NON-NLS-1$
				Image img = SWTResourceManager.getImage(getClass(), "/com/alrilix/pigeon/icons/member.png"); //$NON-NLS-1$	
				item.setImage(img);
				item.setData(m);
				index++;
			}
			// Trims from the end so that the count drops to index. For example, with 5 items and 3
			// members, items 4 and 3 are disposed.
			while(memberTree.getItemCount() > index)
			{
				memberTree.getItem(memberTree.getItemCount() - 1).dispose();
			}

	}

	/**
	 * Expands the member root and selects the first item whose data equals the member.
	 * tree.setSelection sends no event, so Selection is sent by hand. Returns null, with nothing
	 * selected, when no item matches.
	 */
	public TreeItem selectMember(Member member)
	{
		memberTree.setExpanded(true);
		for(TreeItem item : memberTree.getItems())
		{
			if(member.equals((item.getData())))
			{
				tree.setSelection(item);
				Event event = new Event();
				event.widget = tree;
				event.item = item;
				tree.notifyListeners(SWT.Selection, event);
				return item;
			}
		}
		return null;
	}

	public void updateMember(Member member)
	{

		// Selecting first also fires the selection event, so listeners see the member before its
		// text changes.
		TreeItem item = selectMember(member);
		sb.delete(0, sb.length());
		if(item != null)
		{
			// Rewrites the label as number, two spaces, name, then stores the new object so later
			// equals lookups use it.
			item.setText(sb.append(member.getNumber()).append("  ").append(member.getName()).toString()); //$NON-NLS-1$
			item.setData(member);
			setMemberItemStyle(item);
		}

	}

	private void setMemberItemStyle(TreeItem item)
	{
		Member m = (Member)item.getData();
		// Shared members with a non-empty loft number get the group icon, and all others the
		// single-member icon.
		if(m.getShared() && m.getLoftNumber() != null && !"".equals(m.getLoftNumber()))
		{
			item.setImage(SWTResourceManager.getImage(getClass(), "/com/alrilix/pigeon/icons/members.png")); //$NON-NLS-1$
		}
		else
		{
			item.setImage(SWTResourceManager.getImage(getClass(), "/com/alrilix/pigeon/icons/member.png")); //$NON-NLS-1$	
		}
	}

	public void removeMember(Member member)
	{
		TreeItem target = null;
		TreeItem prev = null;
		TreeItem next = null;
		// Neighbours are taken before the target is disposed so that a follow-up selection exists.
		// Indexes i-1 and i+1 past the array ends throw and are caught as null.
		TreeItem[] item = memberTree.getItems();
		for(int i = 0; i < item.length; i++)
		{
			if(member.equals((item[i].getData())))
			{
				target = item[i];
				try
				{
					prev = item[i - 1];
				}
				catch(Exception e)
				{
					prev = null;
				}
				try
				{
					next = item[i + 1];
				}
				catch(Exception e)
				{
					next = null;
				}
				break;
			}
		}

		if(target != null)
		{
			target.dispose();
		}

		// Selection moves to the next sibling, else to the previous one, else to the member root
		// itself. The root is also selected when the member was not found.
		if(next != null)
		{
			tree.setSelection(next);
			Event event = new Event();
			event.item = next;
			tree.notifyListeners(SWT.Selection, event);
		}
		else if(prev != null)
		{
			tree.setSelection(prev);
			Event event = new Event();
			event.item = prev;
			tree.notifyListeners(SWT.Selection, event);
		}
		else
		{
			tree.setSelection(memberTree);
			Event event = new Event();
			event.item = memberTree;
			tree.notifyListeners(SWT.Selection, event);
		}

	}

	public void addNewMember(Member member)
	{

		// Appended at the end without sorting. The icon is always the single-member one, whatever
		// setMemberItemStyle would choose.
		TreeItem item = new TreeItem(memberTree, 0);
		item.setText(String.format("%s  %s", member.getNumber(), member.getName())); //$NON-NLS-1$
		Image img = SWTResourceManager.getImage(getClass(), "/com/alrilix/pigeon/icons/member.png"); //$NON-NLS-1$	
		item.setImage(img);
		item.setData(member);

	}

	public void updateRace(Race race)
	{
		// selectRace fires a selection event and returns null if the race is not under its phase
		// item.
		TreeItem item = selectRace(race);
		if(item != null && !item.isDisposed())
		{
			renderRaceItem(item);
		}
	}

	public void addNewRace(Race race)
	{
		// New races always start under the planning phase.
		TreeItem root = getRacePhaseRoot(RacePhase.PLANNING);
		if(root == null)
		{
			return;
		}
		TreeItem item = new TreeItem(root, 0);
		item.setData(race);
		renderRaceItem(item);
	}

	public void addFinishedRace(Race race)
	{
		TreeItem root = getRacePhaseRoot(RacePhase.FINISHED);
		if(root == null)
		{
			return;
		}
		TreeItem item = new TreeItem(root, 0);
		item.setData(race);
		renderRaceItem(item);
	}

	/**
	 * Only the phase item matching race.getPhase() is searched, so a race whose phase field was
	 * changed without moving its item will not be found.
	 */
	public TreeItem selectRace(Race race)
	{

		for(TreeItem item : phaseItems)
		{
			if(race.getPhase().equals((RacePhase)item.getData()))
			{
				item.setExpanded(true);
				for(TreeItem it : item.getItems())
				{
					if(race.equals((Race)it.getData()))
					{
						tree.setSelection(it);
						Event event = new Event();
						event.item = it;
						tree.notifyListeners(SWT.Selection, event);
						return it;
					}
				}
			}
		}

		return null;
	}

	public void removeRace(Race race)
	{
		TreeItem target = null;
		TreeItem prev = null;
		TreeItem next = null;
		TreeItem phase = null;
		for(TreeItem phaseItem : phaseItems)
		{
			if(race.getPhase().equals((RacePhase)phaseItem.getData()))
			{
				phase = phaseItem;
				phaseItem.setExpanded(true);
				TreeItem[] items = phaseItem.getItems();

				for(int i = 0; i < items.length; i++)
				{
					// Matched by getId, unlike the equals matching in selectRace and
					// moveRaceForward, so a different object with the same id still matches.
					if(race.getId().equals(((Race)items[i].getData()).getId()))
					{
						target = items[i];
						try
						{
							prev = items[i - 1];
						}
						catch(Exception e)
						{
							prev = null;
						}
						try
						{
							next = items[i + 1];
						}
						catch(Exception e)
						{
							next = null;
						}
						break;
					}

				}
			}
		}

		if(target != null && !target.isDisposed())
		{
			target.dispose();
		}

		// The same fallback as removeMember: next sibling, then previous, then the phase item
		// itself.
		if(next != null)
		{
			tree.setSelection(next);
			Event event = new Event();
			event.item = next;
			tree.notifyListeners(SWT.Selection, event);
		}
		else if(prev != null)
		{
			tree.setSelection(prev);
			Event event = new Event();
			event.item = prev;
			tree.notifyListeners(SWT.Selection, event);
		}
		else
		{
			tree.setSelection(phase);
			Event event = new Event();
			event.item = phase;
			tree.notifyListeners(SWT.Selection, event);
		}
	}

	public void addSelectionListener(SelectionListener listener)
	{
		tree.addSelectionListener(listener);
	}

	public void setTreeClickListenter(NavigatorController.NavigatorTreeClickListener navigatorTreeClickListener)
	{
		// Registered for raw mouse-down events, which fire before any tree selection change.
		tree.addListener(SWT.MouseDown, navigatorTreeClickListener);

	}

	public void setFilterListener(NavigatorController.FilterListener filterListener)
	{
		// Key events from the filter box go to the controller. The modify listener below is added
		// separately.
		filterText.addKeyListener(filterListener);

	}

	public void setFilterModifyListener(ModifyListener filterVerifyListener)
	{
		filterText.addModifyListener(filterVerifyListener);
	}

	public TreeItem getMemberTree()
	{
		
		return memberTree;
	}

	/**
	 * Scrolls the item to the top and selects it. tree.select sends no event, so selection
	 * listeners are not notified here.
	 */
	public void makeMemberVisible(TreeItem item)
	{
		tree.setTopItem(item);
		tree.select(item);
		membersExpend.setSelection(true);
	}



}
