/*
 * Forwards each RaceUpdate call to a stub from RaceUpdateServiceLocator, creating the stub lazily
 * whenever it is missing. The endpoint field and the stub's endpoint address property are kept in
 * step. A supplied endpoint is pushed onto the stub, otherwise the stub's own address is read back
 * into the field.
 */
package com.alrilix.pigeon.publish.client;

public class RaceUpdateProxy implements RaceUpdate {
    /**
     * Null until a constructor or setEndpoint sets it, or initialisation reads it back from the
     * stub.
     */
    private String _endpoint = null;
    private RaceUpdate raceUpdate = null;
    
    public RaceUpdateProxy() {
        _initRaceUpdateProxy();
    }
    
    public RaceUpdateProxy(String endpoint) {
        _endpoint = endpoint;
        _initRaceUpdateProxy();
    }
    
    /**
     * A ServiceException from the locator is swallowed and leaves raceUpdate null, so the next
     * call retries creation here.
     */
    private void _initRaceUpdateProxy() {
        try {
            raceUpdate = (new RaceUpdateServiceLocator()).getRaceUpdate();
            if (raceUpdate != null) {
                // A non-null endpoint from the second constructor or setEndpoint overrides the
                // stub's address. With none set, the field is filled from the stub so that
                // getEndpoint reports the address the stub uses.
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
     * The field is updated even while no stub exists, and the next initialisation applies it to
     * the new stub.
     */
    public void setEndpoint(String endpoint) {
        _endpoint = endpoint;
        if (raceUpdate != null)
            ((javax.xml.rpc.Stub)raceUpdate)._setProperty("javax.xml.rpc.service.endpoint.address", _endpoint);
        
    }
    
    /**
     * Creates the stub first if needed, and the result can still be null when creation failed.
     */
    public RaceUpdate getRaceUpdate() {
        if (raceUpdate == null)
            _initRaceUpdateProxy();
        return raceUpdate;
    }
    
    /**
     * Each forwarding method ensures the stub exists, then passes its arguments unchanged and
     * returns the stub's reply.
     */
    public String newRaceInfo(String raceNumber, String keyId, String xml) throws java.rmi.RemoteException{
        if (raceUpdate == null)
            _initRaceUpdateProxy();
        return raceUpdate.newRaceInfo(raceNumber, keyId, xml);
    }
    
    public String deleteRaceInfo(String raceNumber, String keyId) throws java.rmi.RemoteException{
        if (raceUpdate == null)
            _initRaceUpdateProxy();
        return raceUpdate.deleteRaceInfo(raceNumber, keyId);
    }
    
    public String updateRaceRecs(String raceInfo, String xml) throws java.rmi.RemoteException{
        if (raceUpdate == null)
            _initRaceUpdateProxy();
        return raceUpdate.updateRaceRecs(raceInfo, xml);
    }
    
    public String deleteRaceRecsAll(String raceNumber, String keyId) throws java.rmi.RemoteException{
        if (raceUpdate == null)
            _initRaceUpdateProxy();
        return raceUpdate.deleteRaceRecsAll(raceNumber, keyId);
    }
    
    public String deleteRecFromTable(String recInfo) throws java.rmi.RemoteException{
        if (raceUpdate == null)
            _initRaceUpdateProxy();
        return raceUpdate.deleteRecFromTable(recInfo);
    }
    
    public String updateRaceInfo(String keyId, String xml) throws java.rmi.RemoteException{
        if (raceUpdate == null)
            _initRaceUpdateProxy();
        return raceUpdate.updateRaceInfo(keyId, xml);
    }
    
    public String insRaceRecs(String raceNumber, String keyId, String xml) throws java.rmi.RemoteException{
        if (raceUpdate == null)
            _initRaceUpdateProxy();
        return raceUpdate.insRaceRecs(raceNumber, keyId, xml);
    }
    
    public void raceUpdate() throws java.rmi.RemoteException{
        if (raceUpdate == null)
            _initRaceUpdateProxy();
        raceUpdate.raceUpdate();
    }
    
    public String status(String s) throws java.rmi.RemoteException{
        if (raceUpdate == null)
            _initRaceUpdateProxy();
        return raceUpdate.status(s);
    }
    
    
}
