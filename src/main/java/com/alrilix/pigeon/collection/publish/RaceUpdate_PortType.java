/*
 * Declares the remote operations of the race-update SOAP port that RaceUpdateServiceLocator
 * returns stubs for. Every parameter is a String and every operation except raceUpdate returns a
 * String reply; each may throw RemoteException for transport or remote faults, as the Remote
 * contract requires.
 */
package com.alrilix.pigeon.collection.publish;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RaceUpdate_PortType extends Remote
{
    public String updateRaceInfo(String raceNumber, String component, String newValue) throws RemoteException;

    public String deleteRaceInfo(String raceCondition, String raceNumber) throws RemoteException;

    public String delGGRecs(String condition, String raceNumber) throws RemoteException;

    public String insGGRecs(String ggCode, String pwd, String raceNumber) throws RemoteException;

    public String insGGXHRecs(String ggCode, String ggxhCode, String raceNumber) throws RemoteException;

    public String newGGXHInfo(String ggxhCode, String ggCode, String pwd) throws RemoteException;

    public String getGGRecs(String ggCode, String ringGGMark, String rand, String pwd) throws RemoteException;

    public String queryGGAmount(String ggCode, String pwd) throws RemoteException;

    public String insRaceRecs(String raceCondition, String insContent, String raceNumber) throws RemoteException;

    public String updateRaceRecs(String raceCondition, String component, String newValue) throws RemoteException;

    public String deleteRaceRecsAll(String raceCondition, String raceNumber) throws RemoteException;

    public String deleteRecFromTable(String tableName, String raceNumber) throws RemoteException;

    public String newRaceInfo(String raceTitle, String raceNumber, String players) throws RemoteException;

    /**
     * Takes no arguments and returns nothing, so the caller learns of a failure only through a
     * thrown RemoteException.
     */
    public void raceUpdate() throws RemoteException;

    /**
     * HelloWorldClient calls this with an empty string and prints the reply.
     */
    public String status(String input) throws RemoteException;
}
