/*
 * Tracks whether Shift, Ctrl and Alt are held, using display-wide key filters, so the flags
 * reflect keys pressed in any widget. The flags are volatile so other threads can read them. Each
 * key press also clears the status line and, when an app is given, forwards Escape to it.
 */
package org.torretix.sfits.util;

import cz.cytefen.swt.status.StatusUtil;

import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.torretix.sfits.StackedFitsApp;

public class KeyLogger {

	public static volatile boolean shiftPressed;

	public static volatile boolean ctrlPressed;

	public static volatile boolean altPressed;

	public static void init() {
		// No app is passed here, so Escape is not forwarded.
		initWithStatus(StatusUtil.getStatusLineManager(), null);
	}

	public static void initWithStatus(IStatusLineManager statusLineManager, StackedFitsApp stackedFitsApp) {
		// getCurrent() is non-null only on a UI thread, so the init methods must be called there.
		Display display = Display.getCurrent();
		display.addFilter(SWT.KeyDown, new Listener() {

			@Override
			public void handleEvent(Event e) {
				// Any key press clears earlier status and error messages.
				if (statusLineManager != null) {
					statusLineManager.setErrorMessage("");
					statusLineManager.setMessage("");
				}
				// For a modifier key the keyCode carries that modifier's bit, so the mask test
				// catches Shift going down.
				if ((e.keyCode & SWT.SHIFT) == SWT.SHIFT) {
					shiftPressed = true;
				}
				if ((e.keyCode & SWT.CONTROL) == SWT.CONTROL) {
					ctrlPressed = true;
				}
				if ((e.keyCode & SWT.ALT) == SWT.ALT) {
					altPressed = true;
				}
				if (stackedFitsApp != null) {
					if (e.keyCode == SWT.ESC) {
						stackedFitsApp.onEscape();
					}
				}
			}

		});
		display.addFilter(SWT.KeyUp, new Listener() {

			@Override
			public void handleEvent(Event e) {
				// Releasing the modifier clears the flag that the KeyDown filter set.
				if ((e.keyCode & SWT.SHIFT) == SWT.SHIFT) {
					shiftPressed = false;
				}
				if ((e.keyCode & SWT.CONTROL) == SWT.CONTROL) {
					ctrlPressed = false;
				}
				if ((e.keyCode & SWT.ALT) == SWT.ALT) {
					altPressed = false;
				}

			}

		});
	}

}
