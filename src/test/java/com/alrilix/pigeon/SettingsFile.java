package com.alrilix.pigeon;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The settings file, which the test JVMs share (surefire's ALLUSERSPROFILE): a test class whose
 * session saves settings keeps it first and puts it back at its end.
 */
final class SettingsFile {

	static final File FILE = new File(Config.CONFIG_FILE_PATH, Config.CONFIG_FILE_NAME);

	private SettingsFile() {
	}

	static byte[] keep() throws IOException {
		return FILE.exists() ? Files.readAllBytes(FILE.toPath()) : null;
	}

	static void putBack(byte[] kept) throws IOException {
		if (kept == null) {
			FILE.delete();
		} else {
			Files.write(FILE.toPath(), kept);
		}
	}
}
