/*
 * Stand-in for javax.rmi.PortableRemoteObject (RMI-IIOP), which is gone from JDK 17 and which no
 * package registry serves in a form that works here: only the one method this project calls.
 */
package javax.rmi;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.server.UnicastRemoteObject;

public class PortableRemoteObject {

	/**
	 * Stops the object (here a registry made by LocateRegistry.createRegistry) taking calls at once.
	 */
	public static void unexportObject(Remote obj) throws NoSuchObjectException {
		UnicastRemoteObject.unexportObject(obj, true);
	}
}
