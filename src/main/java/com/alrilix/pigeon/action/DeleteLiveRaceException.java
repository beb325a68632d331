/*
 * Marks an action failure as an ActionException subtype, adding no state or behavior.
 */
package com.alrilix.pigeon.action;

public class DeleteLiveRaceException extends ActionException {
	private static final long serialVersionUID = 1L;

}
