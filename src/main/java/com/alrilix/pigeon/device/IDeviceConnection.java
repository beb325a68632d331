/*
 * Contract for a device link: connect by device code, report state, set server address.
 */
package com.alrilix.pigeon.device;

public interface IDeviceConnection {
    public void close();
    public boolean isClosed();

    public boolean connect(String devCode);
    public boolean testOnline();
    public void setEthernetServerAddress() throws DeviceException;
}
