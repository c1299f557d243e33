/*
 * Like KeyLogger for the mouse: any mouse press in the display clears the status line's messages.
 */
package cz.cytefen.swt.key;

import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

public class MouseLogger {

	public static void initWithStatus(IStatusLineManager statusLineManager) {
		Display.getCurrent().addFilter(SWT.MouseDown, e -> {
			if (statusLineManager != null) {
				statusLineManager.setErrorMessage("");
				statusLineManager.setMessage("");
			}
		});
	}
}
