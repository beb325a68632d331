package com.alrilix.pigeon.action;

import com.alrilix.pigeon.Application;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.control.CollectionPane;
import com.alrilix.pigeon.control.TitleCounter;
import com.alrilix.pigeon.entity.Pigeon;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RacingPigeon;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;

import java.util.List;
import java.util.logging.Level;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Removes racing pigeons from their race, unlocks the underlying pigeons, and updates the tree and
 * counters when a race is set.
 */
public class DeleteRacingPigoensAction implements IAction {

	private List<RacingPigeon> pigeons;
	private IDataService service = ServiceFactory.getService();
	private Tree tree;
	private Race race;
	
	public void setPigeons(List<RacingPigeon> pigeons) {
		this.pigeons = pigeons;
	}
	
	@Override
	public void perform() throws ActionException {
		
		// Each pigeon is handled on its own: a failure shows an error box and the loop goes on
		// with the next.
		for(RacingPigeon racingPigeon : pigeons) {		
			try {
				//clear racingPigeon from race
				service.removeRacingPigeon(racingPigeon);
				
				//unlock pigeon which is in race
				Pigeon p = service.getPigeon(racingPigeon.getPigeonId());
				
				//update local db
				if(p!=null) {
					service.unlockPigeon(p);
					// The message has no "{0}" expansion issue: the ring number fills it.
					Util.getLogger().log(Level.INFO, "pigeons of race {0} unlocked", p.getRingNumber());
				}
				
				//if deleted pigeon is from current race ,then update tree tree and race's total collect
				if(race != null) {
					//remove racingPigeon from tree
					removeRacingPigeonFromTree(racingPigeon, race, tree);
					
					//write collecting log
					long totalPigeonsOfOwner = service.countTotalCollectedPigeonsOfOwner(race.getId(), racingPigeon.getOwnerId());
									
					// Message is a resource key with twelve positional parameters, resolved by the
					// logger's bundle.
					Util.getLogger().log(Level.INFO, "log.collecting_removal", 
							new Object[]{racingPigeon.getRaceNumber(), 
							race.getName(),
							race.getStart() == null? "" : String.format("%1$tF %1$tT", race.getStart()),
							race.getEnd() == null? "" : String.format("%1$tF %1$tT", race.getEnd()),
							racingPigeon.getOwnerName(), 
							racingPigeon.getOwnerNumber(),							
							racingPigeon.getHomeLongitude(),
							racingPigeon.getHomeLatitude(),
							racingPigeon.getRingNumber(), 
							racingPigeon.getRaceRingNumber(),
							totalPigeonsOfOwner,
							race.getTotalCollected()
							});				
				}				
				}catch(DataAccessException e) {
				Util.showErrorBox(Messages.getString("CollectionPane.error_msg_delete_failure"), e);
				Util.getErrorLogger().log(Level.SEVERE, e.toString(), e);		
			}
		}
		
		//update race		
		long totalCollected = 0;
		// Recounted once from the database after all removals instead of being decremented per
		// pigeon.
		try {
			if(race != null){
				totalCollected = service.countTotalCollectedPigeonsOfRace(race.getId());
				race.setTotalCollected(totalCollected);
			}
		}catch(DataAccessException e) {
			e.printStackTrace();
			Util.getErrorLogger().log(Level.SEVERE, e.toString(), e);
		}
		
		//update title board		
		TitleCounter titleCounter = Application.getTitleBoard().getTitleCounter();
		// Runs even when race is null, passing null to the counter.
		if(titleCounter != null && !titleCounter.isDisposed()) {
			titleCounter.setData(race);
		}
	}
	
	/**
	 * Finds the owner node by owner number, removes the pigeon's node, and selects the owner's
	 * last remaining pigeon, or reselects the race when the owner node goes away.
	 */
	private void removeRacingPigeonFromTree(RacingPigeon racingPigeon, Race race, Tree tree) {
		for(TreeItem ownerItem : tree.getItems()) {
			CollectionPane.Owner owner = (CollectionPane.Owner)ownerItem.getData("owner");
			if(owner != null && owner.number.equals(racingPigeon.getOwnerNumber())) {		
				//expand it first
				ownerItem.setExpanded(true);
				TreeItem[] pItems = ownerItem.getItems();
				// The length is taken before any disposal; length 1 means the removed pigeon was
				// the owner's only one.
				int length = pItems.length;
				
				Application.setLastCollectedPigeon(null);
				for (int i=0; i<length; i++) {
					RacingPigeon rp = (RacingPigeon)pItems[i].getData();
					if(rp.getId().equals(racingPigeon.getId())) {
						pItems[i].dispose();
						Integer count = (Integer)ownerItem.getData("count");
						// The count is stored on the node and decremented by one, e.g. 3 becomes 2
						// in the "(n)" label.
						ownerItem.setData("count", (--count));
						
						ownerItem.setText(new String[]{owner.name + "(" +owner.number+")"+
								String.format(Messages.getString("CollectionPane.total_pigeon"), (Integer)ownerItem.getData("count") )
								});
						
						if(length == 1) {
							//remove owner when no pigeon for this owner
							ownerItem.dispose();
							// clear active racing pigeon
							Application.setLastCollectedPigeon(null);
						}
					}
				}
				
				if(!ownerItem.isDisposed()) {
					// update active racing pigeon to last one
					pItems = ownerItem.getItems();
					length = pItems.length;
					// The owner still has pigeons here, so index length-1 is valid.
					Application.setLastCollectedPigeon((RacingPigeon)pItems[length-1].getData());
					tree.setSelection(pItems[length-1]);
					
					Event event = new Event();
					event.item = pItems[length-1];
					// The selection is fired manually because setSelection does not notify
					// listeners.
					tree.notifyListeners(SWT.Selection, event);
				}else {
					Application.getNavigatorController().selectRace(race);
				}
				
				// Only the first owner with a matching number is handled.
				return;
			}
		}	
	}
	
	public void setTree(Tree tree) {
		this.tree = tree;
	}
	
	public void setRace(Race race) {
		this.race = race;
	}
}
