/*
 * Wraps a JNA binding to the native SCReader library, loaded when the interface is first
 * initialized; callers fetch it through the getter and pass the handle from opening a reader to
 * later calls.
 */
package com.alrilix.pigeon.device.cardreader;

import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Library;

public class CardReader {

	private SCREADER INSTANCE = SCREADER.INSTANCE;

	public SCREADER getSCReader() {
		return INSTANCE;
	}

	/**
	 * JNA 映射的 SCReader 本地库
	 * */
	public interface SCREADER extends Library {
		public final static SCREADER INSTANCE = (SCREADER) Native.loadLibrary(
				"SCReader", SCREADER.class);

		/**
		 * Returns the native handle that the NativeLong-taking check, bell and close calls expect.
		 */
		NativeLong SC_OpenReader(String ComName, String ComOption);

		boolean SC_CheckPort(NativeLong rf32);

		void SC_CloseReader(long rf32);

		long SC_GetLastError();

		boolean SC_DoBell(NativeLong rf32, byte mOn, byte mOff, byte mRepeat);

		void SC_CloseReader(NativeLong rf32);
	}
}
