/*
 * Stand-in for the javax.comm API (Java Communications API), which no package registry serves:
 * only the members this project calls, handing each call on to jSerialComm.
 */
package javax.comm;

/**
 * A port opened through {@link CommPortIdentifier#open(String, int)}.
 */
public abstract class CommPort {
	public abstract void close();
}
