package com.alrilix.pigeon;

import java.util.Calendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.CoolItem;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import com.alrilix.pigeon.entity.EntityFactory;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.Pigeon;
import com.alrilix.pigeon.entity.PigeonFeatherColor;
import com.alrilix.pigeon.entity.PigeonGender;
import com.alrilix.pigeon.entity.PigeonIris;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RaceItem;
import com.alrilix.pigeon.entity.RacePhase;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;

/** Drives the race parts of the main window: menus, the navigator tree and the context toolbar. */
public final class Races {

	private Races() {
	}

	/**
	 * Makes the main window the active shell, as a click on it does; with no window manager the
	 * focus is not handed back when a dialog closes, and actions parent their dialogs on it.
	 */
	public static void activate() {
		// Without a window manager, forceActive is what gives the main window the focus back.
		Application.getShell().forceActive();
		try {
			// Only waits for the state; the original timeout error is replaced with a clearer
			// message.
			UI.waitFor(() -> UI.display().getActiveShell() == Application.getShell(), 3000);
		} catch (AssertionError e) {
			throw new AssertionError("the main window does not become active");
		}
	}

	/** Chooses the menu item with the text (or, failing that, starting with it), in the menu or its sub menus. */
	public static void choose(Menu menu, String text) {
		MenuItem item = item(menu, text);
		if (item == null) {
			throw new AssertionError("no menu item " + text + " in " + java.util.Arrays.toString(menu.getItems()));
		}
		// Actions parent their dialogs on the active shell, so the main window is activated first.
		activate();
		item.notifyListeners(SWT.Selection, new Event());
	}

	public static MenuItem item(Menu menu, String text) {
		for (MenuItem i : menu.getItems()) {
			if (i.getText().equals(text)) {
				return i;
			}
		}
		// Exact matches are looked for only at the top level; after that the first prefix match or
		// sub-menu match in item order wins.
		for (MenuItem i : menu.getItems()) {
			if (i.getText().startsWith(text)) {
				return i;
			}
			if (i.getMenu() != null && item(i.getMenu(), text) != null) {
				return item(i.getMenu(), text);
			}
		}
		return null;
	}

	/** The navigator tree of the main window. */
	public static Tree tree() {
		return UI.find(Application.getShell(), Tree.class, t -> t.getParent() instanceof Navigator);
	}

	/** The tree item that holds the data (a race, a phase...). */
	public static TreeItem treeItem(Object data) {
		return find(tree().getItems(), data);
	}

	private static TreeItem find(TreeItem[] items, Object data) {
		for (TreeItem i : items) {
			// Races are also matched by id, because the navigator may hold a different object for
			// the same race.
			if (data.equals(i.getData()) || data instanceof Race && i.getData() instanceof Race
					&& ((Race) data).getId().equals(((Race) i.getData()).getId())) {
				return i;
			}
			TreeItem f = find(i.getItems(), data);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	/** Clicks the navigator item holding the data with the button, as the mouse does. */
	public static void click(Object data, int button) {
		TreeItem item = treeItem(data);
		if (item == null) {
			throw new AssertionError("not in the navigator: " + data);
		}
		activate();
		mouse(tree(), item, button, SWT.MouseDown);
	}

	/** Right-clicks the tree item holding the data and chooses the menu item. */
	public static void treeMenu(Object data, String text) {
		click(data, 3);
		choose(tree().getMenu(), text);
	}

	/** Presses the item of the shown toolbars (main and context) whose text is given. */
	public static void tool(String text) {
		ToolItem item = toolItem(text);
		activate();
		item.notifyListeners(SWT.Selection, new Event());
	}

	public static ToolItem toolItem(String text) {
		for (CoolBar cool : UI.all(Application.getShell(), CoolBar.class)) {
			for (CoolItem c : cool.getItems()) {
				if (c.getControl() instanceof ToolBar) {
					for (ToolItem i : ((ToolBar) c.getControl()).getItems()) {
						if (text.equals(i.getText())) {
							return i;
						}
					}
				}
			}
		}
		throw new AssertionError("no tool item " + text);
	}

	/** Types the text character by character, each one passing the field's verify listeners. */
	public static void type(Text field, String text) {
		field.setSelection(field.getText().length());
		for (char c : text.toCharArray()) {
			field.insert(String.valueOf(c));
		}
	}

	public static Member member(String number, String name, double longitude, double latitude) throws Exception {
		Member m = EntityFactory.getNewObject(Member.class);
		m.setNumber(number);
		m.setLoftNumber(number);
		m.setName(name);
		m.setLongitude(longitude);
		m.setLatitude(latitude);
		ServiceFactory.getService().saveMember(m);
		return m;
	}

	public static Pigeon pigeon(Member owner, String ring, String chip) throws Exception {
		Pigeon p = EntityFactory.getNewObject(Pigeon.class);
		p.setMemberId(owner.getId());
		p.setRingNumber(ring);
		p.setRaceRingNumber(chip);
		p.setGender(PigeonGender.MALE);
		p.setColor(PigeonFeatherColor.GRAY);
		p.setIris(PigeonIris.Y);
		p.setRaceItems("1");
		ServiceFactory.getService().savePigeon(p);
		return p;
	}

	/** A race of the phase from start to end (hours from now), with its first item active, shown in the navigator. */
	public static Race race(String name, RacePhase phase, int startHours, int endHours) throws Exception {
		IDataService service = ServiceFactory.getService();
		Race race = EntityFactory.getNewObject(Race.class);
		race.setNumber(service.getNextRaceNumber());
		race.setRaceCode(com.alrilix.pigeon.util.Util.createRaceCode(race.getNumber()));
		race.setName(name);
		race.setAnnual("2026");
		race.setLocation_district("Xian");
		race.setDistance(300);
		race.setPhase(phase);
		Calendar start = Calendar.getInstance();
		start.add(Calendar.HOUR_OF_DAY, startHours);
		Calendar end = Calendar.getInstance();
		end.add(Calendar.HOUR_OF_DAY, endHours);
		race.setStart(start);
		race.setEnd(end);
		service.saveRace(race);
		// Two items, both active, with sequence 1 and 2.
		for (int i = 1; i <= 2; i++) {
			RaceItem item = EntityFactory.getNewObject(RaceItem.class);
			item.setRaceId(race.getId());
			item.setSequence(i);
			item.setName("Item " + i);
			item.setActive(true);
			service.saveRaceItem(item);
		}
		Navigator nav = UI.find(Application.getShell(), Navigator.class, n -> true);
		// Each phase has its own navigator list, which is reloaded from the service so the new
		// race appears under its phase.
		if (phase == RacePhase.PLANNING) {
			nav.addNewRace(race);
		} else if (phase == RacePhase.ASSEMBLING) {
			nav.updateAssemblingRaces(service.getAssemblingRaces());
		} else if (phase == RacePhase.LIVE) {
			nav.updateLiveRaces(service.getLiveRaces());
		} else {
			nav.updateFinishedRaces(service.getFinishedRaces());
		}
		return race;
	}

	/** The race as the navigator holds it (the object the program's panels and actions share). */
	public static Race shown(Race race) {
		// Throws a NullPointerException when the navigator does not show the race.
		return (Race) treeItem(race).getData();
	}

	/** Signs off as the default referee in a referee dialog, then presses OK. */
	public static void signOff(org.eclipse.swt.widgets.Shell s) {
		Combo referees = UI.find(s, Combo.class, c -> true);
		// The first referee is the default one.
		referees.select(0);
		UI.find(s, Text.class, t -> (t.getStyle() & SWT.PASSWORD) != 0).setText("123");
		UI.press(UI.button(s, UI.msg("ConfirmCancelRaceDialog.button.sign_up")));
		UI.press(UI.button(s, UI.msg("button_face_OK")));
	}

	/** Sends the mouse event (MouseDown, MouseDoubleClick...) with the button at the tree row, as the mouse does. */
	public static void mouse(Tree tree, TreeItem item, int button, int type) {
		tree.showItem(item);
		UI.pump(50);
		Rectangle r = item.getBounds();
		// Fails early if scrolling left another row under the point, which would otherwise take
		// the click.
		if (tree.getItem(new org.eclipse.swt.graphics.Point(r.x + 2, r.y + r.height / 2)) != item) {
			throw new AssertionError("item not under the pointer: " + r + " in " + tree.getBounds());
		}
		Event e = new Event();
		e.x = r.x + 2;
		e.y = r.y + r.height / 2;
		e.button = button;
		tree.notifyListeners(type, e);
	}

	/** The item of a pop-up menu of the shell (menus no widget holds) whose text starts with the text. */
	public static MenuItem popupItem(org.eclipse.swt.widgets.Shell shell, String text) throws Exception {
		// Pop-up menus that no widget holds are reachable only through the private field of
		// Decorations.
		java.lang.reflect.Field f = org.eclipse.swt.widgets.Decorations.class.getDeclaredField("menus");
		f.setAccessible(true);
		for (Menu m : (Menu[]) f.get(shell)) {
			// The array may hold empty slots and disposed menus, so both are skipped.
			if (m != null && !m.isDisposed() && item(m, text) != null) {
				return item(m, text);
			}
		}
		throw new AssertionError("no pop-up menu item " + text);
	}

	/** Selects the tab as a click on it does. */
	public static void selectTab(CTabFolder folder, CTabItem tab) {
		folder.setSelection(tab);
		Event e = new Event();
		e.item = tab;
		// setSelection does not notify listeners, so the selection event is sent by hand with the
		// tab as its item.
		folder.notifyListeners(SWT.Selection, e);
	}

	/** Runs the program's race monitor until it has finished the race (the MessageBox double answers its prompt). */
	static void monitorUntilFinished(Race race) {
		RaceMonitorThread monitor = new RaceMonitorThread("Over Time Race Monitor");
		monitor.start();
		try {
			UI.waitFor(() -> ServiceFactory.getService().getRace(race.getId()).getPhase() == RacePhase.FINISHED, 10000);
		} finally {
			// Both stop and interrupt run in finally, so the thread ends even when the wait times
			// out.
			monitor.stopRaceMonitorThread();
			monitor.interrupt();
		}
	}
}
