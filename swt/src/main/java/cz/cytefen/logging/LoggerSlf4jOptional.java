/*
 * Logs through SLF4J when its API is on the class path, else prints to standard error.
 */
package cz.cytefen.logging;

import org.slf4j.LoggerFactory;

public class LoggerSlf4jOptional {
    private static final boolean SLF4J = isSlf4jPresent();

    private static boolean isSlf4jPresent() {
        try {
            Class.forName("org.slf4j.LoggerFactory");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static void logError(String message, Throwable throwable) {
        if (SLF4J) {
            LoggerFactory.getLogger(LoggerSlf4jOptional.class).error(message, throwable);
        } else {
            System.err.println(message);
            throwable.printStackTrace();
        }
    }
}
