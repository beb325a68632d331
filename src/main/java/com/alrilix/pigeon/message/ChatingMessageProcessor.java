/*
 * Runnable queued on the controller's pool that passes one chat message to the controller, which
 * posts it to the message view.
 */
package com.alrilix.pigeon.message;

import com.alrilix.pigeon.PigeonHomeController;

public class ChatingMessageProcessor implements Runnable{
	
	private PigeonHomeController controller;
	
	private ChatingMessage msg;
	
	public ChatingMessageProcessor(PigeonHomeController controller, ChatingMessage msg) {
		this.controller = controller;
		this.msg = msg;
	}

	@Override
	public void run() {
		this.controller.addChatingMessage(msg);
	}

}
