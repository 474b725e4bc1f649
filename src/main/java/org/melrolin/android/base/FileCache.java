package org.melrolin.android.base;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.logging.Logger;

/**
 * The app's file layer for drill files. Every read goes to the disk, so what it hands out is what
 * was last saved there.
 */
public class FileCache {
	private static Logger logger = Logger.getLogger("base");

	public static Object ReadFromFile(String path, boolean compressed, boolean has_header)
			throws IOException, ClassNotFoundException {
		return FileIO.ReadFromFile(path, compressed, has_header);
	}

	public static void WriteToFile(String path, Serializable obj, boolean compress, int headersize, boolean backups)
			throws IOException {
		FileIO.WriteToFile(path, obj, compress, headersize, backups);
	}

	/** Returns whether the file is gone. */
	public static boolean Delete(String path) {
		logger.info("delete " + path);
		File file = new File(path);
		return file.delete() || !file.exists();
	}
}
