/*
 * Shows a set of races in a tab folder: a sortable table tab, a Gantt chart tab, and a series-game
 * score tree tab that exists only while the phase is FINISHED. updatePanel stores the phase and
 * the race list, sorts the list by race number, adds or disposes the series tab, rebuilds the
 * table and selects the first tab. The chart is rebuilt from the stored list each time its tab is
 * selected. The series tree is refreshed when its tab is selected and when its context menu
 * toggles isShowUnhomedPigeons, reusing existing tree items. getContextToolBar reads the stored
 * phase, so it shows the export button only if updatePanel ran first with FINISHED.
 */
package com.alrilix.pigeon.panel;

import com.alrilix.pigeon.Config;
import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.NavigatorController;
import com.alrilix.pigeon.TableSortUtil;
import com.alrilix.pigeon.action.ActionException;
import com.alrilix.pigeon.action.ActionFactory;
import com.alrilix.pigeon.action.IAction;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.PigeonFeatherColor;
import com.alrilix.pigeon.entity.PigeonGender;
import com.alrilix.pigeon.entity.PigeonIris;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RaceItem;
import com.alrilix.pigeon.entity.RacePhase;
import com.alrilix.pigeon.entity.Score;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.SeriesGameScore;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.eclipse.nebula.widgets.ganttchart.AbstractSettings;
import org.eclipse.nebula.widgets.ganttchart.GanttChart;
import org.eclipse.nebula.widgets.ganttchart.GanttComposite;
import org.eclipse.nebula.widgets.ganttchart.GanttEvent;
import org.eclipse.nebula.widgets.ganttchart.themes.ColorThemeSilver;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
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

/**
 * 比赛管理主面板
 * 
 *
 */
public class RaceProfilePanel extends Composite {
    /**
     * Shared by all instances and used by renderRaceProfileItem to format the start and end
     * columns.
     */
    private static final SimpleDateFormat df = new SimpleDateFormat("yy-MM-dd HH:mm");
    private IDataService service=ServiceFactory.getService();
	private GanttChart ganttChart;
	private Table raceTable;
	private Tree seriesTree;
	private CTabFolder tabFolder;
	private CTabItem racesChartTab;
	private CTabItem racesTableTab;
	private CTabItem seriesGameTreeTab;
	/**
	 * Disposed and emptied together with itemCombos on every rebuild of the race table.
	 */
	private List<TableEditor> editors = new ArrayList<TableEditor>();
	private List<CCombo> itemCombos = new ArrayList<CCombo>();
	/**
	 * The caller's list, set by updatePanel and sorted there in place; updateRaceTable and
	 * updateGanntChartRaces iterate it.
	 */
	private List<Race> races;
	
	/**
	 * When false the series tree lists only qualified scores; reset to false whenever the series
	 * tab is selected and flipped by the tree's context menu.
	 */
	public boolean isShowUnhomedPigeons=false;
	private ToolBar contextToolBar;
	private ToolItem exportSeriesToolItem;
	/**
	 * Decides whether the series tab exists and whether getContextToolBar adds the export button.
	 */
	private RacePhase phase;//选中的赛程阶段	
	/**
	 * Create the composite
	 * @param parent
	 * @param style
	 */
	public RaceProfilePanel(Composite parent, int style) {
		super(parent, SWT.NONE);
		setLayout(new FillLayout(SWT.HORIZONTAL));
		tabFolder=new CTabFolder(this, SWT.BORDER);
		tabFolder.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The table tab needs no refresh here because updatePanel rebuilds the table
				// directly.
				if(e.item.equals(racesTableTab)){					
				}else if(e.item.equals(racesChartTab)){
					// The chart is rebuilt from the races field on every visit, so edits made
					// while another tab was shown appear here.
					updateGanntChartRaces();
				}else if(e.item.equals(seriesGameTreeTab)){					
					isShowUnhomedPigeons=false;
					updateSeriesGameScoreTree(seriesGameTreeTab);
				}
			}
			
		});
		// The table tab is created first so it sits at index 0 and the chart at index 1;
		// createSeriesGameTabItem inserts the series tab at index 2.
		createRaceTableTabItem(tabFolder);
		createRaceChartTabItem(tabFolder);
		//设置字体
		Control[] children=getChildren();
		// Only the direct children get this font, which here is the tab folder; the table and
		// series tree set their own font.
		for(int i=0;i<children.length;i++){
			children[i].setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		}
		tabFolder.setSelection(0);
		// setSelection does not fire selection listeners, so an event naming the selected tab is
		// sent by hand to run the same path a user click would.
		Event event=new Event();
		event.item=tabFolder.getSelection();
		tabFolder.notifyListeners(SWT.Selection, event);
	}

	/**
	 * 更新系列赛成绩
	 */
	private void updateSeriesGameScoreTree(CTabItem seriesGameTreeTab) {
		// Reconciles the tree in place: the row at each position is reused if it exists, otherwise
		// created, because getItem throws IllegalArgumentException for an index past the end.
		Tree tree=(Tree) seriesGameTreeTab.getControl();
		List<SeriesGameScore> seriesScores=service.getSeriesGameScore();
		int index=0;
		for (SeriesGameScore s : seriesScores) {
			TreeItem item	;
			// Qualified scores are always listed; unqualified ones only while the toggle is on,
			// and index counts only listed rows so rank numbers stay contiguous.
			if(s.isQualified()){
				try{
					item=tree.getItem(index);
				}catch(IllegalArgumentException e){
					item=new TreeItem(tree,SWT.NONE);
				}
				renderSeriesGameScoreTreeItem(item,index, s);
				index++;
			}else if(isShowUnhomedPigeons){
				try{
					item=tree.getItem(index);
				}catch(IllegalArgumentException e){
					item=new TreeItem(tree,SWT.NONE);
				}
				renderSeriesGameScoreTreeItem(item,index, s);
				index++;
			}
		}
		//删除多余的
		int itemCount=tree.getItemCount();
		// Example: the tree had 5 rows and 3 were rendered, so del is 2; the item at position 3 is
		// disposed twice because each dispose shifts the later rows down.
		if(itemCount>index){
			int del=itemCount-index;
			for(int i=0;i<del;i++){
				tree.getItem(index).dispose();
			}				
		}
	}

	private void renderSeriesGameScoreTreeItem(TreeItem item,int index, SeriesGameScore seriesScore) {
		// The owner cell reads "name (number)", or stays empty when the member is not found.
		Member m = service.getMember(seriesScore.getPigeon().getMemberId());
		String owner = m == null ? "" : String.format("%s (%s)",m.getName(),m.getNumber());
		String seq = "";
		// The rank is the row position plus one, so it follows the order getSeriesGameScore
		// returns; rows with a total speed of zero get no rank.
		if (seriesScore.getTotalSpeed() != 0){
			seq = String.format("%d",index+1);
		}
		String serialRaceSpeed = "";
		if(seriesScore.isQualified()){
			// The config setting picks average or total speed; "%12.4f" pads to twelve characters
			// and trim removes the padding, so 1234.5 becomes "1234.5000".
			if(Config.getInstance().getSeriesRaceScoreType()==Config.SERIES_RACE_SCORE_TYPE_AVERAGE){
				serialRaceSpeed =String.format("%12.4f", seriesScore.getAverageSpeed()).trim();
			}else{
				serialRaceSpeed = String.format("%12.4f", seriesScore.getTotalSpeed()).trim();
			}
			item.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLACK));
		}else{
			serialRaceSpeed = "";
			item.setForeground(SWTResourceManager.getColor(SWT.COLOR_GRAY));		
		}
		PigeonGender gender = seriesScore.getPigeon().getGender();
		PigeonFeatherColor color = seriesScore.getPigeon().getColor();
		PigeonIris iris = seriesScore.getPigeon().getIris();
		item.setText(new String[]{
				Util.formatRingNo(seriesScore.getPigeon().getRingNumber()), 
				seq,
				owner,
				serialRaceSpeed,
				gender == null?"":gender.toString(),
				color == null?"":color.toString(),
				iris == null?"":iris.toString(),
				});
		item.setImage(0, SWTResourceManager.getImage(RaceProfilePanel.class, "/com/alrilix/pigeon/icons/pigeon.png"));
		item.setImage(2, SWTResourceManager.getImage(RaceProfilePanel.class, "/com/alrilix/pigeon/icons/member.png"));
		//添加子节点
		Map<Race, Score> seriesScores = seriesScore.getSeriesScores();
		int i=0;
		for(Race r: seriesScores.keySet()){
			TreeItem scoreItem;
			try{
				scoreItem = item.getItem(i);
			}catch(IllegalArgumentException e){
				scoreItem=new TreeItem(item, SWT.NONE);
			}
			String speed = "";
			Score score = seriesScores.get(r);
			// A missing score and a score that is not homed both show the "off" text in grey; a
			// homed score whose speed equals -999 shows a grey dash instead of a number.
			if(score == null){
				speed = Messages.getString("text.series.race.off");
				scoreItem.setForeground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
			}else if(score.isHomed()){
				if(score.getSpeed()==-999){
					speed="-";
					scoreItem.setForeground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
				}else{
					speed = String.format("%10.4f", score.getSpeed()).trim();
					scoreItem.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLACK));
				}
			}else{
				speed = Messages.getString("text.series.race.off");
				scoreItem.setForeground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
			}
			// Child cells reuse the parent's columns: race number under ring number, race name
			// under owner, speed under speed, and the rank column left blank.
			scoreItem.setText(new String[]{r.getNumber(), "", r.getName(), speed});
			i++;
		}
		//删除多余的
		int itemCount=item.getItemCount();
		if(itemCount>i){
			int del=itemCount-i;
			for(int j=0;j<del;j++){
				item.getItem(i).dispose();
			}				
		}
	}

	private void createRaceChartTabItem(CTabFolder folder) {
		// The tab and chart are built on the tabFolder field; the constructor passes that same
		// folder as the argument.
		racesChartTab=new CTabItem(tabFolder, SWT.NONE);
		racesChartTab.setText(Messages.getString("RaceProfilePanel.tab.race_gantt"));
		ganttChart=new GanttChart(tabFolder, SWT.NONE,new Settings(),new ColorThemeSilver());
		racesChartTab.setControl(ganttChart);
	}

	private void createRaceTableTabItem(CTabFolder tabFolder) {
		racesTableTab=new CTabItem(tabFolder, SWT.NONE);
		racesTableTab.setText(Messages.getString("RaceProfilePanel.tab.races"));
		// The nine columns below must stay in the same order as the nine values set in
		// renderRaceProfileItem.
		raceTable=new Table(tabFolder, SWT.FULL_SELECTION);
		raceTable.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		racesTableTab.setControl(raceTable);
		raceTable.setHeaderVisible(true);
		raceTable.setLinesVisible(true);
		
		TableColumn annualColumn=new TableColumn(raceTable, SWT.NONE);
		annualColumn.setWidth(80);
		annualColumn.setText(Messages.getString("RaceProfilePanel.table.col.annual"));
		 
		TableColumn raceNoColumn=new TableColumn(raceTable, SWT.NONE);
		raceNoColumn.setWidth(100);
		raceNoColumn.setText(Messages.getString("RaceProfilePanel.table.col.race_no"));
		
		TableColumn seriesRaceColumn=new TableColumn(raceTable, SWT.NONE);
		seriesRaceColumn.setWidth(70);
		seriesRaceColumn.setText(Messages.getString("RaceProfilePanel.table.col.series_race"));
		 
		TableColumn raceNameColumn=new TableColumn(raceTable, SWT.NONE);
		raceNameColumn.setWidth(180);
		raceNameColumn.setText(Messages.getString("RaceProfilePanel.table.col.race_name"));
		 
		TableColumn locationColumn=new TableColumn(raceTable, SWT.NONE);
		locationColumn.setWidth(170);
		locationColumn.setText(Messages.getString("RaceProfilePanel.table.col.race_location"));
		 
		TableColumn startTimeColumn=new TableColumn(raceTable, SWT.NONE);
		startTimeColumn.setWidth(120);
		startTimeColumn.setText(Messages.getString("RaceProfilePanel.table.col.race_start_time"));
		 
		TableColumn endTimeColumn=new TableColumn(raceTable, SWT.NONE);
		endTimeColumn.setWidth(120);
		endTimeColumn.setText(Messages.getString("RaceProfilePanel.table.col.race_end_time"));
		 
		TableColumn itemColumn=new TableColumn(raceTable, SWT.NONE);
		itemColumn.setWidth(100);
		itemColumn.setText(Messages.getString("RaceProfilePanel.table.col.race_item"));
		 
		TableColumn phaseColumn=new TableColumn(raceTable, SWT.NONE);
		phaseColumn.setWidth(100);
		phaseColumn.setText(Messages.getString("RaceProfilePanel.table.col.race_phase"));
		
		TableSortUtil.addSorter(raceTable, annualColumn);
		TableSortUtil.addSorter(raceTable, raceNoColumn);
		TableSortUtil.addSorter(raceTable, raceNameColumn);
		TableSortUtil.addSorter(raceTable, locationColumn);
		TableSortUtil.addSorter(raceTable, seriesRaceColumn);
		TableSortUtil.addSorter(raceTable, startTimeColumn);
		TableSortUtil.addSorter(raceTable, endTimeColumn);
		TableSortUtil.addSorter(raceTable, itemColumn);
		TableSortUtil.addSorter(raceTable, phaseColumn);
		//添加默认双击事件处理
		raceTable.addListener(SWT.MouseDoubleClick, new Listener(){
			
			@Override
			public void handleEvent(Event event) {
				Table table=(Table) event.widget;
				TableItem[] items=table.getItems();
				int index=table.getSelectionIndex();
				// -1 means no row is selected, for example after a double-click on empty space.
				if(index==-1){
					return;
				}					
				Race race=(Race) items[index].getData();
				IAction action = ActionFactory.getEditRaceAction(race);
				try {
					action.perform();					
				} catch (ActionException e1) {
					Logger.getLogger(RaceProfilePanel.class.getName()).severe(e1.toString());
					Util.showErrorBox(Messages.getString("error_message_failed_to_save_object"), e1);						
				}
			}
			
		});
	}
	/**
	 * Adds a second double-click listener; the built-in edit listener stays registered and both
	 * run.
	 */
	public void setDoubleClickListener(NavigatorController.RaceItemDoubleClickListener raceItemDoubleClickListener) {
		raceTable.addListener(SWT.MouseDoubleClick, raceItemDoubleClickListener);
	}
	public void setGanttChartEventListener(NavigatorController.RaceGanttEventListener listener){
		ganttChart.addGanttEventListener(listener);
	}
	public void updatePanel(RacePhase phase, List<Race> races) {
		this.phase=phase;
		this.races = races;
		// Sorts by race number as strings, so "10" sorts before "9"; a null entry compares equal
		// to anything.
		if(races.size()>1){
			Collections.sort(races, new Comparator<Race>(){

				@Override
				public int compare(Race o1, Race o2) {
					if(o1==null || o2==null){
						return 0;
					}
					return o1.getNumber().compareTo(o2.getNumber());
				}
				
			});
		}
		// The series tab is created the first time a FINISHED phase arrives, or again after it was
		// disposed, and removed for any other phase.
		if(RacePhase.FINISHED.equals(phase)){//赛程结束
			if(seriesGameTreeTab==null || seriesGameTreeTab.isDisposed()){
				createSeriesGameTabItem(tabFolder);
			}
		}else{
			if(seriesGameTreeTab!=null && !seriesGameTreeTab.isDisposed()){
				seriesGameTreeTab.dispose();
			}
		}
		updateRaceTable();
		// Returns to the table tab; no selection event fires, so the chart is not rebuilt here.
		tabFolder.setSelection(0);
	}
	private void createSeriesGameTabItem(CTabFolder tabFolder) {
		seriesGameTreeTab=new CTabItem(tabFolder, SWT.NONE,2);
		seriesGameTreeTab.setText(Messages.getString("RaceProfilePanel.tab.series_game"));
		seriesTree=new Tree(tabFolder, SWT.FULL_SELECTION);
		// Starts empty; SeriesTreeMouseClickListener refills it on each right-click.
		Menu menu = new Menu(seriesTree);
		seriesTree.setMenu(menu);
		seriesTree.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		seriesGameTreeTab.setControl(seriesTree);
		seriesTree.setHeaderVisible(true);
		seriesTree.setLinesVisible(true);
		
		TreeColumn ringNoColumn=new TreeColumn(seriesTree, SWT.NONE);
		ringNoColumn.setWidth(180);
		ringNoColumn.setText(Messages.getString("RaceProfilePanel.tree.col.ring_no"));
		
		TreeColumn scoreColumn=new TreeColumn(seriesTree, SWT.NONE);
		scoreColumn.setWidth(50);
		scoreColumn.setText(Messages.getString("RaceProfilePanel.tree.col.score"));
		
		TreeColumn ownerColumn=new TreeColumn(seriesTree, SWT.NONE);
		ownerColumn.setWidth(180);
		ownerColumn.setText(Messages.getString("RaceProfilePanel.tree.col.owner"));
		
		TreeColumn speedColumn=new TreeColumn(seriesTree, SWT.NONE);
		speedColumn.setWidth(180);
		// The header matches the score type chosen in renderSeriesGameScoreTreeItem but is read
		// only when the tab is created, so a config change shows after the tab is recreated.
		if(Config.getInstance().getSeriesRaceScoreType()==Config.SERIES_RACE_SCORE_TYPE_TOTAL){
			speedColumn.setText(Messages.getString("RaceProfilePanel.tree.col.total_speed"));
		}else{
			speedColumn.setText(Messages.getString("RaceProfilePanel.tree.col.avg_speed"));
		}
		
		TreeColumn genderColumn=new TreeColumn(seriesTree, SWT.NONE);
		genderColumn.setWidth(60);
		genderColumn.setText(Messages.getString("RaceProfilePanel.tree.col.gender"));
		
		TreeColumn colorColumn=new TreeColumn(seriesTree, SWT.NONE);
		colorColumn.setWidth(80);
		colorColumn.setText(Messages.getString("RaceProfilePanel.tree.col.color"));
		
		TreeColumn irisColumn=new TreeColumn(seriesTree, SWT.NONE);
		irisColumn.setWidth(60);
		irisColumn.setText(Messages.getString("RaceProfilePanel.tree.col.iris"));
		
		seriesTree.addListener(SWT.MouseUp, new SeriesTreeMouseClickListener());
	}

	/**
	 * 更新比赛列表
	 */
	private void updateRaceTable() {
		// Rows, editors and combos are all cleared before the rows are re-added from races, so
		// repeated calls do not duplicate rows.
		raceTable.removeAll();
		for(TableEditor editor:editors){
			editor.dispose();
		}
		for(CCombo combo:itemCombos){
			combo.dispose();
		}
		editors.clear();
		itemCombos.clear();
		for(Race race : races){
			addNewRace(race);
		}
	}

	/**
	 * Builds the race-item cell from the active race items sorted by sequence; for example active
	 * items with sequences 3, 1 and 2 give "1,2,3". If loading fails the stack trace is printed
	 * and the row is still rendered with an empty cell.
	 */
	private void renderRaceProfileItem(TableItem item) {
		Race race = (Race) item.getData();
		StringBuilder sb = new StringBuilder();
		try {
			List<RaceItem> raceItems = service.getRaceItems(race.getId());
			Collections.sort(raceItems, new Comparator<RaceItem>() {

				@Override
				public int compare(RaceItem o1, RaceItem o2) {
					if(o1.getSequence()>o2.getSequence()){
						return 1;
					}else if(o1.getSequence()<o2.getSequence()){
						return -1;
					}
					return 0;
				}
			});
			for(RaceItem raceItem : raceItems){
				if(raceItem.getActive()){
					sb.append(raceItem.getSequence()).append(',');
				}
			}
			// Removes the trailing comma left by the loop; an empty builder is left as is.
			if(sb.length()>0){
				sb.deleteCharAt(sb.length()-1);
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		
		item.setText(new String[]{race.getAnnual(), race.getNumber(), race.getSeries()?Messages.getString("RaceProfilePanel.text.is_series_game"):"",race.getName(), race.getLocation(),df.format(race.getStart().getTime()),df.format(race.getEnd().getTime()), sb.toString(), race.getPhase().toString()});
		
		// Phase picks the column-1 icon and the row colour; an assembling race shows a lock icon
		// once collected and a collecting icon before that.
		if(RacePhase.PLANNING.equals(race.getPhase())){
			item.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLACK));
			item.setImage(1, SWTResourceManager.getImage(RaceProfilePanel.class, "/com/alrilix/pigeon/icons/planning.png"));
		}else if(RacePhase.ASSEMBLING.equals(race.getPhase())){
			if(race.getCollected()){
				item.setImage(1, SWTResourceManager.getImage(RaceProfilePanel.class, "/com/alrilix/pigeon/icons/lock.png"));
			}else{
				item.setImage(1, SWTResourceManager.getImage(RaceProfilePanel.class, "/com/alrilix/pigeon/icons/collecting.png"));
			}
			item.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_RED));
		}else if(RacePhase.LIVE.equals(race.getPhase())){			
			item.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GREEN));
			item.setImage(1, SWTResourceManager.getImage(RaceProfilePanel.class, "/com/alrilix/pigeon/icons/running.png"));
		}else if(RacePhase.FINISHED.equals(race.getPhase())){			
			item.setImage(1, SWTResourceManager.getImage(RaceProfilePanel.class, "/com/alrilix/pigeon/icons/finished.png"));
			item.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_BLUE));
		}
		// The image is cleared explicitly because updateRace re-renders existing rows that may
		// have lost the series flag.
		if(race.getSeries()){
			item.setImage(2,SWTResourceManager.getImage(getClass(), "/com/alrilix/pigeon/icons/checkbox.png"));
		}else{
			item.setImage(2, null);
		}
	}

	/**
	 * Appends a row at the end without touching the races list or the chart, so the row keeps its
	 * place until the next sort or rebuild.
	 */
	public void addNewRace(Race race) {
		TableItem item=new TableItem(raceTable, SWT.LEFT);
		item.setData(race);
		
		renderRaceProfileItem(item);
	}

	public void updateRace(Race race) {
		TableItem[] item = raceTable.getItems();
		for(TableItem ti:item){
			// Rows are matched with Race.equals; the new instance replaces the stored data and
			// only the first match is re-rendered.
			if(race.equals(ti.getData())){
				ti.setData(race);
				renderRaceProfileItem(ti);
				break;
			}
		}
	}
	/**
	 * Removes only the table row; the chart and the races list are unchanged.
	 */
	public void removeRaceTableRace(Race race){
		TableItem[] item = raceTable.getItems();
		for(TableItem ti:item){
			if(race.equals(ti.getData())){
				ti.dispose();
				break;
			}
		}
	}
	public void addGanttChartRace(Race race) {
		// The event is not kept here; updateGanntChartRaces clears the chart's events, calls this,
		// then refreshes, relying on the constructor to attach the event to the chart.
		GanttEvent event=new GanttEvent(ganttChart, race, race.getName(), race.getStart(), race.getEnd(), 0);
		// Finished races cannot be moved or resized and are shown green, planning races yellow;
		// other phases keep the theme colour.
		if(RacePhase.FINISHED.equals(race.getPhase())){
			event.setMoveable(false);
			event.setResizable(false);
			event.setStatusColor(SWTResourceManager.getColor(SWT.COLOR_DARK_GREEN));
		}else if(RacePhase.PLANNING.equals(race.getPhase())){								
			event.setStatusColor(SWTResourceManager.getColor(SWT.COLOR_DARK_YELLOW));
		}
	}
	private void updateGanntChartRaces() {
		// The events are cleared before re-adding so each race appears once; refresh then redraws
		// the new set.
		ganttChart.getGanttComposite().getEvents().clear();
		for(Race race : races){
			addGanttChartRace(race);
		}
		ganttChart.getGanttComposite().refresh();
	}
	/**
	 * Updates name and dates of the first event whose data equals the race; this method does not
	 * redraw the chart.
	 */
	public void updateGanttChartRace(Race race) {
		@SuppressWarnings("unchecked")
		Iterable<GanttEvent> events=ganttChart.getGanttComposite().getEvents();
		for(GanttEvent e:events){
			if(race.equals(e.getData())){
				e.setName(race.getName());
				e.setStartDate(race.getStart());
				e.setEndDate(race.getEnd());
				break;
			}
		}
	}
	
	public void removeGanntChartRace(Race race){
		GanttComposite parent=ganttChart.getGanttComposite();
		Iterable<GanttEvent> events=ganttChart.getGanttComposite().getEvents();
		GanttEvent event=null;
		// found is needed because event still holds the last visited entry when nothing matches.
		boolean found=false;
		for(GanttEvent e:events){
			event=e;
			if(race.equals(e.getData())){
				found=true;
				break;
			}
		}
		if(found && event!=null){
			parent.removeEvent(event);
			parent.redraw();
		}		
	}
	/**
	 * Locks the header row while scrolling vertically and sets the minimum section height to a
	 * quarter of the chart height, for example 100 for a 400-pixel chart.
	 */
	class Settings extends AbstractSettings{

		@Override
		public boolean lockHeaderOnVerticalScroll() {
			return true;
		}

		@Override
		public int getMinimumSectionHeight() {
			return ganttChart.getBounds().height/4;
		}
		
	}
	
	class SeriesTreeMouseClickListener implements  Listener{

		@Override
		public void handleEvent(Event event) {
			// Acts only on the right mouse button, which SWT reports as button 3.
			if(event.button!=3){
				return;
			}
			Tree tree=(Tree) event.widget;
			Menu menu=tree.getMenu();
			// The menu is rebuilt on each right-click with one item whose label reflects the
			// current toggle; selecting it flips the flag and re-renders the tree.
			MenuItem[] items=menu.getItems();
			for(int i=0;i<items.length;i++){
				items[i].dispose();
			}
			MenuItem menuItem = new MenuItem(menu, SWT.NONE);
			menuItem.setData(tree);
			
			if(isShowUnhomedPigeons){
				menuItem.setText(Messages.getString("RaceProfilePanel.menu.hide_off_series"));
			}else{
				menuItem.setText(Messages.getString("RaceProfilePanel.menu.show_off_series"));
			}
			menuItem.addSelectionListener(new SelectionAdapter(){

				@Override
				public void widgetSelected(SelectionEvent e) {
					if(isShowUnhomedPigeons){
						isShowUnhomedPigeons=false;
					}else{
						isShowUnhomedPigeons=true;
					}
					updateSeriesGameScoreTree(seriesGameTreeTab);
				}
				
			});
		}
		
	}

	/**
	 * The same listener receives both tab switches and race-row selections.
	 */
	public void addSelectionListener(SelectionListener listener){
		tabFolder.addSelectionListener(listener);
		raceTable.addSelectionListener(listener);
	}

	/**
	 * 创建比赛管理的工具条按钮
	 * @param parent
	 * @return
	 */
	public Control getContextToolBar(Composite parent) {
		// Builds a new toolbar on every call; the export button is added only if the stored phase
		// is FINISHED at that moment.
		contextToolBar = new ToolBar(parent, SWT.FLAT |SWT.RIGHT);
		if(RacePhase.FINISHED.equals(phase)){
			exportSeriesToolItem = new ToolItem(contextToolBar, SWT.PUSH);
			exportSeriesToolItem.setText(Messages.getString("RaceProfilePanel.menu.export_series_score"));
			exportSeriesToolItem.setImage(SWTResourceManager.getImage(MemberProfilePanel.class, "/com/alrilix/pigeon/icons/excel.png"));
			exportSeriesToolItem.addSelectionListener(new SelectionAdapter(){

				@Override
				public void widgetSelected(SelectionEvent e) {
					// Suggests the workspace club name plus "_SE" as the file name and limits the
					// dialog to .xls files; open returns null when the dialog is cancelled.
					String exportFileName = Context.getWorkspaceClubName() + "_SE";			
					FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
					dialog.setText(Messages.getString("MemberProfilePanel.dial.title.export_excel"));
					dialog.setFileName(exportFileName);				        
					dialog.setFilterExtensions(new String[] { "*.xls"});
					String fileName = dialog.open();
					if (fileName == null || "".equals(fileName)){ //用户放弃操作
						return;
					}
					// Export success and failure are each reported in a message box to the user.
					IAction action = ActionFactory.getExportSeriesScoreAction(fileName);
					try {
						action.perform();
						MessageBox m = new MessageBox(getShell(), SWT.ICON_INFORMATION|SWT.OK);
						m.setMessage(Messages.getString("MemberProfilePanel.msg.export_success"));
						m.open();
					} catch (ActionException e1) {
						MessageBox m = new MessageBox(getShell(), SWT.ICON_ERROR|SWT.OK);
						m.setMessage(Messages.getString("error_message_failed_to_export"));
						m.open();
						return;
					}
				
				}
				
			});
		}
		return contextToolBar;
	}
}
