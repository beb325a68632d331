/*
 * Stand-in for the javax.comm API (Java Communications API), which no package registry serves:
 * only the members this project calls, handing each call on to jSerialComm.
 */
package javax.comm;

import java.util.EventListener;

public interface SerialPortEventListener extends EventListener {
	void serialEvent(SerialPortEvent event);
}
