/*
 * Keeps one lazily created factory and maps a version name, compared case-insensitively, to a new
 * IFABC implementation on each call.
 */
package com.alrilix.pigeon.device.pigeonclock;

public class FABCFactory {
	private static FABCFactory	instance	= null;

	private FABCFactory() {

	}

	public static FABCFactory getInstance() {
		if (instance == null) {
			instance = new FABCFactory();
		}
		return instance;
	}

	public IFABC getDevice(String orgDevVersion) {
		if ("V11".equalsIgnoreCase(orgDevVersion)) {
			return new V11();
		} else if ("V13".equalsIgnoreCase(orgDevVersion)) {
			return new V13();
		} else if ("V15".equalsIgnoreCase(orgDevVersion)) {
			return new V15();
		} else if ("V16".equalsIgnoreCase(orgDevVersion)) {
			return new V16();
		} else if ("V7".equalsIgnoreCase(orgDevVersion)) {
			return new V7();
		} else if ("V8".equalsIgnoreCase(orgDevVersion)) {
			return new V8();
		}
		// Any name other than V7, V8, V11, V13, V15 or V16 yields null.
		return null;
	}

}
