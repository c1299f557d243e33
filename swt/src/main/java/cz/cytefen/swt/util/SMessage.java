/*
 * Reports failures to the user: in a message box, or in the status line for a UI action.
 */
package cz.cytefen.swt.util;

import cz.cytefen.logging.LoggerSlf4jOptional;
import cz.cytefen.swt.status.StatusUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class SMessage {

    public static void reportException(Throwable throwable, Shell shell) {
        LoggerSlf4jOptional.logError("Unexpected error", throwable);
        if (shell == null || shell.isDisposed())
            return;
        MessageBox messageBox = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
        messageBox.setText("Error");
        messageBox.setMessage(throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
        messageBox.open();
    }

    /** Runs the action; a failure is logged and shown as an error in the status line. */
    public static void withErrorStatus(Runnable runnable) {
        try {
            runnable.run();
        } catch (Exception e) {
            LoggerSlf4jOptional.logError("Action failed", e);
            StatusUtil.errorMessage(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }
}
