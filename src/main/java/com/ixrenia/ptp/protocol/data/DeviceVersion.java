/*
 * Converts a device's running-version record to and from a fixed 16-byte frame made of one length
 * byte, five module characters and ten version characters. getbytes builds the frame from the two
 * strings, and parseVersion splits a received frame back into trimmed strings, logging the raw
 * text on the way.
 */
package com.ixrenia.ptp.protocol.data;

import com.ixrenia.ptp.protocol.InvalidDataFormatException;

import java.util.logging.Logger;

/**
 * 运行版本
 * 
 * 
 */
public class DeviceVersion {

	static Logger logger = Logger.getLogger(DeviceVersion.class.getName());
	private static final int MODULE_LEN = 5;
	private static final int VERSION_LEN = 10;
	private String module;
	private String version;

	public DeviceVersion(String module, String version) {
		this.module = module;
		this.version = version;
	}

	/**
	 * Requires module to have at least 5 chars and version at least 10. Only those leading chars
	 * are written, and each is cast to its low 8 bits; for example, module "AB   " fills bytes 1
	 * to 5.
	 */
	public byte[] getbytes() {
		byte[] tmp = new byte[size()];
		tmp[0] = (byte) size();
		for (int i = 0; i < MODULE_LEN; i++) {
			tmp[i + 1] = (byte) module.toCharArray()[i];
		}
		for (int i = 0; i < VERSION_LEN; i++) {
			tmp[MODULE_LEN + i + 1] = (byte) version.toCharArray()[i];
		}
		return tmp;
	}

	/**
	 * A frame of any length other than 16 is rejected before any byte is read.
	 */
	public static DeviceVersion parseVersion(byte[] versionBytes) throws InvalidDataFormatException {
		if (versionBytes.length != 16) {
			throw new InvalidDataFormatException("invalid data frame.");
		}
		int len = versionBytes[0] & 0xFF;
		len = 16;
		logger.info("Version Len: " + len);
		// Each byte is widened to a char with sign extension, so bytes 0x80 and above become chars
		// U+FF80 to U+FFFF.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < len; i++) {
			sb.append((char) versionBytes[i]);
		}
		String tmp = sb.toString();
		logger.info("Version:" + tmp);
		// Offset 0 is the length byte; chars 1 to 5 are the module and 6 to 15 the version.
		return new DeviceVersion(tmp.substring(1, MODULE_LEN + 1).trim()
			, tmp.substring(MODULE_LEN + 1).trim());
	}
	public int size(){
		return 16;
	}
	@Override
	public String toString(){
		return "[[module: " + module + "][verison: " + version + " ]";
	}
	public String getModule() {
		return module;
	}

	public String getVersion() {
		return version;
	}

	

}
