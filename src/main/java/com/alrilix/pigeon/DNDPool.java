package com.alrilix.pigeon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * DND pool:<br/>
 * 
 * When common control of SWT provides data to external drag and drop, it is sufficient. 
 * But in case of complex custom DND data provider, for example drag a bunch of HomeMessages 
 * from MessageView into a RaceRing, the common way of SWT seems hard because SWT has no 
 * way to directly allow you to provide any complex object. That why the DNDPool is here. 
 */
public class DNDPool {
	/**
	 * Shared static list with no locking; callers should use it only from the UI thread.
	 */
	private static List<Object> dndPool = new ArrayList<Object>();
	
	public static void addObject(Object obj) {
		dndPool.add(obj);
	}
	
	/**
	 * Replaces the pool contents; the collection's elements are copied, not the collection itself.
	 */
	public static void setObjects(Collection<Object> objects) {
		dndPool.clear();
		for (Iterator<Object> iterator = objects.iterator(); iterator.hasNext();) {
			dndPool.add(iterator.next());
		}
	}
	
	/**
	 * Returns the live list, so callers' changes alter the pool.
	 */
	public static List<Object> getObjects() {
		return dndPool;
	}
	
	public static void drain() {
		dndPool.clear();
	}
}
