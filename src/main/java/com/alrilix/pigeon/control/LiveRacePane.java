/*
 * Shows the live scores of one race as a bottom-tabbed folder with one tab per active race item.
 * The item with sequence 1 gets a team sheet listing every score in m_raceScores. Every other item
 * gets an individual sheet listing the subset that Util.matchRaceItem accepts, kept in
 * subRaceScores. Both sheets are SWT virtual tables whose rows are painted on demand by the
 * RaceManamger fill methods, which index straight into those lists, so every refresh must rebuild
 * the list first and then call setItemCount and clearAll. Right-click menus, double-click editing,
 * hover tooltips, a key-triggered search bar and text drops on the team table that import home
 * records from DNDPool all work on these shared lists.
 */
package com.alrilix.pigeon.control;

import com.alrilix.pigeon.Application;
import com.alrilix.pigeon.Config;
import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.DNDPool;
import com.alrilix.pigeon.ISearchable;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.action.ActionException;
import com.alrilix.pigeon.action.ActionFactory;
import com.alrilix.pigeon.action.IAction;
import com.alrilix.pigeon.device.pigeonclock.PigeonClockRacingPigeon;
import com.alrilix.pigeon.dialog.EditGameresultRaceItemDialog;
import com.alrilix.pigeon.dialog.SeriesRacePigeonSelector;
import com.alrilix.pigeon.entity.EntityFactory;
import com.alrilix.pigeon.entity.HomeMessage;
import com.alrilix.pigeon.entity.HomeRecordSource;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.Pigeon;
import com.alrilix.pigeon.entity.PigeonFeatherColor;
import com.alrilix.pigeon.entity.PigeonGender;
import com.alrilix.pigeon.entity.PigeonIris;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RaceItem;
import com.alrilix.pigeon.entity.RacePhase;
import com.alrilix.pigeon.entity.RacingPigeon;
import com.alrilix.pigeon.entity.Score;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.CodecHelper;
import com.alrilix.pigeon.util.Util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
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

public class LiveRacePane extends Composite {
    /**
     * Home, adjusted home and upload times are shown as month, day, hours, minutes and seconds
     * with no year. The same formatter is used from every fill callback.
     */
    private static final SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm:ss");
    /**
     * Distances and distance deltas always get exactly three decimals and no forced leading digit,
     * so 12.3456 prints as "12.346", 5 as "5.000" and 0.5 as ".500".
     */
    private static final NumberFormat nf = new DecimalFormat("#########.000");
    /**
     * Speeds get four decimals, so a speed of 1234.5 prints as "1234.5000".
     */
    private static final NumberFormat speedNf = new DecimalFormat("#########.0000");
    /**
     * In the pigeon-clock import, a sensor number equal to this value is treated like a missing
     * one, and that record is skipped without a message.
     */
    private static final String UNHOME_FLAG = "00000000";
    /**
     * Maps each active race item to its tab. updataView and insertToRaceItem fill it, and only
     * updataView clears it. Keys are the RaceItem objects given at insert time, so removeRaceItem
     * and updateRaceItemTabLabel match by id instead of looking up their argument.
     */
    private Map<RaceItem, CTabItem> raceGroup = new HashMap<RaceItem, CTabItem>();
    private IDataService service = ServiceFactory.getService();
    private Race race;
    private CTabFolder folder;
    private RaceManamger manager = new RaceManamger();
    /**
     * Holds all scores of the race, sorted and ranked by updateRaceScores or resortScore.
     * Team-sheet rows index into it by position. A team search replaces its contents with the
     * matches until the next reload. It is an empty list until updateRaceScores first runs.
     */
    private List<Score> m_raceScores = Collections.emptyList();
    /**
     * Holds the rows of the individual sheet refreshed last. One list serves every individual tab,
     * which is why selecting a tab rebuilds it from m_raceScores before that tab's table is
     * resized.
     */
    private List<Score> subRaceScores = Collections.emptyList();
    /**
     * Holds the race item of the chosen tab. It starts at the sequence-1 item when tabs are built
     * and is changed by RaceItemTabSelectionListener. The right-click menu and
     * IndividualSearchable depend on it.
     */
    private RaceItem m_selectedRaceItem;
    /**
     * One flag for the whole pane: while any sheet's search bar is open, a key release in any
     * table opens no second bar. Each bar's dispose listener clears it.
     */
    boolean searchBarShown = false;

    /**
     * @param parent
     * @param style
     */
    public LiveRacePane(Composite parent, int style, Race race) {
        super(parent, style);
        // Zero margins let the folder, the pane's only child, fill the whole area.
        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        this.setLayout(gridLayout);
        // Tabs sit along the bottom edge, and the folder grabs all space in both directions.
        folder = new CTabFolder(this, SWT.BOTTOM);
        folder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        this.race = race;
        // With a null race no tabs are built. updataView and both sheet builders read the race, so
        // they need one.
        if (this.race != null) {
            updataView();
        }
        /* Set Font */
        Control[] children = this.getChildren();
        for (int i = 0; i < children.length; i++) {
            children[i].setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
        }
    }

    public Race getRace() {
        return race;
    }

    /**
     * Returns the race item of the chosen tab, or the sequence-1 item right after the tabs are
     * built. It stays null when no active item has sequence 1 and no tab has been chosen.
     */
    public RaceItem getSelectedRaceItem() {
        return m_selectedRaceItem;
    }

    /**
     * Builds the team sheet for the sequence-1 tab: a scrolled composite holding a virtual table
     * whose rows come from fillTeamRaceScoreItem. The table is stored as the scrolled composite's
     * data, which is how removeRaceItem, updateTeamRaceDataSheets and selectScore reach the table
     * from the tab's control.
     */
    private Composite createTeamDatasheet() {
        ScrolledComposite sc = new ScrolledComposite(folder, SWT.H_SCROLL | SWT.V_SCROLL);
        sc.setExpandHorizontal(true);
        sc.setExpandVertical(true);
        // The table sits in an inner composite with a one-column grid, so a search bar can be
        // added under it later and laid out in the same column.
        Composite scoreControl = new Composite(sc, SWT.NONE);
        final GridLayout gl_pigeonsControl = new GridLayout(1, false);
        gl_pigeonsControl.verticalSpacing = 0;
        gl_pigeonsControl.marginWidth = 0;
        gl_pigeonsControl.marginHeight = 0;
        scoreControl.setLayout(gl_pigeonsControl);
        sc.setContent(scoreControl);

        // SWT.VIRTUAL means rows get no text until SWT.SetData asks for them. The item count set
        // by the update methods decides which indexes can be asked for.
        Table table = new Table(scoreControl, SWT.VIRTUAL | SWT.FULL_SELECTION);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        GridData gd_tree = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
        table.setLayoutData(gd_tree);
        String colNames[];
        int[] colWidths;
        // Columns depend on the client country and on whether the race scores by time. CN layouts
        // leave out the chip ring number column, and time-based races add an adjusted home time
        // column after home time. Each name array must match its width array in length and
        // fillTeamRaceScoreItem's text arrays in order.
        if ("CN".equalsIgnoreCase(Context.getClientCountry())) {
            if (this.race.getTimeBasedScore()) {
                colNames = new String[] { Messages.getString("LiveRacePane.col.seq"),
                        Messages.getString("LiveRacePane.col.member_no"),
                        Messages.getString("LiveRacePane.col.member_name"),
                        Messages.getString("LiveRacePane.col.ring_no"), Messages.getString("LiveRacePane.col.speed"),
                        Messages.getString("LiveRacePane.col.home_time"),
                        Messages.getString("LiveRacePane.col.adjusted_home_time"),
                        Messages.getString("LiveRacePane.col.distance"), Messages.getString("LiveRacePane.col.gender"),
                        Messages.getString("LiveRacePane.col.color"), Messages.getString("LiveRacePane.col.iris"),
                        Messages.getString("LiveRacePane.col.raceitem"),
                        Messages.getString("LiveRacePane.col.distance_delta"),
                        Messages.getString("LiveRacePane.col.upload_time"),
                        Messages.getString("LiveRacePane.col.home_time_key"),
                        Messages.getString("LiveRacePane.col.upload_phone"),
                        Messages.getString("LiveRacePane.col.source") };
                // 17 widths for the 17 CN time-based columns; the race-item column is the widest
                // at 200.
                colWidths = new int[] { 70, 80, 100, 140, 100, 120, 120, 100, 50, 50, 50, 200, 100, 120, 80, 120, 120 };
            } else {
                colNames = new String[] { Messages.getString("LiveRacePane.col.seq"),
                        Messages.getString("LiveRacePane.col.member_no"),
                        Messages.getString("LiveRacePane.col.member_name"),
                        Messages.getString("LiveRacePane.col.ring_no"), Messages.getString("LiveRacePane.col.speed"),
                        Messages.getString("LiveRacePane.col.home_time"),
                        Messages.getString("LiveRacePane.col.distance"), Messages.getString("LiveRacePane.col.gender"),
                        Messages.getString("LiveRacePane.col.color"), Messages.getString("LiveRacePane.col.iris"),
                        Messages.getString("LiveRacePane.col.raceitem"),
                        Messages.getString("LiveRacePane.col.distance_delta"),
                        Messages.getString("LiveRacePane.col.upload_time"),
                        Messages.getString("LiveRacePane.col.home_time_key"),
                        Messages.getString("LiveRacePane.col.upload_phone"),
                        Messages.getString("LiveRacePane.col.source") };
                // Same as the CN time-based case without the adjusted home time column, giving 16
                // entries.
                colWidths = new int[] { 70, 80, 100, 140, 100, 120, 100, 50, 50, 50, 200, 100, 120, 80, 120, 120 };
            }
        } else {
            if (this.race.getTimeBasedScore()) {
                colNames = new String[] { Messages.getString("LiveRacePane.col.seq"),
                        Messages.getString("LiveRacePane.col.member_no"),
                        Messages.getString("LiveRacePane.col.member_name"),
                        Messages.getString("LiveRacePane.col.ring_no"),
                        Messages.getString("LiveRacePane.col.chip_ring_no"), Messages.getString("LiveRacePane.col.speed"),
                        Messages.getString("LiveRacePane.col.home_time"),
                        Messages.getString("LiveRacePane.col.adjusted_home_time"),
                        Messages.getString("LiveRacePane.col.distance"), Messages.getString("LiveRacePane.col.gender"),
                        Messages.getString("LiveRacePane.col.color"), Messages.getString("LiveRacePane.col.iris"),
                        Messages.getString("LiveRacePane.col.raceitem"),
                        Messages.getString("LiveRacePane.col.distance_delta"),
                        Messages.getString("LiveRacePane.col.upload_time"),
                        Messages.getString("LiveRacePane.col.home_time_key"),
                        Messages.getString("LiveRacePane.col.upload_phone"),
                        Messages.getString("LiveRacePane.col.source") };

                // The non-CN time-based layout has 18 entries. The chip ring number at index 4
                // shifts every later column one place right compared with CN.
                colWidths = new int[] { 70, 80, 100, 140, 80, 100, 120, 120, 100, 50, 50, 50, 200, 100, 120, 80, 120,
                        120 };

            } else {
                colNames = new String[] { Messages.getString("LiveRacePane.col.seq"),
                        Messages.getString("LiveRacePane.col.member_no"),
                        Messages.getString("LiveRacePane.col.member_name"),
                        Messages.getString("LiveRacePane.col.ring_no"),
                        Messages.getString("LiveRacePane.col.chip_ring_no"), Messages.getString("LiveRacePane.col.speed"),
                        Messages.getString("LiveRacePane.col.home_time"),
                        Messages.getString("LiveRacePane.col.distance"), Messages.getString("LiveRacePane.col.gender"),
                        Messages.getString("LiveRacePane.col.color"), Messages.getString("LiveRacePane.col.iris"),
                        Messages.getString("LiveRacePane.col.raceitem"),
                        Messages.getString("LiveRacePane.col.distance_delta"),
                        Messages.getString("LiveRacePane.col.upload_time"),
                        Messages.getString("LiveRacePane.col.home_time_key"),
                        Messages.getString("LiveRacePane.col.upload_phone"),
                        Messages.getString("LiveRacePane.col.source") };

                // The non-CN layout without adjusted home time has 17 entries.
                colWidths = new int[] { 70, 80, 100, 140, 80, 100, 120, 100, 50, 50, 50, 200, 100, 120, 80, 120, 120 };
            }
        }
        // The loop walks colNames, so a width array shorter than the names would throw an index
        // error, while extra widths are ignored.
        for (int i = 0; i < colNames.length; i++) {
            TableColumn col = new TableColumn(table, SWT.NONE);
            col.setWidth(colWidths[i]);
            col.setText(colNames[i]);
        }
        // A double click opens the race-item editor for the row. Only the team sheet registers
        // this handler.
        table.addListener(SWT.MouseDoubleClick, new ResultTableDoubleClickListener());
        // The team sheet builds its context menu on mouse down, while the individual sheet uses
        // mouse up.
        table.addListener(SWT.MouseDown, new LiveRaceTableListener());
        table.addMouseTrackListener(new LiveRaceTableMouseTrackListener());

        // Each team sheet build replaces this field with a new instance. The searchable reads only
        // pane state, so the newest one serves every team search.
        teamSearchable = new TeamSearchable();
        // Any key released in the table opens the search bar, not only one shortcut. The find menu
        // entry reaches this same path by sending a synthetic key-up event.
        table.addKeyListener(new KeyListener() {
            public void keyPressed(KeyEvent event) {
            }

            @Override
            public void keyReleased(KeyEvent event) {
                if (!searchBarShown) {
                    // Kept in the searchBar field so that updateTeamRaceDataSheets can reread its
                    // filter while it is open.
                    searchBar = new SearchBar(scoreControl, SWT.NONE);
                    searchBar.setSearchable(teamSearchable);
                    searchBarShown = true;
                    // Closing the bar clears the shared flag. A 50 ms timer, run after the dispose
                    // callback returns, then relays out the sheet and reloads all scores, which
                    // undoes the in-place filtering that TeamSearchable.doSearch applied to
                    // m_raceScores.
                    searchBar.addDisposeListener(new DisposeListener() {
                        @Override
                        public void widgetDisposed(DisposeEvent e) {
                            searchBarShown = false;
                            Display.getCurrent().timerExec(50, new Runnable() {
                                @Override
                                public void run() {
                                    // The timer can fire after the tab has been disposed, so the
                                    // composite is checked before it is used.
                                    if (!scoreControl.isDisposed()) {
                                        scoreControl.layout();
                                        manager.updateRaceScores();
                                        manager.updateTeamRaceDataSheets();
                                    }
                                }
                            });
                        }
                    });
                    GridData gd_searchBar = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
                    searchBar.setLayoutData(gd_searchBar);
                    // A deep layout is needed so the new bar gets space under the table before it
                    // takes focus.
                    scoreControl.layout(true, true);
                    searchBar.setFocus();
                }
            }

        });
        // Only copy drops carrying text are accepted. The text names a record kind, and the
        // records themselves are read from DNDPool by the drop listener.
        DropTarget dropTarget = new DropTarget(table, DND.DROP_COPY);
        dropTarget.setTransfer(new Transfer[] { TextTransfer.getInstance() });
        dropTarget.addDropListener(new PigeonClockRacingPigeonDropTargetListener());

        table.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
        // The title board listens to row selection on the team table. For individual sheets, the
        // code that creates them adds this listener, and removeRaceItem removes it before
        // disposing the sheet.
        table.addSelectionListener(Application.getTitleBoard());
        // Fills one virtual row. event.index is the row position and maps straight to
        // m_raceScores, so the table's item count must not exceed that list's size.
        table.addListener(SWT.SetData, new Listener() {
            public void handleEvent(Event event) {
                TableItem item = (TableItem) event.item;
                int index = event.index;
                manager.fillTeamRaceScoreItem(item, index);
            }

        });
        sc.setData(table);

        return sc;
    }

    /**
     * Builds an individual sheet like the team sheet, but without the race-item and home-time key
     * columns, with rows filled by fillIndividualRaceScoreItem from subRaceScores. It adds no drop
     * target, double-click handler or title-board listener. insertToRaceItem,
     * updateIndividualDataSheet and IndividualSearchable add the selection listener after creating
     * it.
     */
    private Composite createIndividualDatasheet() {
        ScrolledComposite sc = new ScrolledComposite(folder, SWT.H_SCROLL | SWT.V_SCROLL);
        sc.setExpandHorizontal(true);
        sc.setExpandVertical(true);
        Composite scoreControl = new Composite(sc, SWT.NONE);
        final GridLayout gl_pigeonsControl = new GridLayout(1, false);
        gl_pigeonsControl.verticalSpacing = 0;
        gl_pigeonsControl.marginWidth = 0;
        gl_pigeonsControl.marginHeight = 0;

        scoreControl.setLayout(gl_pigeonsControl);

        sc.setContent(scoreControl);
        Table table = new Table(scoreControl, SWT.VIRTUAL | SWT.FULL_SELECTION);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        GridData gd_tree = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
        table.setLayoutData(gd_tree);
        String colNames[] = null;
        int[] colWidths;
        // The country and time-based choice works as in the team sheet. The four cases give 15,
        // 14, 16 and 15 columns, and each width array below has the same count as its names.
        if ("CN".equalsIgnoreCase(Context.getClientCountry())) {
            if (this.race.getTimeBasedScore()) {
                colNames = new String[] { Messages.getString("LiveRacePane.col.seq"),
                        Messages.getString("LiveRacePane.col.member_no"),
                        Messages.getString("LiveRacePane.col.member_name"),
                        Messages.getString("LiveRacePane.col.ring_no"), Messages.getString("LiveRacePane.col.speed"),
                        Messages.getString("LiveRacePane.col.home_time"),
                        Messages.getString("LiveRacePane.col.adjusted_home_time"),
                        Messages.getString("LiveRacePane.col.distance"), Messages.getString("LiveRacePane.col.gender"),
                        Messages.getString("LiveRacePane.col.color"), Messages.getString("LiveRacePane.col.iris"),
                        Messages.getString("LiveRacePane.col.distance_delta"),
                        Messages.getString("LiveRacePane.col.upload_time"),
                        Messages.getString("LiveRacePane.col.upload_phone"),
                        Messages.getString("LiveRacePane.col.source") };
                colWidths = new int[] { 70, 80, 100, 160, 100, 120, 120, 100, 50, 50, 50, 100, 120, 120, 120 };
            } else {
                colNames = new String[] { Messages.getString("LiveRacePane.col.seq"),
                        Messages.getString("LiveRacePane.col.member_no"),
                        Messages.getString("LiveRacePane.col.member_name"),
                        Messages.getString("LiveRacePane.col.ring_no"), Messages.getString("LiveRacePane.col.speed"),
                        Messages.getString("LiveRacePane.col.home_time"),
                        Messages.getString("LiveRacePane.col.distance"), Messages.getString("LiveRacePane.col.gender"),
                        Messages.getString("LiveRacePane.col.color"), Messages.getString("LiveRacePane.col.iris"),
                        Messages.getString("LiveRacePane.col.distance_delta"),
                        Messages.getString("LiveRacePane.col.upload_time"),
                        Messages.getString("LiveRacePane.col.upload_phone"),
                        Messages.getString("LiveRacePane.col.source") };
                colWidths = new int[] { 70, 80, 100, 160, 100, 120, 100, 50, 50, 50, 100, 120, 120, 120 };
            }
        } else {
            if (this.race.getTimeBasedScore()) {
                colNames = new String[] { Messages.getString("LiveRacePane.col.seq"),
                        Messages.getString("LiveRacePane.col.member_no"),
                        Messages.getString("LiveRacePane.col.member_name"),
                        Messages.getString("LiveRacePane.col.ring_no"),
                        Messages.getString("LiveRacePane.col.chip_ring_no"), Messages.getString("LiveRacePane.col.speed"),
                        Messages.getString("LiveRacePane.col.home_time"),
                        Messages.getString("LiveRacePane.col.adjusted_home_time"),
                        Messages.getString("LiveRacePane.col.distance"), Messages.getString("LiveRacePane.col.gender"),
                        Messages.getString("LiveRacePane.col.color"), Messages.getString("LiveRacePane.col.iris"),
                        Messages.getString("LiveRacePane.col.distance_delta"),
                        Messages.getString("LiveRacePane.col.upload_time"),
                        Messages.getString("LiveRacePane.col.upload_phone"),
                        Messages.getString("LiveRacePane.col.source") };

                colWidths = new int[] { 70, 80, 100, 160, 80, 100, 120, 120, 100, 50, 50, 50, 100, 120, 120, 120 };

            } else {
                colNames = new String[] { Messages.getString("LiveRacePane.col.seq"),
                        Messages.getString("LiveRacePane.col.member_no"),
                        Messages.getString("LiveRacePane.col.member_name"),
                        Messages.getString("LiveRacePane.col.ring_no"),
                        Messages.getString("LiveRacePane.col.chip_ring_no"), Messages.getString("LiveRacePane.col.speed"),
                        Messages.getString("LiveRacePane.col.home_time"),
                        Messages.getString("LiveRacePane.col.distance"), Messages.getString("LiveRacePane.col.gender"),
                        Messages.getString("LiveRacePane.col.color"), Messages.getString("LiveRacePane.col.iris"),
                        Messages.getString("LiveRacePane.col.distance_delta"),
                        Messages.getString("LiveRacePane.col.upload_time"),
                        Messages.getString("LiveRacePane.col.upload_phone"),
                        Messages.getString("LiveRacePane.col.source") };

                colWidths = new int[] { 70, 80, 100, 160, 80, 100, 120, 100, 50, 50, 50, 100, 120, 120, 120 };
            }
        }
        for (int i = 0; i < colNames.length; i++) {
            TableColumn col = new TableColumn(table, SWT.NONE);
            col.setWidth(colWidths[i]);
            col.setText(colNames[i]);
        }
        table.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
        // Right-click menus on individual sheets react on mouse up.
        table.addListener(SWT.MouseUp, new LiveRaceTableListener());
        table.addMouseTrackListener(new LiveRaceTableMouseTrackListener());
        // Rows index into subRaceScores, which holds the rows of whichever individual tab was
        // refreshed last.
        table.addListener(SWT.SetData, new Listener() {
            public void handleEvent(Event event) {
                TableItem item = (TableItem) event.item;
                int index = event.index;
                manager.fillIndividualRaceScoreItem(item, index);
            }

        });
        // Each individual sheet build replaces this field. The searchable reads only pane state,
        // so the latest instance serves every individual tab.
        individualSearchable = new IndividualSearchable();

        table.addKeyListener(new KeyListener() {
            public void keyPressed(KeyEvent event) {
            }

            @Override
            public void keyReleased(KeyEvent event) {
                if (!searchBarShown) {
                    // This bar is a local variable, so updateTeamRaceDataSheets cannot see it.
                    // Only the shared flag records that it is open.
                    SearchBar searchBar = new SearchBar(scoreControl, SWT.NONE);
                    searchBar.setSearchable(individualSearchable);
                    searchBarShown = true;
                    // On close, the sheet of the currently selected race item is refiltered from
                    // m_raceScores, which drops the search filter.
                    searchBar.addDisposeListener(new DisposeListener() {
                        @Override
                        public void widgetDisposed(DisposeEvent e) {
                            searchBarShown = false;
                            Display.getCurrent().timerExec(50, new Runnable() {
                                @Override
                                public void run() {
                                    if (!scoreControl.isDisposed())
                                        scoreControl.layout();
                                    // Skipped while no tab has a selected race item.
                                    if (m_selectedRaceItem != null)
                                        manager.updateIndividualDataSheet(m_selectedRaceItem);
                                }
                            });
                        }
                    });
                    GridData gd_searchBar = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
                    searchBar.setLayoutData(gd_searchBar);
                    scoreControl.layout(true, true);
                    searchBar.setFocus();
                }
            }
        });
        sc.setData(table);

        return sc;
    }

    /*
     * make tracks for current race.
     */
    private void updataView() {
        // Rebuilds every tab from the service: it clears the map, disposes the folder's child
        // controls, and then creates one tab per active race item in sequence order.
        raceGroup.clear();
        Control[] childen = folder.getChildren();
        for (Control c : childen) {
            c.dispose();
        }
        // If the service throws, the stack trace is printed and items stays the empty list, so the
        // folder ends up with no tabs.
        List<RaceItem> items = new ArrayList<RaceItem>();
        try {
            items = service.getRaceItems(race.getId());
            // Sorts by ascending sequence, so items with sequences 3, 1 and 2 become tabs 1, 2 and
            // 3. Equal sequences keep the service's order because Collections.sort is stable.
            Collections.sort(items, new Comparator<RaceItem>() {
                public int compare(RaceItem o1, RaceItem o2) {
                    if (o1.getSequence() > o2.getSequence()) {
                        return 1;
                    } else if (o1.getSequence() < o2.getSequence()) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        for (RaceItem item : items) {
        	// Inactive items get neither a tab nor a map entry.
        	if(!item.getActive()){
        		continue;
        	}
            CTabItem tabItem = new CTabItem(folder, SWT.NONE);
            tabItem.setData(item);
            // Only the sequence-1 tab gets its control now. The other tabs get one when first
            // selected, through updateIndividualDataSheet.
            if (item.getSequence() == 1) {
                Composite table = createTeamDatasheet();
                tabItem.setControl(table);
                // The selected item starts at the sequence-1 item, which matches setSelection(0)
                // when that item sorts first.
                m_selectedRaceItem = item;
            }
            tabItem.setText(item.getName());
            raceGroup.put(item, tabItem);
        }
        // The selection listener is added after setSelection, so building the tabs refreshes no
        // individual sheet.
        folder.setSelection(0);
        folder.addSelectionListener(new RaceItemTabSelectionListener());

    }

    /**
     * Keeps m_selectedRaceItem in step with the chosen tab. For every non-team tab it refilters
     * subRaceScores and creates the table on first selection. The team tab is not reloaded on
     * selection and keeps what updateTeamRaceDataSheets last set.
     */
    class RaceItemTabSelectionListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent e) {
            CTabItem tabItem = (CTabItem) e.item;
            RaceItem raceItem = (RaceItem) tabItem.getData();
            m_selectedRaceItem = raceItem;
            // Sequence 1 marks the team tab. All other sequences are served by individual sheets.
            if (raceItem.getSequence() != 1) {
                manager.updateIndividualDataSheet(raceItem);
            }
        }

    }

    /**
     * Finds the tab by race item id, since the passed object need not be the map key. It then
     * detaches the title-board listener from the table and disposes the sheet and the tab.
     */
    public void removeRaceItem(RaceItem raceItem) {
        RaceItem target = null;

        for (RaceItem itm : raceGroup.keySet()) {
            if (itm.getId().equals(raceItem.getId())) {
                target = itm;
                break;
            }
        }
        // Unknown ids are ignored. A tab whose control was never built has only the tab itself
        // disposed.
        if (target != null) {
            CTabItem tabItem = raceGroup.get(target);
            Composite composite = (Composite) tabItem.getControl();
            if (composite != null) {
                ((Table) composite.getData()).removeSelectionListener(Application.getTitleBoard());
                composite.dispose();
            }
            tabItem.dispose();
        }

    }

    /**
     * Inserts a tab for a new race item before the first tab with a higher sequence, or at the end
     * when none is higher. With tabs at sequences 1, 3 and 5, a new item of sequence 4 gets index
     * 2. Its individual sheet is built at once, unlike tabs made by updataView.
     */
    public void insertToRaceItem(RaceItem item) {
        CTabItem[] itms = folder.getItems();
        int index = itms.length;
        for (int i = 0; i < itms.length; i++) {
            // Every tab's data must be a RaceItem, as both updataView and this method set it.
            if (((RaceItem) itms[i].getData()).getSequence() > item.getSequence()) {
                index = i;
                break;
            }
        }
        // Creating the item at an index shifts later tabs right without changing their map
        // entries.
        CTabItem tabItem = new CTabItem(folder, SWT.NONE, index);
        tabItem.setData(item);
        Composite scoreControl = createIndividualDatasheet();
        Table table = (Table) scoreControl.getData();
        table.addSelectionListener(Application.getTitleBoard());
        tabItem.setText(item.getName());
        tabItem.setControl(scoreControl);
        raceGroup.put(item, tabItem);
        
        folder.layout();
    }

    /**
     * Renames the tab whose race item has the same id and leaves the map key unchanged. No match
     * means no change.
     */
    public void updateRaceItemTabLabel(RaceItem raceItem) {
        RaceItem target = null;

        for (RaceItem itm : raceGroup.keySet()) {
            if (itm.getId().equals(raceItem.getId())) {
                target = itm;
                break;
            }
        }
        if (target != null) {
            CTabItem tabItem = raceGroup.get(target);

            tabItem.setText(raceItem.getName());
        }
    }

    public RaceManamger getManager() {
        return manager;
    }

    /**
     * Loads, ranks, filters and paints scores for both kinds of sheet. updateRaceScores and
     * resortScore change only the lists, and updateTeamRaceDataSheets or updateIndividualDataSheet
     * then push the new sizes to the virtual tables. Callers therefore run a list step before a
     * sheet step, as the menu and dialog handlers do.
     */
    public class RaceManamger {
        /**
         * When false, updateRaceScores and resortScore drop scores with no home time from
         * m_raceScores. A change takes effect only on the next run of either method.
         */
        private boolean showUnhomedPigeons = true;

        public boolean isShowUnhomedPigeons() {
            return showUnhomedPigeons;
        }

        public void setShowUnhomedPigeons(boolean showUnhomedPigeons) {
            this.showUnhomedPigeons = showUnhomedPigeons;
        }

        /**
         * Paints one team row from m_raceScores at the given index and stores the Score as the
         * item's data. The tooltip, double-click, IVR delete and selectScore code rely on that
         * data. Columns must follow the header order from createTeamDatasheet for the same country
         * and time-based setting.
         */
        private void fillTeamRaceScoreItem(TableItem item, int index) {
            Score r = m_raceScores.get(index);
            item.setData(r);
            String source = r.getSource() == null ? "" : r.getSource().toString();
            // Unhomed rows leave both time cells blank. isHomed decides this, not a null check on
            // the time.
            String home_time = !r.isHomed() ? "" : df.format(r.getHomeTime().getTime());
            String adjusted_home_time = !r.isHomed() ? "" : df.format(r.getAdjustedHomeTime().getTime());
            // A speed or distance of exactly -999.0 shows as an empty cell. Any other value is
            // formatted, so a speed of 1234.5 shows "1234.5000".
            String speed = (r.getSpeed() == -999.0) ? "" : speedNf.format(r.getSpeed());
            String distance = (r.getDistance() == -999.0) ? "" : nf.format(r.getDistance());
            // The distance delta blanks on -1000.0, not on -999.0 like speed and distance.
            String distanceDelta = (r.getDistanceDelta() == -1000.0) ? "" : nf.format(r
                    .getDistanceDelta());
            // A null upload time, or one at epoch zero, shows as blank.
            String upload_time = r.getUploadTime() == null || r.getUploadTime().getTimeInMillis() == 0L ? "" : df
                    .format(r.getUploadTime().getTime());
            String upload_from = r.getVerifyPhone() == null ? "" : r.getVerifyPhone();

            String code = r.getHomeTimeKey() == null ? "" : r.getHomeTimeKey();
            // The rank comes from the Score as written by updateRaceScores or resortScore. This
            // method does not compute it.
            String rank = r.getRank();
            // Sets black for homed, valid, undeleted rows and gray otherwise. setDecorate then
            // recolors homed rows by source, so this gray survives only on unhomed rows.
            if (r.isHomed() && r.isValidHomeTime() && !r.getDeleted()) {
                item.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLACK));
            } else {
                item.setForeground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
            }
            // Non-CN layouts insert the chip ring number after the ring number, so each of their
            // arrays has one more entry than its CN counterpart.
            if ("CN".equalsIgnoreCase(Context.getClientCountry())) {
                if (race.getTimeBasedScore())
                    item.setText(new String[] { rank, // rank
                            r.getMemberNumber(), // member No.
                            r.getMemberName(), // member Name
                            Util.formatRingNo(r.getRingNumber()), // ring No.
                            speed, // speed
                            home_time, // home time
                            adjusted_home_time, // adjustedhome time
                            distance, // distance
                            r.getGender() == null ? "" : r.getGender().toString(), // gender
                            r.getColor() == null ? "" : r.getColor().toString(), // Color
                            r.getIris() == null ? "" : r.getIris().toString(), // Iris
                            CodecHelper.createRaceItemString(r.getRaceItems()), // Race
                            distanceDelta, // distanceDelta
                            upload_time, // Upload time
                            code, // home code
                            upload_from, // upload from
                            source });// source
                else
                    item.setText(new String[] { rank, // rank
                            r.getMemberNumber(), // member No.
                            r.getMemberName(), // member Name
                            Util.formatRingNo(r.getRingNumber()), // ring No.
                            speed, // speed
                            home_time, // home time
                            distance, // distance
                            r.getGender() == null ? "" : r.getGender().toString(), // gender
                            r.getColor() == null ? "" : r.getColor().toString(), // Color
                            r.getIris() == null ? "" : r.getIris().toString(), // Iris
                            CodecHelper.createRaceItemString(r.getRaceItems()), // Race
                            distanceDelta, // distanceDelta
                            upload_time, // Upload time
                            code, // home code
                            upload_from, // upload from
                            source });// source

            } else {

                if (race.getTimeBasedScore()) {
                    item.setText(new String[] { rank, // rank
                            r.getMemberNumber(), // member No.
                            r.getMemberName(), // member Name
                            Util.formatRingNo(r.getRingNumber()), // ring No.
                            Util.formatChipRingNo(r.getChipRingNumber()), // chip
                                                                          // ring
                                                                          // No
                            speed, // speed
                            home_time, // home time
                            adjusted_home_time, // adjustedhome time
                            distance, // distance
                            r.getGender() == null ? "" : r.getGender().toString(), // gender
                            r.getColor() == null ? "" : r.getColor().toString(), // Color
                            r.getIris() == null ? "" : r.getIris().toString(), // Iris
                            CodecHelper.createRaceItemString(r.getRaceItems()), // Race
                            distanceDelta, // distanceDelta
                            upload_time, // Upload time
                            code, // home code
                            upload_from, // upload from
                            source });// source
                } else {
                    item.setText(new String[] { rank, // rank
                            r.getMemberNumber(), // member No.
                            r.getMemberName(), // member Name
                            Util.formatRingNo(r.getRingNumber()), // ring No.
                            Util.formatChipRingNo(r.getChipRingNumber()), // chip
                                                                          // ring
                                                                          // No
                            speed, // speed
                            home_time, // home time
                            distance, // distance
                            r.getGender() == null ? "" : r.getGender().toString(), // gender
                            r.getColor() == null ? "" : r.getColor().toString(), // Color
                            r.getIris() == null ? "" : r.getIris().toString(), // Iris
                            CodecHelper.createRaceItemString(r.getRaceItems()), // Race
                            distanceDelta, // distanceDelta
                            upload_time, // Upload time
                            code, // home code
                            upload_from, // upload from
                            source });// source
                }
            }
            // Icons go on the ring number (3) and member name (2) columns. Column 0 gets its
            // status icon in setDecorate.
            item.setImage(3, SWTResourceManager.getImage(getClass(), "/com/alrilix/pigeon/icons/pigeon.png"));
            item.setImage(2, SWTResourceManager.getImage(getClass(), "/com/alrilix/pigeon/icons/member.png"));
            setDecorate(item, r);
        }

        /**
         * Paints one individual row from subRaceScores at the given index, with the team columns
         * minus race items and home-time key. Unlike the team fill, it stores no Score on the item
         * and numbers the row from its own position.
         */
        private void fillIndividualRaceScoreItem(TableItem item, int index) {
            Score r = subRaceScores.get(index);
            String source = r.getSource() == null ? "" : r.getSource().toString();
            String home_time = !r.isHomed() ? "" : df.format(r.getHomeTime().getTime());
            String adjusted_home_time = !r.isHomed() ? "" : df.format(r.getAdjustedHomeTime().getTime());
            String speed = (r.getSpeed() == -999.0) ? "" : speedNf.format(r.getSpeed());
            String distance = (r.getDistance() == -999.0) ? "" : nf.format(r.getDistance());
            String distanceDelta = (r.getDistanceDelta() == -1000.0) ? "" : nf.format(r
                    .getDistanceDelta());
            String upload_time = r.getUploadTime() == null || r.getUploadTime().getTimeInMillis() == 0L ? "" : df
                    .format(r.getUploadTime().getTime());
            String upload_from = r.getVerifyPhone() == null ? "" : r.getVerifyPhone();

            // The rank is the position plus one in subRaceScores, set only for homed, valid,
            // undeleted rows. If rows 0 and 2 qualify and row 1 is deleted, the rank cells read
            // "1", blank and "3".
            String rank = "";
            if (r.isHomed() && r.isValidHomeTime() && !r.getDeleted()) {
                item.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLACK));
                rank = (index + 1) + "";
            } else {
                item.setForeground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
                index = -1;
            }
            // The column order must match createIndividualDatasheet: CN arrays have 15 or 14
            // entries and non-CN arrays 16 or 15, depending on adjusted home time.
            if ("CN".equalsIgnoreCase(Context.getClientCountry())) {
                if (race.getTimeBasedScore())
                    item.setText(new String[] { rank, // rank
                            r.getMemberNumber(), // member No.
                            r.getMemberName(), // member Name
                            Util.formatRingNo(r.getRingNumber()), // ring No.
                            speed, // speed
                            home_time, // home time
                            adjusted_home_time, // adjustedhome time
                            distance, // distance
                            r.getGender() == null ? "" : r.getGender().toString(), // gender
                            r.getColor() == null ? "" : r.getColor().toString(), // Color
                            r.getIris() == null ? "" : r.getIris().toString(), // Iris
                            distanceDelta, upload_time, upload_from, source });
                else
                    item.setText(new String[] { rank, // rank
                            r.getMemberNumber(), // member No.
                            r.getMemberName(), // member Name
                            Util.formatRingNo(r.getRingNumber()), // ring No.
                            speed, // speed
                            home_time, // home time
                            distance, // distance
                            r.getGender() == null ? "" : r.getGender().toString(), // gender
                            r.getColor() == null ? "" : r.getColor().toString(), // Color
                            r.getIris() == null ? "" : r.getIris().toString(), // Iris
                            distanceDelta, upload_time, upload_from, source });

            } else {
                if (race.getTimeBasedScore()) {
                    item.setText(new String[] { rank, // rank
                            r.getMemberNumber(), // member No.
                            r.getMemberName(), // member Name
                            Util.formatRingNo(r.getRingNumber()), // ring No.
                            Util.formatChipRingNo(r.getChipRingNumber()), // chip
                                                                          // ring
                                                                          // No.
                            speed, // speed
                            home_time, // home time
                            adjusted_home_time, // adjustedhome time
                            distance, // distance
                            r.getGender() == null ? "" : r.getGender().toString(), // gender
                            r.getColor() == null ? "" : r.getColor().toString(), // Color
                            r.getIris() == null ? "" : r.getIris().toString(), // Iris
                            distanceDelta, upload_time, upload_from, source });
                } else {
                    item.setText(new String[] { rank, // rank
                            r.getMemberNumber(), // member No.
                            r.getMemberName(), // member Name
                            Util.formatRingNo(r.getRingNumber()), // ring No.
                            Util.formatChipRingNo(r.getChipRingNumber()), // chip
                                                                          // ring
                                                                          // No.
                            speed, // speed
                            home_time, // home time
                            distance, // distance
                            r.getGender() == null ? "" : r.getGender().toString(), // gender
                            r.getColor() == null ? "" : r.getColor().toString(), // Color
                            r.getIris() == null ? "" : r.getIris().toString(), // Iris
                            distanceDelta, upload_time, upload_from, source });
                }
            }
            // The same column icons as the team rows, followed by the shared decoration.
            item.setImage(3, SWTResourceManager.getImage(getClass(), "/com/alrilix/pigeon/icons/pigeon.png"));
            item.setImage(2, SWTResourceManager.getImage(getClass(), "/com/alrilix/pigeon/icons/member.png"));
            setDecorate(item, r);
        }

        /**
         * Replaces m_raceScores with the race's scores from the service, sorts them with the
         * race's comparator and writes ranks. Only the list changes; the tables change when an
         * update method runs. A DataAccessException keeps the previous list and shows an error box
         * naming the race.
         */
        public void updateRaceScores() {
            try {
                m_raceScores = service.getAllGameResultByRaceNumber(race.getNumber());
                try {
                    // If the comparator throws, the stack trace is printed and ranking continues
                    // on the order the service returned.
                    Collections.sort(m_raceScores, Util.getScoreComparator(race));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // index counts every score, homed or not, so ranks are positions in the sorted
                // list. For a sorted list of A valid, B deleted and C valid, A gets "1", B's rank
                // is left as it was and C gets "3".
                int index = 0;
                List<Score> unHomed = new ArrayList<Score>();
                for (Score s : m_raceScores) {
                    // A null home time, or one at epoch zero, counts as unhomed and gets no rank.
                    if (s.getHomeTime() == null || s.getHomeTime().getTimeInMillis() == 0L)
                        unHomed.add(s);
                    else {
                        if (!s.getDeleted() && s.isValidHomeTime()) {
                            s.setRank((index + 1) + "");
                        }
                    }
                    index++;
                }
                // Unhomed scores are removed after ranking, so hiding them does not renumber the
                // remaining ranks.
                if (!showUnhomedPigeons)
                    m_raceScores.removeAll(unHomed);
            } catch (DataAccessException e) {
                MessageBox mb = new MessageBox(LiveRacePane.this.getShell(),
                        SWT.APPLICATION_MODAL | SWT.ICON_ERROR | SWT.OK);
                mb.setMessage(String.format(
                                Messages.getString("LiveRacePane.err_msg.cannot_read_pigeon"), race.getName()));
                mb.open();
            }
        }

        /**
         * Update team race data sheets, the data sheets are used in the score tab.
         */
        public void updateTeamRaceDataSheets() {
            // While the team search bar is open, the current filter is rerun instead, and
            // TeamSearchable.doSearch reloads scores and resizes the team tables itself. The check
            // needs the searchBar field, which only the team sheet sets, so an open individual bar
            // does not take this path.
            if (LiveRacePane.this.searchBarShown && LiveRacePane.this.searchBar != null
                    && !LiveRacePane.this.searchBar.isDisposed()
                    && LiveRacePane.this.teamSearchable != null) {
                String filter = LiveRacePane.this.searchBar.getFilter();
                LiveRacePane.this.teamSearchable.doSearch(filter);
                return;
            }
            // Only sequence-1 tabs hold team sheets. Disposed tabs and missing or disposed
            // controls are skipped.
            for (RaceItem raceItem : raceGroup.keySet()) {
                if (raceItem.getSequence() != 1) {
                    continue;
                }
                RaceItem item = raceItem;
                
                CTabItem tabItem = raceGroup.get(raceItem);
                if(tabItem.isDisposed()){
                    continue;
                }
                Composite t = (Composite) tabItem.getControl();
                if(t==null || t.isDisposed()){
                    continue;
                }
                Table table = (Table) t.getData();
                // The table's data becomes its race item. The show/hide unhomed menu reads it to
                // choose which sheet to refresh.
                table.setData(item);
                // setItemCount followed by clearAll makes SWT ask again for every row, so the
                // painted rows match the new m_raceScores.
                table.setItemCount(m_raceScores.size());
                table.clearAll();
            }
        }

        /**
         * Update sub race data sheets, the data sheets are return by raceItem filter.
         */
        public void updateIndividualDataSheet(RaceItem raceItem) {
            // Rebuilds subRaceScores in m_raceScores order, keeping the scores that
            // Util.matchRaceItem accepts for this item. A filter left on m_raceScores by a team
            // search therefore carries over here.
            subRaceScores = new ArrayList<Score>();
            for (Score s : m_raceScores) {
                if (Util.matchRaceItem(s, raceItem)) {
                    subRaceScores.add(s);
                }
            }
            RaceItem item = raceItem;
            // The tab is looked up with the given object itself, unlike removeRaceItem, which
            // matches by id.
            CTabItem tabItem = raceGroup.get(raceItem);
            if(tabItem.isDisposed()){
                return;
            }
            Composite scoreControl = (Composite) tabItem.getControl();
            // The first refresh of a tab builds its sheet here and registers the title board on
            // it.
            if (scoreControl == null) {
                scoreControl = createIndividualDatasheet();
                ((Table) scoreControl.getData()).addSelectionListener(Application.getTitleBoard());
                tabItem.setControl(scoreControl);
            }
            Table table = (Table) scoreControl.getData();
            // The race item is stored on the table for the show/hide unhomed menu.
            table.setData(item);
            table.setItemCount(subRaceScores.size());
            table.clearAll();
        }

        /**
         * Applies the final styling for both kinds of sheet. It reddens one cell when the home
         * time is invalid, recolors homed rows by source and picks the status icon for column 0.
         * It runs after the fill methods set black or gray, so for homed rows the source color
         * replaces the gray of a deleted or invalid row.
         */
        private void setDecorate(TableItem item, Score r) {
            if (!r.isValidHomeTime()) {
                // Column index 5 is the home-time column in CN layouts and the speed column in
                // layouts that include the chip ring number.
                item.setForeground(5, SWTResourceManager.getColor(SWT.COLOR_RED));
            }
            // Each source color applies only to homed rows, checked in the order clock, IVR,
            // machine, manual.
            if (HomeRecordSource.PIGEON_CLOCK.equals(r.getSource()) && r.isHomed()) {
                item.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_BLUE));
            } else if (HomeRecordSource.IVR.equals(r.getSource()) && r.isHomed()) {
                item.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GREEN));
            } else if (HomeRecordSource.MACHINE.equals(r.getSource()) && r.isHomed()) {
                item.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLUE));
            } else if (HomeRecordSource.MANUAL.equals(r.getSource()) && r.isHomed()) {
                item.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_RED));
            } else if (r.isHomed()) {
                item.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLACK));
            }
            
            Image img = null;
            // The icon precedence is first match wins: race key mismatch, invalid home time,
            // invalid distance delta, invalid source, then deleted. Unhomed rows get no icon.
            if (!r.isHomed()) {
                img = null;
            } else if (!r.getOverrideErrors()) {
                if (!r.isRaceKeyMatchs()) {
                    img = SWTResourceManager.getImage(getClass(), "/com/alrilix/pigeon/icons/message_error.gif");
                } else if (!r.isValidHomeTime()) {
                    img = SWTResourceManager.getImage(getClass(), "/com/alrilix/pigeon/icons/message_error.gif");
                } else if (!r.isDistanceDeltaValid()) {
                    img = SWTResourceManager.getImage(getClass(), "/com/alrilix/pigeon/icons/message_warning.gif");
                } else if (!r.isSourceValid()) {
                    img = SWTResourceManager.getImage(getClass(), "/com/alrilix/pigeon/icons/message_warning.gif");
                } else if (r.getDeleted()) {
                    img = SWTResourceManager.getImage(getClass(), "/com/alrilix/pigeon/icons/delete_2.png");
                } else {
                    img = null;
                }
            } else {
                if (!r.isRaceKeyMatchs()) {
                    img = SWTResourceManager.getImage(getClass(), "/com/alrilix/pigeon/icons/message_error_gray.gif");
                } else if (!r.isValidHomeTime()) {
                    img = SWTResourceManager.getImage(getClass(), "/com/alrilix/pigeon/icons/message_error_gray.gif");
                } else if (!r.isDistanceDeltaValid()) {
                    img = SWTResourceManager.getImage(getClass(), "/com/alrilix/pigeon/icons/message_warning_gray.gif");
                } else if (!r.isSourceValid()) {
                    img = SWTResourceManager.getImage(getClass(), "/com/alrilix/pigeon/icons/message_warning_gray.gif");
                } else if (r.getDeleted()) {
                    img = SWTResourceManager.getImage(getClass(), "/com/alrilix/pigeon/icons/delete_2.png");
                } else {
                    img = null;
                }
            }
            // A null image clears the column-0 icon, and the hover tooltip code reads that to
            // decide whether to explain the row.
            item.setImage(0, img);
        }

        /**
         * Replaces the stored score with the same race number and ring number, or appends it when
         * none matches. It neither re-sorts, re-ranks nor refreshes any table; resortScore and the
         * update methods do that.
         */
        public synchronized void addOrUpdateScore(Score result) {
            if (result == null) {
                return;
            }
            int total = m_raceScores.size();
            boolean found = false;
            for (int i = 0; i < total; i++) {
                Score r = m_raceScores.get(i);
                // Only the first match is replaced. Later duplicates stay in the list.
                if (r.getRaceNumber().equals(result.getRaceNumber())
                        && r.getRingNumber().equals(result.getRingNumber())) {
                    m_raceScores.set(i, result);
                    found = true;
                    break;
                }
            }
            if (!found) {
                m_raceScores.add(result);
            }
        }

        /**
         * Reorders and reranks the current m_raceScores without asking the service again, using
         * the same rules as updateRaceScores. Ranks are sorted positions for homed, valid,
         * undeleted scores, and unhomed scores are dropped afterwards when showUnhomedPigeons is
         * false. Unlike updateRaceScores, an exception from the comparator is not caught here.
         */
        public void resortScore() {
            Collections.sort(m_raceScores, Util.getScoreComparator(race));
            int index = 0;
            List<Score> unHomed = new ArrayList<Score>();
            for (Score s : m_raceScores) {
                if (s.getHomeTime() == null || s.getHomeTime().getTimeInMillis() == 0L)
                    unHomed.add(s);
                else {
                    if (!s.getDeleted() && s.isValidHomeTime()) {
                        s.setRank((index + 1) + "");
                    }
                }
                index++;
            }
            if (!showUnhomedPigeons)
                m_raceScores.removeAll(unHomed);
        }

        /**
         * Selects the row holding this score in each team sheet and sends a Selection event, so
         * listeners such as the title board react as if it were clicked. In a virtual table only
         * rows already painted by fillTeamRaceScoreItem carry a Score, so rows never painted
         * cannot match.
         */
        public void selectScore(Score result) {
            for (RaceItem raceItem : raceGroup.keySet()) {
                if (raceItem.getSequence() != 1) {
                    continue;
                }
                CTabItem tabItem = raceGroup.get(raceItem);
                if(tabItem.isDisposed()){
                    continue;
                }
                // The table is the scrolled composite's data, as set by createTeamDatasheet.
                Table t = (Table) tabItem.getControl()
                        .getData();
                if(t==null || t.isDisposed()){
                    continue;
                }	
                // Every matching row is selected in turn, each with its own event. With
                // duplicates, the last match stays selected.
                for (TableItem itm : t.getItems()) {
                    if (result.equals(itm.getData())) {
                        t.setSelection(itm);
                        Event event = new Event();
                        event.item = itm;
                        t.notifyListeners(SWT.Selection, event);
                    }
                }
            }
        }
    }

    /**
     * Sets a tooltip explaining the status icon of the row under the cursor. Rows without a
     * column-0 icon clear the tooltip. Rows with an icon but no Score data keep the previous
     * tooltip, which applies to individual rows because their fill stores no data.
     */
    class LiveRaceTableMouseTrackListener extends MouseTrackAdapter {
        @Override
        public void mouseHover(MouseEvent e) {
            Table table = (Table) e.widget;
            TableItem item = table.getItem(new Point(e.x, e.y));
            if (item == null)
                return;
            if (item.getImage(0) != null) {
                Object data = item.getData();
                if (data == null)
                    return;
                Score score = (Score) data;
                // The checks run in a different order from setDecorate's icon precedence: home
                // time comes before race key, and distance delta comes last.
                if (!score.isValidHomeTime()) {
                    table.setToolTipText(Messages.getString("LiveRacePane.tooltip.Invalid_Home_time"));
                } else if (!score.isRaceKeyMatchs()) {
                    table.setToolTipText(Messages.getString("LiveRacePane.tooltip.Password_missmatch"));
                } else if (!score.isSourceValid()) {
                    table.setToolTipText(Messages.getString("LiveRacePane.tooltip.Upload_Phone_missmatch"));
                } else if (!score.isDistanceDeltaValid()) {
                    // The configured allowed distance delta from Config is inserted into the
                    // message.
                    table.setToolTipText(String.format(
                            Messages.getString("LiveRacePane.tooltip.Distance_delta_invalid"),
                            Config.getInstance().getDistanceDelta()));
                }
            } else {
                table.setToolTipText("");
            }
        }
    }

    /**
     * Builds the right-click menu for both kinds of sheet. Its entries are find, change race items
     * on the team tab, select series pigeon, show or hide unhomed pigeons, and delete for IVR
     * rows. It reacts only to button 3, and a new menu replaces the table's previous one on every
     * right click.
     */
    class LiveRaceTableListener implements Listener {
        public void handleEvent(Event event) {
            if (event.button != 3)
                return;
            final Table table = (Table) event.widget;
            // item is null when the click falls outside any row. Only the IVR delete entry depends
            // on it.
            final TableItem item = table.getItem(new Point(event.x, event.y));
            // A new menu is built on every right click; the previous one is disposed.
            if (table.getMenu() != null)
                table.getMenu().dispose();
            Menu menu = new Menu(table);
            MenuItem menuItem = new MenuItem(menu, SWT.NONE);
            menuItem.setText(Messages.getString("LiveRacePane.menu.find"));
            menuItem.setImage(SWTResourceManager.getImage(LiveRacePane.class, "/com/alrilix/pigeon/icons/find.png"));
            menuItem.addSelectionListener(new SelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    // Simulate Ctrl+F to open the search bar
                    Event event = new Event();
                    // The key-up listener opens the search bar for any key, so this key code and
                    // mask only mimic the shortcut.
                    event.keyCode = 'f';
                    event.stateMask = SWT.CTRL;
                    table.notifyListeners(SWT.KeyUp, event);
                }
            });
            // This is decided by the selected tab, not by which table was clicked, and it needs
            // m_selectedRaceItem to be set.
            if (1 == m_selectedRaceItem.getSequence()) {
                menuItem = new MenuItem(menu, SWT.NONE);
                menuItem.setData(table);
                menuItem.setText(Messages.getString("LiveRacePane.menu.change_race_items"));
                menuItem.setImage(null);
                menuItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        // The action works on the whole m_raceScores, which holds only search
                        // matches while a team search is active.
                        IAction action = ActionFactory.createBatchChangeRaceItemAction(m_raceScores, race);
                        try {
                            action.perform();
                            // Repaints the clicked table's rows without changing its item count.
                            table.clearAll();
                        } catch (ActionException e1) {
                            MessageBox m = new MessageBox(e.display.getActiveShell(),
                                    SWT.APPLICATION_MODAL | SWT.ICON_ERROR | SWT.OK);
                            m.setMessage(Messages.getString("LiveRacePane.error_msg.save_failed"));
                            m.open();
                            e1.printStackTrace();
                        }
                    }
                });
            }
            menuItem = new MenuItem(menu, SWT.SEPARATOR);
            menuItem = new MenuItem(menu, SWT.NONE);
            menuItem.setText(Messages.getString("LiveRacePane.menu.select_series_pigeon"));
            menuItem.setImage(SWTResourceManager.getImage(LiveRacePane.class, "/com/alrilix/pigeon/icons/edit_property.png"));
            menuItem.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    SeriesRacePigeonSelector selector = new SeriesRacePigeonSelector(table.getShell(),
                            SWT.APPLICATION_MODAL | SWT.CLOSE);
                    // The selector gets the current m_raceScores, with any team search filter or
                    // unhomed hiding already applied.
                    selector.setScores(m_raceScores);
                    selector.open();
                }
            });
            menuItem = new MenuItem(menu, SWT.NONE);
            // The table is stored on the menu item so that the handler can read the race item the
            // table was last refreshed with.
            menuItem.setData(table);
            if (getManager().isShowUnhomedPigeons()) {
                menuItem.setText(Messages.getString("LiveRacePane.menu.hide_unhomed"));
            } else {
                menuItem.setText(Messages.getString("LiveRacePane.menu.show_unhomed"));
            }
            menuItem.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // The table's data is the RaceItem written by updateTeamRaceDataSheets or
                    // updateIndividualDataSheet.
                    RaceItem raceItem = (RaceItem) ((Table) ((MenuItem) e.getSource()).getData()).getData();
                    // The flag is flipped and then the scores are reloaded, since the flag is
                    // applied only when updateRaceScores runs.
                    if (getManager().isShowUnhomedPigeons()) {
                        getManager().setShowUnhomedPigeons(false);
                    } else {
                        getManager().setShowUnhomedPigeons(true);
                    }
                    // The race item of the right-clicked table picks which sheet is refreshed.
                    // Individual sheets are refiltered from the reloaded list.
                    if (raceItem.getSequence() == 1) {
                        getManager().updateRaceScores();
                        getManager().updateTeamRaceDataSheets();
                    } else {
                        getManager().updateRaceScores();
                        getManager().updateIndividualDataSheet(raceItem);
                    }
                }
            });
            // Handle IVR Data
            if (item != null && item.getData() != null && ((Score) item.getData()).getSource() != null
                    && HomeRecordSource.IVR.equals(((Score) item.getData()).getSource())) {
                // Offered only for rows that carry a Score with IVR source. Only team rows store
                // their Score, so individual rows never offer it.
                menuItem = new MenuItem(menu, SWT.NONE);
                menuItem.setText(Messages.getString("LiveRacePane.menu.delete"));
                menuItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        // The score is taken from the row that was right-clicked when this menu
                        // was built. The action also receives this manager and the home
                        // controller.
                        IAction action = ActionFactory.getDeleteIVRRaceScoreAction((Score) item.getData(),
                                getManager(), Application.getPigeonHomeController());
                        try {
                            action.perform();
                        } catch (ActionException e1) {
                            MessageBox m = new MessageBox(e.display.getActiveShell(),
                                    SWT.APPLICATION_MODAL | SWT.ICON_ERROR | SWT.OK);
                            m.setMessage(Messages.getString("LiveRacePane.error_msg.save_failed"));
                            m.open();
                            e1.printStackTrace();
                        }
                        super.widgetSelected(e);
                    }
                });
            }

            // The new menu stays on the table until the next right click disposes and replaces it.
            table.setMenu(menu);
        }
    }

    /**
     * Assigned by createIndividualDatasheet and handed to each individual search bar.
     */
    IndividualSearchable individualSearchable;

    /**
     * Filters the selected individual tab. It keeps the scores of m_raceScores that match
     * m_selectedRaceItem and whose ring number, member number or member name contains the filter
     * text. It writes subRaceScores and resizes the tab's table but leaves m_raceScores untouched.
     */
    class IndividualSearchable implements ISearchable {

        public String getHint() {
            return Messages.getString("MemberProfilePanel.memberPigeonTable.search.hint");
        }

        public void doSearch(String filter) {
            subRaceScores = new ArrayList<Score>();
            for (Score score : m_raceScores) {
                // added stops a score that matches by both ring number and member from being
                // listed twice.
                boolean added = false;
                if (score.getRingNumber().contains(filter)
                        && Util.matchRaceItem(score, m_selectedRaceItem)) {
                    subRaceScores.add(score);
                    added = true;
                }
                // The member is read once per score in m_raceScores, whether or not the ring
                // number or race item matched.
                Member m = service.getMemberByNumber(score.getMemberNumber());
                if (Util.matchRaceItem(score, m_selectedRaceItem)) {
                    // Matching is case-sensitive, and an empty filter is contained in every
                    // string, so it lists the whole race item.
                    if (m != null && (m.getNumber().contains(filter) || m.getName().contains(filter))) {
                        if (!added)
                            subRaceScores.add(score);
                    }
                }
            }
            // The tab is looked up with the selected race item object, as in
            // updateIndividualDataSheet.
            CTabItem tabItem = raceGroup.get(m_selectedRaceItem);
            if(tabItem.isDisposed()){
                return;
            }
            Composite scoreControl = (Composite) tabItem.getControl();
            if (scoreControl == null) {
                scoreControl = createIndividualDatasheet();
                ((Table) scoreControl.getData()).addSelectionListener(Application.getTitleBoard());
                tabItem.setControl(scoreControl);
            }
            Table table = (Table) scoreControl.getData();
            // Unlike updateIndividualDataSheet, the table's race item data is not rewritten here.
            table.setItemCount(subRaceScores.size());
            table.clearAll();
        }

    }

    /**
     * Implement team searchable which use for search in team mode.
     */
    class TeamSearchable implements ISearchable {
        public String getHint() {
            return Messages.getString("MemberProfilePanel.memberPigeonTable.search.hint");
        }

        /**
         * Reloads all scores first, so every search starts from the full list under the current
         * show/hide setting. It then keeps the matches and writes them back into m_raceScores in
         * place. Everything that reads m_raceScores sees only those matches until the next
         * updateRaceScores, which the bar's dispose handler triggers.
         */
        public void doSearch(String filter) {
            LiveRacePane.this.getManager().updateRaceScores();
            List<Score> matchList = new ArrayList<Score>();
            if (Util.isRingNumberRange(filter)) {
                // split breaks on every "-", so only the first two parts serve as bounds.
                String[] range = filter.split("-");
                // Bounds compare as strings and require the same length as the lower bound. With
                // bounds "100" and "199", "150" is kept; "1500" falls between them as a string but
                // is longer, so it is dropped; "20" sorts after "199" and is dropped.
                for (Score score : m_raceScores) {
                    if ((score.getRingNumber().compareTo(range[0]) >= 0
                            && score.getRingNumber().compareTo(range[1]) <= 0)
                            && score.getRingNumber().length() == range[0].length()) {
                        matchList.add(score);
                    }
                }
            } else {
                // Otherwise a score matches when its ring number, member number or member name
                // contains the filter, and it is listed once.
                for (Score score : m_raceScores) {
                    boolean added = false;
                    if (score.getRingNumber().contains(filter)) {
                        matchList.add(score);
                        added = true;
                    }
                    // Member lookups happen for every score, even those already matched by ring
                    // number.
                    Member m = service.getMemberByNumber(score.getMemberNumber());
                    if (m != null && (m.getNumber().contains(filter) || m.getName().contains(filter))) {
                        if (!added)
                            matchList.add(score);
                    }
                }
            }
            // The list is refilled rather than replaced, so the field keeps pointing at the same
            // list object.
            m_raceScores.clear();
            m_raceScores.addAll(matchList);
            // This repeats the table refresh of updateTeamRaceDataSheets, because calling that
            // method while the bar is open would call back into this search.
            for (RaceItem raceItem : raceGroup.keySet()) {
                if (raceItem.getSequence() != 1) {
                    continue;
                }
                RaceItem item = raceItem;
                CTabItem tabItem = raceGroup.get(raceItem);
                if(tabItem.isDisposed()){
                    continue;
                }
                Composite t = (Composite) tabItem.getControl();
                if(t==null || t.isDisposed()){
                    continue;
                }
                Table table = (Table) t.getData();
                table.setData(item);
                table.setItemCount(m_raceScores.size());
                table.clearAll();
            }
        }
    }

    /**
     * Set only by the team sheet's key listener. updateTeamRaceDataSheets reads its filter while
     * searchBarShown is true.
     */
    private SearchBar searchBar;
    /**
     * Assigned by createTeamDatasheet and used both by the team search bar and by
     * updateTeamRaceDataSheets.
     */
    TeamSearchable teamSearchable;

    /**
     * Opens the race-item editor for the double-clicked team row. When the editor closes with OK,
     * it reloads the scores and repaints the team sheets. Clicks on empty space or on rows whose
     * data is not a Score do nothing.
     */
    class ResultTableDoubleClickListener implements Listener {
        public void handleEvent(Event event) {
            Point point = new Point(event.x, event.y);
            Table table = (Table) event.widget;
            TableItem item = table.getItem(point);
            if (item != null && item.getData() instanceof Score) {
                EditGameresultRaceItemDialog dial = new EditGameresultRaceItemDialog(getShell(), SWT.APPLICATION_MODAL
                        | SWT.TITLE | SWT.CLOSE);
                dial.setGameResule((Score) item.getData());
                if (SWT.OK == dial.open()) {
                    manager.updateRaceScores();
                    manager.updateTeamRaceDataSheets();
                }
            }
        }
    }

    /**
     * Imports home records dropped on the team table. The dropped text only names the record kind;
     * the objects come from DNDPool.getObjects() and are cast to the type that kind implies. Each
     * branch updates or creates scores one by one through the service and, when at least one was
     * saved, reloads and repaints the team sheets.
     */
    class PigeonClockRacingPigeonDropTargetListener extends DropTargetAdapter {
        @Override
        public void dragEnter(DropTargetEvent event) {
            // A copy is requested on entry, and dragOver then withdraws it outside the live phase.
            event.detail = DND.DROP_COPY;
        }

        @Override
        public void dragOver(DropTargetEvent event) {
            // Drops are accepted only while the race is LIVE. Setting detail to DROP_NONE makes
            // SWT refuse the drop.
            if (RacePhase.LIVE.equals(race.getPhase())) {
                event.feedback = DND.FEEDBACK_INSERT_AFTER | DND.FEEDBACK_SCROLL;
            } else {
                event.feedback = DND.FEEDBACK_NONE;
                event.detail = DND.DROP_NONE;
            }
        }

        @Override
        public void dropAccept(DropTargetEvent event) {
            super.dropAccept(event);
        }

        @Override
        public void drop(DropTargetEvent event) {
            // Only string is accepted.
            if (TextTransfer.getInstance().isSupportedType(event.currentDataType)) {
                // Pigeon clock records are matched by race number and race ring number. Records
                // without a sensor number, or whose score is already homed, are skipped; the
                // others get the clock's home time and key saved.
                if ("pigeon.clock.racing.pigeons".equals((String) event.data)) {
                    boolean imported = false;
                    int count = 0;
                    for (Object obj : DNDPool.getObjects()) {
                        try {
                            PigeonClockRacingPigeon p = (PigeonClockRacingPigeon) obj;
                            String raceNo = p.getRaceNumber();
                            String ringNo = "";
                            // The ring number is the linked pigeon's ring number when one is
                            // present, otherwise the race ring number. It is used only in the log
                            // and error messages.
                            if (p.getPigeon() != null) {
                                ringNo = p.getPigeon().getRingNo();
                            } else {
                                ringNo = p.getRaceRingNumber();
                            }
                            String raceRingNo = p.getRaceRingNumber();
                            String treadleId = p.getSensorNo();
                            // A null, empty or UNHOME_FLAG sensor number skips the record without
                            // a message.
                            if (treadleId == null || "".equals(treadleId) || UNHOME_FLAG.equals(treadleId))
                                continue;
                            // The lookup uses the race number carried by the clock record, not
                            // this pane's race.
                            Score result = ServiceFactory.getService().getScore(raceNo, raceRingNo);
                            if (result == null) {
                                Logger.getLogger(this.getClass().getName()).info(
                                        String.format(
                                                "Cann't find game result for update. "
                                                        + "[race#: %s][ring#: %s][race ring#: %s]", raceNo, ringNo,
                                                raceRingNo));
                                MessageBox m = new MessageBox(getShell(), SWT.APPLICATION_MODAL | SWT.ICON_ERROR | SWT.OK);
                                m.setMessage(String.format(Messages.getString("LiveRacePane.prompt.invalid_racing_pigoen"),
                                                ringNo, raceNo, raceRingNo));
                                m.open();
                                continue;
                            }
                            // An already homed score is left untouched, so dropping the same
                            // records twice saves nothing new.
                            if (result.isHomed())
                                continue;
                            result.setHomeTime(p.getHomingTime());
                            result.setHomeTimeKey(p.getRaceCode());
                            result.setVerifyLongitude(p.getHomeLongitude());
                            result.setVerifyLatitude(p.getHomeLatitude());
                            result.setSource(HomeRecordSource.PIGEON_CLOCK);
                            result.setSpeed(-1.0);
                            result.setDistance(-1.0);
                            service.saveScore(result);
                            // After saving, a pigeon locked to this race is unlocked. One locked
                            // to another race stays locked.
                            Pigeon pigeon = service.getPigeon(result.getPigeonId());
                            // 解锁赛鸽
                            if (pigeon != null && race.getNumber().equals(pigeon.getLock())) {
                                service.unlockPigeon(pigeon);
                            }
                            // The title counter, when it exists and is not disposed, is given the
                            // saved score.
                            TitleCounter titleCounter = Application.getTitleBoard().getTitleCounter();
                            if (titleCounter != null && !titleCounter.isDisposed()) {
                                titleCounter.setData(result);
                            }
                            imported = true;
                            count++;
                        } catch (DataAccessException e) {
                            e.printStackTrace();
                            Util.showErrorBox(Messages.getString("LiveRacePane.error_msg.save_failed"), e);
                        }
                    }

                    // The refresh and the count message appear only when at least one record was
                    // saved.
                    if (imported) {
                        manager.updateRaceScores();
                        manager.updateTeamRaceDataSheets();
                        if (imported) {
                            Util.showInfomationBox(String.format(
                                    Messages.getString("LiveRacePane.msg.score_import"), count));
                        }
                    }
                } else if ("antina.pad.racing.pigeons".equals((String) event.data)) {
                    // Pad records resolve the race ring number to a racing pigeon of this pane's
                    // race. That pigeon's race and ring numbers are copied into the record before
                    // the score lookup.
                    boolean imported = false;
                    int count = 0;
                    for (Object obj : DNDPool.getObjects()) {
                        PigeonClockRacingPigeon p = (PigeonClockRacingPigeon) obj;
                        String raceRingNo = p.getRaceRingNumber();
                        String raceCode = p.getRaceCode();
                        String treadleId = p.getSensorNo();
                        try {
                            // Uses this pane's race number, unlike the clock branch, which uses
                            // the record's own race number.
                            RacingPigeon racePigeon = service.getRacingPigeonByRaceNoAndRaceRingNumber(race.getNumber(),
                                    raceRingNo);
                            if (racePigeon == null) {
                                MessageBox m = new MessageBox(LiveRacePane.this.getShell(), SWT.ICON_ERROR | SWT.OK);
                                m.setMessage(String.format(
                                        Messages.getString("LiveRacePane.prompt.invalid_racing_pigoen"), raceRingNo,
                                        race.getNumber(), raceRingNo));
                                m.open();
                                continue;
                            }
                            p.setRaceNumber(racePigeon.getRaceNumber());
                            // The record must already carry a pigeon object to receive the ring
                            // number.
                            p.getPigeon().setRingNo(racePigeon.getRingNumber());

                            // The home coordinates are zeroed before they are copied into the
                            // score's verify position below.
                            p.setHomeLongitude(0.0);
                            p.setHomeLatitude(0.0);

                            String raceNo = p.getRaceNumber();
                            String ringNo = p.getPigeon().getRingNo();
                            // Only null or empty sensor numbers are skipped in this branch;
                            // UNHOME_FLAG is not checked here.
                            if (treadleId == null || "".equals(treadleId))
                                continue;
                            // The score is looked up by race number, ring number and race ring
                            // number together.
                            Score result = ServiceFactory.getService().getGameResult(raceNo, ringNo, raceRingNo);
                            if (result == null) {
                                Logger.getLogger(this.getClass().getName()).info(
                                        String.format(
                                                "Cann't find game result for update. "
                                                        + "[race#: %s][ring#: %s][race ring#: %s]", raceNo, ringNo,
                                                raceRingNo));
                                MessageBox m = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
                                m.setMessage(String.format(Messages.getString("LiveRacePane.prompt.invalid_racing_pigoen"),
                                        ringNo, raceNo, raceRingNo));
                                m.open();
                                continue;
                            }
                            // An existing home time blocks the import here, unless it is at epoch
                            // zero. The clock branch uses isHomed instead.
                            if (result.getHomeTime() != null && result.getHomeTime().getTimeInMillis() != 0L) {
                                continue;
                            }
                            result.setHomeTime(p.getHomingTime());
                            result.setHomeTimeKey(raceCode);
                            result.setVerifyLongitude(p.getHomeLongitude());
                            result.setVerifyLatitude(p.getHomeLatitude());
                            result.setSource(HomeRecordSource.MACHINE);
                            result.setSpeed(-1.0);
                            result.setDistance(-1.0);
                            // Here unlocking happens before saving, the reverse of the clock
                            // branch.
                            Pigeon pigeon = service.getPigeon(result.getPigeonId());
                            if (pigeon != null && race.getNumber().equals(pigeon.getLock())) {
                                service.unlockPigeon(pigeon);
                            }
                            service.saveScore(result);
                            imported = true;
                            count++;
                        } catch (DataAccessException e) {
                            Logger.getLogger(this.getClass().getName()).info("data access failed.");
                            e.printStackTrace();
                            continue;
                        }
                    }
                    if (imported) {
                        manager.updateRaceScores();
                        manager.updateTeamRaceDataSheets();
                        if (imported) {
                            Util.showInfomationBox(String.format(
                                    Messages.getString("LiveRacePane.msg.score_import"), count));
                        }
                    }
                } else if ("ivr.racing.pigeons".equals((String) event.data)) {
                    // Each IVR HomeMessage is matched by race ring id within this race. An
                    // existing score is overwritten only after the user confirms; otherwise a new
                    // Score is created.
                    boolean imported = false;
                    // One try wraps the whole loop, so a DataAccessException stops the remaining
                    // messages, while those already saved stay saved.
                    try {
                        for (Object obj : DNDPool.getObjects()) {
                            HomeMessage hmmsg = (HomeMessage) obj;
                            Score result = service.getGameResultByRingNumber(race.getNumber(), hmmsg.getRaceRingId());
                            if (result != null) {
                            	//成绩已经存在，提示覆盖
                            	if(!Util.showConfirmBox(String.format(Messages.getString("LiveRacePane.msg.confirm_override_last_ivr_score"),
                            			result.getRingNumber() == null ? "" : result.getRingNumber(),
                            			result.getHomeTime(),
                            			result.getHomeTimeKey() == null ? "" : result.getHomeTimeKey(),
                            			result.getVerifyPhone() == null ? "" : result.getVerifyPhone()))){
                            		// A declined message is neither saved nor applied to the
                            		// score.
                            		continue;
                            	}else{
                                    // The home message is saved with this race's number as soon as
                                    // it is accepted, before the member check below.
                                    hmmsg.setRaceNumber(race.getNumber());
                                    service.saveHomeMessage(hmmsg);
                            	}
                            } else {
                                result = (Score) EntityFactory.getNewObject(Score.class);
                                // New scores get their message saved the same way before any
                                // member check.
                                hmmsg.setRaceNumber(race.getNumber());
                                service.saveHomeMessage(hmmsg);
                            }
                            // Score fields are filled and saved only when the loft number names a
                            // known member. Otherwise only the home message was stored.
                            Member m = service.getMemberByNumber(hmmsg.getLoftNo());
                            if (m != null) {
                                result.setMemberName(m.getName());
                                result.setMemberNumber(hmmsg.getLoftNo());
                                result.setRaceNumber(race.getNumber());
                                // The race items code, gender, iris and color are fixed values for
                                // every IVR score and are not read from the message.
                                result.setRaceItems("1000000000000000");
                                result.setRingNumber(hmmsg.getRaceRingId());
                                result.setHomeTimeKey(hmmsg.getRaceCode());
                                result.setDepartureTime(race.getDepartureTime());
                                result.setHomeTime(hmmsg.getHomeTime());
                                result.setDepartureLongitude(race.getLongitude());
                                result.setDepartureLatitude(race.getLatitude());
                                // Home coordinates and register phone come from the member record.
                                // The verify phone comes from the message source.
                                result.setHomeLongitude(m.getLongitude());
                                result.setHomeLatitude(m.getLatitude());
                                result.setRegisterPhone(m.getRegisterPhone());
                                result.setSource(HomeRecordSource.IVR);
                                result.setVerifyPhone(hmmsg.getSource());
                                result.setPublished(false);
                                result.setGender(PigeonGender.MALE);
                                result.setIris(PigeonIris.Y);
                                result.setColor(PigeonFeatherColor.GRAY);
                                // The pigeon is found here by ring number; the other branches use
                                // the score's pigeon id.
                                Pigeon pigeon = service.getPigeonByRingNumber(result.getRingNumber());
                                if (pigeon != null && race.getNumber().equals(pigeon.getLock())) {
                                    service.unlockPigeon(pigeon);
                                }
                                service.saveScore(result);
                                imported = true;
                            }
                        }
                    } catch (DataAccessException e) {
                        e.printStackTrace();
                    }
                    // IVR imports refresh the team sheets but show no count message.
                    if (imported) {
                        manager.updateRaceScores();
                        manager.updateTeamRaceDataSheets();
                    }
                }
            }
        }
    }
}
