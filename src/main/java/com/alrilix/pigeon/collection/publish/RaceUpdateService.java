/*
 * Service type that hands out the race-update port, at its configured address or at a given URL,
 * and reports that address.
 */
package com.alrilix.pigeon.collection.publish;

public interface RaceUpdateService extends javax.xml.rpc.Service {
    public java.lang.String getRaceUpdatePortAddress();

    public com.alrilix.pigeon.collection.publish.RaceUpdate getRaceUpdatePort() throws javax.xml.rpc.ServiceException;

    public com.alrilix.pigeon.collection.publish.RaceUpdate getRaceUpdatePort(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
