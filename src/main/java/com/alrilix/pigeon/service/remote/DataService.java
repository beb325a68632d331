/*
 * Publishes one shared PigeonRemoteService over Java RMI: start exports it and binds its stub as
 * PigeonService in a registry it creates on port 1099, and stop undoes those steps in reverse. The
 * registry and service are static, so all instances share them, and stop depends on a prior
 * successful start having set the registry.
 */
package com.alrilix.pigeon.service.remote;

import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.util.Util;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.logging.Level;

import javax.rmi.PortableRemoteObject;

public class DataService {
    public static final String SERVICE_NAME="PigeonService";
    public static final int SERVICE_PORT=1099;

    private static Registry registry;
    private static IRemoteDataService service=new PigeonRemoteService();

    public void start() throws RemoteException{
        Util.getErrorLogger().log(Level.INFO,"Starting service ..." );
        try {
            IRemoteDataService stub=(IRemoteDataService)UnicastRemoteObject.exportObject(service,SERVICE_PORT);
            registry=LocateRegistry.createRegistry(SERVICE_PORT);
            registry.rebind(SERVICE_NAME, stub);
            Util.getErrorLogger().log(Level.INFO,"Data Service started, port : {0}",new Object[] {SERVICE_PORT});
            // The ready flag is raised only after the stub is bound, so a failure in export,
            // registry creation or rebind leaves it unset; the exception is logged and rethrown.
            Context.setRemoteServiceReady(true);
        }catch (RemoteException e){
            Util.getErrorLogger().log(Level.SEVERE,e.toString(),e);
            throw e;
        }
    }

    public void stop() throws RemoteException ,NotBoundException{
        Util.getErrorLogger().log(Level.INFO,"Stopping service ..." );
        try {
            registry.unbind(SERVICE_NAME);
            // Passing true unexports the service even while remote calls are still running.
            UnicastRemoteObject.unexportObject(service,true);
            PortableRemoteObject.unexportObject(registry);
            Util.getErrorLogger().log(Level.INFO,"Data Service stopped");
        }catch (RemoteException |NotBoundException e){
            Util.getErrorLogger().log(Level.SEVERE,e.toString(),e);
            throw e;
        }

    }
}
