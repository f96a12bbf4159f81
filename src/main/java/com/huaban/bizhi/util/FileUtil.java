package com.huaban.bizhi.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtil {

	/** Deletes a file or a whole directory tree; a null or missing path is ignored. */
	public static void deleteFile(final String path) {
		if (path != null) {
			delete(new File(path));
		}
	}

	private static void delete(final File file) {
		final File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	public static boolean makeDir(final String path) {
		final File dir = new File(path);
		return dir.isDirectory() || dir.mkdirs();
	}

	/** The file's text (UTF-8), null when it cannot be read. */
	public static String readFile(final String path) {
		try {
			return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	public static boolean writeFile(final String path, final String content, final boolean append) {
		try (OutputStream os = new FileOutputStream(path, append)) {
			os.write(content.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
