/*
 * Opens a modal chip-ring check dialog for one score row. setScoreItem takes the table row and the
 * Score stored as its data. perform loads the racing pigeon record named by the score's collecting
 * id, shows it with the score in the dialog, and afterwards clears that row in its table.
 */
package com.alrilix.pigeon.action;

import com.alrilix.pigeon.dialog.VerifyChipRingDialog;
import com.alrilix.pigeon.entity.RacingPigeon;
import com.alrilix.pigeon.entity.Score;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.ServiceFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.TableItem;

public class VerifyChipRingAction implements IAction {
	private Score score;
	private TableItem scoreItem;
	
	public void setScoreItem(TableItem scoreItem) {
		this.scoreItem = scoreItem;
		// The row's data must be a Score, or this cast throws.
		this.score = (Score) scoreItem.getData();
	}

	@Override
	public void perform() throws ActionException {
		RacingPigeon collection;
		try {
			collection = ServiceFactory.getService().getRacingPigeon(score.getCollectingId());
		} catch (DataAccessException e) {
			throw new ActionException(e);
		}
		if(collection == null){
			// When no record matches, the action ends with a message-less ActionException before
			// any dialog is built.
			throw new ActionException();
		}
		VerifyChipRingDialog dialog = new VerifyChipRingDialog(scoreItem.getParent().getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		dialog.setScore(score);
		dialog.setCollection(collection);
		dialog.open();
		scoreItem.getParent().clear(scoreItem.getParent().indexOf(scoreItem));
	}

}
