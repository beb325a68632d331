/*
 * A modal SWT dialog that lists the homed scores of a race and lets the user tick which pigeons
 * take part in a series, then saves those choices through the data service. Call setScores before
 * open: it stores the scores, fills the shown subset and looks up the race that createContents
 * uses to fill the race-item combo. The table is virtual, so renderPigeonItem draws each row from
 * subSet on demand, and the search button rebuilds subSet and then calls updateScoreTree. OK walks
 * the rows and saves each checked state, finding or creating the pigeon first. Cancel only closes
 * the dialog.
 */
package com.alrilix.pigeon.dialog;

import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.entity.EntityFactory;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.Pigeon;
import com.alrilix.pigeon.entity.PigeonFeatherColor;
import com.alrilix.pigeon.entity.PigeonGender;
import com.alrilix.pigeon.entity.PigeonIris;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RaceItem;
import com.alrilix.pigeon.entity.Score;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class SeriesRacePigeonSelector extends Dialog {

	/**
	 * Set to SWT.OK or SWT.CANCEL by the buttons and returned by open; if the shell is closed
	 * another way it keeps its default of 0.
	 */
	protected int result;
	protected Shell shell;
	private Text filter;
	/**
	 * Held by reference from setScores; the search button filters this full list again each time.
	 */
	private List<Score> allScores;
	/**
	 * Rows the table shows, in order: table row i is drawn from element i.
	 */
	private List<Score> subSet = new ArrayList<Score>();
	private Table table;
	/**
	 * Found in setScores from the first score's race number; while it is null the race-item combo
	 * stays empty.
	 */
	private Race race;
	/**
	 * Each entry's name is also the key under which its RaceItem is stored with setData, so the
	 * search looks the item up by the shown text.
	 */
	private Combo raceItemCombo;

	/**
	 * Create the dialog.
	 * 
	 * @param parent
	 * @param style
	 */
	public SeriesRacePigeonSelector(Shell parent, int style) {
		super(parent, style);
		setText(Messages.getString("SeriesRacePigeonSelector.title")); //$NON-NLS-1$
	}

	/**
	 * Open the dialog.
	 * 
	 * @return the result
	 */
	public int open() {
		// Blocks in the event loop until the OK or Cancel handler (or closing the window) disposes
		// the shell, then returns result.
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		shell.setSize(600, 480);
		shell.setText(getText());
		GridLayout gl_shell = new GridLayout(1, false);
		gl_shell.marginWidth = 0;
		gl_shell.marginHeight = 0;
		shell.setLayout(gl_shell);

		Util.centerShell(shell.getDisplay(), shell);

		Composite composite = new Composite(shell, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1,
				1));
		// Three columns hold the filter text, the combo and the search button; the table above
		// spans all three.
		composite.setLayout(new GridLayout(3, false));

		// CHECK gives each row the checkbox that carries the series flag; VIRTUAL means a row gets
		// its data only when SWT fires SetData for it.
		table = new Table(composite, SWT.BORDER | SWT.FULL_SELECTION
				| SWT.CHECK | SWT.VIRTUAL);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));

		TableColumn memberNoColumn = new TableColumn(table, SWT.NONE);
		memberNoColumn.setWidth(120);
		memberNoColumn.setText(Messages
				.getString("SeriesRacePigeonSelector.col.member_no")); //$NON-NLS-1$

		TableColumn memberNameColumn = new TableColumn(table, SWT.NONE);
		memberNameColumn.setWidth(120);
		memberNameColumn.setText(Messages
				.getString("SeriesRacePigeonSelector.col.member_name")); //$NON-NLS-1$

		TableColumn ringNoColumn = new TableColumn(table, SWT.NONE);
		ringNoColumn.setWidth(160);
		ringNoColumn.setText(Messages
				.getString("SeriesRacePigeonSelector.col.ring_no")); //$NON-NLS-1$

		TableColumn genderColumn = new TableColumn(table, SWT.NONE);
		genderColumn.setWidth(40);
		genderColumn.setText(Messages
				.getString("SeriesRacePigeonSelector.col.gender")); //$NON-NLS-1$

		TableColumn colorColumn = new TableColumn(table, SWT.NONE);
		colorColumn.setWidth(60);
		colorColumn.setText(Messages
				.getString("SeriesRacePigeonSelector.col.color")); //$NON-NLS-1$

		TableColumn irisColumn = new TableColumn(table, SWT.NONE);
		irisColumn.setWidth(50);
		irisColumn.setText(Messages
				.getString("SeriesRacePigeonSelector.col.iris")); //$NON-NLS-1$

		filter = new Text(composite, SWT.BORDER);
		GridData gd_text = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1,
				1);
		gd_text.widthHint = 160;
		filter.setLayoutData(gd_text);
		filter.setMessage(Messages
				.getString("SeriesRacePigeonSelector.button.search.hint_msg")); //$NON-NLS-1$

		raceItemCombo = new Combo(composite, SWT.READ_ONLY);
		// Only active race items are listed, and the first is selected; with no active items the
		// list is empty and SWT ignores select(0).
		if (race != null) {
			try {
				List<RaceItem> items = ServiceFactory.getService()
						.getRaceItems(race.getId());
				for (RaceItem raceItem : items) {
					if (raceItem.getActive()) {
						raceItemCombo.setData(raceItem.getName(), raceItem);
						raceItemCombo.add(raceItem.getName());
					}
				}
				raceItemCombo.select(0);
			} catch (DataAccessException e1) {
				e1.printStackTrace();
			}
		}

		Button searchBtn = new Button(composite, SWT.NONE);
		searchBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A score is kept only if it is homed, has a valid home time and matches the
				// chosen race item, and the trimmed filter text is a case-sensitive substring of
				// its ring number, member number or member name. An empty filter matches every
				// score. For example, filter "123" keeps ring "2023-12345". The combo check
				// applies only here: the subset built by setScores ignores race items.
				subSet.clear();
				for (Score score : allScores) {
					if (score.isHomed()
							&& score.isValidHomeTime()
							&& Util.matchRaceItem(
									score,
									(RaceItem) raceItemCombo
											.getData(raceItemCombo.getText()))) {
						if (score.getRingNumber().contains(
								filter.getText().trim())
								|| score.getMemberNumber().contains(
										filter.getText().trim())
								|| score.getMemberName().contains(
										filter.getText().trim())) {
							subSet.add(score);
						}
					}
				}
				updateScoreTree();
			}
		});
		searchBtn.setImage(SWTResourceManager.getImage(
				SeriesRacePigeonSelector.class,
				"/com/alrilix/pigeon/icons/find.png")); //$NON-NLS-1$
		GridData gd_searchBtn = new GridData(SWT.LEFT, SWT.CENTER, false,
				false, 1, 1);
		gd_searchBtn.widthHint = 100;
		searchBtn.setLayoutData(gd_searchBtn);
		searchBtn.setText(Messages
				.getString("SeriesRacePigeonSelector.button.search")); //$NON-NLS-1$

		Composite composite_1 = new Composite(shell, SWT.NONE);
		composite_1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true,
				false, 1, 1));
		composite_1.setLayout(new GridLayout(2, false));

		Button okBtn = new Button(composite_1, SWT.NONE);
		okBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				result = SWT.OK;
				// Rows that were never drawn have no Score attached, so the null check skips them
				// and their pigeons are left unchanged.
				TableItem[] memberItems = table.getItems();
				IDataService service = ServiceFactory.getService();
				for (TableItem scoreItem : memberItems) {
					Score score = (Score) scoreItem.getData();
					if (score != null) {
						// The pigeon is found by id, then by ring number; if neither finds it, a
						// new one is created for the member with the score's member number. Each
						// path saves the checked state as the series flag first, then adds or
						// removes the series score to match.
						Pigeon p = service.getPigeon(score.getPigeonId());
						if (p != null) {
							p.setSeries(scoreItem.getChecked());
							try {
								service.savePigeon(p);
								if (p.getSeries()) {
									service.addPigeonSeriesGameScore(p);
								} else {
									service.removePigeionSeriesGameScore(p);
								}
							} catch (DataAccessException e1) {
								// A failed save is printed and the loop carries on with the next
								// row.
								e1.printStackTrace();
							}
						} else {
							try {
								p = service.getPigeonByRingNumber(score
										.getRingNumber());
							} catch (DataAccessException e2) {
								e2.printStackTrace();
							}
							if (p != null) {
								p.setSeries(scoreItem.getChecked());
								try {
									service.savePigeon(p);
									if (p.getSeries()) {
										service.addPigeonSeriesGameScore(p);
									} else {
										service.removePigeionSeriesGameScore(p);
									}
								} catch (DataAccessException e1) {
									e1.printStackTrace();
								}
							} else {
								Member m = service.getMemberByNumber(score
										.getMemberNumber());
								if (m != null) {
									// Gender, color and iris fall back to MALE, GRAY and Y when
									// the score has no value.
									p = (Pigeon) EntityFactory
											.getNewObject(Pigeon.class);
									p.setMemberId(m.getId());
									p.setRingNumber(score.getRingNumber());
									p.setGender(score.getGender() == null ? PigeonGender.MALE
											: score.getGender());
									p.setColor(score.getColor() == null ? PigeonFeatherColor.GRAY
											: score.getColor());
									p.setIris(score.getIris() == null ? PigeonIris.Y
											: score.getIris());
									p.setRaceItems("1000000000000000");
									p.setSeries(scoreItem.getChecked());
									try {
										service.savePigeon(p);
										if (p.getSeries()) {
											service.addPigeonSeriesGameScore(p);
										} else {
											service.removePigeionSeriesGameScore(p);
										}
									} catch (DataAccessException e1) {
										e1.printStackTrace();
									}

								} else {
									// Only a checked row without a matching member produces an
									// error box, naming the member as "name (number)"; unchecked
									// rows are skipped quietly.
									if (scoreItem.getChecked()) {
										Util.showErrorBox(
												String.format(
														Messages.getString("SeriesRacePigeonSelector.msg.member_missing"), //$NON-NLS-1$
														String.format(
																"%s (%s)", score.getMemberName(), score.getMemberNumber())), //$NON-NLS-1$
												null);
									}
								}
							}
						}
					}
				}
				// Disposing the shell after every row is handled ends the loop in open.
				shell.dispose();
			}
		});
		GridData gd_okBtn = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1,
				1);
		gd_okBtn.widthHint = 80;
		okBtn.setLayoutData(gd_okBtn);
		okBtn.setText(Messages.getString("button_face_OK")); //$NON-NLS-1$

		Button cancelBtn = new Button(composite_1, SWT.NONE);
		cancelBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Nothing is saved; the checkbox states are discarded with the shell.
				result = SWT.CANCEL;
				shell.dispose();
			}
		});
		GridData gd_cancelBtn = new GridData(SWT.LEFT, SWT.CENTER, false,
				false, 1, 1);
		gd_cancelBtn.widthHint = 80;
		cancelBtn.setLayoutData(gd_cancelBtn);
		cancelBtn.setText(Messages.getString("button_face_CANCEL")); //$NON-NLS-1$

		// The same font is set on the widgets of both composites after they are all created.
		Control[] children = composite.getChildren();
		for (int i = 0; i < children.length; i++) {
			children[i].setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL)); //$NON-NLS-1$
		}

		children = composite_1.getChildren();
		for (int i = 0; i < children.length; i++) {
			children[i].setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL)); //$NON-NLS-1$
		}

		// virtual table: fill items on demand
		table.addListener(SWT.SetData, new Listener() {
			@Override
			public void handleEvent(Event event) {
				TableItem item = (TableItem) event.item;
				// The event carries the row index, which renderPigeonItem uses to pick the score
				// from subSet.
				int index = event.index;
				renderPigeonItem(item, index);
			}
		});

		table.addMenuDetectListener(new MenuDetectListener() {
			@Override
			public void menuDetected(MenuDetectEvent e) {
				// This local shadows the field, but it is the same table the listener was added
				// to.
				final Table table = (Table) e.getSource();
				// A new menu is built on every right-click; the table's previous one is disposed.
				if (table.getMenu() != null) {
					table.getMenu().dispose();
				}
				Menu menu = new Menu(table);
				MenuItem menuItem = new MenuItem(menu, SWT.NONE);
				menuItem.setText(Messages
						.getString("MemberPigeonPanel.menuitem.select_all")); //$NON-NLS-1$
				menuItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// Each row is forced through SetData before it is checked. This attaches
						// its Score, so OK does not skip it. The order also matters: rendering
						// resets the checkbox from the stored series flag, so checking first would
						// be overwritten.
						TableItem[] items = table.getItems();
						int index = 0;
						for (TableItem item : items) {
							// trigger setData event to initialize the item
							Event event = new Event();
							event.item = item;
							event.index = index;
							table.notifyListeners(SWT.SetData, event);

							// select
							item.setChecked(true);
							index++;
						}
					}
				});

				menuItem = new MenuItem(menu, SWT.NONE);
				menuItem.setText(Messages
						.getString("MemberPigeonPanel.menuitem.unselect")); //$NON-NLS-1$
				menuItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// Same forced rendering as Select All, so OK also clears the series flag
						// of rows never scrolled into view.
						TableItem[] items = table.getItems();
						int index = 0;
						for (TableItem item : items) {
							// trigger setData event to initialize the item
							Event event = new Event();
							event.item = item;
							event.index = index;
							table.notifyListeners(SWT.SetData, event);

							// deselect
							item.setChecked(false);
							index++;
						}
					}
				});

				table.setMenu(menu);
			}
		});

		// Shows the subset that setScores built, before any search.
		updateScoreTree();
	}

	private void updateScoreTree() {
		// For example, if subSet shrinks from 40 to 5, the table gets 5 rows. clearAll drops
		// cached row contents so each row asks for SetData again with the new data.
		table.setItemCount(subSet.size());
		table.clearAll();
	}

	private void renderPigeonItem(TableItem pigeonItem, int index) {
		// Index must be within subSet; setItemCount keeps the row count equal to its size.
		Score score = subSet.get(index);
		pigeonItem.setData(score);
		// Columns follow the order of the TableColumns; missing gender, color or iris show as
		// empty text.
		pigeonItem.setText(new String[] { score.getMemberNumber(),
				score.getMemberName(),
				Util.formatRingNo(score.getRingNumber()),
				score.getGender() == null ? "" : score.getGender().toString(), //$NON-NLS-1$
				score.getColor() == null ? "" : score.getColor().toString(), //$NON-NLS-1$
				score.getIris() == null ? "" : score.getIris().toString() }); //$NON-NLS-1$
		pigeonItem.setImage(SWTResourceManager.getImage(
				SeriesRacePigeonSelector.class,
				"/com/alrilix/pigeon/icons/pigeon.png")); //$NON-NLS-1$
		// Non-homed scores are drawn in gray and homed ones in black, before the stored-pigeon
		// check can turn the row red.
		if (score.isHomed()) {
			pigeonItem.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLACK));
		} else {
			pigeonItem.setForeground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		}
		try {
			// One service lookup per drawn row. If a stored pigeon exists, the checkbox shows its
			// series flag; if not, the row gets a delete icon and red text, and its checkbox keeps
			// its current state.
			Pigeon p = ServiceFactory.getService().getPigeonByRingNumber(
					score.getRingNumber());
			if (p != null) {
				pigeonItem.setChecked(p.getSeries());
			} else {
				pigeonItem.setImage(SWTResourceManager.getImage(
						SeriesRacePigeonSelector.class,
						"/com/alrilix/pigeon/icons/delete_2.png"));
				pigeonItem.setForeground(SWTResourceManager
						.getColor(SWT.COLOR_RED));
			}
		} catch (DataAccessException e) {
			// Lookup errors are logged and printed, leaving the row as already drawn.
			Logger.getLogger(SeriesRacePigeonSelector.class.getName()).info(
					e.getMessage());
			e.printStackTrace();
		}
	}

	public void setScores(List<Score> scores) {
		// The list is kept by reference and the homed, validly timed scores are appended to
		// subSet.
		allScores = scores;
		for (Score score : allScores) {
			if (score.isHomed() && score.isValidHomeTime()) {
				subSet.add(score);
			}
		}
		// The race comes from the first score only; with an empty list or a null first element,
		// race stays null.
		if (scores.size() > 0 && scores.get(0) != null) {
			race = ServiceFactory.getService().getRaceByNumber(
					scores.get(0).getRaceNumber());
		}
	}
}
