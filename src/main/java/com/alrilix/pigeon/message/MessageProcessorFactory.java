/*
 * Builds Runnable processors for home messages, each given the controller and message plus shared
 * context. The device and data service are looked up once when the factory is built, so every
 * processor from one factory shares them; callers see only Runnable.
 */
package com.alrilix.pigeon.message;

import com.alrilix.pigeon.device.pigeonclock.FABCFactory;
import com.alrilix.pigeon.device.pigeonclock.IFABC;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;

/**
 * The purpose of this class is to 1) prepare context for the processing;
 * 2) hide the detailed implementation of the processing.  
 */
public class MessageProcessorFactory {
	
	private IFABC device;
	
	private IDataService service;
	
	public MessageProcessorFactory(){
		device = FABCFactory.getInstance().getDevice();
		service = ServiceFactory.getService();
	}
	
	/**
	 * Only the data service is set here; no device is passed.
	 */
	public Runnable createMenualHomeMessageProcessor(PigeonHomeController messagePanel,MenualHomeMessage msg){
		MenualHomeMessageProcessor p = new MenualHomeMessageProcessor(messagePanel,msg);
		p.setDataService(service);
		return p;
	}
	
	/**
	 * Setters run before returning, so the processor has its context before anyone runs it.
	 */
	public Runnable createTypeIIMsgProcessor(PigeonHomeController controller,PigeonClockHomeMessage pchMsg) {
		TypeIIMsgProcessor p =  new TypeIIMsgProcessor(controller,pchMsg);
		p.setDevice(device);
		p.setDataService(service);
		
		return p;
	}
	
	public Runnable createTypeIIIMsgProcessor(PigeonHomeController controller,PigeonClockHomeMessage pchMsg) {
		TypeIIIMsgProcessor p = new TypeIIIMsgProcessor(controller,pchMsg);
		p.setDevice(device);
		p.setDataService(service);
		
		return p;
	}
	
	public Runnable createLocationMsgProcessor(PigeonHomeController controller,PigeonClockHomeMessage pchMsg){
		LocationMsgProcessor p = new LocationMsgProcessor(controller,pchMsg);
		p.setDevice(device);
		p.setDataService(service);
		return p;
	}
	
	
	/**
	 * Builds a TypeVMsgProcessor which, like createMenualHomeMessageProcessor, gets the data
	 * service but no device.
	 */
	public Runnable createFVMsgProcessor(PigeonHomeController controller,PigeonClockHomeMessage pchMsg){
		TypeVMsgProcessor p = new TypeVMsgProcessor(controller,pchMsg);
		p.setDataService(service);
		
		return p;
	}
}
