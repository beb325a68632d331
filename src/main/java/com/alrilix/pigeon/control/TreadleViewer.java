/*
 * Shows one numbered sensor slot with a read-only address field that accepts a text drop. Dropping
 * text, or calling bind, asks the clock controller to assign that pad to this slot's index. Only
 * on success does it clear the pad from other slots and show it here. setSequence and
 * setController must be called before any bind, since bind uses both the index and the controller.
 */
package com.alrilix.pigeon.control;

import com.alrilix.pigeon.device.pigeonclock.PigeonClockController;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class TreadleViewer extends Composite {
	private Text sensorAddress;
	private Label sensorLabel;
	
	private NumberFormat nf = new DecimalFormat("00");
	
	private int index;
	private PigeonClockController controller;

	/**
	 * Create the composite.
	 */
	public TreadleViewer(Composite parent, int style) {
		super(parent, style);
		
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.verticalSpacing = 0;
		setLayout(gridLayout);
		
		sensorLabel = new Label(this, SWT.NONE);
		sensorLabel.setText("");
		
		sensorAddress = new Text(this, SWT.BORDER | SWT.READ_ONLY);
		sensorAddress.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		int operations = DND.DROP_MOVE | DND.DROP_COPY; 
		Transfer[] types = new Transfer[] {TextTransfer.getInstance()};
		// The drop target accepts plain text, dropped by move or copy, onto the address field.
		DropTarget target = new DropTarget(sensorAddress, operations);
		target.setTransfer(types);
		target.addDropListener(new DropTargetListener() {
			public void dragEnter(DropTargetEvent e) {
			}

			public void dragLeave(DropTargetEvent e) {
			}

			public void dragOperationChanged(DropTargetEvent e) {
			}

			public void dragOver(DropTargetEvent e) {
			}

			public void drop(DropTargetEvent e) {
				// A drop with no text is refused. The result of bind is not reported back to the
				// drag source.
				if (e.data == null) {
			        e.detail = DND.DROP_NONE;
			        return;
			      }
			      bind((String)e.data);
			}

			public void dropAccept(DropTargetEvent e) {
			}
		});
		
	}

	public void setSequence(int seq) {
		// Sequence is 1-based on screen and 0-based for the controller, so 3 shows #03 and binds
		// at index 2.
		index = seq - 1;
		String s = nf.format(seq);
		sensorLabel.setText("#" + s);
	}
	public void setSensorAddress(String addr) {
		if(addr == null) return;
		try {
			// The address is read as hex only to detect zero. "0000" clears the field, "1A2B" is
			// shown as given, and text that is not hex is shown unchanged.
			long value = Long.valueOf(addr, 16);
			if (value != 0) {
				sensorAddress.setText(addr);
			} else {
				sensorAddress.setText("");
			}
		} catch (NumberFormatException e) {
			sensorAddress.setText(addr);
		}
	}
	
	public String getSensorAddress() {
		return sensorAddress.getText();
	}

	public void setController(PigeonClockController controller) {
		this.controller = controller;
	}

	public boolean bind(String padNumber) {
		// Binding the address already shown succeeds without calling the controller.
		if(sensorAddress.getText().equals(padNumber)) return true;
		
		// Returns false and leaves the field unchanged when the controller rejects the pad.
		if (controller.setAntinaPad(index, padNumber)) {
			controller.clearDuplicate(padNumber);
			sensorAddress.setText(padNumber);
			return true;
		}
		return false;
	}
	public void clear(){
		sensorAddress.setText("");
	}
}
