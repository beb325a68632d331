/*
 * Single-method contract for actions that report failure through ActionException.
 */
package com.alrilix.pigeon.action;

public interface IAction {
	
	public void perform()throws ActionException;
}
