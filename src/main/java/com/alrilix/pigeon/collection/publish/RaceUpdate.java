/*
 * Declares the remote operations of the race-update service: creating, changing and deleting race
 * info, adding, removing, reading and counting GG records, bulk race-record changes, and a status
 * query. It extends Remote and every method declares RemoteException, so a JAX-RPC stub can
 * implement it and any call may fail in transport; all methods but raceUpdate return a String.
 */
package com.alrilix.pigeon.collection.publish;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * This interface defined methods to update and query server
 * 
 */
public interface RaceUpdate extends Remote {

	/**
	 * The only operation with no parameters and no return value.
	 */
	public void raceUpdate() throws RemoteException;

	public String newRaceInfo(String race_name,String race_id,String race_params) throws RemoteException;

	public String updateRaceInfo(String race_name,String race_id,String race_params) throws RemoteException;

	public String deleteRaceInfo(String race_name,String race_id) throws RemoteException;

	public String delGGRecs(String race_name,String recs) throws RemoteException;

	public String insGGRecs(String race_name,String recs,String params) throws RemoteException;

	public String insGGXHRecs(String race_name,String recs,String competition) throws RemoteException;

	public String newGGXHInfo(String race_name,String race_id,String xhfile) throws RemoteException;

	public String getGGRecs(String race_name,String ffmt,String recs,String separator) throws RemoteException;

	public String queryGGAmount(String race_name,String recs) throws RemoteException;

	public String insRaceRecs(String race_name,String recs,String separator) throws RemoteException;

	public String updateRaceRecs(String race_name,String recs,String separator) throws RemoteException;

	public String deleteRaceRecsAll(String race_name,String separator) throws RemoteException;

	public String deleteRecFromTable(String race_name,String id) throws RemoteException;

	public String status(String mac) throws RemoteException;
}
