/*
 * Stand-in for the javax.comm API (Java Communications API), which no package registry serves:
 * only the members this project calls, handing each call on to jSerialComm.
 */
package javax.comm;

/**
 * A driver that can be registered with a port name; the callers only initialize it.
 */
public interface CommDriver {
	void initialize();
}
