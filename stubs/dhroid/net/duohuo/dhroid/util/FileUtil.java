// Small replacement of the dhroid library's members that this app calls, written for this
// project (stubs/): file helpers.
package net.duohuo.dhroid.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtil {
	private FileUtil() {
	}

	/**
	 * Copies the stream into the file (made with its parent folders, replaced if it exists), then
	 * closes the stream.
	 */
	public static void write(InputStream in, File file) throws IOException {
		try {
			File parent = file.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			try (OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			}
		} finally {
			in.close();
		}
	}
}
