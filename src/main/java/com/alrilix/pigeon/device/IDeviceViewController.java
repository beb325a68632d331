/*
 * Gives callers access to an IDeviceConnection through one getter.
 */
package com.alrilix.pigeon.device;

public interface IDeviceViewController {

	IDeviceConnection getConnection();

}
