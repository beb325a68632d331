/*
 * Edits the HomeMessage stored as data on a table row. It opens a dialog on the message and, on
 * OK, saves the message and rewrites the row's text, check mark and icon from the message's
 * accepted flag. setHomeMessageItem must be called first, and the row's data must be a
 * HomeMessage.
 */
package com.alrilix.pigeon.action;

import com.alrilix.pigeon.dialog.IVRHomeMsgDialog;
import com.alrilix.pigeon.entity.HomeMessage;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;

import java.text.SimpleDateFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.wb.swt.SWTResourceManager;

public class EditHomeMessageAction implements IAction {

	private IDataService service = ServiceFactory.getService();
	private TableItem item;
	
	public EditHomeMessageAction() {
	}
	
	public void perform() throws ActionException{
		// Formats the home time as year-month-day followed by 24-hour time to the second.
		SimpleDateFormat msgTimeFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Display display = Display.getDefault();
		
		IVRHomeMsgDialog dial = new IVRHomeMsgDialog(display.getActiveShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
		HomeMessage msg = (HomeMessage) item.getData();
		// The dialog gets the same row data object that msg refers to, so the save below writes
		// that object.
		dial.setMessage((HomeMessage) item.getData());
		if (SWT.OK == dial.open()) {
			try {
				service.saveHomeMessage(msg);
				// Columns, in order: formatted ring number, race code, home time and loft number.
				item.setText(new String[] { 
						Util.formatRingNo(msg.getRaceRingId()), 
						msg.getRaceCode(), 
						msgTimeFmt.format(msg.getHomeTime().getTime()),
						msg.getLoftNo() } );
				// A message that is not accepted is unchecked and shows the question icon; an
				// accepted one is checked and shows the pigeon icon.
				if (!msg.getAccepted()){				
					item.setChecked(false);
					item.setImage(0,SWTResourceManager.getImage(this.getClass(), "/com/alrilix/pigeon/icons/question.png"));
				}
				else {					
					item.setChecked(true);
					item.setImage(0,SWTResourceManager.getImage(this.getClass(), "/com/alrilix/pigeon/icons/pigeon.png"));
				}
			} catch (DataAccessException e) {
				// The table row changes only after a successful save, so a failed save leaves it
				// as it was.
				throw new ActionException(e);
			}
		}
	}

	public void setHomeMessageItem(TableItem item) {
		this.item = item;
	}

	
}
