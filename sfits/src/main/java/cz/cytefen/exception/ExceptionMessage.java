/*
 * Joins a caller's text with the message of an exception, or with the message of the deepest cause
 * in its chain, for status lines and dialogs.
 */
package cz.cytefen.exception;

public class ExceptionMessage {
	public static String getCombinedMessage(String message, Throwable e) {
		return message + ": " + describe(e);
	}

	public static String getCombinedWithDeepestMessage(String message, Throwable e) {
		Throwable deepest = e;
		while (deepest.getCause() != null && deepest.getCause() != deepest) {
			deepest = deepest.getCause();
		}
		return message + ": " + describe(deepest);
	}

	private static String describe(Throwable e) {
		return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
	}
}
