/*
 * Declares a single callback through which implementers receive each PigeonTimerEvent passed to
 * them.
 */
package com.alrilix.pigeon.device.pigeontimer;

public interface IPigeonTimerListener {

	public void onReceive(PigeonTimerEvent event);
	
}
