/*
 * Service interface that supplies RaceUpdate stubs at its default address or at a given URL.
 */
package com.alrilix.pigeon.publish.client;

public interface RaceUpdateService extends javax.xml.rpc.Service {
    public java.lang.String getRaceUpdateAddress();
    
    public RaceUpdate getRaceUpdate() throws javax.xml.rpc.ServiceException;
    
    public RaceUpdate getRaceUpdate(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
