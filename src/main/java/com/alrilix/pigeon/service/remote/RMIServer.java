/*
 * Runs the remote data service over RMI. A static initializer creates one PigeonRemoteService.
 * start exports it on port 1099, creates a registry on that port and binds the stub under
 * PigeonService. stop reverses those steps.
 */
package com.alrilix.pigeon.service.remote;

import java.rmi.AccessException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.logging.Logger;

import javax.rmi.PortableRemoteObject;

public class RMIServer {
	public static Logger log = Logger.getLogger(RMIServer.class.getName());

	public static final String SERVICE_NAME = "PigeonService";
	public static final int SERVICE_PORT = 1099;

	private static IRemoteDataService stub;
	private static Registry registry;
	private static IRemoteDataService service;

	static {
		service = new PigeonRemoteService();
	}

	/**
	 * createRegistry throws if a registry already exists in this process or the port is taken, so
	 * start works once per stop. rebind replaces any earlier binding.
	 */
	public void start() throws RemoteException  {
		stub = (IRemoteDataService) UnicastRemoteObject.exportObject(service,
				SERVICE_PORT);
		registry = LocateRegistry.createRegistry(SERVICE_PORT);
		registry.rebind(SERVICE_NAME, stub);
		log.info("RMI Service started at port " + SERVICE_PORT);
	}

	/**
	 * Needs a prior successful start, because registry is assigned only there. Unexporting with
	 * force true aborts calls still in progress.
	 */
	public void stop() throws AccessException, RemoteException, NotBoundException{
		registry.unbind(SERVICE_NAME);

		// stop accepting calls on the service object
		UnicastRemoteObject.unexportObject(service, true);

		// release the registry created in start()
		PortableRemoteObject.unexportObject(registry);
		log.info("RMI Service stoped");
	}

	public static void main(String[] args) {
		RMIServer s = new RMIServer();
		try {
			s.start();
			log.info("Pigeon Server started...");
			// Keeps the service bound for one second before main shuts it down.
			Thread.sleep(1000);
			s.stop();
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (NotBoundException e) {
			e.printStackTrace();
		}
	}
}
