/*
 * Declares getters for the three JNA-loaded native library bindings, which DeviceService returns
 * from its fields.
 */
package com.alrilix.pigeon.device;

public interface IDeviceService {
	DeviceService.SCREADER getScReader();

	DeviceService.PIGEONGAME getPigeonGame();

	DeviceService.COMMNET getCommNet();
}
