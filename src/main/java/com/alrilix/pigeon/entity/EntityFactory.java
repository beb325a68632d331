/*
 * Creates entity instances through reflection and gives each one a new upper-case random UUID
 * through its own setId(String) method. For Score, Race and Pigeon, it also sets each time field
 * it touches to epoch millisecond 0 (1970-01-01 UTC) instead of leaving it null.
 */
package com.alrilix.pigeon.entity;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.UUID;

public class EntityFactory {
	
	
	public static synchronized <T> T getNewObject(Class<T> clazz) {
		T instance = null;
		try {
			// This needs an accessible no-argument constructor. Any failure here or in the setId
			// lookup is caught below, so the caller gets null, or an instance without the later
			// steps.
			instance = clazz.newInstance();
			String id = UUID.randomUUID().toString().toUpperCase();
			// getDeclaredMethod finds setId only when the class itself declares it, not when it is
			// inherited.
			Method idSetter = instance.getClass().getDeclaredMethod("setId", new Class[] {String.class});
			idSetter.invoke(instance, new Object[] {id});
			if (clazz.equals(Score.class)) {
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(0);
				((Score)instance).setHomeTime(cal);
				((Score)instance).setDepartureTime(cal);
				((Score)instance).setUploadTime(cal);
			} else if (clazz.equals(Race.class)) {
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(0);
				((Race)instance).setStart(cal);
				((Race)instance).setEnd(cal);
				((Race)instance).setCollectionStarted(cal);
				((Race)instance).setCollectionFinished(cal);
				((Race)instance).setDepartureTime(cal);
			} else if (clazz.equals(Pigeon.class)) {
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(0);
				((Pigeon)instance).setLastUpdate(cal);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return instance;
	}
}
