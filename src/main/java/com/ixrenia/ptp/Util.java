package com.ixrenia.ptp;

import java.util.logging.Logger;

/**
 * Shared logger of the device protocol library.
 */
public class Util {

	/**
	 * Named after the package, so one logging setting covers every class of the library.
	 */
	private static final Logger logger = Logger.getLogger(Util.class.getPackage().getName());

	public static Logger getLogger() {
		return logger;
	}
}
