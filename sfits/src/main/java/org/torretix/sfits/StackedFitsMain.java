/*
 * Starts the desktop application: sets the locale and data directory, parses the command-line
 * arguments, opens the main window and blocks until it closes, then disposes the display.
 */
package org.torretix.sfits;

import cz.cytefen.config.AppConfig;
import cz.cytefen.swt.util.SMessage;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.torretix.noisestat.util.CliUtil;
import org.torretix.sfits.util.LoggingExceptionHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StackedFitsMain {
	public static void main(String[] args) {
		Locale.setDefault(Locale.ENGLISH);
		AppConfig appConfig = AppConfig.getInstance();
		appConfig.init(".stackedfits");
		// Set before the first logger is obtained, so the property already exists when logging
		// initializes.
		System.setProperty("APP_HOME", appConfig.getExistingDataDir().toString());
		Logger logger = LoggerFactory.getLogger(StackedFitsMain.class);
		logger.info("StackedFitsMain starting...");
		List<String> files = CliUtil.getParameters(args);
		Map<String, String> opts = CliUtil.getOpts(args);
		StackedFitsApp stackedFitsApp = new StackedFitsApp(files, opts);
		stackedFitsApp.setBlockOnOpen(true);
		try {
			// Forces access to JFace Window's static exceptionHandler field; if that fails, only
			// the stack trace is printed and startup continues.
			FieldUtils.writeStaticField(Window.class, "exceptionHandler", new LoggingExceptionHandler(), true);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		try {
			stackedFitsApp.open();
		} catch (Exception e) {
			SMessage.reportException(e, stackedFitsApp.getShell());
		}
		Display.getDefault().dispose();
	}
}
