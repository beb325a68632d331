/*
 * Supplies client stubs for the single RaceUpdate SOAP port on top of the Axis client Service. The
 * endpoint address is read from Config for the client country in Context when an instance is
 * built, and it can be replaced through setRaceUpdateEndpointAddress or setEndpointAddress. Each
 * getRaceUpdate or getPort call builds a new RaceUpdateSoapBindingStub from the current address
 * string and names it after the WSDD service name field, so later address or name changes only
 * affect stubs created afterwards.
 */
package com.alrilix.pigeon.collection.publish;

import com.alrilix.pigeon.Config;
import com.alrilix.pigeon.Context;

public class RaceUpdateServiceLocator extends org.apache.axis.client.Service implements com.alrilix.pigeon.collection.publish.RaceUpdateService {

    /**
     * Field initializers run for every constructor, so the address comes from Config for the
     * client country at construction time.
     */
    public RaceUpdateServiceLocator() {
    }


    public RaceUpdateServiceLocator(org.apache.axis.EngineConfiguration config) {
        super(config);
    }

    public RaceUpdateServiceLocator(java.lang.String wsdlLoc, javax.xml.namespace.QName sName) throws javax.xml.rpc.ServiceException {
        super(wsdlLoc, sName);
    }

    // Use to get a proxy class for RaceUpdate
    private java.lang.String RaceUpdate_address = Config.getInstance().getCollectionPublishServiceURL(Context.getClientCountry());

    public java.lang.String getRaceUpdateAddress() {
        return RaceUpdate_address;
    }

    /**
     * Returns the same field as getRaceUpdateAddress.
     */
    public java.lang.String getRaceUpdatePortAddress() {
        return RaceUpdate_address;
    }

    public com.alrilix.pigeon.collection.publish.RaceUpdate getRaceUpdatePort() throws javax.xml.rpc.ServiceException {
        // A null from getRaceUpdate passes through this cast as null.
        return (com.alrilix.pigeon.collection.publish.RaceUpdate) getRaceUpdate();
    }

    public com.alrilix.pigeon.collection.publish.RaceUpdate getRaceUpdatePort(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        return (com.alrilix.pigeon.collection.publish.RaceUpdate) getRaceUpdate(portAddress);
    }

    // The WSDD service name defaults to the port name.
    private java.lang.String RaceUpdateWSDDServiceName = "RaceUpdate";

    public java.lang.String getRaceUpdateWSDDServiceName() {
        return RaceUpdateWSDDServiceName;
    }

    public void setRaceUpdateWSDDServiceName(java.lang.String name) {
        RaceUpdateWSDDServiceName = name;
    }

    public com.alrilix.pigeon.collection.publish.RaceUpdate_PortType getRaceUpdate() throws javax.xml.rpc.ServiceException {
       java.net.URL endpoint;
        try {
            // The address string is parsed on every call, so a malformed configured or set address
            // surfaces here as a ServiceException wrapping the MalformedURLException.
            endpoint = new java.net.URL(RaceUpdate_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getRaceUpdate(endpoint);
    }

    public com.alrilix.pigeon.collection.publish.RaceUpdate_PortType getRaceUpdate(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            // A new stub is built per call; stubs are not cached or shared.
            com.alrilix.pigeon.collection.publish.RaceUpdateSoapBindingStub _stub = new com.alrilix.pigeon.collection.publish.RaceUpdateSoapBindingStub(portAddress, this);
            // The port name defaults to "RaceUpdate" and follows setRaceUpdateWSDDServiceName only
            // for stubs created after the change.
            _stub.setPortName(getRaceUpdateWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            // An AxisFault while building the stub yields null instead of an exception, so callers
            // of both getRaceUpdate overloads must check for null.
            return null;
        }
    }

    public void setRaceUpdateEndpointAddress(java.lang.String address) {
        RaceUpdate_address = address;
    }


    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        try {
            // Matches RaceUpdate_PortType and any of its supertypes, so asking for java.rmi.Remote
            // also returns a RaceUpdate stub.
            if (com.alrilix.pigeon.collection.publish.RaceUpdate_PortType.class.isAssignableFrom(serviceEndpointInterface)) {
                com.alrilix.pigeon.collection.publish.RaceUpdateSoapBindingStub _stub = new com.alrilix.pigeon.collection.publish.RaceUpdateSoapBindingStub(new java.net.URL(RaceUpdate_address), this);
                _stub.setPortName(getRaceUpdateWSDDServiceName());
                return _stub;
            }
        }
        catch (java.lang.Throwable t) {
            // Any failure here, including a malformed address, an AxisFault from the stub
            // constructor or a NullPointerException from a null interface, is rethrown wrapped in
            // a ServiceException, unlike getRaceUpdate(URL), which returns null.
            throw new javax.xml.rpc.ServiceException(t);
        }
        throw new javax.xml.rpc.ServiceException("There is no stub implementation for the interface:  " + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(javax.xml.namespace.QName portName, Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        // A null port name falls back to the interface-based lookup.
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        java.lang.String inputPortName = portName.getLocalPart();
        // Only the local part is compared, so any namespace with local name "RaceUpdate" takes
        // this path and ignores the interface argument.
        if ("RaceUpdate".equals(inputPortName)) {
            return getRaceUpdate();
        }
        else  {
            // Any other port name still gets a RaceUpdate stub when the interface matches, then
            // the stub is renamed to the requested QName.
            java.rmi.Remote _stub = getPort(serviceEndpointInterface);
            ((org.apache.axis.client.Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    public javax.xml.namespace.QName getServiceName() {
        // A new QName is built on each call.
        return new javax.xml.namespace.QName("http://race", "RaceUpdateService");
    }

    /**
     * Filled lazily by getPorts with the one RaceUpdate port name; null until that first call.
     */
    private java.util.HashSet ports = null;

    public java.util.Iterator getPorts() {
        // The set is built once on first use and reused by later calls.
        if (ports == null) {
            ports = new java.util.HashSet();
            ports.add(new javax.xml.namespace.QName("http://race", "RaceUpdate"));
        }
        return ports.iterator();
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(java.lang.String portName, java.lang.String address) throws javax.xml.rpc.ServiceException {
        
// The match is exact and case-sensitive; any other name, including null, throws.
if ("RaceUpdate".equals(portName)) {
            setRaceUpdateEndpointAddress(address);
        }
        else 
{ // Unknown Port Name
            throw new javax.xml.rpc.ServiceException(" Cannot set Endpoint Address for Unknown Port" + portName);
        }
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(javax.xml.namespace.QName portName, java.lang.String address) throws javax.xml.rpc.ServiceException {
        // Only the local part is used, so the namespace is ignored, and a null QName throws a
        // NullPointerException.
        setEndpointAddress(portName.getLocalPart(), address);
    }

}
