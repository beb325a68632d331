package com.alrilix.pigeon.util;

import java.util.logging.Logger;

/**
 * Hands out the java.util.logging logger of a class.
 */
public class LogManager {

	public static Logger getLogger(Class<?> cls) {
		// The logger is named by the fully qualified class name, so levels set for a package
		// apply, and repeated calls return the same logger.
		return Logger.getLogger(cls.getName());
	}
}
