package com.alrilix.pigeon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

/**
 * The settings file, which the test JVMs share (surefire's ALLUSERSPROFILE): a test class whose
 * session saves settings keeps it first and puts it back at its end.
 */
public final class SettingsFile {

	/** Config's file, named without loading Config, so that set can write it before Config reads it. */
	static final File FILE = new File(System.getenv("ALLUSERSPROFILE"), ".pigeon/config.properties");

	private SettingsFile() {
	}

	/**
	 * Returns null when there is no file yet, so putBack deletes the file and a session that
	 * created it leaves none behind.
	 */
	public static byte[] keep() throws IOException {
		return FILE.exists() ? Files.readAllBytes(FILE.toPath()) : null;
	}

	public static void putBack(byte[] kept) throws IOException {
		if (kept == null) {
			FILE.delete();
		} else {
			Files.write(FILE.toPath(), kept);
		}
	}

	/** Adds settings (key, value, ...) to the file, as a user writes them before the start. */
	public static void set(String... keysAndValues) throws IOException {
		Properties p = new Properties();
		// Existing settings are loaded first so that set only adds to them.
		if (FILE.exists()) {
			try (FileInputStream in = new FileInputStream(FILE)) {
				p.load(in);
			}
		}
		// Keys and values alternate; an odd count makes the last key read past the array and throw
		// before anything is written.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			p.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		}
		FILE.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(FILE)) {
			p.store(out, null);
		}
	}
}
