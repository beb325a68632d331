package com.ixrenia.ptp.protocol.data;

/**
 * Base of the race records kept by a device; holds the race id (numeric string, 8 bytes on the
 * wire).
 */
public abstract class RaceModule {

	/**
	 * Kept as given; no length or digit check is made here.
	 */
	private String id;

	public RaceModule(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
