/*
 * Builds the desktop screen for one pigeon clock device as an SWT composite: a status message bar
 * sits above a tab folder holding settings, registered pigeons, homing records per race and a
 * device log. A sixteen-sensor treadle tab with a matching column of pad-address fields is added
 * as well when reset reports that the device has treadles. Callers push data through setSettings,
 * setPigeons, setRaces and setLogs, and each one rebuilds its widgets from the value it is given.
 * The controller supplies lookups and listeners through setters, and setController must come
 * before reset builds the treadle tab, because each treadle viewer keeps the controller it was
 * created with. The sixteen address fields are static, and they share an address set with the
 * paste button and the drag handlers.
 */
package com.alrilix.pigeon.device.pigeonclock;

import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.TableSortUtil;
import com.alrilix.pigeon.control.TreadleViewer;
import com.alrilix.pigeon.device.antinapad.PadViewController;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Every child widget except the treadle tab's widgets is created in the constructor, so the other
 * widget fields are non-null once construction returns.
 */
public class PigeonClockView extends Composite {

	/*
	 * 日志
	 */
	Logger log = Logger.getLogger(PigeonClockView.class.getName());

	/**
	 * 未归巢标志
	 */
	private final String UNHOME_FLAG = "00000000";

	/**
	 * 踏板数量
	 */
	private static final int NUMBER_OF_SENSOR = 16;

	/**
	 * 日期时间格式
	 */
	private SimpleDateFormat tmf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * 设置
	 */
	private PigeonClockSetting settings = null;

	/**
	 * 鸽子信息
	 */
	private Collection<PigeonClockPigeon> pigeons = new HashSet<>();

	/**
	 * 比赛信息
	 */
	private List<PigeonClockRace> races = new ArrayList<>();

	/*
	 * 信息标签
	 */
	private CLabel lbDeviceClock;
	private CLabel lbLoftNumber;
	private CLabel lbLongitude;
	private CLabel lbLatitude;
	/**
	 * Unlike its neighbours this value is a read-only Text rather than a CLabel, so reset clears
	 * it to an empty string instead of "-".
	 */
	private Text lbMemberNo;
	private CLabel lb168Phone;
	private CLabel regPhone;

	/**
	 * 鸽信息
	 */
	private Table pigeonClockPigeonTable;

	/**
	 * 归巢记录
	 */
	private Table pigeonHomingRecordTable;

	/**
	 * 比赛信息
	 */
	private CLabel raceNameLabel;
	/**
	 * Each item is a race number cut to at most 8 characters, and the same string is the setData
	 * key for that item's PigeonClockRace. If two races share their first 8 characters, the later
	 * setData replaces the earlier one under the shared key.
	 */
	private Combo raceNoCombo;

	/**
	 * 钟信息
	 */
	private CLabel lbDeviceNo;
	private CLabel lbDeviceAddress;
	private CLabel lbMemberName;
	/**
	 * Holds the row count written by updatePigeonClockPigeonTable. It starts at "0" and reset sets
	 * it to "-".
	 */
	private CLabel totalPigeon;

	/**
	 * 比赛信息
	 */
	private CLabel totalRacingPigeon;
	/**
	 * Both time labels use tmf and show "-" when the race has no start or end time.
	 */
	private CLabel startTime;
	private CLabel endTime;

	/**
	 * These tab items are exposed through getters. treadleTabItem and pigeonClockTreadlePane stay
	 * null until createTreadleTab runs.
	 */
	private CTabItem tabSettings;
	private CTabItem tabPigeons;
	private CTabItem tabHomingItem;
	private CTabFolder pigeonClockTabFolder;
	private Composite pigeonClockRacePane;
	private Composite pigeonClockPigeonPane;
	private Composite pigeonSettingPane;
	private Composite pigeonClockTreadlePane;
	private CTabItem treadleTabItem;

	/**
	 * Copy-only text drag source on the pigeon table; setPigeonClockPigeonDragListener adds its
	 * listener.
	 */
	private DragSource pigeonDragSource;

	/**
	 * 状态消息条
	 */
	private PigeonClockMessageBar messageBar;

	/**
	 * Sixteen viewers where index i shows sequence i + 1. The copy, paste and bind code pair
	 * viewer i with clipboards[i]. The array is null until the treadle tab is first built.
	 */
	private TreadleViewer[] sensorViewers;

	private PigeonClockController controller;
	/**
	 * Copy-only text drop target on the pigeon table; setPigeonClockPigeonDropListenter adds its
	 * listener.
	 */
	private DropTarget pigeonClockPigeonDropTarge;
	private DragSource pigeonClockRacePigeonDragSource;
	/**
	 * The two listeners are only stored here. Each right-click menu attaches whichever listener is
	 * set at the moment the menu is built.
	 */
	private PigeonClockController.PigeonClockPigeonExportListerner pigeonClockPigeonExportListerner;
	private PigeonClockController.PigeonClockRaceScoreImportListener pigeonClockRaceScoreImportListener;
	private Button btnCopy;
	private Button btnPast;

	/**
	 * 剪贴板内容
	 */
	private static Text[] clipboards = new Text[16];

	/**
	 * 剪贴板内容校验
	 */
	private ClipboardVerifier clipboardItemverfier = new ClipboardVerifier();

	/**
	 * 天线池
	 */
	private TreeSet<String> antinaPadCache;

	/**
	 * 天线池行拖动监听器
	 */
	private ClipboardDragListener clipboardItemDragListener = new ClipboardDragListener();

	private CTabItem tabLogItem;

	private Text textLog;

	/**
	 * Create the composite.
	 * 
	 * @param parent
	 * @param style
	 */
	public PigeonClockView(Composite parent, int style) {
		// The layout has one column with zero margins, so the message bar and the tab folder stack
		// edge to edge.
		super(parent, style);
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		this.setLayout(gridLayout);

		// The bar is held at a 30 pixel height hint and fills horizontally; the tab folder below
		// takes the remaining space.
		messageBar = new PigeonClockMessageBar(this, SWT.NULL);
		messageBar.setLayout(new GridLayout(1, false));

		GridData gd_progress = new GridData(GridData.FILL, GridData.CENTER,
				true, false, 1, 1);
		gd_progress.heightHint = 30;
		messageBar.setLayoutData(gd_progress);

		this.pigeonClockTabFolder = new CTabFolder(this, SWT.BORDER);
		pigeonClockTabFolder.setLayoutData(new GridData(GridData.FILL,
				GridData.FILL, true, true, 1, 1));

		// Creation order fixes the tab indices: settings is 0, which selectSettingTab relies on,
		// then pigeons, homing records and log. A treadle tab created later is appended after
		// these.
		createSettingTab();
		createPigeonTab();
		createRaceTab();
		createLogTab();

		// setFont must run after the tab methods because it walks the race, pigeon and setting
		// panes. The treadle pane is still null at this point, so setFont skips it.
		setFont();
	}

	/**
	 * 信鸽钟Tab切换监听
	 * @param pigeonClockViewTabSelectionListener
	 */
	public void setPigeonClockViewTabSelectionListener(
			PigeonClockController.PigeonClockViewTabSelectionListener pigeonClockViewTabSelectionListener) {
		// addSelectionListener adds another listener on each call; a repeated call does not
		// replace the earlier one.
		pigeonClockTabFolder.addSelectionListener(pigeonClockViewTabSelectionListener);
	}
	
	private void createLogTab() {
		// The log is a read-only wrapping text with a white background; setLogs replaces its whole
		// content.
		tabLogItem = new CTabItem(pigeonClockTabFolder, SWT.NULL);
		tabLogItem.setText(Messages.getString("pigeon_clock_device_log"));
		textLog = new Text(pigeonClockTabFolder, SWT.V_SCROLL | SWT.WRAP
				| SWT.READ_ONLY | SWT.BORDER);
		textLog.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		tabLogItem.setControl(textLog);
	}

	public void setController(PigeonClockController controller) {
		// Besides the treadle viewers, the race combo handler, updatePigeonClockRacePigeons and
		// updateSettings call into this controller when they run.
		this.controller = controller;
	}

	public void setSettings(PigeonClockSetting settings) {
		// A null argument is ignored, so the earlier settings and their labels stay on screen.
		if (settings != null) {
			this.settings = settings;
			updateSettings();
		}
	}

	public void setPigeons(Collection<PigeonClockPigeon> pigeons) {
		// The collection is kept by reference, and the table is then rebuilt from it from scratch.
		if (pigeons != null) {
			this.pigeons = pigeons;
			updatePigeonClockPigeonTable();
		}
	}

	public void setRaces(List<PigeonClockRace> races) {
		// The race list is kept by reference, and the combo and homing table are then rebuilt from
		// it.
		if (races != null) {
			this.races = races;
			updatePigeonClockRacePigeons();
		}
	}

	public void setLogs(String[] logs) {
		if (logs != null) {
			// Each entry is followed by a newline, so {"a", "b"} becomes "a\nb\n". A null entry is
			// appended as the text "null". The result replaces any earlier log text.
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < logs.length; i++) {
				sb.append(logs[i]).append("\n");
			}
			textLog.setText(sb.toString());
		}
	}

	/**
	 * 设置字体
	 */
	private void setFont() {
		// Only direct children of each pane get the 10 pt font. Controls nested one level deeper,
		// such as the labels inside the race header composite, are not reached.
		for (Control control : this.pigeonClockTabFolder.getChildren()) {
			control.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		}

		for (Control control : this.pigeonClockRacePane.getChildren()) {
			control.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		}

		for (Control control : this.pigeonClockPigeonPane.getChildren()) {
			control.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		}
		for (Control control : this.pigeonSettingPane.getChildren()) {
			control.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		}
		
		// The treadle pane exists only after createTreadleTab, which the constructor does not
		// call.
		if(pigeonClockTreadlePane != null){
			for(Control control:pigeonClockTreadlePane.getChildren()){
				control.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
			}
		}
	}

	/**
	 * 销毁踏板TAB
	 */
	public void DisposeTreadeTab(){
		// Needs treadleTabItem from an earlier createTreadleTab; the field is null before that.
		// Relaying out the folder lets the remaining tabs fill the space.
		treadleTabItem.dispose();
		this.pigeonClockTabFolder.layout();
	}
	
	/**
	 * 创建踏板Tab
	 */
	public void createTreadleTab() {
		// The pane uses three columns: the sixteen treadle viewers on the left, the copy and paste
		// buttons in the middle, and the sixteen address fields plus a clear button on the right.
		// Each call builds a new tab and reassigns the static clipboards entries.
		treadleTabItem = new CTabItem(pigeonClockTabFolder, SWT.NULL);
		treadleTabItem.setText(Messages.getString("pigeon_clock_sensors"));

		this.pigeonClockTreadlePane = new Composite(pigeonClockTabFolder,
				SWT.NULL);
		treadleTabItem.setControl(this.pigeonClockTreadlePane);
		pigeonClockTreadlePane.setLayout(new GridLayout(3, false));

		Composite left = new Composite(pigeonClockTreadlePane, SWT.NULL);
		GridLayout gl_left = new GridLayout(1, false);
		gl_left.verticalSpacing = 0;
		gl_left.horizontalSpacing = 0;
		gl_left.marginHeight = 0;
		gl_left.marginWidth = 0;
		left.setLayout(gl_left);
		left.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		Composite center = new Composite(pigeonClockTreadlePane, SWT.NULL);
		GridLayout gl_center = new GridLayout(1, false);
		gl_center.verticalSpacing = 0;
		gl_center.horizontalSpacing = 0;
		gl_center.marginHeight = 0;
		gl_center.marginWidth = 0;
		center.setLayout(gl_center);
		center.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1,
				1));

		// spacer0 and spacer2 both grab extra vertical space, which centres the two buttons
		// vertically. spacer1 keeps them 30 pixels apart.
		Label spacer0 = new Label(center, SWT.NULL);
		spacer0.setLayoutData(new GridData(SWT.LEFT,
				GridData.CENTER, false, true, 1, 1));

		btnCopy = new Button(center, SWT.NULL);
		btnCopy.setText(">");

		Label spacer1 = new Label(center, SWT.NULL);
		GridData gd = new GridData(SWT.LEFT, GridData.CENTER,
				false, false, 1, 1);
		gd.heightHint = 30;
		spacer1.setLayoutData(gd);

		btnPast = new Button(center, SWT.NULL);
		btnPast.setText("<");

		Label spacer2 = new Label(center, SWT.NULL);
		spacer2.setLayoutData(new GridData(SWT.LEFT,
				GridData.CENTER, false, true, 1, 1));

		Composite right = new Composite(pigeonClockTreadlePane, SWT.NULL);
		GridLayout gl_right = new GridLayout(1, false);
		gl_right.verticalSpacing = 0;
		gl_right.horizontalSpacing = 0;
		gl_right.marginHeight = 0;
		gl_right.marginWidth = 0;
		right.setLayout(gl_right);
		right.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		sensorViewers = new TreadleViewer[16];
		for (int i = 0; i < 16; i++) {
			TreadleViewer viewer = new TreadleViewer(left, SWT.NULL);
			viewer.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true,
					false, 1, 1));
			// Sequence numbers are 1-based, so viewer index 0 shows 1 and index 15 shows 16.
			viewer.setSequence(i + 1);
			// The viewer keeps the controller set at this moment, so setController has to be
			// called before this tab is built.
			viewer.setController(controller);
			sensorViewers[i] = viewer;
		}

		// Each address field can be dragged as plain text, either copied or moved.
		// ClipboardDragListener refuses the drag when the field is empty and clears the field
		// after a move.
		Transfer[] types = new Transfer[] { TextTransfer.getInstance() };
		int operations = DND.DROP_MOVE | DND.DROP_COPY;
		for (int i = 0; i < NUMBER_OF_SENSOR; i++) {
			Text item = new Text(right, SWT.BORDER);
			item.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true,
					false, 1, 1));
			// clipboards is static, so building this tab in a second view instance overwrites the
			// fields the first instance uses.
			clipboards[i] = item;
			item.addVerifyListener(clipboardItemverfier);
			DragSource source = new DragSource(item, operations);
			source.setTransfer(types);
			source.addDragListener(clipboardItemDragListener);
		}
		Button clearBtn = new Button(right, SWT.NULL);
		clearBtn.setText(Messages.getString("PigeonClockView.button_clear_clipboard"));
		GridData gdata = new GridData(GridData.CENTER, GridData.CENTER, true,
				false, 1, 1);
		gdata.widthHint = 100;
		clearBtn.setLayoutData(gdata);
		clearBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Each field's text is removed from PadViewController's address set before the
				// field is cleared. The verifier is detached while setText runs, because setText
				// also raises verify events.
				for (int i = 0; i < PigeonClockView.NUMBER_OF_SENSOR; i++) {
					String address = PigeonClockView.clipboards[i].getText();
					// 从天线池中删除
					PadViewController.getAntinaPadCache().remove(address);
					PigeonClockView.clipboards[i]
							.removeVerifyListener(clipboardItemverfier);
					PigeonClockView.clipboards[i].setText("");
					PigeonClockView.clipboards[i]
							.addVerifyListener(clipboardItemverfier);
				}
			}
		});

		btnCopy.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only viewers that report a non-empty address are copied. The field at the same
				// index is overwritten, and fields for unbound viewers keep their text.
				String address = null;
				for (int i = 0; i < sensorViewers.length; i++) {
					address = sensorViewers[i].getSensorAddress();
					if (address != null && !"".equals(address)) {
						// Detaching the verifier lets the whole address be set even when it is not
						// one character followed by digits, which typing alone would reject.
						clipboards[i]
								.removeVerifyListener(clipboardItemverfier);
						clipboards[i].setText(address);
						// 添加到天线池
						PadViewController.getAntinaPadCache().add(address);
						clipboards[i]
								.addVerifyListener(clipboardItemverfier);
					}
				}
			}
		});

		btnPast.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Every non-empty field is offered to the viewer at the same index. A field is
				// cleared only when bind returns true, so addresses that fail to bind stay in
				// their field.
				for (int i = 0; i < clipboards.length; i++) {
					String item = clipboards[i].getText();
					if (item != null && !"".equals(item)) {
						if (sensorViewers[i].bind(item)) {
							// This setText keeps the verifier attached, which is fine because the
							// verifier always accepts empty text.
							clipboards[i].setText("");
						}
					}
				}
				// 清空内存缓存
				antinaPadCache.clear();
			}
		});

		// The only direct children of the pane are the left, centre and right composites.
		Control[] children = pigeonClockTreadlePane.getChildren();
		for (int i = 0; i < children.length; i++) {
			children[i].setFont(SWTResourceManager.getFont("微软雅黑", 10,
					SWT.NORMAL));
		}
	}

	/**
	 * 创建归巢记录
	 */
	private void createRaceTab() {
		tabHomingItem = new CTabItem(pigeonClockTabFolder, SWT.NULL);
		tabHomingItem.setText(Messages.getString("pigeon_clock_home_record"));

		pigeonClockRacePane = new Composite(pigeonClockTabFolder, SWT.NULL);
		tabHomingItem.setControl(pigeonClockRacePane);
		// The pane has five columns. The header composite below spans all five, and its rows fill
		// exactly five cells: the race number label, the combo, the count label and the count
		// spanning two cells, then one label and a four-cell value in each later row.
		GridLayout gl_composite_3 = new GridLayout(5, false);
		gl_composite_3.marginWidth = 0;
		gl_composite_3.marginHeight = 0;
		pigeonClockRacePane.setLayout(gl_composite_3);

		Composite composite_2 = new Composite(pigeonClockRacePane, SWT.NONE);
		GridLayout gl_composite_2 = new GridLayout(5, false);
		gl_composite_2.marginWidth = 0;
		composite_2.setLayout(gl_composite_2);
		composite_2.setLayoutData(new GridData(GridData.FILL, GridData.CENTER,
				true, false, 5, 1));

		CLabel label_5 = new CLabel(composite_2, SWT.NONE);
		label_5.setText(Messages.getString("PigeonClockView.label.race_no"));

		// A read-only combo, so its text is always one of the race numbers added by
		// updatePigeonClockRacePigeons.
		raceNoCombo = new Combo(composite_2, SWT.NONE | SWT.READ_ONLY);
		raceNoCombo.setLayoutData(new GridData(GridData.FILL, GridData.CENTER,
				true, false, 1, 1));
		raceNoCombo.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// The selected text is also the setData key under which
				// updatePigeonClockRacePigeons stored the PigeonClockRace.
				String raceNumber = raceNoCombo.getText();
				PigeonClockRace pcRace = (PigeonClockRace) raceNoCombo
						.getData(raceNumber);
				// The first 8 characters of the race number are used as the lookup key. A shorter
				// race number is used whole. The combo entries were stored under the same key.
				String pcRaceNo = pcRace.getRaceNo();
				Race race = controller.getRaceByRaceNumber(pcRaceNo.length() >= 8 ? pcRaceNo
						.substring(0, 8) : pcRaceNo);
				// When no local Race matches, the name, start and end labels keep their previous
				// values, while the homing table below is still refilled for the chosen race.
				if (race != null) {
					raceNameLabel.setText(race.getName());
					startTime
							.setText(pcRace.getStart() == null ? "-" : tmf
									.format(pcRace.getStart().getTime()));
					endTime.setText(pcRace.getEnd() == null ? "-" : tmf
							.format(pcRace.getEnd().getTime()));
				}
				updatePigeonClockRacingPigeonTable(pcRace);
			}
		});

		CLabel label_12 = new CLabel(composite_2, SWT.NONE);
		label_12.setText(Messages
				.getString("PigeonClockView.label.num_of_racing_pigeon"));

		this.totalRacingPigeon = new CLabel(composite_2, SWT.NONE);
		GridData gd_totalRacingPigeon = new GridData(SWT.LEFT,
				GridData.CENTER, false, false, 2, 1);
		gd_totalRacingPigeon.widthHint = 83;
		totalRacingPigeon.setLayoutData(gd_totalRacingPigeon);
		totalRacingPigeon.setText("0");
		totalRacingPigeon.setSize(30, -1);

		CLabel label_9 = new CLabel(composite_2, SWT.NONE);
		label_9.setText(Messages.getString("PigeonClockView.label.race_name"));

		raceNameLabel = new CLabel(composite_2, SWT.NONE);
		raceNameLabel.setLayoutData(new GridData(GridData.FILL, GridData.CENTER,
				true, false, 4, 1));
		raceNameLabel
				.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		raceNameLabel.setText("-");

		CLabel label_3 = new CLabel(composite_2, SWT.NONE);
		label_3.setText(Messages.getString("PigeonClockView.label.collect_tm"));

		this.startTime = new CLabel(composite_2, SWT.NONE);
		startTime.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		startTime.setLayoutData(new GridData(GridData.FILL, GridData.CENTER,
				true, false, 4, 1));
		startTime.setText("-");

		CLabel label_10 = new CLabel(composite_2, SWT.NONE);
		label_10.setText(Messages.getString("PigeonClockView.label.end_tm"));

		this.endTime = new CLabel(composite_2, SWT.NONE);
		endTime.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		endTime.setLayoutData(new GridData(GridData.FILL, GridData.CENTER,
				true, false, 4, 1));
		endTime.setText("-");

		// The check style lets the select-all and deselect-all menu items tick rows.
		pigeonHomingRecordTable = new Table(pigeonClockRacePane, SWT.CHECK
				| SWT.BORDER | SWT.FULL_SELECTION);
		pigeonHomingRecordTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
				true, true, 5, 1));
		pigeonHomingRecordTable.setHeaderVisible(true);
		pigeonHomingRecordTable.setLinesVisible(true);

		// The three columns are ring number, home time and channel, in the order of the string
		// arrays written by updatePigeonClockRacingPigeonTable.
		TableColumn tableColumn_9 = new TableColumn(pigeonHomingRecordTable,
				SWT.NONE);
		tableColumn_9.setWidth(160);
		tableColumn_9
				.setText(Messages.getString("PigeonClockView.col.ring_no"));

		TableColumn tableColumn_10 = new TableColumn(pigeonHomingRecordTable,
				SWT.NONE);
		tableColumn_10.setWidth(100);
		tableColumn_10.setText(Messages
				.getString("PigeonClockView.col.home_tm"));

		TableColumn tableColumn_11 = new TableColumn(pigeonHomingRecordTable,
				SWT.NONE);
		tableColumn_11.setWidth(100);
		tableColumn_11.setText(Messages
				.getString("PigeonClockView.col.channel_no"));

		// Copy-only text drag source; addPigeonClockRacePigeonDragListener adds its listeners.
		this.pigeonClockRacePigeonDragSource = new DragSource(
				pigeonHomingRecordTable, DND.DROP_COPY);
		this.pigeonClockRacePigeonDragSource.setTransfer(new Transfer[] { TextTransfer
				.getInstance() });

		// The context menu is rebuilt on every mouse press over a row, and the previous menu is
		// disposed first. A right press (button 3) installs the full menu, and any other button
		// installs an empty one. A press over empty space leaves the current menu untouched.
		pigeonHomingRecordTable.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				Point point = new Point(event.x, event.y);
				TableItem item = pigeonHomingRecordTable.getItem(point);
				if (item != null) {
					Menu oldMenu = pigeonHomingRecordTable.getMenu();
					pigeonHomingRecordTable.setMenu(null);
					if (oldMenu != null && !oldMenu.isDisposed()) {
						oldMenu.dispose();
					}
					if (event.button == 3) { // 右键
						Menu menu = new Menu(pigeonHomingRecordTable);

						MenuItem menuItem0 = new MenuItem(menu, SWT.NONE);
						menuItem0.setText(Messages
								.getString("PigeonClockView.menu.select_all"));
						menuItem0.addListener(SWT.Selection, new Listener() {
							@Override
							public void handleEvent(Event e) {
								for (TableItem itm : pigeonHomingRecordTable
										.getItems()) {
									// Only unchecked rows are changed; the deselect handler
									// likewise changes only checked rows.
									if (!itm.getChecked()) {
										itm.setChecked(true);
									}
								}
							}
						});

						MenuItem menuItem1 = new MenuItem(menu, SWT.NONE);
						menuItem1.setText(Messages
								.getString("PigeonClockView.menu.deselect_all"));
						menuItem1.addListener(SWT.Selection, new Listener() {
							@Override
							public void handleEvent(Event e) {
								for (TableItem itm : pigeonHomingRecordTable
										.getItems()) {
									if (itm.getChecked()) {
										itm.setChecked(false);
									}
								}
							}
						});

						new MenuItem(menu, SWT.SEPARATOR);

						MenuItem menuItem2 = new MenuItem(menu, SWT.NONE);
						menuItem2
								.setText(Messages
										.getString("PigeonClockView.menu.import_home_record"));
						// The table is attached as the menu item's data, so the import listener
						// can reach it through the item it was invoked from.
						menuItem2.setData(pigeonHomingRecordTable);
						// The listener used is the one set by
						// setPigeonClockRaceScoreImportListener before this right-click.
						menuItem2
								.addListener(SWT.Selection,
										pigeonClockRaceScoreImportListener);
						pigeonHomingRecordTable.setMenu(menu);
					} else {
						pigeonHomingRecordTable.setMenu(new Menu(
								pigeonHomingRecordTable));
					}
				}
			}
		});
	}

	public void addPigeonClockRacePigeonDragListener(
			PigeonClockController.PigeonClockRacingPigeonTableDragSourceListener racePigeonDragsourceListener) {
		// Each call adds another listener; existing ones stay registered.
		this.pigeonClockRacePigeonDragSource
				.addDragListener(racePigeonDragsourceListener);
	}

	/**
	 * 创建鸽子标签页
	 * 
	 */
	private void createPigeonTab() {
		tabPigeons = new CTabItem(pigeonClockTabFolder, SWT.NULL);
		tabPigeons.setText(Messages.getString("pigeon_clock_pigeons"));

		pigeonClockPigeonPane = new Composite(pigeonClockTabFolder, SWT.NULL);
		tabPigeons.setControl(pigeonClockPigeonPane);
		// Two columns: the total caption and its value, then the table spanning both columns.
		GridLayout gl_composite_1 = new GridLayout(2, false);
		gl_composite_1.marginWidth = 0;
		gl_composite_1.marginHeight = 0;
		pigeonClockPigeonPane.setLayout(gl_composite_1);

		CLabel lbTotal = new CLabel(pigeonClockPigeonPane, SWT.NULL);
		lbTotal.setText(Messages.getString("PigeonClockView.label.total"));

		totalPigeon = new CLabel(pigeonClockPigeonPane, SWT.NULL);
		totalPigeon.setLayoutData(new GridData(GridData.FILL, GridData.CENTER,
				true, false, 1, 1));
		totalPigeon.setText("0");

		pigeonClockPigeonTable = new Table(pigeonClockPigeonPane, SWT.FULL_SELECTION | SWT.CHECK);
		pigeonClockPigeonTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true, 2, 1));
		pigeonClockPigeonTable.setHeaderVisible(true);

		// The context menu logic is the same as the homing table's: it is rebuilt on each press
		// over a row, full on a right press and empty otherwise. The third item runs
		// pigeonClockPigeonExportListerner with this table as its data.
		pigeonClockPigeonTable.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				Point point = new Point(event.x, event.y);
				TableItem item = pigeonClockPigeonTable.getItem(point);
				if (item != null) {
					Menu oldMenu = pigeonClockPigeonTable.getMenu();
					pigeonClockPigeonTable.setMenu(null);
					if (oldMenu != null && !oldMenu.isDisposed()) {
						oldMenu.dispose();
					}
					if (event.button == 3) { // 右键

						Menu menu = new Menu(pigeonClockPigeonTable);

						MenuItem menuItem0 = new MenuItem(menu, SWT.NONE);
						menuItem0.setText(Messages
								.getString("PigeonClockView.menu.select_all"));
						menuItem0.addListener(SWT.Selection, new Listener() {
							@Override
							public void handleEvent(Event e) {
								for (TableItem itm : pigeonClockPigeonTable.getItems()) {
									if (!itm.getChecked()) {
										itm.setChecked(true);
									}
								}
							}
						});
						

						MenuItem menuItem1 = new MenuItem(menu, SWT.NONE);
						menuItem1.setText(Messages
								.getString("PigeonClockView.menu.deselect_all"));
						menuItem1.addListener(SWT.Selection, new Listener() {
							@Override
							public void handleEvent(Event e) {
								for (TableItem itm : pigeonClockPigeonTable.getItems()) {
									if (itm.getChecked()) {
										itm.setChecked(false);
									}
								}
							}
						});

						new MenuItem(menu, SWT.SEPARATOR);

						MenuItem menuItem2 = new MenuItem(menu, SWT.NONE);
						menuItem2
								.setText(Messages
										.getString("PigeonClockView.menu.import_all_pigeons"));
						menuItem2.setData(pigeonClockPigeonTable);
						menuItem2.addListener(SWT.Selection,
								pigeonClockPigeonExportListerner);
						pigeonClockPigeonTable.setMenu(menu);
					} else {
						pigeonClockPigeonTable.setMenu(new Menu(pigeonClockPigeonTable));
					}
				}
			}
		});

		// The columns are ring number, a 24 pixel unlabelled column that shows the bind icon, and
		// the gender/colour/iris feature text.
		TableColumn tableColumn = new TableColumn(pigeonClockPigeonTable, SWT.NONE);
		tableColumn.setWidth(160);
		tableColumn.setText(Messages.getString("PigeonClockView.col.ring_no"));

		TableColumn tableColumn_0 = new TableColumn(pigeonClockPigeonTable, SWT.NONE);
		tableColumn_0.setWidth(24);
		tableColumn_0.setText("");

		TableColumn tableColumn_1 = new TableColumn(pigeonClockPigeonTable, SWT.NONE);
		tableColumn_1.setWidth(120);
		tableColumn_1.setText(Messages.getString("PigeonClockView.col.feature"));

		// Each of the three columns gets a sorter from TableSortUtil.
		TableSortUtil.addSorter(pigeonClockPigeonTable, tableColumn);
		TableSortUtil.addSorter(pigeonClockPigeonTable, tableColumn_0);
		TableSortUtil.addSorter(pigeonClockPigeonTable, tableColumn_1);

		// The table is both a copy-only text drop target and a copy-only text drag source; the
		// controller listeners are added through the two setters below.
		pigeonClockPigeonDropTarge = new DropTarget(pigeonClockPigeonTable, DND.DROP_COPY);
		pigeonClockPigeonDropTarge.setTransfer(new Transfer[] { TextTransfer
				.getInstance() });
		pigeonDragSource = new DragSource(pigeonClockPigeonTable, DND.DROP_COPY);
		pigeonDragSource.setTransfer(new Transfer[] { TextTransfer
				.getInstance() });
	}

	public void setPigeonClockPigeonDragListener(
			PigeonClockController.PigeonClockPigeonTableDragSourceListener pigeonDragSourceListener) {
		// addDragListener adds another listener on each call, so repeated calls stack listeners.
		this.pigeonDragSource.addDragListener(pigeonDragSourceListener);
	}

	public void setPigeonClockPigeonDropListenter(
			PigeonClockController.PigeonClockPigeonTableDropTargetListener pigeonDropTargetListener) {
		// Each call registers one more drop listener on the same target.
		this.pigeonClockPigeonDropTarge.addDropListener(pigeonDropTargetListener);
	}

	/**
	 * 创建钟设置
	 * 
	 */
	private void createSettingTab() {
		tabSettings = new CTabItem(pigeonClockTabFolder, SWT.NULL);
		tabSettings.setText(Messages.getString("pigeon_clock_home_setting"));

		pigeonSettingPane = new Composite(pigeonClockTabFolder, SWT.NULL);
		tabSettings.setControl(pigeonSettingPane);
		// Each row is a caption in the left column and a value in the right one.
		pigeonSettingPane.setLayout(new GridLayout(2, false));

		CLabel label = new CLabel(pigeonSettingPane, SWT.NULL);
		label.setText(Messages.getString("PigeonClockView.label.dev_clock"));

		lbDeviceClock = new CLabel(pigeonSettingPane, SWT.NULL);
		lbDeviceClock.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		lbDeviceClock.setLayoutData(new GridData(GridData.FILL,
				SWT.BOTTOM, true, false, 1, 1));
		// "--:--:--" is the same placeholder reset restores.
		lbDeviceClock.setText("--:--:--");

		CLabel lblNewLabel = new CLabel(pigeonSettingPane, SWT.NULL);
		lblNewLabel.setText(Messages.getString("PigeonClockView.label.member_no"));

		lbMemberNo = new Text(pigeonSettingPane, SWT.BORDER | SWT.READ_ONLY);
		lbMemberNo.setLayoutData(new GridData(GridData.FILL, GridData.CENTER,
				true, false, 1, 1));
		lbMemberNo.setText("");

		CLabel label_8 = new CLabel(pigeonSettingPane, SWT.NULL);
		label_8.setText(Messages.getString("PigeonClockView.label.member_name"));

		lbMemberName = new CLabel(pigeonSettingPane, SWT.NULL);
		lbMemberName.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		lbMemberName.setLayoutData(new GridData(GridData.FILL,
				GridData.CENTER, false, false, 1, 1));
		lbMemberName.setText("-");

		CLabel label_1 = new CLabel(pigeonSettingPane, SWT.NULL);
		label_1.setText(Messages
				.getString("PigeonClockView.label.register_phone"));

		this.regPhone = new CLabel(pigeonSettingPane, SWT.NULL);
		regPhone.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		regPhone.setLayoutData(new GridData(GridData.FILL, GridData.CENTER,
				true, false, 1, 1));
		regPhone.setText("-");

		CLabel label_2 = new CLabel(pigeonSettingPane, SWT.NULL);
		label_2.setText(Messages
				.getString("PigeonClockView.label.callcenter_phone"));

		lb168Phone = new CLabel(pigeonSettingPane, SWT.NULL);
		lb168Phone.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		lb168Phone.setLayoutData(new GridData(GridData.FILL,
				GridData.CENTER, true, false, 1, 1));
		lb168Phone.setText("-");

		CLabel label_6 = new CLabel(pigeonSettingPane, SWT.NULL);
		label_6.setText(Messages.getString("PigeonClockView.labe.dev_no"));

		lbDeviceNo = new CLabel(pigeonSettingPane, SWT.NULL);
		lbDeviceNo.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		lbDeviceNo.setLayoutData(new GridData(GridData.FILL, GridData.CENTER,
				false, false, 1, 1));
		lbDeviceNo.setText("-");

		CLabel label_7 = new CLabel(pigeonSettingPane, SWT.NULL);
		label_7.setText(Messages.getString("PigeonClockView.labe.dev_address"));

		lbDeviceAddress = new CLabel(pigeonSettingPane, SWT.NULL);
		lbDeviceAddress.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		lbDeviceAddress.setLayoutData(new GridData(GridData.FILL,
				GridData.CENTER, false, false, 1, 1));
		lbDeviceAddress.setText("-");

		CLabel label_9 = new CLabel(pigeonSettingPane, SWT.NULL);
		label_9.setText(Messages.getString("PigeonClockView.label.loft_no"));

		lbLoftNumber = new CLabel(pigeonSettingPane, SWT.NULL);
		lbLoftNumber.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		lbLoftNumber.setLayoutData(new GridData(GridData.FILL,
				GridData.CENTER, true, false, 1, 1));
		lbLoftNumber.setText("-");
		
		CLabel label_4 = new CLabel(pigeonSettingPane, SWT.NULL);
		label_4.setText(Messages.getString("PigeonClockView.label.coordinate"));

		lbLongitude = new CLabel(pigeonSettingPane, SWT.NULL);
		lbLongitude.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		lbLongitude.setLayoutData(new GridData(GridData.FILL,
				GridData.CENTER, true, false, 1, 1));
		lbLongitude.setText("-");

		// An empty label fills the caption cell, so the latitude value sits under the longitude
		// value and shares the coordinate caption.
		new Label(pigeonSettingPane, SWT.NULL);

		lbLatitude = new CLabel(pigeonSettingPane, SWT.NULL);
		lbLatitude.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		lbLatitude.setLayoutData(new GridData(GridData.FILL, GridData.CENTER,
				true, false, 1, 1));
		lbLatitude.setText("-");
	}

	private void updatePigeonClockRacePigeons() {
		// Everything is cleared first, so a list with no matching race leaves an empty combo, an
		// empty table and "-" in all labels.
		raceNoCombo.removeAll();
		pigeonHomingRecordTable.removeAll();
		startTime.setText("-");
		endTime.setText("-");
		raceNameLabel.setText("-");
		totalRacingPigeon.setText("-");

		log.info(String.format("填充比赛下拉列表：比赛数： %s", races.size()));
		for (PigeonClockRace race : races) {
			String raceNumber = race.getRaceNo();
			String clubNumber = race.getOrgId();
			log.info("比赛编号：" + raceNumber + "\t协会编号： " + clubNumber);
			// Only races whose organisation id equals the workspace club number become combo
			// entries; the others are just logged.
			if (clubNumber.equals(Context.getWorkspaceClubNumber())) {
				log.info("协会编号与本机相符：鸽钟：" + clubNumber + "\t本机："
						+ Context.getWorkspaceClubNumber());
				// For example, a race number "AB12345678" gets the key "AB123456", while "R1"
				// stays "R1".
				String raceNo = (raceNumber != null && raceNumber.length() >= 8) ? raceNumber
						.substring(0, 8) : raceNumber;
				raceNoCombo.add(raceNo);
				raceNoCombo.setData(raceNo, race);
			}else{
				log.info("协会编号与本机不符：鸽钟：" + clubNumber + "\t本机："
						+ Context.getWorkspaceClubNumber());
			}
		}
		// The first entry is selected and shown just as a combo selection would show it. One
		// difference: the start and end times are set here before the Race lookup, so they appear
		// even when no local Race matches.
		if (raceNoCombo.getItemCount() > 0) {
			raceNoCombo.select(0);
			String raceNumber = raceNoCombo.getText();
			PigeonClockRace pcRace = (PigeonClockRace) raceNoCombo
					.getData(raceNumber);
			startTime.setText(pcRace.getStart() == null ? "-" : tmf
					.format(pcRace.getStart().getTime()));
			endTime.setText(pcRace.getEnd() == null ? "-" : tmf.format(pcRace
					.getEnd().getTime()));
			updatePigeonClockRacingPigeonTable(pcRace);
			Race race = null;
			if (pcRace != null) {
				// Like the combo key above, a race number shorter than 8 characters is used
				// whole.
				String pcRaceNo = pcRace.getRaceNo();
				race = controller.getRaceByRaceNumber(pcRaceNo.length() >= 8 ? pcRaceNo
						.substring(0, 8) : pcRaceNo);
			}
			// The race name label stays "-" when the controller finds no Race for the key.
			if (race != null) {
				raceNameLabel.setText(race.getName());
			}
		}
	}

	/**
	 * 填充比赛鸽子数据
	 * 
	 * @param pigeonClockRace
	 */
	private void updatePigeonClockRacingPigeonTable(
			PigeonClockRace pigeonClockRace) {
		// The home time is shown as month-day and time without a year. The formatter is created on
		// each call.
		SimpleDateFormat homeTimeFormat = new SimpleDateFormat("MM-dd HH:mm:ss");
		pigeonHomingRecordTable.removeAll();
		int count = 0;
		// Every list element gets a row, including null ones, which get no text. count therefore
		// equals the list size.
		for (PigeonClockRacingPigeon racingPigeon : pigeonClockRace
				.getPigeonClockRacingPigeons()) {
			TableItem item = new TableItem(pigeonHomingRecordTable, SWT.RIGHT);
			if (racingPigeon != null) {
				String ringNo = "";
				// The ring number comes from the linked pigeon when there is one, and otherwise
				// from the racing record's own ring number.
				if (racingPigeon.getPigeon() == null) {
					ringNo = racingPigeon.getRaceRingNumber();
				} else {
					ringNo = racingPigeon.getPigeon().getRingNo();
				}
				// A sensor number that is null, empty or equal to UNHOME_FLAG (ignoring case)
				// marks the pigeon as not home. Such a row shows "-" as the time and the localized
				// unhomed text in the channel column.
				if (racingPigeon.getSensorNo() == null
						|| "".equals(racingPigeon.getSensorNo())
						|| UNHOME_FLAG.equalsIgnoreCase(racingPigeon
								.getSensorNo())) {
					item.setText(new String[] {
							ringNo == null ? "" : Util.formatRingNo(ringNo),
							"-",
							Messages.getString("PigeonClockView.text.unhomed") });
					item.setImage(
							0,
							SWTResourceManager
									.getImage(
											this.getClass(),
											"/com/alrilix/pigeon/icons/pigeon.png"));
				} else {
					// A homed row needs a non-null homing time, because its getTime() result is
					// formatted here.
					item.setText(new String[] {
							ringNo == null ? "" : Util.formatRingNo(ringNo),
							homeTimeFormat.format(racingPigeon.getHomingTime()
									.getTime()), racingPigeon.getSensorNo() });
					item.setImage(
							0,
							SWTResourceManager
									.getImage(
											this.getClass(),
											"/com/alrilix/pigeon/icons/pigeon.png"));
				}
			}
			// The row keeps its racing pigeon, which may be null, as data for later use by
			// listeners.
			item.setData(racingPigeon);
			count++;
		}
		totalRacingPigeon.setText(count + "");
	}

	private void updatePigeonClockPigeonTable() {
		pigeonClockPigeonTable.removeAll();
		// One buffer is reused for every pigeon and emptied at the start of each iteration.
		StringBuffer feature = new StringBuffer();
		int count = 0;
		// Rows follow the collection's iteration order; the initial field is a HashSet, so its
		// order is unspecified.
		for (PigeonClockPigeon pigeon : pigeons) {
			TableItem item = new TableItem(pigeonClockPigeonTable, SWT.RIGHT);
			feature.delete(0, feature.length());
			// The feature text is gender/colour/iris, with "-" for each null part. For example, a
			// null gender with colour X and iris Y gives "-/X/Y".
			feature.append(pigeon.getGender() == null ? "-" : pigeon
					.getGender().toString()).append("/");
			feature.append(pigeon.getColor() == null ? "-" : pigeon.getColor()
					.toString()).append("/");
			feature.append(pigeon.getIris() == null ? "-" : pigeon.getIris()
					.toString());
			// 环号, 归巢状态, 特征
			item.setText(new String[] {
					pigeon.getRingNo() == null ? "" : Util.formatRingNo(pigeon
							.getRingNo()), "", feature.toString() });
			item.setImage(
					0,
					SWTResourceManager.getImage(this.getClass(),
							"/com/alrilix/pigeon/icons/pigeon.png"));
			item.setImage(
					1,
					SWTResourceManager.getImage(this.getClass(),
							"/com/alrilix/pigeon/icons/bind.png"));

			item.setData(pigeon);
			count++;
		}
		totalPigeon.setText(count + "");
	}

	/**
	 * 重置界面
	 * 
	 * @param isModelABC
	 * @param deviceVersion
	 */
	public void reset(boolean isModelABC, String deviceVersion) {
		// Placeholders are restored: "-" for labels, an empty member number, and "-" for both
		// totals, although construction starts them at "0".
		lbDeviceClock.setText("--:--:--");

		lbDeviceAddress.setText("-");
		lbDeviceNo.setText("-");
		lbLoftNumber.setText("-");
		lbLongitude.setText("-");
		lbLatitude.setText("-");

		lbMemberNo.setText("");
		lb168Phone.setText("-");
		regPhone.setText("-");
		lbMemberName.setText("-");

		totalPigeon.setText("-");

		raceNameLabel.setText("-");
		totalRacingPigeon.setText("-");
		startTime.setText("-");
		endTime.setText("-");

		raceNoCombo.removeAll();
		pigeonClockPigeonTable.removeAll();
		pigeonHomingRecordTable.removeAll();
		// The version is set before the bar is reset.
		messageBar.setVersion(deviceVersion);
		messageBar.reset();
		textLog.setText("");

		// For a device with treadles, an existing live tab only has its sensor addresses blanked,
		// and a missing or disposed tab is built again. For other devices a live tab is disposed.
		// The address fields are not cleared in either branch.
		if (isModelABC) {
			if (treadleTabItem != null && !treadleTabItem.isDisposed()) {
				for (int i = 0; i < sensorViewers.length; i++) {
					sensorViewers[i].setSensorAddress("");
				}
			} else {
				createTreadleTab();
			}
		} else {
			if (treadleTabItem != null && !treadleTabItem.isDisposed()) {
				treadleTabItem.dispose();
			}
		}
	}

	/**
	 * 选择设置
	 * 
	 */
	public void selectSettingTab() {
		// Index 0 is the settings tab because createSettingTab runs first.
		pigeonClockTabFolder.setSelection(0);
	}

	private void updateSettings() {
		// Null setting values show as an empty string here, not as the "-" used by reset.
		lbDeviceAddress.setText(settings.getDeviceAddress() == null ? ""
				: settings.getDeviceAddress());
		lbDeviceNo.setText(settings.getDeviceNumber() == null ? "" : settings
				.getDeviceNumber());
		lbLoftNumber.setText(settings.getLoftNumber() == null ? "" : settings
				.getLoftNumber());
		// Longitude and latitude get localized prefixes, so a set longitude value shows as that
		// prefix followed by the raw value.
		lbLongitude.setText(settings.getLongitude() == null ? "" : Messages
				.getString("PigeonClockView.text.east_longitude")
				+ settings.getLongitude());
		lbLatitude.setText(settings.getLatitude() == null ? "" : Messages
				.getString("PigeonClockView.text.north_latitude")
				+ settings.getLatitude());

		lbMemberNo.setText(settings.getMemberNo() == null ? "" : settings
				.getMemberNo());
		regPhone.setText(settings.getPhone() == null ? "" : settings.getPhone());
		lb168Phone
				.setText(settings.getCallCenterNumber() == null ? "" : settings
						.getCallCenterNumber());
		String memberName = "";
		// The stored member name is used unless it is the empty string. In that case the
		// controller is asked for the name, but only when the member number is not the empty
		// string; otherwise the label is blanked.
		if (!"".equals(settings.getMemberName())) {
			memberName = settings.getMemberName();
		} else {
			if (!"".equals(settings.getMemberNo())) {
				memberName = controller.getMemberName();
			}
		}
		lbMemberName.setText(memberName);

	}

	public void showFailure(String text) {
		// The four show methods pass null text on to the message bar as an empty string.
		messageBar.showFailure(text == null ? "" : text);
	}

	public void showSuccess(String text) {
		messageBar.showSuccess(text == null ? "" : text);
	}

	public void showMessage(String text) {
		messageBar.showMessage(text == null ? "" : text);
	}

	public void showProgress(String msg, int total, int current) {
		messageBar.showProgress(msg == null ? "" : msg, total, current);
	}

	public void setPigeonClockPigeonExportListerner(
			PigeonClockController.PigeonClockPigeonExportListerner pigeonClockPigeonExportListerner) {
		// The listener is read each time the pigeon table's right-click menu is built, so it can
		// be set after construction.
		this.pigeonClockPigeonExportListerner = pigeonClockPigeonExportListerner;
	}

	public void setPigeonClockRaceScoreImportListener(
			PigeonClockController.PigeonClockRaceScoreImportListener pigeonClockRaceScoreImportListener) {
		// The listener is read each time the homing table's right-click menu is built.
		this.pigeonClockRaceScoreImportListener = pigeonClockRaceScoreImportListener;
	}

	public void resetMessageBar() {
		messageBar.reset();
	}

	public CTabItem getTabSettings() {
		return tabSettings;
	}

	public CTabItem getTabPigeons() {
		return tabPigeons;
	}

	public CTabItem getTabHomingItem() {
		return tabHomingItem;
	}

	public CTabItem getTabLogItem() {
		return tabLogItem;
	}

	public CTabItem getTreadleTabItem() {
		return treadleTabItem;
	}

	/**
	 * 更新踏板绑定
	 * 
	 * @param treadles
	 */
	public void updatePadBinds(Map<Integer, String> treadles) {
		// Map keys are 0-based viewer indices, while the viewers display 1 to 16. An index with no
		// map entry gets null, so {0: "A1"} binds only the first viewer and passes null to the
		// other fifteen.
		for (int i = 0; i < sensorViewers.length; i++) {
			sensorViewers[i].setSensorAddress(treadles.get(i));
		}
	}

	/**
	 * 向剪切板增加天线
	 * 
	 * @param antinaPadCache
	 */
	public void updateAvailablePads(TreeSet<String> antinaPadCache) {
		// The set is also kept for the paste button and the move-drag handler, which remove
		// addresses from it.
		this.antinaPadCache = antinaPadCache;
		String address = null;
		// Only the first min(16, size) addresses in the TreeSet's sorted order are considered.
		// With 20 addresses, the last 4 in sorted order are never offered.
		int len = Math.min(clipboards.length, antinaPadCache.size());
		Object[] addresses = antinaPadCache.toArray();
		for (int i = 0; i < len; i++) {
			address = (String) addresses[i];

			if (address != null && !"".equals(address)) {
				// 跳过剪贴板中已有的天线
				boolean skip = false;
				for (int j = 0; j < clipboards.length; j++) {
					// An address already shown in any field, compared ignoring case, is skipped so
					// that no address appears twice.
					if (clipboards[j].getText().equalsIgnoreCase(address)) {
						skip = true;
						break;
					}
				}

				// 如果剪贴板没有
				if (!skip) {
					// A new address goes into the blank field found by getBlankIndexOfClipboard.
					// When no field is blank, the address is dropped. The verifier is detached
					// around setText so the full address is accepted.
					int blank = this.getBlankIndexOfClipboard();
					if (blank != -1) {
						clipboards[blank].removeVerifyListener(clipboardItemverfier);
						clipboards[blank].setText(address);
						clipboards[blank].addVerifyListener(clipboardItemverfier);
					}
				}
			}
		}
	}

	public void clearDuplicate(String padNumber) {
		// Only the first viewer whose address matches, ignoring case, is cleared. padNumber must
		// not be null because equalsIgnoreCase is called on it.
		for (int i = 0; i < sensorViewers.length; i++) {
			if (padNumber.equalsIgnoreCase(sensorViewers[i].getSensorAddress())) {
				sensorViewers[i].clear();
				break;
			}
		}

	}

	/**
	 * 获取某个剪贴板的空位
	 * 
	 * @return
	 */
	private int getBlankIndexOfClipboard() {
		// The loop does not stop at the first match, so the highest blank index is returned. With
		// fields 2 and 5 blank the result is 5, so pads fill from the bottom up; the result is -1
		// when every field has text.
		int index = -1;
		for (int i = 0; i < clipboards.length; i++) {
			if (clipboards[i].getText() == null
					|| "".equals(clipboards[i].getText())) {
				index = i;
			}
		}
		return index;
	}

	/**
	 * 剪贴板输入项数字/大写字母校验
	 *
	 */
	class ClipboardVerifier implements VerifyListener {

		/**
		 * e.text is the text about to be inserted, and e.doit decides whether the insertion goes
		 * ahead.
		 */
		@Override
		public void verifyText(VerifyEvent e) {
			Text widget = (Text) e.getSource();
			// The pattern accepts one digit or uppercase letter followed only by digits. A single
			// typed character such as "A" or "7" matches, "A123" matches, and "AB" does not.
			Pattern pattern = Pattern.compile("[0-9A-Z]\\d*");
			Matcher matcher = pattern.matcher(e.text);
			if (matcher.matches()) {
				// The 8-character cap is checked against the field's length before the insertion,
				// so typing into a field that already has 8 characters is refused.
				if (widget.getText().length() < 8) {
					e.doit = true;
				} else {
					e.doit = false;
				}
			} else {
				// 不符合格式
				if (e.text.length() > 0) {
					// Any non-empty text that does not match the pattern is refused. Empty text,
					// as sent for deletions and setText(""), is always let through.
					e.doit = false;
				} else {
					e.doit = true;
				}
			}

		}
	}

	/**
	 * 剪贴板拖动监听器
	 *
	 */
	class ClipboardDragListener implements DragSourceListener {

		/**
		 * A drag from an empty field is cancelled, so no empty address is ever dragged.
		 */
		public void dragStart(DragSourceEvent event) {
			String addr = ((Text) ((DragSource) event.widget).getControl())
					.getText();
			if (addr == null || "".equals(addr)) {
				event.doit = false;
			}

		}

		/**
		 * The data is the field's current text, given only when the receiver asks for the
		 * plain-text type.
		 */
		public void dragSetData(DragSourceEvent event) {
			String addr = ((Text) ((DragSource) event.widget).getControl())
					.getText();
			// 根据不同的接收者数据类型来为event.data进行赋值
			if (TextTransfer.getInstance().isSupportedType(event.dataType)) {
				event.data = addr;
			}
		}

		/**
		 * 拖动完成后清空数据绑定
		 */
		public void dragFinished(DragSourceEvent event) {
			// Only a move clears the field and removes its address from the set given to
			// updateAvailablePads, so a copy leaves both untouched. Clearing works with the
			// verifier attached because empty text is always accepted.
			if (event.detail == DND.DROP_MOVE) {
				Text source = (Text) ((DragSource) event.widget).getControl();
				// 从天线池中删除
				antinaPadCache.remove(source.getText());
				source.setText("");
			}
		}
	}

}
