/*
 * Holds the application's status line so that code without a window reference can report to it.
 */
package cz.cytefen.swt.status;

import org.eclipse.jface.action.IStatusLineManager;

public class StatusUtil {
    private static IStatusLineManager statusLineManager;

    public static IStatusLineManager getStatusLineManager() {
        return statusLineManager;
    }

    public static void setStatusLineManager(IStatusLineManager statusLineManager) {
        StatusUtil.statusLineManager = statusLineManager;
    }

    /** Shows the message as an error in the status line, or on standard error when there is none. */
    public static void errorMessage(String message) {
        if (statusLineManager != null)
            statusLineManager.setErrorMessage(message);
        else
            System.err.println(message);
    }
}
