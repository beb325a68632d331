/*
 * Stand-in for com.sun.net.ssl.internal.ssl.Provider, the old JSSE provider class that is gone from
 * JDK 17 and that no package registry serves. The JDK registers its own SSL provider (SunJSSE), so
 * this is a plain java.security.Provider with no services; the project only adds it.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {
	private static final long serialVersionUID = 1L;

	public Provider() {
		// Named apart from SunJSSE, unlike the old class, so Security.addProvider does not refuse
		// it as a duplicate.
		super("SunJSSE-compat", "17", "Stand-in for the old com.sun.net.ssl provider; SSL comes from SunJSSE");
	}
}
