package com.dalvelia.web.common;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {

	public static byte[] readFile(File f) throws IOException {
		return Files.readAllBytes(f.toPath());
	}

	/**
	 * Reads the stream to its end and closes it.
	 */
	public static byte[] readFile(InputStream in) throws IOException {
		// The stream is closed even when reading fails.
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	/**
	 * Every file below dir, in all sub folders, that the filter accepts.
	 */
	public static File[] listRek(File dir, FileFilter filter) {
		List<File> list = new ArrayList<File>();
		listRek(dir, filter, list);
		return list.toArray(new File[list.size()]);
	}

	private static void listRek(File dir, FileFilter filter, List<File> list) {
		File[] files = dir.listFiles();
		// listFiles gives null for a plain file, a missing folder or one that cannot be read; each
		// of these adds nothing.
		if (files == null) {
			return;
		}
		for (int i = 0; i < files.length; i++) {
			// Folders are always descended and never passed to the filter, so the filter sees only
			// files.
			if (files[i].isDirectory()) {
				listRek(files[i], filter, list);
			} else if (filter.accept(files[i])) {
				list.add(files[i]);
			}
		}
	}

	public static void copy(File src, File dst) throws IOException {
		// Replaces dst. Its parent folder must exist.
		Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Writes the stream into dst and closes it.
	 */
	public static void copy(InputStream in, File dst) throws IOException {
		try {
			Files.copy(in, dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			in.close();
		}
	}

	/**
	 * Deletes the file or the folder with all it holds.
	 */
	public static void deleteRek(File f) {
		// Children go first, since a folder must be empty to be deleted. Failed deletes are not
		// reported; what cannot be deleted stays.
		File[] files = f.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				deleteRek(files[i]);
			}
		}
		f.delete();
	}
}
