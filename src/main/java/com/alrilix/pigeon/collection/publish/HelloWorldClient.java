/*
 * Runs a one-shot check against the race-update web service: it gets a port stub from a locator,
 * calls status with an empty string, prints the reply, and prints the stack trace of any service
 * or remote failure.
 */
package com.alrilix.pigeon.collection.publish;

import java.rmi.RemoteException;

import javax.xml.rpc.ServiceException;

/**
 * Simple test client for the RaceUpdate web service.
 * 
 */
public class HelloWorldClient
{
    public static void main(String[] argv)
    {
        try
        {
	    RaceUpdateServiceLocator locator = new RaceUpdateServiceLocator();
            RaceUpdate_PortType service = locator.getRaceUpdate();
            String res = service.status("");
            System.out.println(res);
        }
        catch (ServiceException ex)
        {
            ex.printStackTrace();
        }
        catch (RemoteException ex)
        {
            ex.printStackTrace();
        }
    }
}
