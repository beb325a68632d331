/*
 * Interface for objects that supply a server address as bytes with a size.
 */
package com.ixrenia.ptp.protocol.data;

/**
 * 获取服务器信息接口
 */
public interface IServerAddress {
	public byte[] getBytes();
	public int getSize();
}
