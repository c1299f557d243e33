/*
 * Treats a file as fully written once its size is unchanged across a one-second sleep, polling
 * until that happens or time runs out.
 */
package org.torretix.sfits.watcher;

import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WatcherUtil {
	private static final Logger LOGGER = LoggerFactory.getLogger(WatcherUtil.class);
	
	/**
	 * Returns false once maxSeconds has elapsed (at once for 0), or on any exception such as a
	 * missing file or an interrupt, which is logged; an interrupt's status is restored.
	 */
	public static boolean waitUntilFileIsComplete(Path file, int maxSeconds) {
		final long waitUntil = System.currentTimeMillis() + maxSeconds * 1000L;
		try {
			while (true) {
				if (waitUntil <= System.currentTimeMillis()) {
					return false;
				}
				long sizeBefore = Files.size(file);
				Thread.sleep(1000);
				long sizeAfter = Files.size(file);
				if (sizeBefore == sizeAfter) {
					break;
				}
			}
			return true;
		} catch (Exception e) {
			LOGGER.error("waiting error", e);
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			return false;
		}
	}
}
