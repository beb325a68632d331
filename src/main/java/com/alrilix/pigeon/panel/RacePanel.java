/*
 * Shows one race in a two-tab view and builds the toolbar of actions that fit the race's current
 * phase. The first tab holds read-only labels for the race profile, with collection and release
 * sections added only for later phases. The second tab holds a checkbox table of race items,
 * loaded asynchronously on the UI thread. setValue fills the labels from a Race and triggers the
 * table reload. getContextToolBar creates tool items whose handlers get an IAction from
 * ActionFactory, run it and show a message box on ActionException. The race field is read by every
 * handler, and the live race pane, assembly pane and navigator controller are injected through
 * setters before the handlers that use them run.
 */
package com.alrilix.pigeon.panel;

import com.alrilix.pigeon.Application;
import com.alrilix.pigeon.Config;
import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.NavigatorController;
import com.alrilix.pigeon.action.ActionException;
import com.alrilix.pigeon.action.ActionFactory;
import com.alrilix.pigeon.action.DeleteLiveRaceException;
import com.alrilix.pigeon.action.IAction;
import com.alrilix.pigeon.action.MergeAssemblyListAction;
import com.alrilix.pigeon.control.CollectionPane;
import com.alrilix.pigeon.control.LiveRacePane;
import com.alrilix.pigeon.device.cardreader.CardReaderNGConnection;
import com.alrilix.pigeon.device.cardreader.CardReaderWorkThread;
import com.alrilix.pigeon.dialog.ProgressDialog;
import com.alrilix.pigeon.dialog.RaceItemDialog;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RaceItem;
import com.alrilix.pigeon.entity.RacePhase;
import com.alrilix.pigeon.entity.RacingPigeon;
import com.alrilix.pigeon.entity.Role;
import com.alrilix.pigeon.entity.Score;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * The layout is a single-column grid whose only child is the tab folder, so the folder fills the
 * whole composite.
 */
public class RacePanel extends Composite {

	/**
	 * These string values are stored as data on the netcast check tool item. The handlers read
	 * that data, not the item's selection, to decide whether a click creates or removes the
	 * netcast race.
	 */
	private final static String NETCAST_ENABLE = "enable";
	private final static String NETCAST_DISABLE = "disable";
	/**
	 * These values are kept as data on the collection publish tool item and decide whether the
	 * next click publishes or unpublishes the collection.
	 */
	private final static String COLLECTION_PUBLISHED = "published";
	private final static String COLLECTION_UNPUBLISHED = "unpublished";
	/**
	 * These values are kept as data on the collection lock tool item: TERMINATED means the
	 * collection is locked and the next click unlocks it, and ONGOING means the reverse.
	 */
	private final static String COLLECTION_TERMINATED = "terminated";
	private final static String COLLECTION_ONGOING = "ongoing";

	private Table raceItemsTable;
	private CTabFolder tabFolder;

	private CLabel raceNumber;
	private CLabel raceName;
	private CLabel raceTime;
	private CLabel raceLocation;
	private CLabel xtude;
	private CLabel distance;

	private CTabItem raceInfo;

	private CTabItem assemblyTabItem;

	private ToolBar contextToolBar;
	private CTabItem homedPigeonTabItem;

	private CTabItem raceItem;
	/**
	 * The service is fetched once, when the panel is built, and used by the netcast handlers.
	 * Other methods call ServiceFactory.getService() each time they need it.
	 */
	private IDataService service = ServiceFactory.getService();
	private CollectionPane assemblyPane;
	private NavigatorController navigatorController;
	/**
	 * The live race pane is injected through setLiveRacePane. Every handler that uses it checks it
	 * for null and for disposal first, except the certificate printer and the score import, which
	 * pass it on or call it directly.
	 */
	private LiveRacePane liveRacePane;
	private CLabel releaseTime;

	private CLabel series;
	private ToolItem importScoreToolItem;
	private CLabel weather;

	/**
	 * The collection labels exist only when the race was past PLANNING when the panel was built.
	 * The release labels (releaseTime, xtude, weather) exist only when it was past ASSEMBLING.
	 * Until then they stay null.
	 */
	private CLabel collectionBegin;
	private CLabel collectionEnd;
	private CLabel collectionTotal;

	private CLabel prizedPigoens;
	private CLabel participants;
	private Label seperator_1;
	/**
	 * This is the race given to the constructor. All toolbar handlers and the table reload read
	 * it, and the netcast handlers change its netCastCreated flag and save it.
	 */
	private Race race;

	/**
	 * The profile tab is built before the items tab, so the settings tab comes first in the
	 * folder. Labels show "-" until setValue is called.
	 */
	public RacePanel(Composite parent, int style, Race race) {
		super(parent, style);
		this.race = race;

		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		this.setLayout(gridLayout);

		tabFolder = new CTabFolder(this, SWT.BORDER);
		raceInfo = new CTabItem(tabFolder, 0);
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		raceInfo.setText(Messages.getString("RacePanel.tab.race_setting"));

		createRaceProfileView(raceInfo);

		raceItem = new CTabItem(tabFolder, 0);
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		raceItem.setText(Messages.getString("RacePanel.tab_race_items"));

		createRaceItemsView(raceItem);

		// This loop reaches only the direct children, which here is just the tab folder. The
		// nested widgets get the same font from the loops inside the two view builders.
		Control[] children = this.getChildren();
		for (int i = 0; i < children.length; i++) {
			children[i].setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		}
	}

	/**
	 * The race items tab is a full-width table in a FillLayout with three columns: sequence, item
	 * name and fee. Rows are added later by updateRaceItemTable, which stores each RaceItem on its
	 * row so the two listeners can work on it.
	 */
	private void createRaceItemsView(CTabItem raceItem) {

		Composite composite_1 = new Composite(tabFolder, SWT.NONE);
		raceItem.setControl(composite_1);
		composite_1.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, true, 1, 1));
		FillLayout gl_composite_1 = new FillLayout();
		composite_1.setLayout(gl_composite_1);
		// SWT.CHECK gives each row a checkbox that mirrors the item's active flag.
		// SWT.FULL_SELECTION highlights the whole row rather than only the first cell.
		raceItemsTable = new Table(composite_1, SWT.FULL_SELECTION | SWT.CHECK);
		raceItemsTable.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		raceItemsTable.setHeaderVisible(true);
		raceItemsTable.setLinesVisible(true);

		TableColumn tblclmnNewColumn = new TableColumn(raceItemsTable, SWT.NONE);
		tblclmnNewColumn.setWidth(80);
		tblclmnNewColumn.setText(Messages.getString("RacePanel.table.col.seq"));

		TableColumn tblclmnNewColumn_1 = new TableColumn(raceItemsTable, SWT.NONE);
		tblclmnNewColumn_1.setWidth(140);
		tblclmnNewColumn_1.setText(Messages.getString("RacePanel.table.col.race_item"));

		TableColumn tblclmnNewColumn_2 = new TableColumn(raceItemsTable, SWT.NONE);
		tblclmnNewColumn_2.setWidth(60);
		tblclmnNewColumn_2.setText(Messages.getString("RacePanel.table.col.race_fee"));

		// A left-button double-click on an active row opens the item editor, and a checkbox click
		// toggles the item's active flag. Both listeners are inner classes further down.
		this.raceItemsTable.addListener(SWT.MouseDoubleClick, new RaceItemClickListener());

		this.raceItemsTable.addSelectionListener(new RaceItemCheckListener());

		Control[] children = composite_1.getChildren();
		for (int i = 0; i < children.length; i++) {
			children[i].setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		}
	}

	/**
	 * Builds stacked sections on the profile tab. The basic section is always present. The
	 * collection section is added when the phase ordinal is greater than PLANNING's, and the
	 * release section, nested inside that test, is added only when it is also greater than
	 * ASSEMBLING's. The phase is read only here, so sections do not appear later if the race
	 * advances while this panel is open. setValue should be given a race whose phase gives the
	 * same answers to these tests, or it will touch labels that were never created.
	 */
	private void createRaceProfileView(CTabItem raceInfo) {
		// general race info
		Composite composite = new Composite(tabFolder, SWT.NONE);
		raceInfo.setControl(composite);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		composite.setLayout(new GridLayout(1, false));

		Composite composite_basic = new Composite(composite, SWT.NONE);
		composite_basic.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		// The basic section is a four-column grid. Each value row is a spacer, a right-aligned
		// caption and a value spanning two columns. The first row instead splits the last two
		// cells between the race number and the series flag.
		composite_basic.setLayout(new GridLayout(4, false));

		Composite composite_2 = new Composite(composite_basic, SWT.NONE);
		GridLayout gl_composite_2 = new GridLayout(2, false);
		gl_composite_2.verticalSpacing = 0;
		gl_composite_2.marginWidth = 0;
		gl_composite_2.horizontalSpacing = 0;
		gl_composite_2.marginHeight = 0;
		composite_2.setLayout(gl_composite_2);
		// The header row spans all four columns and puts the icon caption next to a horizontal
		// separator that stretches to the right edge.
		composite_2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));

		CLabel basicInfo = new CLabel(composite_2, SWT.NONE);
		basicInfo.setText(Messages.getString("RacePanel.label.basic_setting"));
		basicInfo.setImage(SWTResourceManager.getImage(RacePanel.class, "/com/alrilix/pigeon/icons/edit_property.png"));
		Label label = new Label(composite_2, SWT.SEPARATOR | SWT.HORIZONTAL);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		label.setText("");

		// This empty label with an 80-pixel width hint indents the first row of values under the
		// header. The later bare new Label calls fill the same first column of each following row.
		Label label_9 = new Label(composite_basic, SWT.NONE);
		GridData gd_label_9 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_label_9.widthHint = 80;
		label_9.setLayoutData(gd_label_9);
		CLabel label_1 = new CLabel(composite_basic, SWT.NONE);
		label_1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label_1.setText(Messages.getString("RacePanel.label.race_no"));

		raceNumber = new CLabel(composite_basic, SWT.NONE);
		// A gray background marks the read-only value fields. The "-" text stays until setValue
		// supplies a value.
		raceNumber.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		raceNumber.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		raceNumber.setText("-");

		series = new CLabel(composite_basic, SWT.NONE);
		series.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		GridData gd_series = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_series.widthHint = 80;
		// The series cell holds text and a checkbox icon only when the race belongs to a series,
		// and is otherwise left blank by setValue.
		series.setLayoutData(gd_series);

		new Label(composite_basic, SWT.NONE);
		CLabel lbRaceName = new CLabel(composite_basic, SWT.NONE);
		lbRaceName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lbRaceName.setText(Messages.getString("RacePanel.label.race_name"));

		raceName = new CLabel(composite_basic, SWT.NONE);
		raceName.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		raceName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		raceName.setText("-");

		new Label(composite_basic, SWT.NONE);
		CLabel lbRaceTime = new CLabel(composite_basic, SWT.NONE);
		lbRaceTime.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lbRaceTime.setText(Messages.getString("RacePanel.label.race_time"));

		raceTime = new CLabel(composite_basic, SWT.NONE);
		raceTime.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		raceTime.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		raceTime.setText("-");

		new Label(composite_basic, SWT.NONE);
		CLabel label_3 = new CLabel(composite_basic, SWT.NONE);
		label_3.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label_3.setText(Messages.getString("RacePanel.label.race_location"));

		raceLocation = new CLabel(composite_basic, SWT.NONE);
		raceLocation.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		raceLocation.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		raceLocation.setText("-");

		new Label(composite_basic, SWT.NONE);
		CLabel label_5 = new CLabel(composite_basic, SWT.NONE);
		label_5.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label_5.setText(Messages.getString("RacePanel.label.distance"));

		distance = new CLabel(composite_basic, SWT.NONE);
		distance.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		distance.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		distance.setText("-");

		new Label(composite_basic, SWT.NONE);
		CLabel label_2 = new CLabel(composite_basic, SWT.NONE);
		label_2.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label_2.setText(Messages.getString("RacePanel.label.number_of_prized_pigeon"));

		// The prized-pigeon count gets no placeholder text and stays empty until setValue writes
		// the count.
		prizedPigoens = new CLabel(composite_basic, SWT.NONE);
		prizedPigoens.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		prizedPigoens.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));

		// The comparison uses the declaration order of the RacePhase enum, so any phase declared
		// after PLANNING gets the collection section.
		if (race.getPhase().ordinal() > RacePhase.PLANNING.ordinal()) {
			Composite composite_collection = new Composite(composite, SWT.NONE);
			composite_collection.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
			// The collection and release sections are three-column grids: a spacer, a
			// right-aligned caption and one value cell per row.
			composite_collection.setLayout(new GridLayout(3, false));

			Composite composite_1 = new Composite(composite_collection, SWT.NONE);
			GridLayout gl_composite_1 = new GridLayout(2, false);
			gl_composite_1.verticalSpacing = 0;
			gl_composite_1.marginWidth = 0;
			gl_composite_1.marginHeight = 0;
			composite_1.setLayout(gl_composite_1);
			// The collection header spans all three columns and, unlike the other headers, keeps
			// the default horizontal spacing between icon caption and separator.
			composite_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 3, 1));

			CLabel lbCollection = new CLabel(composite_1, SWT.NONE);
			lbCollection.setText(Messages.getString("RacePanel.labe.race_collection"));
			lbCollection.setImage(SWTResourceManager.getImage(RacePanel.class, "/com/alrilix/pigeon/icons/collecting.png"));
			Label seperator = new Label(composite_1, SWT.SEPARATOR | SWT.HORIZONTAL);
			seperator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			seperator.setText("");

			Label label_7 = new Label(composite_collection, SWT.NONE);
			GridData gd_label_7 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
			gd_label_7.widthHint = 80;
			label_7.setLayoutData(gd_label_7);
			CLabel lbCollectionFinished = new CLabel(composite_collection, SWT.NONE);
			lbCollectionFinished.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			lbCollectionFinished.setText(Messages.getString("RacePanel.label.collection_begin"));

			collectionBegin = new CLabel(composite_collection, SWT.NONE);
			collectionBegin.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
			collectionBegin.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			collectionBegin.setText("-");

			new Label(composite_collection, SWT.NONE);
			CLabel label_4 = new CLabel(composite_collection, SWT.NONE);
			label_4.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			label_4.setText(Messages.getString("RacePanel.label.collection_finished"));

			collectionEnd = new CLabel(composite_collection, SWT.NONE);
			collectionEnd.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
			collectionEnd.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			collectionEnd.setText("-");

			new Label(composite_collection, SWT.NONE);
			CLabel label_6 = new CLabel(composite_collection, SWT.NONE);
			label_6.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			label_6.setText(Messages.getString("RacePanel.label.collection_member_total"));

			participants = new CLabel(composite_collection, SWT.NONE);
			participants.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
			participants.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			participants.setText("-");

			new Label(composite_collection, SWT.NONE);
			CLabel label_collection_total = new CLabel(composite_collection, SWT.NONE);
			label_collection_total.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			label_collection_total.setText(Messages.getString("RacePanel.label.collection_total"));

			collectionTotal = new CLabel(composite_collection, SWT.NONE);
			collectionTotal.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
			collectionTotal.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			collectionTotal.setText("-");

			Control[] children = composite_collection.getChildren();
			for (int i = 0; i < children.length; i++) {
				children[i].setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
			}

			// Because this test sits inside the collection branch, the release section appears
			// only together with the collection section.
			if (race.getPhase().ordinal() > RacePhase.ASSEMBLING.ordinal()) {
				Composite composite_ralease = new Composite(composite, SWT.NONE);
				composite_ralease.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
				composite_ralease.setLayout(new GridLayout(3, false));
				Composite composite_3 = new Composite(composite_ralease, SWT.NONE);
				GridLayout gl_composite_3 = new GridLayout(2, false);
				gl_composite_3.verticalSpacing = 0;
				gl_composite_3.marginWidth = 0;
				gl_composite_3.marginHeight = 0;
				gl_composite_3.horizontalSpacing = 0;
				composite_3.setLayout(gl_composite_3);
				composite_3.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

				CLabel lbRelease = new CLabel(composite_3, SWT.NONE);
				lbRelease.setText(Messages.getString("RacePanel.labe.race_release"));
				lbRelease.setImage(SWTResourceManager.getImage(RacePanel.class, "/com/alrilix/pigeon/icons/clock.png"));
				seperator_1 = new Label(composite_3, SWT.SEPARATOR | SWT.HORIZONTAL);
				seperator_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
				seperator_1.setText("");
				
				Label label_8 = new Label(composite_ralease, SWT.NONE);
				GridData gd_label_8 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
				gd_label_8.widthHint = 80;
				label_8.setLayoutData(gd_label_8);
				// The local caption variable is reused for the release-time caption. The
				// collection caption built earlier stays where it is.
				lbCollectionFinished = new CLabel(composite_ralease, SWT.NONE);
				lbCollectionFinished.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
				lbCollectionFinished.setText(Messages.getString("RacePanel.label.release_time"));

				releaseTime = new CLabel(composite_ralease, SWT.NONE);
				releaseTime.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
				releaseTime.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
				releaseTime.setText("-");

				new Label(composite_ralease, SWT.NONE);
				CLabel lbCoodination = new CLabel(composite_ralease, SWT.NONE);
				lbCoodination.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
				lbCoodination.setText(Messages.getString("RacePanel.label.coordination"));

				// The xtude label holds longitude and latitude text built by setValue.
				xtude = new CLabel(composite_ralease, SWT.NONE);
				xtude.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
				xtude.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
				xtude.setText("-");

				new Label(composite_ralease, SWT.NONE);
				CLabel lbWeather = new CLabel(composite_ralease, SWT.NONE);
				lbWeather.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
				lbWeather.setText(Messages.getString("RacePanel.label.weather"));

				weather = new CLabel(composite_ralease, SWT.NONE);
				weather.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
				weather.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
				weather.setText("-");

				children = composite_ralease.getChildren();
				for (int i = 0; i < children.length; i++) {
					children[i].setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
				}

			}
		}

		// The basic section's fonts are set last, after any optional sections have been added
		// below it.
		Control[] children = composite_basic.getChildren();
		for (int i = 0; i < children.length; i++) {
			children[i].setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		}
	}

	public LiveRacePane getLiveRacePane() {
		return liveRacePane;
	}

	public CollectionPane getAssemblyPane() {
		return assemblyPane;
	}

	/**
	 * This only adds the pigeon to the assembly pane. The pane must have been set through
	 * setAssemblyPane first, or the call dereferences null.
	 */
	void addAndSelectRacingPigeon(RacingPigeon rp) {
		CollectionPane pane = this.getAssemblyPane();
		pane.addRacingPigeon(rp);
	}

	/**
	 * Selection is delegated to the assembly pane, which must already be injected.
	 */
	void selectRacingPigeon(RacingPigeon rp) {
		CollectionPane pane = this.getAssemblyPane();
		pane.selectPigeon(rp);
	}

	/**
	 * The table reload is only queued on the UI thread, so the labels below are always filled
	 * before the rows are rebuilt. Every label is written from the given race, which may be a
	 * different object from the race field that the table reload and the handlers use.
	 */
	void setValue(Race race) {

		updateRaceItemTable();

		raceNumber.setText(race.getNumber());
		raceName.setText(race.getName());
		raceTime.setText(race.getRaceTime());
		raceLocation.setText(race.getLocation());
		// The distance is printed with Double.toString, so 350 shows as "350.0" and 350.25 as
		// "350.25".
		distance.setText(new Double(race.getDistance()).toString());
		prizedPigoens.setText(new Integer(race.getNumberOfBonus()).toString());
		// A series race shows the localized series text with a checkbox icon. Any other race shows
		// an empty cell, and the icon is cleared so a previous value does not linger.
		series.setText(race.getSeries() ? Messages.getString("RacePanel.label.series") : "");
		if (race.getSeries()) {
			series.setImage(SWTResourceManager.getImage(RacePanel.class, "/com/alrilix/pigeon/icons/checkbox.png"));
		} else {
			series.setImage(null);
		}

		if (race.getPhase().ordinal() > RacePhase.PLANNING.ordinal()) {
			// A null start, or one at zero milliseconds, counts as unset and leaves the previous
			// text, "-" at first, in place.
			if (race.getCollectionStarted() != null && race.getCollectionStarted().getTimeInMillis() != 0) {
				collectionBegin.setText(Util.CalendarToString(race.getCollectionStarted()));
			}
			if (race.getCollectionFinished() != null && race.getCollectionFinished().getTimeInMillis() != 0L) {
				collectionEnd.setText(Util.CalendarToString(race.getCollectionFinished()));
			}
			// Both counts come from the data service. If the first call throws, neither label
			// changes. If only the second throws, the collected total is updated and the
			// participant count keeps its old text. The exception is only printed.
			long total = 0;
			try {
				total = ServiceFactory.getService().countTotalCollectedPigeonsOfRace(race.getId());
				collectionTotal.setText((total + ""));
				int total_participants = ServiceFactory.getService().countRaceParticipants(race.getId());
				participants.setText((total_participants + ""));
			} catch (DataAccessException e) {
				e.printStackTrace();
			}

			if (race.getPhase().ordinal() > RacePhase.ASSEMBLING.ordinal()) {
				// The release time label is filled only when a departure time is set, but the text
				// shown is the race's release time string.
				if (race.getDepartureTime() != null) {
					releaseTime.setText(race.getReleaseTime());
				}
				// Longitude and latitude are formatted by Util and joined by one space, longitude
				// first.
				xtude.setText(new StringBuffer().append(Util.getLongitudeText(race.getLongitude())).append(" ").append(Util.getLatitudeText(race.getLatitude())).toString());
				// The weather line holds five captioned values separated by tabs, in this order:
				// weather, air temperature, wind direction, wind power and wind speed.
				weather.setText(new StringBuffer().append(Messages.getString("text.weahter")).append(race.getWeather()).append("\t").append(Messages.getString("text.air_temperature"))
						.append(race.getTemperature()).append("\t").append(Messages.getString("text.wind_direction")).append(race.getWindDirection()).append("\t")
						.append(Messages.getString("text.wind_power")).append(race.getWindPower()).append("\t").append(Messages.getString("text.wind_speed"))
						.append(race.getWindSpeed()).toString());
			}
		}
	}

	/**
	 * The navigator controller is passed to the live-phase input, timer import and terminate
	 * actions. It must be set before those tool items are clicked.
	 */
	public void setNavigatorController(NavigatorController navigatorController) {
		this.navigatorController = navigatorController;
	}

	/**
	 * asyncExec runs the reload later on the UI thread, after the current event finishes. The
	 * panel may be disposed by then, so the table is checked before use. The items are fetched for
	 * the race field's id and sorted ascending by sequence, and the table is cleared and rebuilt
	 * from scratch. A DataAccessException shows an error box and leaves the old rows in place.
	 */
	private void updateRaceItemTable() {
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				List<RaceItem> raceItems;
				try {
					raceItems = ServiceFactory.getService().getRaceItems(race.getId());
					Collections.sort(raceItems, new RaceItemComparator());
					if (raceItemsTable != null && !raceItemsTable.isDisposed()) {
						raceItemsTable.removeAll();
						for (RaceItem raceItem : raceItems) {
							TableItem item = new TableItem(raceItemsTable, SWT.RIGHT);

							// Inactive items are drawn in gray and active ones in black, matching
							// the checkbox set just below.
							if (raceItem.getActive()) {
								item.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLACK));
							} else {
								item.setForeground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
							}

							// An item with sequence 2, name "Leg B" and fee 50 gives the cells
							// "2", "Leg B" and "50.0".
							item.setText(new String[] { new Integer(raceItem.getSequence()).toString(), raceItem.getName(), new Double(raceItem.getFee()).toString() });

							item.setChecked(raceItem.getActive());
							// The RaceItem stored here is how the click and check listeners get
							// back the item behind a row.
							item.setData(raceItem);
						}
					}
				} catch (DataAccessException e) {
					MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK | SWT.YES | SWT.IGNORE);
					messageBox.setMessage(Messages.getString("error_message_failed_to_save_object"));
					messageBox.open();
				}
			}
		});
	}

	/**
	 * Each call creates a new ToolBar under the given parent and stores it in the field, which the
	 * phase builders then fill. The edit-race item always comes first. Exactly one builder runs
	 * for PLANNING, ASSEMBLING, LIVE or FINISHED. Any other phase gets only the edit item.
	 */
	public Control getContextToolBar(Composite parent) {

		contextToolBar = new ToolBar(parent, SWT.FLAT | SWT.RIGHT);

		ToolItem item = new ToolItem(contextToolBar, SWT.NONE);
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				// The edit action is built with the race field. A failure shows the generic save
				// error, and nothing else on the panel is refreshed here.
				IAction action = ActionFactory.getEditRaceAction(race);
				try {
					action.perform();
				} catch (ActionException e) {
					MessageBox m = new MessageBox(getShell(), SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR);
					m.setMessage(Messages.getString("error_message_failed_to_save_object"));
					m.open();
				}
			}
		});
		item.setText(Messages.getString("RacePanel.menu.edit_race"));
		item.setImage(SWTResourceManager.getImage(NavigatorController.class, "/com/alrilix/pigeon/icons/menu_edit.png"));

		if (RacePhase.PLANNING.equals(race.getPhase())) {
			createPlanPhaseToolBar(contextToolBar);
		} else if (RacePhase.ASSEMBLING.equals(race.getPhase())) {
			createCollectionPhaseToolBar(contextToolBar);
		} else if (RacePhase.LIVE.equals(race.getPhase())) {
			createLivePhaseToolBar(contextToolBar);
		} else if (RacePhase.FINISHED.equals(race.getPhase())) {
			createFinishedPhaseToolBar(contextToolBar);
		}

		return contextToolBar;
	}

	/**
	 * For a finished race, the items are added in this order: export the collection list to xls,
	 * the netcast toggle, export results to xls, the official scores export for CN clients, print
	 * certificate, and delete race.
	 */
	private void createFinishedPhaseToolBar(ToolBar contextToolBar2) {
		ToolItem item = new ToolItem(contextToolBar, SWT.PUSH);
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				// The race name is offered as the default file name. The dialog returns null on
				// cancel, which, like an empty string, skips the export.
				String exportFileName = race.getName();
				FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
				dialog.setText(Messages.getString("RacePanel.prompt_export_pigeon_collection"));
				dialog.setFileName(exportFileName);
				dialog.setFilterExtensions(new String[] { "*.xls" });
				String fileName = dialog.open();
				if (fileName != null && !"".equals(fileName)) {
					IAction action = ActionFactory.getPrintAssemblyListAction(race, fileName);
					try {
						action.perform();
					} catch (ActionException e) {
						MessageBox m = new MessageBox(getShell(), SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR);
						m.setMessage(Messages.getString("error_message_failed_to_export")); //$NON-NLS-1$
						m.open();
					}
				}
			}
		});
		item.setText(Messages.getString("RacePanel.menu.expot_pigeon_collection"));
		item.setImage(SWTResourceManager.getImage(RacePanel.class, "/com/alrilix/pigeon/icons/excel.png"));

		// For a check tool item, SWT flips the selection by itself on each click, so the handlers
		// set the selection explicitly after a successful change. The data string, not the
		// selection, decides which way the next click goes.
		final ToolItem publishToolItem = new ToolItem(contextToolBar, SWT.CHECK);
		if(race.getNetCastCreated()){
			publishToolItem.setData(NETCAST_ENABLE);
			publishToolItem.setText(Messages.getString("RacePanel_netcast"));
			publishToolItem.setImage(SWTResourceManager.getImage(RacePanel.class, "/com/alrilix/pigeon/icons/play_sign_dark.png"));
			publishToolItem.setSelection(true);
		}
		else{
			publishToolItem.setData(NETCAST_DISABLE);
			publishToolItem.setText(Messages.getString("RacePanel_netcast"));
			publishToolItem.setImage(SWTResourceManager.getImage(RacePanel.class, "/com/alrilix/pigeon/icons/play_sign.png"));
			publishToolItem.setSelection(false);
		}
		publishToolItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {

				final ToolItem toolItem = (ToolItem) e.getSource();

				// The item is disabled while the blocking service calls run. It is re-enabled at
				// the end of the handler, whichever branch ran and whether or not it failed.
				toolItem.setEnabled(false);

				if (NETCAST_DISABLE.equals(toolItem.getData())) {
					try {
						// The service reports success with the string "ok". Any other reply shows
						// an error box and leaves the item's data unchanged, so the next click
						// tries to create again.
						if ("ok".equals(service.createRaceForPublish(race))) {
							// The flag is set on the shared race and saved before the tool item
							// switches to its enabled state and dark icon.
							race.setNetCastCreated(true);
							service.saveRace(race);
							publishToolItem.setData(NETCAST_ENABLE);
							publishToolItem.setImage(SWTResourceManager.getImage(RacePanel.class, "/com/alrilix/pigeon/icons/play_sign_dark.png"));
							publishToolItem.setSelection(true);
						} else {
							MessageBox m = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
							m.setMessage(Messages.getString("RacePanel_error_message_cannot_create_netcase_race"));
							m.open();
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				} else if (NETCAST_ENABLE.equals(((ToolItem) e.getSource()).getData())) {
					// The publish service is paused for the whole removal and resumed after the
					// try block, so an Exception caught inside still reaches the resume call.
					Application.pausePublishService();
					try {
						// Because of short-circuit evaluation, the race is deleted from publishing
						// only when unpublishing returned "ok". Both must succeed before any local
						// state changes.
						if ("ok".equals(service.unpublishRace(race)) && "ok".equals(service.deleteRaceFromPublish(race))) {
							// Every score with this race number is marked unpublished and saved
							// one at a time before the race flag is cleared. The live-phase
							// handler does the same with a single SQL update.
							List<Score> gameResult = service.getAllGameResultByRaceNumber(race.getNumber());
							for (Score gres : gameResult) {
								gres.setPublished(false);
								service.saveScore(gres);
							}
							race.setNetCastCreated(false);
							service.saveRace(race);
							publishToolItem.setData(NETCAST_DISABLE);
							publishToolItem.setImage(SWTResourceManager.getImage(RacePanel.class, "/com/alrilix/pigeon/icons/play_sign.png"));
							publishToolItem.setSelection(false);
						} else {
							MessageBox m = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
							m.setMessage(Messages.getString("RacePanel_error_message_cannot_create_netcase_race"));
							m.open();
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					Application.resumePublishService();
				}
				toolItem.setEnabled(true);
			}
		});
		
		item = new ToolItem(contextToolBar, SWT.NONE);
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				String exportFileName = race.getName();
				FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
				dialog.setText(Messages.getString("RacePanel.prompt_export_result_excel"));
				dialog.setFileName(exportFileName);
				dialog.setFilterExtensions(new String[] { "*.xls" });
				String fileName = dialog.open();
				if (fileName != null && !"".equals(fileName)) {
					IAction action = ActionFactory.getPrintRaceRecordsAction(race, fileName);
					try {
						action.perform();
					} catch (ActionException e) {
						MessageBox m = new MessageBox(getShell(), SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR);
						m.setMessage(Messages.getString("error_message_failed_to_export")); //$NON-NLS-1$
						m.open();
					}
				}
			}
		});
		item.setText(Messages.getString("RacePanel.menu.export_result_excel"));
		item.setImage(SWTResourceManager.getImage(RacePanel.class, "/com/alrilix/pigeon/icons/excel.png"));
		
		// This export is built only when the client country is exactly "CN". The same item appears
		// in the live-phase toolbar.
		if(Context.getClientCountry().equals("CN")){
			item = new ToolItem(contextToolBar, SWT.PUSH);
			item.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent evt) {
					String exportFileName = race.getName();
					FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
					dialog.setText(Messages.getString("RacePanel.prompt_export_result_excel"));
					dialog.setFileName(exportFileName);
					dialog.setFilterExtensions(new String[] { "*.xls" });
					String fileName = dialog.open();
					if (fileName != null && !"".equals(fileName)) {
						IAction action = ActionFactory.getExportOfficialScoresAction(race, fileName);
						try {
							action.perform();
						} catch (ActionException e) {
							MessageBox m = new MessageBox(getShell(), SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR);
							m.setMessage(Messages.getString("error_message_failed_to_save_object")); //$NON-NLS-1$
							m.open();
						}
						
					}
				}
			});
			item.setText(Messages.getString("RacePanel.menu.menu_export_national_official_scores"));
			item.setImage(SWTResourceManager.getImage(RacePanel.class, "/com/alrilix/pigeon/icons/excel.png"));
		}

		if (RacePhase.FINISHED.equals(race.getPhase())) {
			// The certificate item starts disabled. Other code enables it through
			// getPrintCertificationToolItem. When clicked, it prints for whichever race item is
			// selected in the live race pane, so that pane must be set.
			printCertificateToolItem = new ToolItem(contextToolBar, SWT.NONE);
			printCertificateToolItem.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent evt) {
					LiveRacePane pane = getLiveRacePane();
					RaceItem rItem = pane.getSelectedRaceItem();
					IAction action = ActionFactory.getPrintCertificateAciton(race, rItem);
					try {
						action.perform();
					} catch (ActionException e) {
						MessageBox m = new MessageBox(getShell(), SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR);
						m.setMessage(Messages.getString("error_message_failed_to_save_object")); //$NON-NLS-1$
						m.open();
					}
				}
			});

			printCertificateToolItem.setText(Messages.getString("RacePanel.menu.print_certificate"));
			printCertificateToolItem.setImage(SWTResourceManager.getImage(RacePanel.class, "/com/alrilix/pigeon/icons/race.png"));
			printCertificateToolItem.setEnabled(false);
		}

		item = new ToolItem(contextToolBar, SWT.NONE);
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				IAction action = ActionFactory.getDeleteRaceAction(race);
				try {
					action.perform();
				} catch (ActionException e) {
					// A DeleteLiveRaceException gets a message with the race name formatted in.
					// Any other failure gets the generic save error.
					if (e instanceof DeleteLiveRaceException) {
						MessageBox mbox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
						mbox.setMessage(String.format(Messages.getString("NavigatorController.msg.cannot_delete_race"), race.getName()));
						mbox.open();
					} else {
						MessageBox m = new MessageBox(getShell(), SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR);
						m.setMessage(Messages.getString("error_message_failed_to_save_object"));
						m.open();
					}
				}
			}
		});

		item.setText(Messages.getString("RacePanel.menu.delete_race"));
		item.setImage(SWTResourceManager.getImage(NavigatorController.class, "/com/alrilix/pigeon/icons/full_trash.png"));

		// Only a logged-in administrator can use delete here. Other roles see the item disabled.
		if (Role.ADMINISTRATOR.equals(Context.getLoginUser().getRole())) {
			item.setEnabled(true);
		} else {
			item.setEnabled(false);
		}
	}

	/**
	 * The live-phase toolbar always has the collection export and results export. For clients
	 * outside "RO" it adds score import from file, manual result input and import from the old
	 * device. For "CN" it adds the official scores export. When the auth type is "M" in an owned
	 * workspace, it adds the publish, netcast, reschedule, restart and terminate controls.
	 */
	private void createLivePhaseToolBar(ToolBar contextToolBar2) {

		ToolItem item = new ToolItem(contextToolBar, SWT.PUSH);
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				String exportFileName = race.getName();
				FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
				dialog.setText(Messages.getString("RacePanel.prompt_export_pigeon_collection"));
				dialog.setFileName(exportFileName);
				dialog.setFilterExtensions(new String[] { "*.xls" });
				String fileName = dialog.open();
				if (fileName != null && !"".equals(fileName)) {
					IAction action = ActionFactory.getPrintAssemblyListAction(race, fileName);
					try {
						action.perform();
					} catch (ActionException e) {
						MessageBox m = new MessageBox(getShell(), SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR);
						m.setMessage(Messages.getString("error_message_failed_to_export")); //$NON-NLS-1$
						m.open();
					}
				}
			}
		});
		item.setText(Messages.getString("RacePanel.menu.expot_pigeon_collection"));
		item.setImage(SWTResourceManager.getImage(RacePanel.class, "/com/alrilix/pigeon/icons/excel.png"));

		// When the client country is "RO", the three input items are never built, and
		// importScoreToolItem stays null.
		if (!Context.getClientCountry().equals("RO")) {
			importScoreToolItem = new ToolItem(contextToolBar, SWT.PUSH);
			importScoreToolItem.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					FileDialog fd = new FileDialog(getShell(), SWT.OPEN);
					// The file may be .txt or .csv. The chosen path goes to the import action
					// together with the live race pane, which receives the imported results.
					fd.setFilterExtensions(new String[] { "*.txt", "*.csv" });
					String fileName = fd.open();
					if (fileName != null && !"".equals(fileName)) {
						IAction action = ActionFactory.getImportScoreFromFileAction(fileName, liveRacePane);
						try {
							action.perform();
						} catch (ActionException e1) {
							Util.showErrorBox(Messages.getString("error_message_failed_to_save_object"), e1);
						}
					}
				}
			});
			importScoreToolItem.setText(Messages.getString("RacePanel.menu.menu_input_result_from_file"));
			importScoreToolItem.setImage(SWTResourceManager.getImage(RacePanel.class, "/com/alrilix/pigeon/icons/import.png"));
			// The import item starts disabled. Other code enables it through
			// getImportScoreToolItem.
			importScoreToolItem.setEnabled(false);

			item = new ToolItem(contextToolBar, SWT.PUSH);
			item.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent evt) {
					// Manual input gets the live race pane and navigator controller, so results
					// entered through the action can reach both.
					IAction action = ActionFactory.getInputHomingRecordAciton(race, liveRacePane, navigatorController);
					try {
						action.perform();
					} catch (ActionException e) {
						MessageBox m = new MessageBox(getShell(), SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR);
						m.setMessage(Messages.getString("error_message_failed_to_save_object")); //$NON-NLS-1$
						m.open();
					}
				}
			});

			item.setText(Messages.getString("RacePanel.menu.menu_input_result"));
			item.setImage(SWTResourceManager.getImage(RacePanel.class, "/com/alrilix/pigeon/icons/menu_edit.png"));

			item = new ToolItem(contextToolBar, SWT.NONE);
			item.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {

					// After a successful import, the navigator refreshes the race. If the live
					// pane is still open, its manager recomputes race scores and then team data
					// sheets. On failure, none of these refreshes runs.
					IAction action = ActionFactory.getImportPigeonTimerAciton(race);
					try {
						action.perform();
						navigatorController.updateRace(race);
						if (liveRacePane != null && !liveRacePane.isDisposed()) {
							liveRacePane.getManager().updateRaceScores();
							liveRacePane.getManager().updateTeamRaceDataSheets();
						}
					} catch (ActionException ex) {
						MessageBox m = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
						m.setMessage(Messages.getString("error_message_failed_to_save_object"));
						m.open();
					}

				}
			});
			item.setText(Messages.getString("RacePanel.menu.import_from_old_device"));
			item.setImage(SWTResourceManager.getImage(RacePanel.class, "/com/alrilix/pigeon/icons/pigeon_timer.png"));

		}

		item = new ToolItem(contextToolBar, SWT.NONE);
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				String exportFileName = race.getName();
				FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
				dialog.setText(Messages.getString("RacePanel.prompt_export_result_excel"));
				dialog.setFileName(exportFileName);
				dialog.setFilterExtensions(new String[] { "*.xls" });
				String fileName = dialog.open();
				if (fileName != null && !"".equals(fileName)) {
					IAction action = ActionFactory.getPrintRaceRecordsAction(race, fileName);
					try {
						action.perform();
					} catch (ActionException e) {
						MessageBox m = new MessageBox(getShell(), SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR);
						m.setMessage(Messages.getString("error_message_failed_to_export")); //$NON-NLS-1$
						m.open();
					}
				}
			}
		});
		item.setText(Messages.getString("RacePanel.menu.export_result_excel"));
		item.setImage(SWTResourceManager.getImage(RacePanel.class, "/com/alrilix/pigeon/icons/excel.png"));

		if (Context.getClientCountry().equals("CN")) {
			item = new ToolItem(contextToolBar, SWT.PUSH);
			item.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent evt) {
					String exportFileName = race.getName();
					FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
					dialog.setText(Messages.getString("RacePanel.prompt_export_result_excel"));
					dialog.setFileName(exportFileName);
					dialog.setFilterExtensions(new String[] { "*.xls" });
					String fileName = dialog.open();
					if (fileName != null && !"".equals(fileName)) {
						IAction action = ActionFactory.getExportOfficialScoresAction(race, fileName);
						try {
							action.perform();
						} catch (ActionException e) {
							MessageBox m = new MessageBox(getShell(), SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR);
							m.setMessage(Messages.getString("error_message_failed_to_save_object")); //$NON-NLS-1$
							m.open();
						}

					}
				}
			});
			item.setText(Messages.getString("RacePanel.menu.menu_export_national_official_scores"));
			item.setImage(SWTResourceManager.getImage(RacePanel.class, "/com/alrilix/pigeon/icons/excel.png"));
		}
		// Everything from here to the end of the method needs both conditions: the auth type
		// returned by Context must equal "M" and the workspace must be owned.
		if ("M".equals(Context.getAuthType()) && Context.isOwnedWorkspace()) {

			// The collection publish toggle is offered only when score broadcast is enabled in
			// Config.
			if (Config.getInstance().isScoreBroadcast()) {
				item = new ToolItem(contextToolBar, SWT.NONE);

				// The item's starting state follows race.getCollectionPublished(): a published
				// collection shows the cancel icon and the unpublish text.
				if (race.getCollectionPublished()) {
					item.setData(COLLECTION_PUBLISHED);
					item.setText(Messages.getString("RacePanel_collection_unpublish"));
					item.setImage(SWTResourceManager.getImage(RacePanel.class, "/com/alrilix/pigeon/icons/cancel.png"));
				} else {
					item.setData(COLLECTION_UNPUBLISHED);
					item.setText(Messages.getString("RacePanel_collection_publish"));
					item.setImage(SWTResourceManager.getImage(RacePanel.class, "/com/alrilix/pigeon/icons/upload.png"));
				}

				item.addSelectionListener(new SelectionAdapter() {

					@Override
					public void widgetSelected(SelectionEvent e) {

						// The branch is chosen from the item's data. Data, text and icon switch
						// only after perform returns normally, so a failed action leaves the item
						// ready to try the same direction again.
						if (COLLECTION_UNPUBLISHED.equals(((ToolItem) e.getSource()).getData())) {

							IAction action = ActionFactory.createPublishCollectionAction(RacePanel.this, race);
							try {
								action.perform();
								((ToolItem) e.widget).setData(COLLECTION_PUBLISHED);
								((ToolItem) e.widget).setText(Messages.getString("RacePanel_collection_unpublish"));
								((ToolItem) e.widget).setImage(SWTResourceManager.getImage(RacePanel.class, "/com/alrilix/pigeon/icons/cancel.png"));
								Util.showInfomationBox(Messages.getString("RacePanel_message_publish_race_complete"));
							} catch (ActionException e1) {
								// The publish error is formatted with the race name and an empty
								// second argument, and no exception is passed to the error box.
								Util.showErrorBox(String.format(Messages.getString("error_publish_pigeon_collection_failed"), race.getName(), ""), null);
							}
						} else if (COLLECTION_PUBLISHED.equals(((ToolItem) e.getSource()).getData())) {
							IAction action = ActionFactory.createUnpublishCollectonAction(RacePanel.this, race);
							try {
								action.perform();
								((ToolItem) e.widget).setData(COLLECTION_UNPUBLISHED);
								((ToolItem) e.widget).setText(Messages.getString("RacePanel_collection_publish"));
								((ToolItem) e.widget).setImage(SWTResourceManager.getImage(RacePanel.class, "/com/alrilix/pigeon/icons/upload.png"));
								Util.showInfomationBox(Messages.getString("RacePanel_message_unpublish_race_complete"));
							} catch (ActionException e1) {
								Util.showErrorBox(Messages.getString("RacePanel_error_message_cannot_delete_assembly_race"), e1);
							}
						}
					}
				});
			}
			// This netcast toggle works like the finished-phase one, with two differences:
			// failures are logged as severe with the race name and number instead of printed, and
			// each branch re-enables the item itself.
			final ToolItem publishToolItem = new ToolItem(contextToolBar, SWT.CHECK);
			if(race.getNetCastCreated()){
				publishToolItem.setData(NETCAST_ENABLE);
				publishToolItem.setText(Messages.getString("RacePanel_netcast"));
				publishToolItem.setImage(SWTResourceManager.getImage(RacePanel.class, "/com/alrilix/pigeon/icons/play_sign_dark.png"));
				publishToolItem.setSelection(true);
			}
			else{
				publishToolItem.setData(NETCAST_DISABLE);
				publishToolItem.setText(Messages.getString("RacePanel_netcast"));
				publishToolItem.setImage(SWTResourceManager.getImage(RacePanel.class, "/com/alrilix/pigeon/icons/play_sign.png"));
				publishToolItem.setSelection(false);
			}
			publishToolItem.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {

					ToolItem toolItem = (ToolItem) e.getSource();

					toolItem.setEnabled(false);

					if (NETCAST_DISABLE.equals(toolItem.getData())) {
						try {
							if ("ok".equals(service.createRaceForPublish(race))) {
								race.setNetCastCreated(true);
								service.saveRace(race);
								publishToolItem.setData(NETCAST_ENABLE);
								publishToolItem.setImage(SWTResourceManager.getImage(RacePanel.class, "/com/alrilix/pigeon/icons/play_sign_dark.png"));
								publishToolItem.setSelection(true);
							} else {
								MessageBox m = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
								m.setMessage(Messages.getString("RacePanel_error_message_cannot_create_netcase_race"));
								m.open();
							}
						} catch (Exception e1) {
							Util.getErrorLogger().severe("Failed to create race header for publish scores:" + race.getName() + "(" + race.getNumber() + ")");
						}
						// The create branch re-enables the item here. The remove branch does it
						// after resuming the publish service.
						toolItem.setEnabled(true);
					} else if (NETCAST_ENABLE.equals(((ToolItem) e.getSource()).getData())) {
						
						Application.pausePublishService();

						toolItem = (ToolItem) e.getSource();
						try {
							
							toolItem.setEnabled(false);
							
							// Short-circuit evaluation again means the delete is attempted only
							// after unpublishing returned "ok".
							if ("ok".equals(service.unpublishRace(race)) && "ok".equals(service.deleteRaceFromPublish(race))) {
								// quote characters in the race number are doubled for the SQL literal
								String raceNo = race.getNumber() == null ? null : race.getNumber().replace("'", "''");
								String updateFlagSQL = "UPDATE T_GAMERESULT SET IS_NETCASED = 0 WHERE RACE_NO = '"+raceNo+"'";
								// A single native update clears the netcast flag on every game
								// result row with this race number. A null race number gives the
								// text null inside the quotes, which matches only a race number
								// stored as that text.
								service.execNativeSQL(updateFlagSQL);
								race.setNetCastCreated(false);
								service.saveRace(race);
								publishToolItem.setData(NETCAST_DISABLE);
								publishToolItem.setImage(SWTResourceManager.getImage(RacePanel.class, "/com/alrilix/pigeon/icons/play_sign.png"));
								publishToolItem.setSelection(false);
							} else {
								 MessageBox m = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
								 m.setMessage(Messages.getString("RacePanel_error_message_cannot_create_netcase_race"));
								 m.open();
							}
						} catch (Exception e1) {
							Util.getErrorLogger().severe("Failed to unpublish scores:" + race.getName() + "(" + race.getNumber() + ")");
						}
						
						Application.resumePublishService();
						toolItem.setEnabled(true);
					} 
				}
			});

			// Rescheduling a live race uses the same change-time action as the collection phase.
			item = new ToolItem(contextToolBar, SWT.PUSH);
			item.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent evt) {
					IAction action = ActionFactory.getChangeRaceTimeAction(race);
					try {
						action.perform();
					} catch (ActionException e) {
						MessageBox m = new MessageBox(getShell(), SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR);
						m.setMessage(Messages.getString("error_message_failed_to_save_object"));
						m.open();
					}
				}
			});

			item.setText(Messages.getString("RacePanel.menu.change_live_race"));
			item.setImage(SWTResourceManager.getImage(RacePanel.class, "/com/alrilix/pigeon/icons/reschedual.png"));

			item = new ToolItem(contextToolBar, SWT.NONE);
			item.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent evt) {
					IAction action = ActionFactory.getRestartRaceAction(race);
					try {
						action.perform();
					} catch (ActionException e) {
					}
				}
			});

			item.setText(Messages.getString("RacePanel.menu.race_restart"));
			item.setImage(SWTResourceManager.getImage(RacePanel.class, "/com/alrilix/pigeon/icons/restart.png"));

			item = new ToolItem(contextToolBar, SWT.PUSH);
			item.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent evt) {
					// Terminating gets the navigator controller along with the race. Like delete
					// in the finished phase, it is enabled only for administrators.
					IAction action = ActionFactory.getTerminateRaceAction(race, navigatorController);
					try {
						action.perform();
					} catch (ActionException e) {
						MessageBox m = new MessageBox(getShell(), SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR);
						m.setMessage(Messages.getString("error_message_failed_to_save_object"));
						m.open();
					}
				}
			});

			item.setText(Messages.getString("RacePanel.menu.terminate_race"));
			item.setImage(SWTResourceManager.getImage(RacePanel.class, "/com/alrilix/pigeon/icons/action-centre.png"));

			if (Role.ADMINISTRATOR.equals(Context.getLoginUser().getRole())) {
				item.setEnabled(true);
			} else {
				item.setEnabled(false);
			}
		}

	}

	/**
	 * The collection-phase toolbar offers export to a .pigeon file, a merge drop-down, the lock
	 * toggle, xls export and reschedule. In an owned workspace it also offers start race.
	 */
	private void createCollectionPhaseToolBar(ToolBar contextToolBar2) {
		// for exporting race collection list to file
		ToolItem item = new ToolItem(contextToolBar, SWT.PUSH);
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				// The default name is the race number plus the current hour and minute. For
				// example, race "R12" at 14:05 gives "R12_1405".
				String exportFileName = race.getNumber() + "_" + new SimpleDateFormat("HHmm").format(new Date());
				FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
				dialog.setText(Messages.getString("RacePanel.promp.specify_export_file"));
				dialog.setFileName(exportFileName);
				dialog.setFilterExtensions(new String[] { "*.pigeon" });
				String fileName = dialog.open();
				if (fileName != null && !"".equals(fileName)) {

					IAction action = ActionFactory.getExportAssemblyListAction(race, fileName);
					try {
						action.perform();
					} catch (ActionException e) {
						MessageBox m = new MessageBox(getShell(), SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR);
						m.setMessage(Messages.getString("error_message_failed_to_export"));
						m.open();
					}
				}

			}
		});
		item.setText(Messages.getString("RacePanel.menu.export_collection"));
		item.setImage(SWTResourceManager.getImage(RacePanel.class, "/com/alrilix/pigeon/icons/export.png"));

		final ToolItem mergeItem = new ToolItem(contextToolBar, SWT.PUSH);
		// The drop-down is a pop-up menu on the toolbar's shell. It is not attached to the item,
		// so the selection listener places and shows it on each click.
		final Menu menu = new Menu(mergeItem.getParent().getShell(), SWT.POP_UP);

		MenuItem fromFile = new MenuItem(menu, SWT.PUSH);
		fromFile.setText(Messages.getString("RacePanel.menu.merge_pigoen_colleciton_from_file"));
		MenuItem fromScanner = new MenuItem(menu, SWT.PUSH);
		fromScanner.setText(Messages.getString("RacePanel.menu.merge_pigoen_colleciton_from_scanner"));

		mergeItem.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				Rectangle rect = mergeItem.getBounds();
				// The menu's top-left corner is the item's bottom-left corner, converted from
				// toolbar to display coordinates. Bounds with x=120, y=0 and height=24 give the
				// toolbar point (120, 24).
				Point pt = new Point(rect.x, rect.y + rect.height);
				pt = contextToolBar.toDisplay(pt);
				menu.setLocation(pt.x, pt.y);
				menu.setVisible(true);
				// The scanner entry is checked again on every open. It is enabled only when a card
				// reader worker exists and its connection is a CardReaderNGConnection.
				CardReaderWorkThread worker = Application.getCardReaderViewer().getWorker();
				if (worker != null) {
					if (worker.getConnection() instanceof CardReaderNGConnection) {
						fromScanner.setEnabled(true);
					} else {
						fromScanner.setEnabled(false);
					}
				} else {
					fromScanner.setEnabled(false);
				}
			}

		});

		fromScanner.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				IAction action = ActionFactory.getMergeFromScannerAction(race);
				try {
					action.perform();
					// The collection tree is refreshed only after a successful merge.
					getAssemblyPane().updateTree(true); 
				} catch (ActionException ex) {
					MessageBox m = new MessageBox(getShell(), SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR);
					// The action's error message is matched as a code. "race_mismatch,X" and
					// "member_missing,X" pass the part after the first comma into the localized
					// text, so "race_mismatch,R07" shows R07. "invalid_org" and "invalid_race"
					// must match exactly. Any other message opens the box with no text set.
					if (ex.getMessage().contains("race_mismatch")) {
						m.setMessage(String.format(Messages.getString("error_message_can_not_merge_other_race"), ex.getMessage().split(",")[1]) + "\n"
								+ Messages.getString("error_message_failed_to_import"));
					} else if (ex.getMessage().equals("invalid_org")) {
						m.setMessage(Messages.getString("error_message_can_not_merge_other_org"));
					} else if (ex.getMessage().equals("invalid_race")) {
						m.setMessage(Messages.getString("error_message_unknown_race"));
					} else if (ex.getMessage().contains("member_missing")) {
						m.setMessage(String.format(Messages.getString("error_message_unknown_member"), (ex.getMessage().split(",")[1])));
					}
					m.open();
				}
			}

		});

		fromFile.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				// The suggested name is the race number followed by the current date and time in
				// the pattern year-month-day_hour:minute.
				String exportFileName = race.getNumber() + "_" + new SimpleDateFormat("yyyy-MM-dd_HH:mm").format(new Date());
				FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
				dialog.setText(Messages.getString("RacePanel.prompt.specify_colloction_export_file"));
				dialog.setFileName(exportFileName);
				dialog.setFilterExtensions(new String[] { "*.pigeon" });
				String fileName = dialog.open();
				if (fileName != null && !"".equals(fileName)) {

					final IAction action = ActionFactory.getMergeAssemblyListAction(race, fileName);

					// A new top-level shell is the parent of the modal progress dialog. The merge
					// action reports to that dialog, and the cast requires the factory to return a
					// MergeAssemblyListAction.
					Shell shell = new Shell();
					final ProgressDialog progress = new ProgressDialog(shell, SWT.APPLICATION_MODAL | SWT.TITLE);

					((MergeAssemblyListAction) action).setProgressBar(progress);

					// The merge runs on its own thread so the UI thread stays free to paint the
					// progress dialog. The tree refresh and the error box are posted back with
					// asyncExec because widgets may only be touched on the UI thread.
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								action.perform();
								Display.getDefault().asyncExec(new Runnable() {
									@Override
									public void run() {
										getAssemblyPane().updateTree(true);
									}
								});
							} catch (ActionException e) {
								Display.getDefault().asyncExec(new Runnable() {
									@Override
									public void run() {
										// A temporary shell parents the error box and is disposed
										// after the box closes.
										Shell shell = new Shell();
										MessageBox m = new MessageBox(shell);
										// Only an exact "invalid_race" message adds the wrong-race
										// explanation. Every other failure gets the generic import
										// error.
										if (e.getMessage().equals("invalid_race")) {
											m.setMessage(Messages.getString("error_message_can_not_merge_other_race") + "\n" + Messages.getString("error_message_failed_to_import"));
										} else {
											m.setMessage(Messages.getString("error_message_failed_to_import"));
										}
										m.open();
										shell.dispose();
									}
								});
							}
						}

					}).start();

				}
			}
		});

		mergeItem.setText(Messages.getString("RacePanel.menu.merge_pigoen_colleciton"));
		mergeItem.setImage(SWTResourceManager.getImage(RacePanel.class, "/com/alrilix/pigeon/icons/collect.png"));

		item = new ToolItem(contextToolBar, SWT.PUSH);
		
		// A race already marked collected starts with TERMINATED data and the unlock text and
		// icon. Otherwise it starts with ONGOING data and the lock text and icon.
		if(race.getCollected()){
			item.setData(COLLECTION_TERMINATED);
			item.setText(Messages.getString("RacePanel.menu.unlock_collection"));
			item.setImage(SWTResourceManager.getImage(RacePanel.class, "/com/alrilix/pigeon/icons/unlock.png"));
		}else{
			item.setData(COLLECTION_ONGOING);
			item.setText(Messages.getString("RacePanel.menu.lock_collection"));
			item.setImage(SWTResourceManager.getImage(RacePanel.class, "/com/alrilix/pigeon/icons/lock.png"));
		}

		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				
				if(COLLECTION_TERMINATED.equals(((ToolItem)event.getSource()).getData())){
					// The widget itself is handed to the action, and this listener never changes
					// the data. Text and icon switch only if, after perform, the widget's data
					// reads the opposite state, so an action that declines or fails leaves the
					// button as it was.
					IAction action = ActionFactory.getUnlockCollectionAction(race,getAssemblyPane(),event.widget);
					try {
						action.perform();
						if(COLLECTION_ONGOING.equals(event.widget.getData())){
							((ToolItem) event.widget).setText(Messages.getString("RacePanel.menu.lock_collection"));
							((ToolItem) event.widget).setImage(SWTResourceManager.getImage(RacePanel.class, "/com/alrilix/pigeon/icons/lock.png"));
						}
					} catch (ActionException e) {
						MessageBox m = new MessageBox(getShell(), SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR);
						m.setMessage(Messages.getString("error_message_failed_to_export"));
						m.open();
					}
					
				}else if(COLLECTION_ONGOING.equals(((ToolItem)event.getSource()).getData())){
					IAction action = ActionFactory.getLockCollectionAction(race,getAssemblyPane(),event.widget);
					try {
						action.perform();
						if(COLLECTION_TERMINATED.equals(event.widget.getData())){
							((ToolItem) event.widget).setText(Messages.getString("RacePanel.menu.unlock_collection"));
							((ToolItem) event.widget).setImage(SWTResourceManager.getImage(RacePanel.class, "/com/alrilix/pigeon/icons/unlock.png"));
						}
					} catch (ActionException e) {
						MessageBox m = new MessageBox(getShell(), SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR);
						m.setMessage(Messages.getString("error_message_failed_to_export"));
						m.open();
					}
				}

			}
		});

		item = new ToolItem(contextToolBar, SWT.PUSH);

		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				String exportFileName = race.getName();
				FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
				dialog.setText(Messages.getString("RacePanel.dial.title.export_excel"));
				dialog.setFileName(exportFileName);
				dialog.setFilterExtensions(new String[] { "*.xls" });
				String fileName = dialog.open();
				if (fileName != null && !"".equals(fileName)) {
					// The xls export here uses the same collection-list action as the live and
					// finished phases, with the race name as the default file name.
					IAction action = ActionFactory.getPrintAssemblyListAction(race, fileName);
					try {
						action.perform();
					} catch (ActionException e) {
						MessageBox m = new MessageBox(getShell(), SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR);
						m.setMessage(Messages.getString("error_message_failed_to_export")); //$NON-NLS-1$
						m.open();
					}
				}
			}
		});

		item.setText(Messages.getString("RacePanel.menu.export_excel"));
		item.setImage(SWTResourceManager.getImage(RacePanel.class, "/com/alrilix/pigeon/icons/excel.png"));

		item = new ToolItem(contextToolBar, SWT.PUSH);
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				IAction action = ActionFactory.getChangeRaceTimeAction(race);
				try {
					action.perform();
				} catch (ActionException e) {
					MessageBox m = new MessageBox(getShell(), SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR);
					m.setMessage(Messages.getString("error_message_failed_to_save_object"));
					m.open();
				}
			}
		});

		item.setText(Messages.getString("RacePanel.menu.change_live_race"));
		item.setImage(SWTResourceManager.getImage(RacePanel.class, "/com/alrilix/pigeon/icons/reschedual.png"));

		// Without an owned workspace, the method returns before the start-race item is added.
		if (!Context.isOwnedWorkspace()) {
			return;
		}

		item = new ToolItem(contextToolBar, SWT.PUSH);
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				IAction action = ActionFactory.getStartRaceAction(race);

				try {
					action.perform();
				} catch (ActionException e) {
					MessageBox m = new MessageBox(getShell(), SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR);
					m.setMessage(Messages.getString("error_message_failed_to_save_object"));
					m.open();
				}
			}
		});

		item.setText(Messages.getString("RacePanel.menu.race_start"));
		item.setImage(SWTResourceManager.getImage(RacePanel.class, "/com/alrilix/pigeon/icons/clock.png"));
	}

	/**
	 * A planning race gets delete and start collection. Unlike the finished phase, delete here is
	 * not limited by role.
	 */
	private void createPlanPhaseToolBar(ToolBar contextToolBar2) {

		ToolItem item = new ToolItem(contextToolBar, SWT.NONE);
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				IAction action = ActionFactory.getDeleteRaceAction(race);
				try {
					action.perform();
				} catch (ActionException e) {
					if (e instanceof DeleteLiveRaceException) {
						MessageBox mbox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
						mbox.setMessage(String.format(Messages.getString("NavigatorController.msg.cannot_delete_race"), race.getName()));
						mbox.open();
					} else {
						MessageBox m = new MessageBox(getShell(), SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR);
						m.setMessage(Messages.getString("error_message_failed_to_save_object"));
						m.open();
					}
				}
			}
		});

		item.setText(Messages.getString("RacePanel.menu.delete_race"));
		item.setImage(SWTResourceManager.getImage(NavigatorController.class, "/com/alrilix/pigeon/icons/full_trash.png"));

		item = new ToolItem(contextToolBar, SWT.NONE);
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				IAction action = ActionFactory.getStartAssemblyAction(race);
				try {
					action.perform();
				} catch (ActionException e) {
					MessageBox m = new MessageBox(getShell(), SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR);
					m.setMessage(Messages.getString("error_message_failed_to_save_object"));
					m.open();
				}
			}
		});

		item.setText(Messages.getString("RacePanel.menu.start_collection"));
		item.setImage(SWTResourceManager.getImage(RacePanel.class, "/com/alrilix/pigeon/icons/collecting.png"));
	}

	/**
	 * Orders items ascending by sequence using comparisons rather than subtraction. For example,
	 * sequences 3, 1, 2 become 1, 2, 3. Collections.sort is stable, so items with equal sequence
	 * keep their fetched order.
	 */
	class RaceItemComparator implements Comparator<RaceItem> {
		@Override
		public int compare(RaceItem o1, RaceItem o2) {
			if (o1.getSequence() > o2.getSequence()) {
				return 1;
			} else if (o1.getSequence() < o2.getSequence()) {
				return -1;
			}
			return 0;
		}
	}

	/**
	 * Only a left-button double-click on a row acts. getItem returns null for empty table space,
	 * and inactive items are ignored. The dialog edits the RaceItem in place. On OK, the item is
	 * saved, the whole panel is refreshed, and the live pane updates that item's tab label. A
	 * cancelled dialog saves nothing.
	 */
	class RaceItemClickListener implements Listener {
		public void handleEvent(Event event) {

			if (event.button != 1) {
				return;
			}

			Point point = new Point(event.x, event.y);
			TableItem item = raceItemsTable.getItem(point);
			if (item != null) {
				RaceItem raceItem = (RaceItem) item.getData();
				if (!raceItem.getActive()) {
					return;
				}
				RaceItemDialog dial = new RaceItemDialog(getShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
				dial.setRaceItem(raceItem);
				if (SWT.OK == dial.open()) {
					try {
						ServiceFactory.getService().saveRaceItem(raceItem);
						setValue(race);

						if (liveRacePane != null && !liveRacePane.isDisposed()) {
							liveRacePane.updateRaceItemTabLabel(raceItem);
						}

					} catch (DataAccessException e) {
						// A save failure shows an error box. The RaceItem object keeps the
						// dialog's edits in memory, and the labels are not refreshed.
						MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK | SWT.YES | SWT.IGNORE);
						messageBox.setMessage(Messages.getString("error_message_failed_to_save_object"));
						messageBox.open();
					}
				}
			}
		}

	}

	class RaceItemCheckListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent e) {
			// The detail value SWT.CHECK separates a checkbox click from a plain row selection,
			// which is ignored.
			if (e.detail == SWT.CHECK) {
				TableItem item = (TableItem) e.item;
				if (item != null) {
					final RaceItem raceItem = (RaceItem) item.getData();

					// The item with sequence 1 must stay active. Clicking its box sets the
					// checkbox back to checked and returns without saving anything.
					if (raceItem.getSequence() == 1) {
						item.setChecked(true);
						return;
					}

					// The active flag is flipped and mirrored in the live pane by removing or
					// inserting the item before the save. If the save throws, the exception is
					// only printed and the table is not rebuilt.
					boolean active = raceItem.getActive();
					if (active) {
						raceItem.setActive(false);
						if (liveRacePane != null && !liveRacePane.isDisposed()) {
							liveRacePane.removeRaceItem(raceItem);
						}
					} else {
						raceItem.setActive(true);
						if (liveRacePane != null && !liveRacePane.isDisposed()) {
							liveRacePane.insertToRaceItem(raceItem);
						}
					}

					try {
						ServiceFactory.getService().saveRaceItem(raceItem);
						// Rebuilding the table after the save updates the row colour and checkbox
						// from the saved flag.
						updateRaceItemTable();
					} catch (DataAccessException ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}

	public CTabFolder getTabFolder() {
		return tabFolder;
	}

	/**
	 * This returns null unless a live-phase toolbar was built for a client country other than
	 * "RO".
	 */
	public ToolItem getImportScoreToolItem() {
		return importScoreToolItem;
	}

	public void setImportScoreToolItem(ToolItem importScoreToolItem) {
		this.importScoreToolItem = importScoreToolItem;
	}

	/**
	 * The live race pane is only stored here. The listeners and toolbar handlers read it when they
	 * fire.
	 */
	public void setLiveRacePane(LiveRacePane liveRacePane) {
		this.liveRacePane = liveRacePane;

	}

	/**
	 * The homed pigeon and assembly tab items are never created by this class. They are only held
	 * for other code through these accessors.
	 */
	public CTabItem getHomedPigeonTabItem() {
		return homedPigeonTabItem;
	}

	public void setHomedPigeonTabItem(CTabItem homedPigeonTabItem) {
		this.homedPigeonTabItem = homedPigeonTabItem;
	}

	public CTabItem getAssemblyTabItem() {
		return assemblyTabItem;
	}

	public void setAssemblyTabItem(CTabItem assemblyTabItem) {
		this.assemblyTabItem = assemblyTabItem;
	}

	public void setAssemblyPane(CollectionPane assemblyPane) {
		this.assemblyPane = assemblyPane;
	}

	/**
	 * The certificate item is created only by the finished-phase toolbar builder. For every other
	 * phase, it stays null.
	 */
	private ToolItem printCertificateToolItem;

	public ToolItem getPrintCertificationToolItem() {
		return printCertificateToolItem;
	}

}
