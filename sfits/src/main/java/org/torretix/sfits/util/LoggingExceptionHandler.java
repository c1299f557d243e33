/*
 * Receives exceptions from JFace window event loops and logs them at error level, so the loop
 * keeps running.
 */
package org.torretix.sfits.util;

import org.eclipse.jface.window.Window;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingExceptionHandler implements Window.IExceptionHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(LoggingExceptionHandler.class);

	@Override
	public void handleException(Throwable t) {
		// ThreadDeath is rethrown so that a stopped thread still terminates.
		if (t instanceof ThreadDeath) {
			throw (ThreadDeath) t;
		}
		LOGGER.error("Uncaught error occured", t);
	}

}
