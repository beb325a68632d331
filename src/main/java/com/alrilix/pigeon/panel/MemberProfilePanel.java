/*
 * Shows three tabs (members, member fees and pigeons) and loads each tab's data from the data
 * service whenever that tab is selected, including once at construction. The member and pigeon
 * tables are virtual. The m_members and m_pigeons lists back them, and setItemCount plus clearAll
 * make SWT request each visible row through SetData, which calls renderMemberItem or
 * renderPigeonItem by index. The fee tab is a tree that updateMemberFees rebuilds in full, grouped
 * by year with the newest year first. Releasing a key in either table adds a search bar under it;
 * searching replaces the backing list, and closing the bar reloads the full list.
 * getContextToolBar is called separately to build the delete, export and import buttons, and
 * deleteToolitem stays null until then, so every use of it is guarded.
 */
package com.alrilix.pigeon.panel;

import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.ISearchable;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.NavigatorController;
import com.alrilix.pigeon.TableSortUtil;
import com.alrilix.pigeon.action.ActionException;
import com.alrilix.pigeon.action.ActionFactory;
import com.alrilix.pigeon.action.IAction;
import com.alrilix.pigeon.control.SearchBar;
import com.alrilix.pigeon.dialog.PigeonDialog;
import com.alrilix.pigeon.dialog.ProgressDialog;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.MemberFee;
import com.alrilix.pigeon.entity.Pigeon;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.wb.swt.SWTResourceManager;

public class MemberProfilePanel extends Composite {
	
	/**
	 * The logger is named after the runtime class and reports save failures from the pigeon edit
	 * dialog.
	 */
	Logger log = Logger.getLogger(getClass().getName());
	
	/**
	 * Formats fee amounts with thousands grouping and exactly two decimals, so 1234.5 becomes
	 * "1,234.50". No integer digit is required, so 0.5 becomes ".50".
	 */
	private NumberFormat amountFromat = new DecimalFormat("##,###,###.00");
	/**
	 * A single shared formatter, used only while fee rows are rendered on the UI thread.
	 */
	private SimpleDateFormat feeDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Sorts the fees inside one year by member number (see getAnnualFees).
	 */
	private MemberFeeComparator memberFeeComparator = new MemberFeeComparator();

	private Table memberTable;
	private Table pigeonTable;
	private Tree memberFeeTable;
	private CTabFolder tabFolder;
	private CTabItem memberTabItem;
	private CTabItem feeTabItem;
	private CTabItem pigeonTabItem;
	private ToolBar contextToolBar;

	/**
	 * Null until getContextToolBar has run, and it stays null when the workspace is not owned, so
	 * the check-state handler tests it before use.
	 */
	private ToolItem deleteToolitem;
	/**
	 * Created at field initialisation so the constructor can register it before any tab exists.
	 */
	private MemberProfileTabSelectionListener memberProfileTabSelectionListener = new MemberProfileTabSelectionListener();
	/**
	 * Holds the most recently created search bar of either tab; both key listeners write to it.
	 */
	private SearchBar searchBar;
	
    // rows backing the virtual member table
    private List<Member> m_members = Collections.emptyList();
    // rows backing the virtual pigeon table
    private List<Pigeon> m_pigeons = Collections.emptyList();

	/**
	 * The style argument is not passed on; the composite is always created with SWT.NONE.
	 */
	public MemberProfilePanel(Composite parent, int style) {
		super(parent, SWT.NONE);
		setLayout(new FillLayout(SWT.HORIZONTAL));

		tabFolder = new CTabFolder(this, SWT.BORDER);
		tabFolder.addSelectionListener(memberProfileTabSelectionListener);
		// Creation order fixes the tab indexes: 0 is members, 1 is fees, 2 is pigeons.
		createMemberProfileTabItem(tabFolder);
		createMemberFeeTabItem(tabFolder);
		createMemberPigeonTabItem(tabFolder);
		// CTabFolder.setSelection sends no selection event, so a synthetic event with item set is
		// sent to make the tab listener load the member list on startup.
		tabFolder.setSelection(0);
		Event event = new Event();
		event.item = tabFolder.getSelection();
		tabFolder.notifyListeners(SWT.Selection, event);
		// Only direct children get the font here, which is the tab folder; the tables and tree set
		// it again themselves.
		Control[] children = getChildren();
		for (int i = 0; i < children.length; i++) {
			children[i].setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		}
		tabFolder.pack();
	}

	/**
	 * Builds the fee tab as a non-virtual Tree. The seven columns must stay in the same order as
	 * the text array in renderMemberFeeItem.
	 */
	private void createMemberFeeTabItem(CTabFolder tabFolder) {
		feeTabItem = new CTabItem(tabFolder, SWT.NONE);
		feeTabItem.setText(Messages.getString("MemberProfilePanel.tab.all_member_fee"));

		// A year row and its fee rows share these columns. Year rows only fill column 0.
		memberFeeTable = new Tree(tabFolder, SWT.FULL_SELECTION);
		memberFeeTable.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		feeTabItem.setControl(memberFeeTable);

		memberFeeTable.setHeaderVisible(true);
		memberFeeTable.setLinesVisible(true);

		TreeColumn annualColumn = new TreeColumn(memberFeeTable, SWT.NONE);
		annualColumn.setWidth(100);
		annualColumn.setText(Messages.getString("MemberProfilePanel.tab.col.annual"));

		TreeColumn memberNoColumn = new TreeColumn(memberFeeTable, SWT.NONE);
		memberNoColumn.setWidth(100);
		memberNoColumn.setText(Messages.getString("MemberProfilePanel.table.col.member_no"));

		TreeColumn memberNameColumn = new TreeColumn(memberFeeTable, SWT.NONE);
		memberNameColumn.setWidth(100);
		memberNameColumn.setText(Messages.getString("MemberProfilePanel.table.col.member_name"));
		
		TreeColumn amountColumn = new TreeColumn(memberFeeTable, SWT.NONE);
		amountColumn.setWidth(100);
		amountColumn.setText(Messages.getString("MemberProfilePanel.table.col.amount"));
		
		TreeColumn paymentDateColumn = new TreeColumn(memberFeeTable, SWT.NONE);
		paymentDateColumn.setWidth(100);
		paymentDateColumn.setText(Messages.getString("MemberProfilePanel.table.col.payment_date"));

		TreeColumn dueDateColumn = new TreeColumn(memberFeeTable, SWT.NONE);
		dueDateColumn.setWidth(100);
		dueDateColumn.setText(Messages.getString("MemberProfilePanel.table.col.due_date"));

		TreeColumn debtColumn = new TreeColumn(memberFeeTable, SWT.NONE);
		debtColumn.setWidth(100);
		debtColumn.setText(Messages.getString("MemberProfilePanel.table.col.debt"));
	}
	
	/**
	 * Builds the pigeon tab: a virtual, checkable, multi-select table, its row editing and context
	 * menu, and an on-demand search bar.
	 */
	private void createMemberPigeonTabItem(CTabFolder tabFolder) {
		pigeonTabItem = new CTabItem(tabFolder, SWT.NONE);
		pigeonTabItem.setText(Messages.getString("MemberProfilePanel.tab.all_pigoens"));

		// The scrolled wrapper holds a one-column grid so a search bar can be added as a second
		// row under the table without replacing the table.
		ScrolledComposite sc = new ScrolledComposite(tabFolder, SWT.H_SCROLL | SWT.V_SCROLL);
		sc.setExpandHorizontal(true);
		sc.setExpandVertical(true);

        final Composite pigeonsControl = new Composite(sc, SWT.NONE);
        GridLayout gl_pigeonsControl = new GridLayout(1, false);
        // Zero spacing and margins let the table and the search bar sit flush against each other
        // and the tab edges.
        gl_pigeonsControl.verticalSpacing = 0;
        gl_pigeonsControl.marginWidth = 0;
        gl_pigeonsControl.marginHeight = 0;
		pigeonsControl.setLayout(gl_pigeonsControl);
		sc.setContent(pigeonsControl);
		pigeonTabItem.setControl(sc);
		
		// VIRTUAL defers row rendering to the SetData listener. The check boxes mark which rows
		// the bulk menu actions act on, and MULTI allows several highlighted rows for the check
		// and uncheck items.
		pigeonTable = new Table(pigeonsControl, SWT.VIRTUAL | SWT.CHECK | SWT.MULTI | SWT.FULL_SELECTION);
        pigeonTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		pigeonTable.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		pigeonTable.setHeaderVisible(true);
		pigeonTable.setLinesVisible(true);

		// Header texts and colWidths are parallel arrays that must have the same length, and their
		// order must match the text array built in renderPigeonItem.
		String[] colNames = new String[]{
				Messages.getString("MemberProfilePanel.table.col.ring_no"),
				Messages.getString("MemberProfilePanel.table.col.chipring_no"),
				Messages.getString("MemberProfilePanel.table.col.series_listing"),
				Messages.getString("MemberProfilePanel.table.col.race_lock"),
				Messages.getString("MemberProfilePanel.table.col.gender"),
				Messages.getString("MemberProfilePanel.table.col.color"),
				Messages.getString("MemberProfilePanel.table.col.iris"),
				Messages.getString("MemberProfilePanel.table.col.pigeon_owner"),
				Messages.getString("MemberProfilePanel.table.col.member_no")
		};
		int[] colWidths = new int[]{
				160, 80, 70, 120, 60, 60, 60, 120, 100
		};
		int len = colNames.length;

		for (int i = 0; i < len; i++) {
			TableColumn column = new TableColumn(pigeonTable, SWT.NONE);
			column.setWidth(colWidths[i]);
			column.setText(colNames[i]);
			// Each column is handed to TableSortUtil together with the table.
			TableSortUtil.addSorter(pigeonTable, column);
		}
		// SWT asks for each virtual row as it becomes visible; event.index is that row's position
		// in m_pigeons.
		pigeonTable.addListener(SWT.SetData, new Listener() {
			public void handleEvent(Event event) {
				TableItem item = (TableItem) event.item;
				int index = event.index;
				renderPigeonItem(item, index);
			}
		});

		// Double-clicking opens the highlighted pigeon in PigeonDialog together with its owner. It
		// does nothing when no row is highlighted or the owner member no longer exists.
		pigeonTable.addListener(SWT.MouseDoubleClick, new Listener() {
			public void handleEvent(Event event) {
				Table table = (Table) event.widget;
				TableItem[] items = table.getItems();
				int index = table.getSelectionIndex();
				if (index == -1) {
					return;
				}
				// The Pigeon comes from the row's data, which renderPigeonItem set when it drew
				// the row.
				Pigeon pigeon = (Pigeon) items[index].getData();
				Member member = ServiceFactory.getService().getMember(pigeon.getMemberId());
				if (member == null) {
					return;
				}
				PigeonDialog dial = new PigeonDialog(getShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
				// The series flag is read before the dialog opens because the comparison after it
				// relies on the dialog editing this same Pigeon object.
				boolean before = pigeon.getSeries();
				dial.setMemberPigeon(member, pigeon);
				int result = dial.open();
				// Anything other than OK leaves the pigeon unsaved.
				if (SWT.OK == result) {
					try {
						ServiceFactory.getService().savePigeon(pigeon);
						// Re-renders the rows so the table shows the edited values.
						pigeonTable.clearAll();
						boolean after = pigeon.getSeries();
						// Score entries change only when the series flag flipped: true to false
						// removes the pigeon's series scores, and false to true adds them. An
						// unchanged flag touches neither.
						if (before!=after) {
							if (before) {
								ServiceFactory.getService().removePigeionSeriesGameScore(pigeon);
							} else {
								ServiceFactory.getService().addPigeonSeriesGameScore(pigeon);
							}
						}
					} catch (DataAccessException e) {
						log.severe(e.getMessage());
						Util.showErrorBox(Messages.getString("error_message_failed_to_save_object"), 
								e);
					}
				}
			}
		});

		// Rebuilds the table's context menu on every mouse-up, disposing the previous menu first
		// so menus do not pile up.
		pigeonTable.addListener(SWT.MouseUp, new Listener() {
			@Override
			public void handleEvent(Event event) {
				final Table table = (Table) event.widget;

				// Determine where the mouse pointer is
				Point point = new Point(event.x, event.y);
				// If the mouse pointer is over a row of the table...
				TableItem item = table.getItem(point);
				// A click outside every row installs an empty menu, so no stale pigeon menu can
				// pop up over blank space.
				if (item == null) {
					if (table.getMenu() != null) {
						table.getMenu().dispose();
					}
					Menu menu = new Menu(table.getParent()); // Replace the context menu with an empty one
					table.setMenu(menu);
					return;
				}

				int button = event.button;
				// If the right button was clicked...
				if (button == 3) {
					// If the row is a pigeon row...
					if (item.getData() instanceof Pigeon) {
						if (table.getMenu() != null) {
							table.getMenu().dispose();
						}
						Menu menu = new Menu(table.getParent()); // Create a context menu
						table.setMenu(menu);

						// Unbind menuitem
						MenuItem menuItem = new MenuItem(menu, SWT.NONE);
						menuItem.setImage(SWTResourceManager.getImage(MemberPigeonPanel.class, "/com/alrilix/pigeon/icons/delete_link.png"));
						menuItem.setText(Messages.getString("MemberPigeonPanel.menuitem.unbind"));
						menuItem .addSelectionListener(new SelectionAdapter() {
							@Override
							public void widgetSelected(SelectionEvent e) {
								// Locked pigeons are skipped. hasShowed limits the notice to the
								// first locked pigeon met, so with three locked and two free
								// checked pigeons one box appears and the two free ones are
								// unbound.
								boolean hasShowed = false;
								for (TableItem item : table.getItems()) {
									if (item.getChecked()) {
										Pigeon p = (Pigeon) item.getData();
										if (p!=null) {
											if (p.getLock()!=null && !"".equals(p.getLock())) {
												if (!hasShowed) {
													MessageBox m = new MessageBox(e.display.getActiveShell(), SWT.APPLICATION_MODAL|SWT.ICON_INFORMATION|SWT.OK);
													m.setMessage(String.format(Messages.getString("MemberPigeonPanelController.msg.can_not_unbind_locked_pigeon"), p.getRingNumber(), p.getLock()));
													m.open();
													hasShowed = true;
												}
											} else {
												try {
													// Unbinding means setting the race ring number to
													// empty; renderPigeonItem treats an empty value as
													// not bound.
													p.setRaceRingNumber("");
													ServiceFactory.getService().savePigeon(p);
												} catch (DataAccessException ex) {
													ex.printStackTrace();
													Util.showErrorBox(Messages.getString("error_message_failed_to_save_object"), ex);
												}
											}
										}
									}
								}
								// Redraws the rows so the binding column updates.
								pigeonTable.clearAll();
							}
						});

						// Register Series menuitem
						menuItem = new MenuItem(menu, SWT.PUSH);
						menuItem.setImage(SWTResourceManager.getImage(MemberPigeonPanel.class, "/com/alrilix/pigeon/icons/edit_property.png"));
						menuItem.setText(Messages.getString("MemberPigeonPanel.menuitem.register_series"));
						menuItem .addSelectionListener(new SelectionAdapter() {
							@Override
							public void widgetSelected(SelectionEvent e) {
								// Each checked pigeon is flagged, saved, and then gets series
								// score entries. A failure is only printed and the loop goes on
								// with the next pigeon.
								for (TableItem item : table.getItems()) {
									if (item.getChecked()) {
										Pigeon p = (Pigeon) item.getData();
										p.setSeries(true);
										try {
											ServiceFactory.getService().savePigeon(p);
											ServiceFactory.getService().addPigeonSeriesGameScore(p);
										} catch (DataAccessException e1) {
											e1.printStackTrace();
										}
									}
								}
								pigeonTable.clearAll();
							}
						});

						// Unregister Series menuitem
						menuItem = new MenuItem(menu, SWT.PUSH);
						menuItem.setImage(SWTResourceManager.getImage(MemberPigeonPanel.class, "/com/alrilix/pigeon/icons/cancel.png"));
						menuItem.setText(Messages.getString("MemberPigeonPanel.menuitem.unregister_series"));
						menuItem .addSelectionListener(new SelectionAdapter() {
							@Override
							public void widgetSelected(SelectionEvent e) {
								// This reverses the register item: the flag is cleared and saved,
								// then the pigeon's series scores are removed, with the same
								// print-and-continue handling of failures.
								for (TableItem item : table.getItems()) {
									if (item.getChecked()) {
										Pigeon p = (Pigeon) item.getData();
										p.setSeries(false);
										try {
											ServiceFactory.getService().savePigeon(p);
											ServiceFactory.getService().removePigeionSeriesGameScore(p);
										} catch (DataAccessException e1) {
											e1.printStackTrace();
										}
									}
								}
								pigeonTable.clearAll();
							}
						});

						//Delete
						menuItem = new MenuItem(menu, SWT.PUSH);
						menuItem.setImage(SWTResourceManager.getImage(MemberPigeonPanel.class, "/com/alrilix/pigeon/icons/full_trash.png"));
						menuItem.setText(Messages.getString("MemberPigeonPanel.menuitem.delete_pigeon"));
						menuItem .addSelectionListener(new SelectionAdapter() {
							@Override
							public void widgetSelected(SelectionEvent e) {
								// Deletes checked pigeons that are neither locked nor in a series.
								// A pigeon with an empty lock but the series flag set is refused,
								// and like the unbind item only the first refusal is shown.
								Table source = table;
								boolean hasShowed = false;
								for (TableItem item : source.getItems()) {
									if (item.getChecked()) {
										Pigeon p = (Pigeon) item.getData();
										if (p!=null) {
											if ((p.getLock()!=null && !"".equals(p.getLock())) || p.getSeries()) {
												if (!hasShowed) {
													MessageBox m = new MessageBox(e.display.getActiveShell(), SWT.APPLICATION_MODAL|SWT.ICON_INFORMATION|SWT.OK);
													m.setMessage(String.format(Messages.getString("MemberPigeonPanelController.msg.can_not_delte_locked_pigoen"), p.getRingNumber(), p.getLock()));
													m.open();
													hasShowed = true;
												}
											}else {
												try {
													ServiceFactory.getService().removePigeon((Pigeon) item.getData());
													// The row widget is disposed right away; the reload
													// below then resets the item count from the service
													// data anyway.
													item.dispose();
												} catch (DataAccessException de) {
													de.printStackTrace();
													Util.showErrorBox(Messages.getString("error_message_failed_to_save_object"), de);
												}
											}
										}

									}
								}
								// Reloads every pigeon from the service, which also drops any
								// search filter that was active.
								updatePigeons(ServiceFactory.getService().getAllPigeons());
							}
						});

						//Separator
						new MenuItem(menu, SWT.SEPARATOR);
						//Check selected items
						menuItem = new MenuItem(menu, SWT.NONE);
						menuItem.setText(Messages.getString("MemberProfilePanel.menu.item.check_selected"));
						menuItem.setImage(SWTResourceManager.getImage(MemberProfilePanel.class, "/com/alrilix/pigeon/icons/checkbox2.png"));
						menuItem .addSelectionListener(new SelectionAdapter() {
							@Override
							public void widgetSelected(SelectionEvent e) {
								// Works on the highlighted rows, turning highlight into check
								// marks for the bulk actions above.
								TableItem[] items = table.getSelection();
								for (int i = 0; i < items.length; i++) {
									items[i].setChecked(true);
								}
							}
						});

						//Uncheck selected items
						menuItem = new MenuItem(menu, SWT.NONE);
						menuItem.setText(Messages.getString("MemberProfilePanel.menu.item.uncheck_selected"));
						menuItem .addSelectionListener(new SelectionAdapter() {
							@Override
							public void widgetSelected(SelectionEvent e) {
								TableItem[] items = table.getSelection();
								for (int i = 0; i < items.length; i++) {
									items[i].setChecked(false);
								}
							}
						});
					} else { // Otherwise...
						if (table.getMenu() != null) {
							table.getMenu().dispose();
						}
						Menu menu = new Menu(table.getParent()); // Replace the context menu with an empty one
						table.setMenu(menu);
					}
				}
			}
		});
		// Any key released in the table shows the search bar once. The flag lives in this listener
		// instance and is reset when the bar is disposed.
		pigeonTable.addKeyListener(new KeyListener() {
			boolean searchBarShown = false;

			@Override
			public void keyPressed(KeyEvent event) {
				//do nothing
			}

			@Override
			public void keyReleased(KeyEvent event) {
				if (!searchBarShown) {
					// The bar becomes the second row of the one-column grid, under the table.
					searchBar = new SearchBar(pigeonsControl, SWT.NONE);
					searchBar.setSearchable(new ISearchable() {

						@Override
						public String getHint() {
							return Messages.getString("MemberProfilePanel.memberPigeonTable.search.hint");
						}

						@Override
						public void doSearch(String filter) {
							// A pigeon matches when its ring number contains the filter; otherwise
							// its owner's number or name is tried. String.contains is
							// case-sensitive, so "ab" does not match "AB".
							IDataService service = ServiceFactory.getService();
							List<Pigeon> searchResult = new ArrayList<Pigeon>();
							List<Pigeon> allPigeons = service.getAllPigeons();
							for (Pigeon pigeon : allPigeons) {
								if (pigeon.getRingNumber().contains(filter)) {
									searchResult.add(pigeon);
									// continue keeps a pigeon that matched on its ring number from
									// also being tested, and added a second time, through its
									// owner.
									continue;
								}
								//Filter by member name and number
								Member m = service.getMember(pigeon.getMemberId());
								if (m != null && (m.getNumber().contains(filter) || m.getName().contains(filter))) {
									searchResult.add(pigeon);
								}
							}
							updatePigeons(searchResult);
						}
					});
					searchBarShown = true;
					// Closing the bar lets the next key release show a new one.
					searchBar.addDisposeListener(new DisposeListener() {

						@Override
						public void widgetDisposed(DisposeEvent e) {
							searchBarShown = false;
							// The reload runs after a 50 ms delay, once the search bar's dispose
							// has finished. It then restores the full list and lays out the parent
							// again without the bar; both are skipped when the parent is gone by
							// then.
							Display.getCurrent().timerExec(50, new Runnable() {

								@Override
								public void run() {
									if (pigeonsControl.isDisposed()) {
										return;
									}
									IDataService service = ServiceFactory.getService();
									updatePigeons(service.getAllPigeons());
									if (!pigeonsControl.isDisposed()) {
										pigeonsControl.layout();
									}
								}
							});
						}
					});

					// The bar spans the full width but keeps its natural height, so the table
					// takes the rest.
					GridData gd_searchBar = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
					searchBar.setLayoutData(gd_searchBar);

					// The deep layout makes room for the new row; without it the bar would not be
					// placed.
					pigeonsControl.layout(true, true);
				}

			}
		});
	}

	/**
	 * Builds the member tab: a virtual, checkable table whose check marks drive the delete button,
	 * plus the same on-demand search bar as the pigeon tab.
	 */
	private void createMemberProfileTabItem(CTabFolder tabFolder) {
		memberTabItem = new CTabItem(tabFolder, SWT.NONE);
		memberTabItem.setText(Messages.getString("MemberProfilePanel.tab.all_members"));

		ScrolledComposite sc = new ScrolledComposite(tabFolder, SWT.H_SCROLL | SWT.V_SCROLL);
		sc.setExpandHorizontal(true);
		sc.setExpandVertical(true);

        final Composite membersControl = new Composite(sc, SWT.NONE);
		GridLayout gl_members = new GridLayout(1, false);
        gl_members.verticalSpacing = 0;
		gl_members.marginWidth = 0;
        gl_members.marginHeight = 0;
		membersControl.setLayout(gl_members);
		sc.setContent(membersControl);
		memberTabItem.setControl(sc);
		
		// Without MULTI only one row can be highlighted; check marks, not the highlight, select
		// members for deletion.
		memberTable = new Table(membersControl, SWT.VIRTUAL | SWT.CHECK | SWT.FULL_SELECTION);
		memberTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		memberTable.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		memberTable.setHeaderVisible(true);
		memberTable.setLinesVisible(true);

		// These headers must stay in the same order as the text array in renderMemberItem.
		String[] colNames = new String[]{
				Messages.getString("MemberProfilePanel.table.col.member_no"),
				Messages.getString("MemberProfilePanel.table.col.member_name"),
				Messages.getString("MemberProfilePanel.table.col.phone"),
				Messages.getString("MemberProfilePanel.table.col.longitude"),
				Messages.getString("MemberProfilePanel.table.col.latitude"),
				Messages.getString("MemberProfilePanel.table.col.share_loft_no"),
				Messages.getString("MemberProfilePanel.table.col.mobile_phone")
		};
		int[] colWidth = {
				100, 200, 130, 130, 130, 130, 120
		};
		int len = colNames.length;

		for (int i = 0; i < len; i++) {
			TableColumn column = new TableColumn(memberTable, SWT.NONE);
			column.setWidth(colWidth[i]);
			column.setText(colNames[i]);
			TableSortUtil.addSorter(memberTable, column);
		}
		// event.index is the row's position in m_members.
		memberTable.addListener(SWT.SetData, new Listener() {
			public void handleEvent(Event event) {
				TableItem item = (TableItem) event.item;
				int index = event.index;
				renderMemberItem(item, index);
			}
		});

		// Only check-box toggles matter here. A checked row turns grey and an unchecked row gets
		// the default colour back. Then the delete button is enabled if any row is still checked.
		memberTable.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				Table memberTable = (Table) event.widget;
				if (event.detail == SWT.CHECK) {
					if (((TableItem)event.item).getChecked()) {
						((TableItem)event.item).setForeground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
					} else {
						((TableItem)event.item).setForeground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_FOREGROUND));
					}
					// The scan stops at the first checked row. With rows 2 and 5 checked,
					// unchecking 2 finds 5 and keeps delete enabled; unchecking 5 as well disables
					// it.
					for (TableItem item : memberTable.getItems()) {
						if (item.getChecked()) {
							if (deleteToolitem!=null && !deleteToolitem.isDisposed()) {
								deleteToolitem.setEnabled(true);
							}
							return;
						} 
					}
					if (deleteToolitem!=null && !deleteToolitem.isDisposed()) {
						deleteToolitem.setEnabled(false);
					}
				}
			}
		});
		// Mirrors the pigeon tab's search listener, but filters members by number or name only.
		memberTable.addKeyListener(new KeyListener() {
			
			boolean searchBarShown = false;
			
			@Override
			public void keyReleased(KeyEvent event) {
				if (!searchBarShown) {
					searchBar = new SearchBar(membersControl, SWT.NONE);
					searchBar.setSearchable(new ISearchable() {
						
						@Override
						public void doSearch(String filter) {
							IDataService service = ServiceFactory.getService();
							List<Member> searchResult = new ArrayList<Member>();
							// Every search re-reads the full member list from the service, so a
							// narrower filter does not have to build on the previous result.
							List<Member> allMembers = service.getAllMembers(false);
							for (Member member : allMembers) {
								if (member.getNumber().contains(filter) || member.getName().contains(filter)) {
									searchResult.add(member);
								}
							}
							updateMembers(searchResult);
						}
						
						@Override
						public String getHint() {
							return Messages.getString("MemberProfilePanel.memberTable.search.hint");
						}
					});
					searchBarShown = true;
					searchBar.addDisposeListener(new DisposeListener() {
						
						@Override
						public void widgetDisposed(DisposeEvent e) {
							searchBarShown = false;
							// As on the pigeon tab, the reload is delayed 50 ms after the bar is
							// disposed and skipped if the container is gone by then.
							Display.getCurrent().timerExec(50, new Runnable() {
								
								@Override
								public void run() {
									if (membersControl.isDisposed()) {
										return;
									}
									IDataService service = ServiceFactory.getService();
									updateMembers(service.getAllMembers(false));
									membersControl.layout();
								}
							});
						}
					});

					GridData gd_searchBar = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
					searchBar.setLayoutData(gd_searchBar);

					membersControl.layout(true, true);
				}
			}
			
			@Override
			public void keyPressed(KeyEvent event) {
				//do nothing
			}
		});
	}

	/**
	 * Draws one virtual pigeon row from m_pigeons at the given index. It stores the Pigeon as row
	 * data, where the double-click and menu handlers read it back, and looks up the owner for the
	 * last two columns.
	 */
	private void renderPigeonItem(TableItem item, int index) {
		Pigeon pigeon = m_pigeons.get(index);
		item.setData(pigeon);
		// One service lookup per rendered row. A missing owner leaves the name and number columns
		// blank.
		Member member = ServiceFactory.getService().getMember(pigeon.getMemberId());
		// Null fields become empty text. Binding and series show fixed labels rather than values,
		// while the lock column shows the lock text itself.
		item.setText(new String[] { 
				pigeon.getRingNumber()==null? "" : Util.formatRingNo(pigeon.getRingNumber()),
				pigeon.getRaceRingNumber()!=null && !"".equals(pigeon.getRaceRingNumber())? Messages.getString("MemberProfilePanel.text.binded") : "",
				pigeon.getSeries()? Messages.getString("MemberProfilePanel.text.list_in_series") : "",
				pigeon.getLock()!=null && !"".equals(pigeon.getLock())? pigeon.getLock() : "", 
				pigeon.getGender()==null? "" : pigeon.getGender().toString(),
				pigeon.getColor()==null? "" : pigeon.getColor().toString(),
				pigeon.getIris()==null? "" : pigeon.getIris().toString(),
				member==null? "" : member.getName(),
				member==null? "" : member.getNumber()
				});
		// Column 0 always gets the pigeon icon.
		item.setImage(SWTResourceManager.getImage(getClass(), "/com/alrilix/pigeon/icons/pigeon.png"));
		// Each indicator icon is either set or cleared, so a column shows its icon only while its
		// condition holds, even when the row is redrawn after a change.
		if (pigeon.getSeries()) {
			item.setImage(2, SWTResourceManager.getImage(getClass(), "/com/alrilix/pigeon/icons/checkbox.png"));
		} else {
			item.setImage(2, null);
		}
		if (pigeon.getRaceRingNumber()!=null && !"".equals(pigeon.getRaceRingNumber())) {
			item.setImage(1, SWTResourceManager.getImage(getClass(), "/com/alrilix/pigeon/icons/bind.png"));
		} else {
			item.setImage(1, null);
		}
		if (pigeon.getLock()!=null && !"".equals(pigeon.getLock())) {
			item.setImage(3, SWTResourceManager.getImage(getClass(), "/com/alrilix/pigeon/icons/lock.png"));
		} else {
			item.setImage(3, null);
		}
	}
	
	/**
	 * Sorts the given list in place, so the caller's list is reordered and must be modifiable. The
	 * list is then kept as the backing data, and every row is redrawn.
	 */
	public void updatePigeons (List<Pigeon> pigeons) {
		this.m_pigeons = pigeons;
		// Ring numbers compare as strings, so "10" sorts before "9".
		Collections.sort(m_pigeons, new PigeonComparator());
		pigeonTable.setItemCount(m_pigeons.size());
		pigeonTable.clearAll();
	}
	
	/**
	 * Fills one fee row from the MemberFee in its data: year, member number and name, amount,
	 * payment date, due date and a status.
	 */
	private void renderMemberFeeItem(TreeItem item) {
		MemberFee fee = (MemberFee) item.getData();
		// A missing member leaves the number and name columns blank.
		Member member = ServiceFactory.getService().getMember(fee.getMemberId());
		item.setText(new String[]{
				fee.getAnnual()+"", 
				member==null? "" : member.getNumber(),
				member==null? "" : member.getName(),
				amountFromat.format(fee.getAmount()), 
				feeDateFormat.format(fee.getPayDate().getTime()), 
				feeDateFormat.format(fee.getMembershipDueDate().getTime()), 
				Calendar.getInstance().after(fee.getMembershipDueDate())? Messages.getString("MemberProfilePanel.text.debt") : Messages.getString("MemberProfilePanel.text.normal")});
	}
	

	/**
	 * Clears the tree right away and builds the new rows in a later UI-thread run.
	 * Display.getCurrent only returns a display on the UI thread, so this must be called from
	 * there.
	 */
	public void updateMemberFees(final List<MemberFee> fees) {
		memberFeeTable.removeAll();
		Display.getCurrent().asyncExec(new Runnable() {
			
			@Override
			public void run() {
				// One top-level row per distinct year, newest first.
				SortedSet<String> annuals = getAnnuals(fees);
				for (String annual : annuals) {
					TreeItem annualItem = new TreeItem(memberFeeTable, SWT.NONE);
					annualItem.setText(annual + Messages.getString("MemberProfilePanel.text.annual"));
					List<MemberFee> feesOfAnnual = getAnnualFees(annual, fees);
					// The year row keeps its fee list as data, so a listener can read a whole year
					// from the parent row.
					annualItem.setData(feesOfAnnual);
					for (MemberFee fee : feesOfAnnual) {
						TreeItem feeItem = new TreeItem(annualItem, SWT.NONE);
						feeItem.setData(fee);
						renderMemberFeeItem(feeItem);
					}
				}
				if (memberFeeTable.getItems().length>0) {
					// Only the newest year starts expanded.
					memberFeeTable.getItem(0).setExpanded(true);//Expand first year item
				}
			}

			// Parses the year string back to an int and keeps the matching fees, sorted by member
			// number. Each year walks the whole fee list again.
			private List<MemberFee> getAnnualFees(String annual, List<MemberFee> fees ) {
				List<MemberFee> feesOfAnnual = new ArrayList<MemberFee>();
				for (MemberFee f : fees) {
					if (f.getAnnual()==Integer.parseInt(annual)) {
						feesOfAnnual.add(f);
					}
				}
				Collections.sort(feesOfAnnual, memberFeeComparator);
				return feesOfAnnual;
			}
		});
	}
	
	/**
	 * Collects distinct years as strings in descending order. The TreeSet removes duplicates, so
	 * three fees from 2023 give a single "2023".
	 */
	private SortedSet<String> getAnnuals(List<MemberFee> fees){

		SortedSet<String> keys = new TreeSet<String>(new Comparator<String>() {

			@Override
			public int compare(String o1, String o2) {
				if (o1!=null && o2!=null) {
					// Reversed string order equals newest-first for four-digit years: "2024" comes
					// before "2023".
					return -o1.compareTo(o2);
				} else {
					return 0;
				}
			}
		});
		for (MemberFee fee : fees) {
			keys.add(""+fee.getAnnual());
		}
		return keys;
	}
	
	/**
	 * Removes by equals from the backing list, then resizes and redraws the table.
	 */
	public void removeMember(Member member) {
		m_members.remove(member);
		memberTable.setItemCount(m_members.size());
		memberTable.clearAll();
	}

	/**
	 * Appends at the end without sorting. The backing list must accept add; the constructor's
	 * first member load replaces the initial empty list, which does not.
	 */
	public void addNewMember(Member member) {
		m_members.add(member);
		memberTable.setItemCount(m_members.size());
		memberTable.clearAll();
	}
	/**
	 * Draws one virtual member row; any exception is printed and the row is left as it was.
	 */
	private void renderMemberItem(TableItem item, int index) {
		try {
			Member m = m_members.get(index);
			item.setData(m);
			item.setText(new String[] { 
					m.getNumber(), 
					m.getName(), 
					m.getRegisterPhone(), 
					Util.getLongitudeText(m.getLongitude()), 
					Util.getLatitudeText(m.getLatitude()), 
					m.getLoftName(), 
					m.getMobilePhone()
					});
			item.setImage(SWTResourceManager.getImage(getClass(), "/com/alrilix/pigeon/icons/member.png"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the given list by reference, without sorting, so addNewMember and removeMember later
	 * change the caller's list.
	 */
	public void updateMembers(List<Member> members) {
		this.m_members = members;
		memberTable.setItemCount(m_members.size());
		memberTable.clearAll();
	}	
	
	/**
	 * Redraws every row from the current backing list, which shows changes made to member objects
	 * already in it.
	 */
	public void updateMember(Member member) {
		memberTable.clearAll();
	}

	/**
	 * Creates a new toolbar under the given parent on each call. The delete button is added only
	 * in an owned workspace and starts disabled until a member is checked. Excel export, XML
	 * export and XML import are always added.
	 */
	public Control getContextToolBar(Composite parent) {
		contextToolBar = new ToolBar(parent, SWT.FLAT|SWT.RIGHT);
		if (Context.isOwnedWorkspace()) {
			deleteToolitem = new ToolItem(contextToolBar, SWT.PUSH);
			deleteToolitem.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Collects the Member data of every checked row and passes it to the delete
					// action.
					TableItem[] memberItems = memberTable.getItems();
					List<Member> members = new ArrayList<Member>();
					for (TableItem memberItem : memberItems) {
						if (memberItem.getChecked()) {
							members.add((Member) memberItem.getData());
						}
					}
					IAction action = ActionFactory.getDeleteMembersAction(members);
					try {
						action.perform();
					} catch (ActionException e1) {
						MessageBox m = new MessageBox(getShell(), SWT.OK|SWT.ICON_ERROR);
						m.setMessage(Messages.getString("error_message_failed_to_save_object"));
						m.open();
						e1.printStackTrace();
					}
				}
			});
			deleteToolitem.setText(Messages.getString("MemberProfilePanel.menu.delete_member"));
			deleteToolitem.setImage(SWTResourceManager.getImage(MemberProfilePanel.class, "/com/alrilix/pigeon/icons/full_trash.png"));
			deleteToolitem.setEnabled(false);
		}
		
		ToolItem item = new ToolItem(contextToolBar, SWT.NONE);
		item.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// "members" is the suggested file name. A cancelled dialog returns null, which
				// ends the handler.
				String exportFileName = "members";
				FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
				dialog.setText(Messages.getString("MemberProfilePanel.dial.title.export_excel"));
				dialog.setFileName(exportFileName);
				dialog.setFilterExtensions(new String[] {"*.xls"});
				String fileName = dialog.open();
				if (fileName == null || "".equals(fileName)) {
		    		return;
		    	}
				// The success box appears only when perform returns without ActionException.
				IAction action = ActionFactory.getExportMembersAction(fileName);
				try {
					action.perform();
					MessageBox m = new MessageBox(getShell(), SWT.OK|SWT.ICON_INFORMATION);
					m.setMessage(Messages.getString("MemberProfilePanel.msg.export_success"));
					m.open();
				} catch (ActionException ex) {
					MessageBox m = new MessageBox(getShell(), SWT.OK|SWT.ICON_ERROR);
					m.setMessage(Messages.getString("error_message_failed_to_export"));
					m.open();
				}
			}
		});
		item.setText(Messages.getString("MemberProfilePanel.menu.export_excel"));
		item.setImage(SWTResourceManager.getImage(MemberPigeonPanel.class, "/com/alrilix/pigeon/icons/excel.png"));
		
		item = new ToolItem(contextToolBar, SWT.NONE);
		item.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Same flow as the Excel export, with the XML filter and the XML export action.
				String exportFileName = "members";
				FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
				dialog.setText(Messages.getString("MemberProfilePanel.dial.title.export_excel"));
				dialog.setFileName(exportFileName);
				dialog.setFilterExtensions(new String[] {"*.xml"});
				String fileName = dialog.open();
				if (fileName == null || "".equals(fileName)) {
		    		return;
		    	}
				IAction action = ActionFactory.getExportMembersXMLAction(fileName);
				try {
					action.perform();
					MessageBox m = new MessageBox(getShell(), SWT.OK|SWT.ICON_INFORMATION);
					m.setMessage(Messages.getString("MemberProfilePanel.msg.export_success"));
					m.open();
				} catch (ActionException ex) {
					MessageBox m = new MessageBox(getShell(), SWT.OK|SWT.ICON_ERROR);
					m.setMessage(Messages.getString("error_message_failed_to_export"));
					m.open();
				}
			}
		});
		item.setText(Messages.getString("MemberProfilePanel.menu.export_data"));
		item.setImage(SWTResourceManager.getImage(MemberProfilePanel.class, "/com/alrilix/pigeon/icons/xml.png"));
		
		item = new ToolItem(contextToolBar, SWT.NONE);
		item.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Import runs perform on a worker thread and shows the progress dialog on the UI
				// thread.
				FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
				dialog.setText(Messages.getString("MemberProfilePanel.dialog.title.import_members"));
				dialog.setFilterExtensions(new String[] {"*.xml"});
				final String fileName = dialog.open();
				if (fileName == null || "".equals(fileName)) {
		    		return;
		    	}
				final ProgressDialog progress = new ProgressDialog(getShell(), SWT.APPLICATION_MODAL|SWT.RESIZE);
				Thread imortThread = new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							// The worker waits 50 ms before building and running the import
							// action.
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						IAction action = ActionFactory.getImportMembersFromXMLAction(fileName, progress);
						try {
							action.perform();
							// MessageBox must be created on the UI thread, so both the success and
							// failure notices are posted with asyncExec instead of being opened
							// from the worker.
							Display.getDefault().asyncExec(new Runnable() {
								
								@Override
								public void run() {
									MessageBox m = new MessageBox(getShell(), SWT.OK|SWT.ICON_INFORMATION);
									m.setMessage(Messages.getString("MemberProfilePanel.msg.import_success"));
									m.open();
								}
							});
						} catch (ActionException ex) {
							Display.getDefault().asyncExec(new Runnable() {
								
								@Override
								public void run() {
									MessageBox m = new MessageBox(getShell(), SWT.OK|SWT.ICON_ERROR);
									m.setMessage(Messages.getString("MemberProfilePanel.msg.import_failure"));
									m.open();
								}
							});
						}
					}
				}, "Import Member From XML Thread");
				// The thread is started before progress.open, and the action gets the same
				// progress dialog.
				imortThread.start();
				progress.open();
			}
		});
		item.setText(Messages.getString("MemberProfilePanel.menu.import_data"));
		item.setImage(SWTResourceManager.getImage(MemberProfilePanel.class, "/com/alrilix/pigeon/icons/merge.png"));
		return contextToolBar;
	}
	
	/**
	 * Orders pigeons by ring number as plain strings; if either pigeon is null the two count as
	 * equal.
	 */
	class PigeonComparator implements Comparator<Pigeon> {
		public int compare(Pigeon o1, Pigeon o2) {
			if(o1!=null && o2!=null) {
				return o1.getRingNumber().compareTo(o2.getRingNumber());				
			} else {
				return 0;
			}
		}
	}
	
	/**
	 * This class handles the selection event of different tab items in member profile tab folder
	 *
	 */
	class MemberProfileTabSelectionListener extends SelectionAdapter {

		/**
		 * Each tab switch reloads that tab's data from the service. If reading the fees fails,
		 * only a log entry is written and the tree keeps its earlier rows.
		 */
		@Override
		public void widgetSelected(SelectionEvent e) {
			if (e.item.equals(memberTabItem)) {
				updateMembers(ServiceFactory.getService().getAllMembers(false));
			} else if (e.item.equals(feeTabItem)) {
				try {
					List<MemberFee> feeList = ServiceFactory.getService().getAllMemberFees();
					updateMemberFees(feeList);
				} catch (DataAccessException e1) {
					Logger.getLogger(getClass().getName()).severe("Cannot get member fees from data service");
				}
			} else if (e.item.equals(pigeonTabItem)) {
				updatePigeons(ServiceFactory.getService().getAllPigeons());
			}
		}
		
	}
	/**
	 * Orders fees by member number as plain strings; a null fee compares equal to anything.
	 */
	class MemberFeeComparator implements Comparator<MemberFee> {
		public int compare(MemberFee o1, MemberFee o2) {
			if(o1!=null && o2!=null) {
				return o1.getMemberNumber().compareTo(o2.getMemberNumber());				
			} else {
				return 0;
			}
		}

	}

	/**
	 * Adds an outside listener to the tab folder and all three tables, so it also receives check
	 * toggles and row selections.
	 */
	public void addSelectionListener(SelectionListener listener) {
		tabFolder.addSelectionListener(listener);
		memberTable.addSelectionListener(listener);
		pigeonTable.addSelectionListener(listener);
		memberFeeTable.addSelectionListener(listener);
	}

	/**
	 * Adds to the member table's double-click handling; the panel itself defines no double-click
	 * action for members.
	 */
	public void setMemberItemDoubleClickListener(NavigatorController.MemberItemDoubleClickListener listener) {
		memberTable.addListener(SWT.MouseDoubleClick, listener);
	}
	
}
