/*
 * Remembers the last chosen path in one static field, starting at the user's home directory.
 */
package org.torretix.sfits.util;

import java.io.File;

public class LastPathUtil {

	private static String lastPath = System.getProperty("user.home");

	public static String getLastPath() {
		return lastPath;
	}

	/**
	 * Returns the path itself when it is an existing directory; otherwise it returns the parent,
	 * which is null for a path with no parent.
	 */
	public static String getLastPathDir() {
		File file = new File(lastPath);
		if (file.isDirectory()) {
			return file.toString();
		}
		return file.getParent();
	}

	public static void setLastPath(String lastFileName) {
		lastPath = lastFileName;
	}

}
