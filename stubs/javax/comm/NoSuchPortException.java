/*
 * Stand-in for the javax.comm API (Java Communications API), which no package registry serves:
 * only the members this project calls, handing each call on to jSerialComm.
 */
package javax.comm;

public class NoSuchPortException extends Exception {
	private static final long serialVersionUID = 1L;

	public NoSuchPortException(String message) {
		super(message);
	}
}
