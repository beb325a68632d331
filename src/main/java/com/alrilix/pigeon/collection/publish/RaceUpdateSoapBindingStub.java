package com.alrilix.pigeon.collection.publish;

import java.rmi.RemoteException;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;
import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.apache.axis.Constants;
import org.apache.axis.client.Call;

/**
 * Axis client stub of the RaceUpdate port. Every operation is an rpc/encoded SOAP 1.1 call in the
 * namespace http://race, with string arguments and a string reply. The parameter names are those
 * of RaceUpdate_PortType.
 */
public class RaceUpdateSoapBindingStub extends org.apache.axis.client.Stub implements RaceUpdate_PortType, RaceUpdate {

    private static final String NAMESPACE = "http://race";

    public RaceUpdateSoapBindingStub(java.net.URL endpointURL, javax.xml.rpc.Service service) throws AxisFault {
        // Without a service, an Axis default Service is created, so the stub can be used on its
        // own.
        this.service = service == null ? new org.apache.axis.client.Service() : service;
        this.cachedEndpoint = endpointURL;
    }

    /**
     * Builds the call for one operation and sends it. names lists the parameter names, separated
     * by commas, in the order of args; an operation without arguments has no reply.
     */
    private Object invoke(String operation, String names, Object... args) throws RemoteException {
        Call call;
        try {
            // Each operation builds a fresh Call, so no settings carry over from one call to the
            // next.
            call = _createCall();
        } catch (ServiceException e) {
            // AxisFault is a RemoteException, so callers handle a single exception type.
            throw new AxisFault("Failure trying to get the Call object", e);
        }
        call.setTargetEndpointAddress(cachedEndpoint);
        // Timeout and port name are applied only when they were set on the stub beforehand.
        if (cachedTimeout != null) {
            call.setTimeout(cachedTimeout);
        }
        if (cachedPortName != null) {
            call.setPortName(cachedPortName);
        }
        call.setOperationStyle("rpc");
        call.setOperationUse("encoded");
        call.setEncodingStyle(Constants.URI_SOAP11_ENC);
        // Every call sends an empty SOAPAction header.
        call.setUseSOAPAction(true);
        call.setSOAPActionURI("");
        call.setOperationName(new QName(NAMESPACE, operation));
        if (args.length > 0) {
            // Only reached when there are arguments, so the empty names string of raceUpdate is
            // never split.
            for (String name : names.split(",")) {
                call.addParameter(name, Constants.XSD_STRING, String.class, ParameterMode.IN);
            }
            // Every operation with arguments returns a string. raceUpdate sets no return type, and
            // its reply is discarded.
            call.setReturnType(Constants.XSD_STRING, String.class);
        }
        // Arguments are bound by position, so each wrapper's names string must list the parameters
        // in the same order as its arguments.
        return call.invoke(args);
    }

    public String updateRaceInfo(String raceNumber, String component, String newValue) throws RemoteException {
        return (String) invoke("updateRaceInfo", "raceNumber,component,newValue", raceNumber, component, newValue);
    }

    public String deleteRaceInfo(String raceCondition, String raceNumber) throws RemoteException {
        return (String) invoke("deleteRaceInfo", "raceCondition,raceNumber", raceCondition, raceNumber);
    }

    public String delGGRecs(String condition, String raceNumber) throws RemoteException {
        return (String) invoke("delGGRecs", "condition,raceNumber", condition, raceNumber);
    }

    public String insGGRecs(String ggCode, String pwd, String raceNumber) throws RemoteException {
        return (String) invoke("insGGRecs", "ggCode,pwd,raceNumber", ggCode, pwd, raceNumber);
    }

    public String insGGXHRecs(String ggCode, String ggxhCode, String raceNumber) throws RemoteException {
        return (String) invoke("insGGXHRecs", "ggCode,ggxhCode,raceNumber", ggCode, ggxhCode, raceNumber);
    }

    public String newGGXHInfo(String ggxhCode, String ggCode, String pwd) throws RemoteException {
        return (String) invoke("newGGXHInfo", "ggxhCode,ggCode,pwd", ggxhCode, ggCode, pwd);
    }

    public String getGGRecs(String ggCode, String ringGGMark, String rand, String pwd) throws RemoteException {
        return (String) invoke("getGGRecs", "ggCode,ringGGMark,rand,pwd", ggCode, ringGGMark, rand, pwd);
    }

    public String queryGGAmount(String ggCode, String pwd) throws RemoteException {
        return (String) invoke("queryGGAmount", "ggCode,pwd", ggCode, pwd);
    }

    public String insRaceRecs(String raceCondition, String insContent, String raceNumber) throws RemoteException {
        return (String) invoke("insRaceRecs", "raceCondition,insContent,raceNumber", raceCondition, insContent, raceNumber);
    }

    public String updateRaceRecs(String raceCondition, String component, String newValue) throws RemoteException {
        return (String) invoke("updateRaceRecs", "raceCondition,component,newValue", raceCondition, component, newValue);
    }

    public String deleteRaceRecsAll(String raceCondition, String raceNumber) throws RemoteException {
        return (String) invoke("deleteRaceRecsAll", "raceCondition,raceNumber", raceCondition, raceNumber);
    }

    public String deleteRecFromTable(String tableName, String raceNumber) throws RemoteException {
        return (String) invoke("deleteRecFromTable", "tableName,raceNumber", tableName, raceNumber);
    }

    public String newRaceInfo(String raceTitle, String raceNumber, String players) throws RemoteException {
        return (String) invoke("newRaceInfo", "raceTitle,raceNumber,players", raceTitle, raceNumber, players);
    }

    public void raceUpdate() throws RemoteException {
        // Having no names and no arguments, this call registers no parameters and no return type.
        invoke("raceUpdate", "");
    }

    public String status(String input) throws RemoteException {
        return (String) invoke("status", "input", input);
    }
}
