/*
 * Callback with two methods: buttonSelected returns nothing, and showMenu returns a boolean.
 */
package com.alrilix.pigeon.control;

public interface SplitButtonSelectionListener {

	public void buttonSelected();

	public boolean showMenu();
}
