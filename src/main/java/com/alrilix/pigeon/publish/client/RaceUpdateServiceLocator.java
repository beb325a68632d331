/*
 * Axis client service locator that creates SOAP stubs for the single RaceUpdate port of
 * RaceUpdateService. The endpoint address starts as the configured publish URL for the client's
 * country, read when the instance is created. It can be replaced through
 * setRaceUpdateEndpointAddress or setEndpointAddress, and stubs created afterwards use the new
 * address. Each stub is built with this locator as its service and given the current WSDD port
 * name. Lookups by interface and by port name both lead to the same stub construction.
 */
package com.alrilix.pigeon.publish.client;

import com.alrilix.pigeon.Config;
import com.alrilix.pigeon.Context;

import java.rmi.Remote;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.EngineConfiguration;
import org.apache.axis.client.Service;

public class RaceUpdateServiceLocator extends Service implements RaceUpdateService {

    public RaceUpdateServiceLocator() {
    }


    public RaceUpdateServiceLocator(EngineConfiguration config) {
        super(config);
    }

    public RaceUpdateServiceLocator(String wsdlLoc, QName sName) throws ServiceException {
        super(wsdlLoc, sName);
    }

    // Use to get a proxy class for RaceUpdate
    private String RaceUpdate_address = Config.getInstance().getGameResultPublishServiceURL(Context.getClientCountry());

    /**
     * Returns the address that the no-argument getRaceUpdate parses.
     */
    public String getRaceUpdateAddress() {
        return RaceUpdate_address;
    }

    // The WSDD service name defaults to the port name.
    private String RaceUpdateWSDDServiceName = "RaceUpdate";

    public String getRaceUpdateWSDDServiceName() {
        return RaceUpdateWSDDServiceName;
    }

    public void setRaceUpdateWSDDServiceName(String name) {
        RaceUpdateWSDDServiceName = name;
    }

    /**
     * The current address is parsed on each call, and a malformed URL is wrapped in a
     * ServiceException before any stub is built.
     */
    public RaceUpdate getRaceUpdate() throws ServiceException {
       java.net.URL endpoint;
        try {
            endpoint = new java.net.URL(RaceUpdate_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new ServiceException(e);
        }
        return getRaceUpdate(endpoint);
    }

    /**
     * Returns null instead of throwing when the stub cannot be built, so callers must check the
     * result.
     */
    public RaceUpdate getRaceUpdate(java.net.URL portAddress) throws ServiceException {
        try {
            RaceUpdateSoapBindingStub _stub = new RaceUpdateSoapBindingStub(portAddress, this);
            _stub.setPortName(getRaceUpdateWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            return null;
        }
    }

    public void setRaceUpdateEndpointAddress(String address) {
        RaceUpdate_address = address;
    }


    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public Remote getPort(Class serviceEndpointInterface) throws ServiceException {
        try {
            // Accepts RaceUpdate or any interface extending it. A null class makes
            // isAssignableFrom throw, and the catch below wraps that.
            if (RaceUpdate.class.isAssignableFrom(serviceEndpointInterface)) {
                RaceUpdateSoapBindingStub _stub = new RaceUpdateSoapBindingStub(new java.net.URL(RaceUpdate_address), this);
                _stub.setPortName(getRaceUpdateWSDDServiceName());
                return _stub;
            }
        }
        catch (Throwable t) {
            // Because Throwable is caught, a bad address surfaces here as a ServiceException
            // rather than as the null stub getRaceUpdate would give.
            throw new ServiceException(t);
        }
        throw new ServiceException("There is no stub implementation for the interface:  " + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public Remote getPort(javax.xml.namespace.QName portName, Class serviceEndpointInterface) throws ServiceException {
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        String inputPortName = portName.getLocalPart();
        // Only the local part is compared, so the port name's namespace is ignored. This branch
        // can return null through getRaceUpdate.
        if ("RaceUpdate".equals(inputPortName)) {
            return getRaceUpdate();
        }
        else  {
            // Any other port name still yields a RaceUpdate stub if the interface fits, renamed to
            // the requested port.
            Remote _stub = getPort(serviceEndpointInterface);
            ((org.apache.axis.client.Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    public javax.xml.namespace.QName getServiceName() {
        return new javax.xml.namespace.QName("http://race", "RaceUpdateService");
    }

    /**
     * Built lazily on the first getPorts call, after which it holds one port name.
     */
    private java.util.HashSet ports = null;

    public java.util.Iterator getPorts() {
        if (ports == null) {
            ports = new java.util.HashSet();
            ports.add(new javax.xml.namespace.QName("http://race", "RaceUpdate"));
        }
        return ports.iterator();
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(String portName, String address) throws ServiceException {
        
// Only the exact, case-sensitive name "RaceUpdate" is accepted.
if ("RaceUpdate".equals(portName)) {
            setRaceUpdateEndpointAddress(address);
        }
        else 
{ // Unknown Port Name
            throw new ServiceException(" Cannot set Endpoint Address for Unknown Port" + portName);
        }
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(javax.xml.namespace.QName portName, String address) throws ServiceException {
        // The namespace is dropped, so any QName whose local part is RaceUpdate updates the
        // address.
        setEndpointAddress(portName.getLocalPart(), address);
    }

}
