/*
 * Extracts each entry of a zip stream to a file named by the entry's path, resolved against a
 * destination directory. It creates directories as needed and copies file data through one reused
 * 8 KB buffer.
 */
package com.huaban.bizhi.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {

	/** Unpacks a zip stream into destDir (the stream is left open). */
	public static void UnZipFolder(final InputStream in, final String destDir) throws Exception {
		final ZipInputStream zis = new ZipInputStream(in);
		final byte[] buf = new byte[8192];
		ZipEntry entry;
		while ((entry = zis.getNextEntry()) != null) {
			final File out = new File(destDir, entry.getName());
			if (entry.isDirectory()) {
				out.mkdirs();
				continue;
			}
			// Parent directories are created here because an entry's file can come before its
			// directory entry, or without one.
			out.getParentFile().mkdirs();
			try (OutputStream os = new FileOutputStream(out)) {
				int n;
				while ((n = zis.read(buf)) > 0) {
					os.write(buf, 0, n);
				}
			}
		}
	}
}
