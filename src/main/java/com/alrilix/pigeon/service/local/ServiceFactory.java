/*
 * Creates one DataManager on the first call and returns that same instance on every later call.
 */
package com.alrilix.pigeon.service.local;

public class ServiceFactory {
	
	private static DataManager service;
	
	public static IDataService getService() {
		if(service==null) {
			 service=new DataManager(); 			
		}			
		return service;
	}

}
