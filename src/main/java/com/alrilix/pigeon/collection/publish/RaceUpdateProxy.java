/*
 * Wraps the race-update port in a plain object that finds the JAX-RPC stub lazily and keeps its
 * endpoint address in step. Construction runs the lookup once, and if that lookup fails, each
 * later call runs it again before forwarding. The _endpoint field and the stub's endpoint property
 * are kept matching in both directions: a given address is pushed into the stub, and with none
 * given the stub's own default is read back.
 */
package com.alrilix.pigeon.collection.publish;

public class RaceUpdateProxy implements RaceUpdate {
  /**
   * Endpoint address. It is null until given or read from the stub, and when non-null it overrides
   * the stub's default on every lookup.
   */
  private String _endpoint = null;
  /**
   * Stub returned by the service locator; null until a lookup succeeds.
   */
  private RaceUpdate raceUpdate = null;
  
  public RaceUpdateProxy() {
    _initRaceUpdateProxy();
  }
  
  public RaceUpdateProxy(String endpoint) {
    _endpoint = endpoint;
    _initRaceUpdateProxy();
  }
  
  /**
   * Asks a new RaceUpdateServiceLocator for the port and, on success, syncs the endpoint. A
   * ServiceException from the locator is caught with nothing done, which leaves raceUpdate null so
   * the next call tries again.
   */
  private void _initRaceUpdateProxy() {
    try {
      raceUpdate = (new RaceUpdateServiceLocator()).getRaceUpdatePort();
      if (raceUpdate != null) {
        // A caller-given address wins over the stub's default; otherwise the default is copied
        // into _endpoint so getEndpoint reports the address in use.
        if (_endpoint != null)
          ((javax.xml.rpc.Stub)raceUpdate)._setProperty("javax.xml.rpc.service.endpoint.address", _endpoint);
        else
          _endpoint = (String)((javax.xml.rpc.Stub)raceUpdate)._getProperty("javax.xml.rpc.service.endpoint.address");
      }
      
    }
    catch (javax.xml.rpc.ServiceException serviceException) {}
  }
  
  public String getEndpoint() {
    return _endpoint;
  }
  
  /**
   * When no stub exists yet, the address is only stored, and the next lookup applies it because
   * _endpoint is then non-null.
   */
  public void setEndpoint(String endpoint) {
    _endpoint = endpoint;
    if (raceUpdate != null)
      ((javax.xml.rpc.Stub)raceUpdate)._setProperty("javax.xml.rpc.service.endpoint.address", _endpoint);
    
  }
  
  /**
   * Exposes the underlying stub, running the lookup first if it is still missing.
   */
  public RaceUpdate getRaceUpdate() {
    if (raceUpdate == null)
      _initRaceUpdateProxy();
    return raceUpdate;
  }
  
  /**
   * Each remote method below follows the same pattern: it retries the lookup if the stub is null,
   * then forwards the arguments unchanged and returns the stub's reply, with RemoteException
   * passing through to the caller.
   */
  public void raceUpdate() throws java.rmi.RemoteException{
    if (raceUpdate == null)
      _initRaceUpdateProxy();
    raceUpdate.raceUpdate();
  }
  
  public java.lang.String newRaceInfo(java.lang.String race_name, java.lang.String race_id, java.lang.String race_params) throws java.rmi.RemoteException{
    if (raceUpdate == null)
      _initRaceUpdateProxy();
    return raceUpdate.newRaceInfo(race_name, race_id, race_params);
  }
  
  public java.lang.String updateRaceInfo(java.lang.String race_name, java.lang.String race_id, java.lang.String race_params) throws java.rmi.RemoteException{
    if (raceUpdate == null)
      _initRaceUpdateProxy();
    return raceUpdate.updateRaceInfo(race_name, race_id, race_params);
  }
  
  public java.lang.String deleteRaceInfo(java.lang.String race_name, java.lang.String race_id) throws java.rmi.RemoteException{
    if (raceUpdate == null)
      _initRaceUpdateProxy();
    return raceUpdate.deleteRaceInfo(race_name, race_id);
  }
  
  public java.lang.String delGGRecs(java.lang.String race_name, java.lang.String recs) throws java.rmi.RemoteException{
    if (raceUpdate == null)
      _initRaceUpdateProxy();
    return raceUpdate.delGGRecs(race_name, recs);
  }
  
  public java.lang.String insGGRecs(java.lang.String race_name, java.lang.String recs, java.lang.String params) throws java.rmi.RemoteException{
    if (raceUpdate == null)
      _initRaceUpdateProxy();
    return raceUpdate.insGGRecs(race_name, recs, params);
  }
  
  public java.lang.String insGGXHRecs(java.lang.String race_name, java.lang.String recs, java.lang.String competition) throws java.rmi.RemoteException{
    if (raceUpdate == null)
      _initRaceUpdateProxy();
    return raceUpdate.insGGXHRecs(race_name, recs, competition);
  }
  
  public java.lang.String newGGXHInfo(java.lang.String race_name, java.lang.String race_id, java.lang.String xhfile) throws java.rmi.RemoteException{
    if (raceUpdate == null)
      _initRaceUpdateProxy();
    return raceUpdate.newGGXHInfo(race_name, race_id, xhfile);
  }
  
  public java.lang.String getGGRecs(java.lang.String race_name, java.lang.String ffmt, java.lang.String recs, java.lang.String separator) throws java.rmi.RemoteException{
    if (raceUpdate == null)
      _initRaceUpdateProxy();
    return raceUpdate.getGGRecs(race_name, ffmt, recs, separator);
  }
  
  public java.lang.String queryGGAmount(java.lang.String race_name, java.lang.String recs) throws java.rmi.RemoteException{
    if (raceUpdate == null)
      _initRaceUpdateProxy();
    return raceUpdate.queryGGAmount(race_name, recs);
  }
  
  public java.lang.String insRaceRecs(java.lang.String race_name, java.lang.String recs, java.lang.String separator) throws java.rmi.RemoteException{
    if (raceUpdate == null)
      _initRaceUpdateProxy();
    return raceUpdate.insRaceRecs(race_name, recs, separator);
  }
  
  public java.lang.String updateRaceRecs(java.lang.String race_name, java.lang.String recs, java.lang.String separator) throws java.rmi.RemoteException{
    if (raceUpdate == null)
      _initRaceUpdateProxy();
    return raceUpdate.updateRaceRecs(race_name, recs, separator);
  }
  
  public java.lang.String deleteRaceRecsAll(java.lang.String race_name, java.lang.String separator) throws java.rmi.RemoteException{
    if (raceUpdate == null)
      _initRaceUpdateProxy();
    return raceUpdate.deleteRaceRecsAll(race_name, separator);
  }
  
  public java.lang.String deleteRecFromTable(java.lang.String race_name, java.lang.String id) throws java.rmi.RemoteException{
    if (raceUpdate == null)
      _initRaceUpdateProxy();
    return raceUpdate.deleteRecFromTable(race_name, id);
  }
  
  public java.lang.String status(java.lang.String mac) throws java.rmi.RemoteException{
    if (raceUpdate == null)
      _initRaceUpdateProxy();
    return raceUpdate.status(mac);
  }
  
  
}
