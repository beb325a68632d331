/*
 * Connects one race's panel to card-reader and race-result events. setView registers a
 * tab-selection listener that builds or refreshes the collection and result panes and enables or
 * disables the import-score and print-certification tool items. setRace must be called before any
 * tab is selected or any card event arrives, because both paths read the race phase.
 * propertyChange handles result changes in any phase. Duplicate-card notices and card reads are
 * handled only while a race panel is active and the race is assembling. All widget work runs on
 * the SWT display thread through syncExec.
 */
package com.alrilix.pigeon.panel;

import com.alrilix.pigeon.Application;
import com.alrilix.pigeon.ClockSyncException;
import com.alrilix.pigeon.CollectionProcessor;
import com.alrilix.pigeon.Config;
import com.alrilix.pigeon.DuplicatedAssemblyException;
import com.alrilix.pigeon.InvalidRaceRingException;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.NoPigeonBindException;
import com.alrilix.pigeon.control.CollectionPane;
import com.alrilix.pigeon.control.LiveRacePane;
import com.alrilix.pigeon.control.TitleCounter;
import com.alrilix.pigeon.device.cardreader.CardReaderViewer;
import com.alrilix.pigeon.device.cardreader.RFIDCard;
import com.alrilix.pigeon.dialog.CreateRacingPigeonDialog;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RacePhase;
import com.alrilix.pigeon.entity.RacingPigeon;
import com.alrilix.pigeon.entity.Score;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.ServiceFactory;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class RaceController implements PropertyChangeListener{

	/**
	 * Tab markers stored as each tab item's data; widgetSelected compares the selected tab's data
	 * against them with equals to decide which pane to refresh.
	 */
	public static final String ASSEMBLY_TAB = "assembly";
	public static final String HOMEING_TAB = "homeing";
	private RacePanel view;
	private Race race;
	/**
	 * Receives the race in setRace and is used only when chip rings are not matched on site.
	 */
	private CollectionProcessor processor = new CollectionProcessor();
	/**
	 * Holds the pigeon from the last successful on-site save and is passed to the next dialog
	 * through setRacingPigeon; a failed save leaves it unchanged.
	 */
	private RacingPigeon lastEntryInOnsiteMatchingMode;
	
	/**
	 * Each call registers another selection listener on the view's tab folder, so calling this
	 * twice refreshes panes twice per tab change.
	 */
	public void setView(RacePanel racePanel) {
		this.view = racePanel;
		addListeners(this.view);
	}
	private void addListeners(final RacePanel view) {
		final RacePanel finalView =  view;
		view.getTabFolder().addSelectionListener(new SelectionAdapter(){

			@Override
			public void widgetSelected(SelectionEvent e) {
				// A selected tab with no data is ignored, and tool items keep their state.
				Object flag = view.getTabFolder().getSelection().getData();
				if(flag==null) {
					return;
				}
			    if(ASSEMBLY_TAB.equals(flag)){
			      // Panes are refreshed only in the assembling, live or finished phase; in other
			      // phases only the tool items below change.
			      if(race.getPhase().equals(RacePhase.ASSEMBLING) ||
			    		  		race.getPhase().equals(RacePhase.LIVE) ||
			    		  		race.getPhase().equals(RacePhase.FINISHED)) {
			    	  // Returning here also skips the tool-item updates.
			    	  if(finalView.getAssemblyPane()==null) {
			    		  return;
			    	  }
			    	  finalView.getAssemblyPane().updateTree(false);
			    	  // Runs on every selection of this tab, so the title board is added as a
			    	  // listener again each time.
			    	  finalView.getAssemblyPane().addSelectionListener(Application.getTitleBoard());
			      }
			      // Each tool item is checked for null and disposal before use; the collection tab
			      // disables both import and print.
			      if(finalView.getImportScoreToolItem()!=null && finalView.getImportScoreToolItem().isDisposed()==false)
			    	  finalView.getImportScoreToolItem().setEnabled(false);
			      if(finalView.getPrintCertificationToolItem()!=null && finalView.getPrintCertificationToolItem().isDisposed()==false)
				      finalView.getPrintCertificationToolItem().setEnabled(false);
			    }
			    else if(HOMEING_TAB.equals(flag)) {
			    	if(race.getPhase().equals(RacePhase.ASSEMBLING) ||
			    	    		  		race.getPhase().equals(RacePhase.LIVE) ||
			    	    		  		race.getPhase().equals(RacePhase.FINISHED)) {
			    		// This checks the assembly pane, not the live pane, so a missing
			    		// collection pane also blocks the results tab.
			    		if(finalView.getAssemblyPane()==null) {
				    		  return;
				    	  }
			    		// Creates the live pane lazily, on the first selection or after it was
			    		// disposed, bound to the race and set as the result tab's content.
			    		if(finalView.getLiveRacePane()==null || finalView.getLiveRacePane().isDisposed()) {
			    			finalView.setLiveRacePane(new LiveRacePane(finalView.getTabFolder(), SWT.NONE, race));
			    			finalView.getLiveRacePane().setData(race);
			    			finalView.getHomedPigeonTabItem().setControl(finalView.getLiveRacePane());
			    		}
		    			// Scores and team data sheets are recomputed on every selection of the
		    			// results tab.
		    			finalView.getLiveRacePane().getManager().updateRaceScores();   
		    			finalView.getLiveRacePane().getManager().updateTeamRaceDataSheets(); 
		    			// Import and print are enabled only when one of the three phases above
		    			// holds, because this sits inside that check.
		    			if(finalView.getImportScoreToolItem()!=null && finalView.getImportScoreToolItem().isDisposed()==false)
					    	  finalView.getImportScoreToolItem().setEnabled(true);
					      if(finalView.getPrintCertificationToolItem()!=null && finalView.getPrintCertificationToolItem().isDisposed()==false)
						      finalView.getPrintCertificationToolItem().setEnabled(true);
			    	  }
			    }
			    else {
			    	// Any other tab with data enables import but disables print.
			    	if(finalView.getImportScoreToolItem()!=null && finalView.getImportScoreToolItem().isDisposed()==false)
			    	  finalView.getImportScoreToolItem().setEnabled(true);
				      if(finalView.getPrintCertificationToolItem()!=null && finalView.getPrintCertificationToolItem().isDisposed()==false)
					      finalView.getPrintCertificationToolItem().setEnabled(false);  
		    	  }
			}
			
		});
		
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		
		final PropertyChangeEvent _event = event;
		// Result changes are handled before the panel and phase checks below, so they apply
		// whatever panel is active and in any race phase.
		if("game_result_changeed".equals(event.getPropertyName())) {
			  final  Race r = (Race)_event.getNewValue();
			  // syncExec blocks the calling thread until the UI thread has run the update.
			  Display.getDefault().syncExec(new Runnable() {
				public void run() {
					
					TitleCounter titleCounter = Application.getTitleBoard().getTitleCounter();
					if(titleCounter!=null && titleCounter.isDisposed()==false) {
						Object currentObj = titleCounter.getData();
						// Replaces the counter's data only when it shows the same race, or a score
						// of that race, matched by race number without regard to case. For
						// example, a counter holding a score with race number "r12" and an event
						// race numbered "R12" gets the new race.
						if((currentObj instanceof Race) && ((Race)currentObj).getNumber().equalsIgnoreCase(r.getNumber())) {
							titleCounter.setData(r);
						}
						else if((currentObj instanceof Score) && ((Score)currentObj).getRaceNumber().equalsIgnoreCase(r.getNumber())) {
							titleCounter.setData(r);
						}
						
					}
						
					if(view!=null) {
					  LiveRacePane liveRacePane = view.getLiveRacePane();
					  // The refresh depends on this controller's race phase, not on the phase of
					  // the event's race r.
					  if(liveRacePane!=null && RacePhase.LIVE.equals(race.getPhase())) {
						    view.getLiveRacePane().getManager().updateRaceScores();
						    view.getLiveRacePane().getManager().updateTeamRaceDataSheets();
					}						
					}
					
				}
			});
			 return;
		}
		
		// Checks only that some RacePanel is active, not that it is this controller's view.
		if(!(Application.getMainPanel().getActivePanel() instanceof RacePanel)) {
			return;
		}
		
		if(!race.getPhase().equals(RacePhase.ASSEMBLING)) {
			return;//非集赛状态不需要集鸽处理
		}	
		
		// For a duplicate card, the new value is the already collected pigeon; it is made active,
		// selected in the view, and a warning is shown on a temporary shell that is disposed after
		// the modal box closes.
		if("dup_race_card".equals(event.getPropertyName()))  {			
			final RacingPigeon rp = (RacingPigeon) event.getNewValue();			
			final Display display = Display.getDefault();
			display.syncExec(new Runnable(){
				public void run(){
					Application.getTitleBoard().setActiveObject(rp);
					view.selectRacingPigeon(rp);
					Shell shell = new Shell(display);
					MessageBox m = new MessageBox(shell, SWT.ICON_WARNING|SWT.OK|SWT.APPLICATION_MODAL);
					m.setMessage(String.format(Messages.getString("RacePanel.msg.duplicate.collecting"), rp.getRingNumber(), rp.getOwnerName(), rp.getOwnerNumber()));					
					m.setText(Messages.getString("RacePanel.messagebox.title.duplicate.collecting"));
					m.open();
					shell.dispose();// 关闭
				}
				}); 
		}
		else if(! (event.getNewValue() instanceof RFIDCard)) { 
			return ;
		}
		else {
			final RFIDCard card = (RFIDCard) event.getNewValue();
			// The configuration flag chooses between pairing the chip ring in a dialog and
			// collecting through the processor.
			if(Config.getInstance().isMatchChipringOnsite()) {
				Display display = view.getDisplay();
				display.syncExec(new Runnable(){
					public void run(){
					
						Shell shell = Application.getShell();
						CreateRacingPigeonDialog createRacingPigeonDialog = new CreateRacingPigeonDialog(shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
						createRacingPigeonDialog.setRace(race);
						createRacingPigeonDialog.setRacingPigeon(lastEntryInOnsiteMatchingMode);
						createRacingPigeonDialog.setChipRing(card);
						RacingPigeon entry = createRacingPigeonDialog.open();
						
						// A null result from the dialog skips saving and leaves the view
						// unchanged.
						if(entry !=null) {
							try {
								// A save failure is logged and reported; the entry is then neither
								// kept as the last entry nor added to the view.
								ServiceFactory.getService().saveRacingPigeon(entry);					
								Logger.getLogger(getClass().getName()).info("Collected pigeon " + entry.getRingNumber() + "<=>" + entry.getRaceRingNumber() + "Race Key:" + entry.getRaceCode() + "created.");
							} catch (DataAccessException dataAccessException) {					
								Logger.getLogger(getClass().getName()).info("Error! " + dataAccessException.toString());
								MessageBox m = new MessageBox(view.getShell(), SWT.ICON_ERROR|SWT.OK|SWT.APPLICATION_MODAL);
								m.setMessage(dataAccessException.getMessage());
								m.open();
								return;
							}
							lastEntryInOnsiteMatchingMode = entry;
							// The event source must be a CardReaderViewer, or this cast throws
							// ClassCastException.
							CardReaderViewer crv = (CardReaderViewer) _event.getSource();
							crv.DoBell();//震动响铃
							TitleCounter titleCounter = Application.getTitleBoard().getTitleCounter();					
							if(titleCounter!=null && titleCounter.isDisposed()==false)
								titleCounter.setData(entry);
							// The view is updated only after the save has succeeded and the reader
							// has rung.
							view.addAndSelectRacingPigeon(entry);
						}
						
					}
				});			
			}
			else {			
			try{
				// The processor returns the collected pigeon; a null result shows nothing, and
				// each exception below is reported instead.
				final RacingPigeon rp = processor.collectRacingPigeon(card);
				if(rp!=null) {
					Display display = view.getDisplay();
					display.syncExec(new Runnable(){
						public void run(){
							CardReaderViewer crv = (CardReaderViewer) _event.getSource();
							crv.DoBell();//震动响铃
							TitleCounter titleCounter = Application.getTitleBoard().getTitleCounter();					
							if(titleCounter!=null && titleCounter.isDisposed()==false)
								titleCounter.setData(rp);
							
							view.addAndSelectRacingPigeon(rp);
							Shell shell = new Shell(display);
							MessageBox m = new MessageBox(shell, SWT.ICON_INFORMATION|SWT.OK|SWT.APPLICATION_MODAL);
							// Fills the message with the ring number, owner name and owner number
							// under the success title.
							m.setMessage(String.format(Messages.getString("RacePanel.msg.duplicate.collecting"), rp.getRingNumber(), rp.getOwnerName(), rp.getOwnerNumber()));
							m.setText(Messages.getString("RacePanel.messagebox.title.collected_success"));									
							m.open();
							shell.dispose();// 关闭
						}
					});	
				}
			} catch (final ClockSyncException e) {
				Display display = view.getDisplay();
				display.syncExec(new Runnable(){
					public void run(){
						MessageBox m = new MessageBox(view.getShell(), SWT.ICON_ERROR|SWT.OK|SWT.APPLICATION_MODAL);
						m.setMessage(e.getMessage());				
						m.open();
					}});
				e.printStackTrace();
			} catch (final DuplicatedAssemblyException e) {
				Display display = view.getDisplay();
				display.syncExec(new Runnable(){
					public void run(){
						MessageBox m = new MessageBox(view.getShell(), SWT.ICON_ERROR|SWT.OK|SWT.APPLICATION_MODAL);
						m.setMessage(e.getMessage());				
						m.open();
					}});
				e.printStackTrace();
			} catch (final NoPigeonBindException e) {
				Display display = view.getDisplay();
				display.syncExec(new Runnable(){
					public void run(){
						MessageBox m = new MessageBox(view.getShell(), SWT.ICON_ERROR|SWT.OK|SWT.APPLICATION_MODAL);
						m.setMessage(e.getMessage());				
						m.open();
					}});
				
				e.printStackTrace();
			} catch (final InvalidRaceRingException e) {
				Display display = view.getDisplay();
				display.syncExec(new Runnable(){
					public void run(){
						MessageBox m = new MessageBox(view.getShell(), SWT.ICON_ERROR|SWT.OK|SWT.APPLICATION_MODAL);
						m.setMessage(e.getMessage());				
						m.open();
					}});
				e.printStackTrace();
			} catch (final DataAccessException e) {
				Display display = view.getDisplay();
				display.syncExec(new Runnable(){
					public void run(){
						MessageBox m = new MessageBox(view.getShell(), SWT.ICON_ERROR|SWT.OK|SWT.APPLICATION_MODAL);
						m.setMessage(e.getMessage());				
						m.open();
					}});
				e.printStackTrace();
			} 
			
			}//end of if
		}
		
	}

	/**
	 * Keeps the controller and the processor on the same race; collection without on-site matching
	 * uses the processor's copy.
	 */
	public void setRace(Race race) {
		this.race = race;
		processor.setRace(race);
	}

	/**
	 * Builds tabs by phase: assembling gets the collection tab only, live and finished also get
	 * the results tab, and any other phase gets none. The view is then filled and the first tab
	 * selected.
	 */
	public void updatePanel() {
		if(RacePhase.ASSEMBLING.equals(race.getPhase())) {
			createRaceAssemblyTabItem();
		}
		else if(RacePhase.LIVE.equals(race.getPhase())) {
			createRaceAssemblyTabItem();
			createHomedPigeonTabItem();
		}
		else if(RacePhase.FINISHED.equals(race.getPhase())) {
			createRaceAssemblyTabItem();
			createHomedPigeonTabItem();
		}
		
		
		view.setValue(race);
		view.getTabFolder().setSelection(0);
		
	}

	/**
	 * The result tab starts with no control; its live pane is attached on first selection in the
	 * tab listener.
	 */
	void createHomedPigeonTabItem() {
		view.setHomedPigeonTabItem(new CTabItem(view.getTabFolder(), SWT.NONE));
		view.getHomedPigeonTabItem().setText(Messages.getString("RacePanel.tab.race_result"));
		view.getHomedPigeonTabItem().setData(HOMEING_TAB);
	}
	/**
	 * Unlike the result tab, the collection pane is created and attached at once, and the title
	 * board listens to its selection from the start.
	 */
	void createRaceAssemblyTabItem() {
		view.setAssemblyTabItem(new CTabItem(view.getTabFolder(), SWT.NONE));
		view.getAssemblyTabItem().setData(ASSEMBLY_TAB);
		view.getAssemblyTabItem().setText(Messages.getString("RacePanel.tab.race_collections"));
		view.setAssemblyPane(new CollectionPane(view.getTabFolder(), SWT.NONE, race));
		
		view.getAssemblyTabItem().setControl(view.getAssemblyPane());
		view.getAssemblyPane().addSelectionListener(Application.getTitleBoard());
	}
	public Race getRace() {
		return race;
	}
	public RacePanel getView() {
		return view;
	}

}
