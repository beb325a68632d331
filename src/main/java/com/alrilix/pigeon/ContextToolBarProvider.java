/*
 * Implementers return an SWT control, built under the given parent composite, to serve as a
 * context tool bar.
 */
package com.alrilix.pigeon;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Context tool bar provider.
 *
 */
public interface ContextToolBarProvider {
	Control getContextToolBar(Composite parent);
}
