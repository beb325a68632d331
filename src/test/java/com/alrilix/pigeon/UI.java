package com.alrilix.pigeon;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

/** Drives the program's SWT windows from a test running on the UI thread. */
public final class UI {

	/** Failures raised inside scheduled answers, rethrown by {@link #check()}. */
	private static final List<Throwable> failures = new ArrayList<Throwable>();

	private UI() {
	}

	public static Display display() {
		return Display.getDefault();
	}

	/** Runs the event loop until the condition holds; fails after the timeout. */
	public static void waitFor(BooleanSupplier condition, long millis) {
		Display d = display();
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			if (!d.readAndDispatch()) {
				d.timerExec(20, () -> { });
				d.sleep();
			}
		}
		check();
	}

	/** Runs the event loop for a while. */
	public static void pump(long millis) {
		long end = System.currentTimeMillis() + millis;
		try {
			waitFor(() -> System.currentTimeMillis() > end, millis + 1000);
		} catch (AssertionError e) {
			throw e;
		}
	}

	/**
	 * When a shell whose title contains the text opens (the program then blocks in its dialog),
	 * runs the answer on it.
	 */
	public static void onShell(String title, Consumer<Shell> answer) {
		onShell(s -> s.getText() != null && s.getText().contains(title), title, answer);
	}

	/** When a shell that has a button with the text opens, runs the answer on it. */
	public static void onShellWithButton(String buttonText, Consumer<Shell> answer) {
		onShell(s -> !all(s, Button.class).stream().filter(b -> buttonText.equals(b.getText())).findAny().isEmpty(),
				buttonText, answer);
	}

	/** When a shell with exactly this title opens, runs the answer on it. */
	public static void onShellTitled(String title, Consumer<Shell> answer) {
		onShell(s -> title.equals(s.getText()), title, answer);
	}

	private static void onShell(Predicate<Shell> which, String title, Consumer<Shell> answer) {
		Display d = display();
		long end = System.currentTimeMillis() + 30000;
		Runnable poll = new Runnable() {
			public void run() {
				Shell s = shell(which);
				if (s != null && s.isVisible()) {
					// from the event loop, not from inside Shell.open (which runs timers while it
					// waits for the window to map); from a timer a little later when a busy loop
					// (a progress bar) keeps the event loop from running async messages
					boolean[] done = { false };
					Runnable run = () -> {
						if (done[0] || s.isDisposed())
							return;
						done[0] = true;
						try {
							answer.accept(s);
						} catch (Throwable t) {
							failures.add(t);
							if (!s.isDisposed())
								s.dispose();
						}
					};
					d.asyncExec(run);
					d.timerExec(500, run);
				} else if (System.currentTimeMillis() < end) {
					d.timerExec(100, this);
				} else {
					failures.add(new AssertionError("no window '" + title + "' opened"));
				}
			}
		};
		d.timerExec(100, poll);
	}

	/** Rethrows a failure of a scheduled answer. */
	public static void check() {
		if (!failures.isEmpty()) {
			Throwable t = failures.remove(0);
			throw t instanceof AssertionError ? (AssertionError) t : new AssertionError(t);
		}
	}

	public static Shell shell(String title) {
		return shell(s -> s.getText() != null && s.getText().contains(title));
	}

	/** The last opened shell that matches, child shells included. */
	public static Shell shell(Predicate<Shell> which) {
		Shell found = null;
		for (Shell s : display().getShells()) {
			if (!s.isDisposed() && which.test(s)) {
				found = s;
			}
			for (Shell c : s.getShells()) {
				if (!c.isDisposed() && which.test(c)) {
					found = c;
				}
			}
		}
		return found;
	}

	/** All widgets of the type below root, depth first. */
	public static <T extends Widget> List<T> all(Composite root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		collect(root, type, found);
		return found;
	}

	private static <T extends Widget> void collect(Composite root, Class<T> type, List<T> found) {
		for (Control c : root.getChildren()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Composite) {
				collect((Composite) c, type, found);
			}
		}
	}

	public static <T extends Widget> T find(Composite root, Class<T> type, Predicate<T> which) {
		for (T w : all(root, type)) {
			if (which.test(w)) {
				return w;
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " found");
	}

	public static Button button(Composite root, String text) {
		return find(root, Button.class, b -> text.equals(b.getText()));
	}

	/** Presses a button as a click does (check boxes and radios toggle first). */
	public static void press(Button b) {
		if ((b.getStyle() & (SWT.CHECK | SWT.TOGGLE)) != 0) {
			b.setSelection(!b.getSelection());
		} else if ((b.getStyle() & SWT.RADIO) != 0) {
			b.setSelection(true);
		}
		b.notifyListeners(SWT.Selection, new Event());
	}

	/** Clicks the tree item with the mouse button as a press does (MouseDown at the item); returns the tree's menu. */
	public static Menu click(TreeItem item, int button) {
		Tree tree = item.getParent();
		tree.showItem(item);
		Point[] at = new Point[1];
		waitFor(() -> {
			Rectangle b = item.getBounds();
			at[0] = new Point(b.x + 2, b.y + b.height / 2);
			return tree.getItem(at[0]) == item;
		}, 3000);
		Event e = new Event();
		e.x = at[0].x;
		e.y = at[0].y;
		e.button = button;
		tree.notifyListeners(SWT.MouseDown, e);
		return tree.getMenu();
	}

	/**
	 * Sends the mouse event (SWT.MouseDown or SWT.MouseUp) with the button at the table row as a
	 * press does; returns the table's menu.
	 */
	public static Menu click(TableItem item, int type, int button) {
		Table table = item.getParent();
		table.showItem(item);
		Point[] at = new Point[1];
		waitFor(() -> {
			Rectangle b = item.getBounds(0);
			at[0] = new Point(b.x + b.width / 2, b.y + b.height / 2);
			return table.getItem(at[0]) == item;
		}, 3000);
		Event e = new Event();
		e.x = at[0].x;
		e.y = at[0].y;
		e.button = button;
		table.notifyListeners(type, e);
		return table.getMenu();
	}

	/** Selects the item of the menu whose text starts with the text. */
	public static void select(Menu menu, String text) {
		for (MenuItem item : menu.getItems()) {
			if (item.getText().startsWith(text)) {
				item.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	/** Presses the last tool item with the text below root. */
	public static void pressTool(Composite root, String text) {
		ToolItem found = null;
		for (ToolBar bar : all(root, ToolBar.class)) {
			for (ToolItem item : bar.getItems()) {
				if (text.equals(item.getText())) {
					found = item;
				}
			}
		}
		if (found == null) {
			throw new AssertionError("no tool item " + text);
		}
		found.notifyListeners(SWT.Selection, new Event());
	}

	/** Makes the shell the active one, as a window manager does when a dialog over it closes. */
	public static void activate(Shell shell) {
		shell.forceActive();
		waitFor(() -> display().getActiveShell() == shell, 3000);
	}

	public static String msg(String key) {
		return Messages.getString(key);
	}
}
