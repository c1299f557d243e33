package cz.cytefen.swt.key;

import cz.cytefen.swt.status.StatusUtil;

import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class KeyLogger {
	public static volatile boolean shiftPressed = false;
	public static volatile boolean ctrlPressed = false;
	public static volatile boolean altPressed = false;

	private static EscapeRunnable escapeRunnable;
	
	private static CopyRunnable copyRunnable;
	
	private static PasteRunnable pasteRunnable;
	
	public static void init() {
		initWithStatus(StatusUtil.getStatusLineManager());
	}
	
	public static void initWithStatus(IStatusLineManager statusLineManager) {
		final Display display = Display.getCurrent();

		display.addFilter(SWT.KeyDown, new Listener() {
			@Override
			public void handleEvent(Event e) {
				if (statusLineManager != null) {
					statusLineManager.setErrorMessage("");
					statusLineManager.setMessage("");
				}

				if ((e.keyCode & SWT.SHIFT) == SWT.SHIFT) {
					shiftPressed = true;
				}
				if ((e.keyCode & SWT.CONTROL) == SWT.CONTROL) {
					ctrlPressed = true;
				}
				if ((e.keyCode & SWT.ALT) == SWT.ALT) {
					altPressed = true;
				}

				if (e.keyCode == SWT.ESC) {
					if (escapeRunnable != null) {
						try {
							escapeRunnable.onEscapePressed();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}

				// Ctrl+C
				if (e.character == '\u0003' && ctrlPressed) {
					if (copyRunnable != null) {
						try {
							copyRunnable.onCopyPressed();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}

				// Ctrl+V
				if ((e.stateMask & SWT.CTRL) != 0) {
					if (e.keyCode == 'v' || (e.character == '\u0016' && ctrlPressed)) {
						Control focusControl = display.getFocusControl();
						if (focusControl instanceof Text) {
							// text widget will handle this
							return;
						}
						if (pasteRunnable != null) {
							try {
								pasteRunnable.onPastePressed();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						e.doit = false;
					}
				}
			}
		});

		display.addFilter(SWT.KeyUp, new Listener() {

			@Override
			public void handleEvent(Event e) {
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

	public static void setEscapeRunnable(EscapeRunnable escapeRunnable) {
		KeyLogger.escapeRunnable = escapeRunnable;
	}

	public static void setCopyRunnable(CopyRunnable copyRunnable) {
		KeyLogger.copyRunnable = copyRunnable;
	}

	public static void setPasteRunnable(PasteRunnable pasteRunnable) {
		KeyLogger.pasteRunnable = pasteRunnable;
	}
}
