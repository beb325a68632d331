/*
 * Remote interface declaring nine race operations, any of which can throw RemoteException. Most
 * take string identifiers or XML text and return a string reply. The proxy class implements it by
 * forwarding each call to a stub.
 */
package com.alrilix.pigeon.publish.client;

public interface RaceUpdate extends java.rmi.Remote {
    public String newRaceInfo(String raceNumber, String keyId, String xml) throws java.rmi.RemoteException;
    public String deleteRaceInfo(String raceNumber, String keyId) throws java.rmi.RemoteException;
    public String updateRaceRecs(String raceInfo, String xml) throws java.rmi.RemoteException;
    public String deleteRaceRecsAll(String raceNumber, String keyId) throws java.rmi.RemoteException;
    public String deleteRecFromTable(String recInfo) throws java.rmi.RemoteException;
    public String updateRaceInfo(String keyId, String xml) throws java.rmi.RemoteException;
    public String insRaceRecs(String raceNumber, String keyId, String xml) throws java.rmi.RemoteException;
    /**
     * The only operation with no arguments and no return value.
     */
    public void raceUpdate() throws java.rmi.RemoteException;
    public String status(String s) throws java.rmi.RemoteException;
}
