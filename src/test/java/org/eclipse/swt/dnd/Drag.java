package org.eclipse.swt.dnd;

import org.eclipse.swt.widgets.Control;

/**
 * Drags text from a control's drag source to another control's drop target as a mouse drag
 * does: the source's dragStart and dragSetData, the target's dragEnter, dragOver and drop, then
 * the source's dragFinished.
 */
public final class Drag {

	private Drag() {
	}

	public static void text(Control from, Control to) {
		// A control with no drag source or drop target gives null here, and the loops below then
		// throw.
		DragSource source = (DragSource) from.getData(DND.DRAG_SOURCE_KEY);
		DropTarget target = (DropTarget) to.getData(DND.DROP_TARGET_KEY);
		// The first text type stands for every event of the drag.
		TransferData type = TextTransfer.getInstance().getSupportedTypes()[0];
		DNDEvent start = event(source, type, null);
		for (DragSourceListener l : source.getDragListeners())
			l.dragStart(new DragSourceEvent(start));
		// A dragStart listener that clears doit stops the drag before any data is asked for.
		if (!start.doit)
			throw new AssertionError("the drag did not start");
		DragSourceEvent set = new DragSourceEvent(event(source, type, null));
		for (DragSourceListener l : source.getDragListeners())
			l.dragSetData(set);
		// Carries the text set in dragSetData to the target.
		DNDEvent drop = event(target, type, set.data);
		drop.dataTypes = new TransferData[] { type };
		for (DropTargetListener l : target.getDropListeners()) {
			// One event serves dragEnter, dragOver and drop of each listener, so a detail set
			// early reaches drop.
			DropTargetEvent e = new DropTargetEvent(drop);
			l.dragEnter(e);
			l.dragOver(e);
			if (e.detail == DND.DROP_NONE)
				throw new AssertionError("the drop target refused the drop");
			l.drop(e);
		}
		DNDEvent finished = event(source, type, null);
		// The drag is reported as a copy whatever the target chose.
		finished.detail = DND.DROP_COPY;
		for (DragSourceListener l : source.getDragListeners())
			l.dragFinished(new DragSourceEvent(finished));
	}

	private static DNDEvent event(org.eclipse.swt.widgets.Widget widget, TransferData type, Object data) {
		DNDEvent e = new DNDEvent();
		e.widget = widget;
		e.doit = true;
		e.dataType = type;
		e.data = data;
		e.detail = DND.DROP_COPY;
		e.operations = DND.DROP_COPY | DND.DROP_MOVE;
		return e;
	}
}
