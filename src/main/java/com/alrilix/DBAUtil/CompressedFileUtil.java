package com.alrilix.DBAUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zips the flat folder of table files that DataBaseAdministrator exports, and unpacks such a zip
 * into a folder for import. Folder names are relative to the working directory, as the export
 * paths are.
 */
public class CompressedFileUtil {

	/**
	 * Succeeds when the folder already exists. mkdirs also creates any missing parent folders.
	 */
	public void createTempDir(String dir) throws IOException {
		File folder = new File(dir);
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("cannot create " + folder.getAbsolutePath());
		}
	}

	/**
	 * Deletes the folder and everything in it; a missing folder is not an error.
	 */
	public void removeTempDir(String dir) {
		delete(new File(dir));
	}

	/**
	 * Depth first, so a directory is emptied before it is deleted, because File.delete fails on a
	 * non-empty directory. Failed deletes are ignored.
	 */
	private void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/**
	 * Writes each file of the folder as one entry, named after the file, into zipTarget.
	 */
	public void compressedFile(String dir, File zipTarget) throws IOException {
		// listFiles gives null when dir is missing or is not a directory.
		File[] files = new File(dir).listFiles();
		if (files == null) {
			throw new IOException("cannot read " + dir);
		}
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipTarget));
		try {
			for (File file : files) {
				// Subfolders are skipped, so the zip holds only the top-level files.
				if (!file.isFile()) {
					continue;
				}
				zip.putNextEntry(new ZipEntry(file.getName()));
				InputStream in = new FileInputStream(file);
				try {
					copy(in, zip);
				} finally {
					in.close();
				}
				zip.closeEntry();
			}
		} finally {
			zip.close();
		}
	}

	/**
	 * Unpacks every file entry of zipFile into dir. Only the last part of an entry name is kept, so
	 * all files land directly in dir, as compressedFile wrote them.
	 */
	public void deCompress(String zipFile, String dir) throws IOException {
		ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile));
		try {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				// Keeping only the last name part means two entries with the same file name
				// overwrite each other, and the later one wins.
				String name = new File(entry.getName()).getName();
				if (entry.isDirectory() || name.isEmpty()) {
					continue;
				}
				// dir must already exist. A file of that name in it is overwritten.
				OutputStream out = new FileOutputStream(new File(dir, name));
				try {
					// Reads only up to the end of the current entry.
					copy(zip, out);
				} finally {
					out.close();
				}
			}
		} finally {
			zip.close();
		}
	}

	private void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
	}

}
