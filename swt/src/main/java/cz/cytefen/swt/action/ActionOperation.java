/*
 * A JFace action that runs a Runnable, optionally with an accelerator and an icon from ImageUtil.
 * With a status line set by withStatus, a failure is logged and shown there; without one it is
 * logged and rethrown.
 */
package cz.cytefen.swt.action;

import cz.cytefen.logging.LoggerSlf4jOptional;
import cz.cytefen.swt.image.ImageUtil;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.resource.ImageDescriptor;

public class ActionOperation extends Action {
	private final Runnable runnable;
	private IStatusLineManager statusLineManager;

	public ActionOperation(String text, Runnable runnable) {
		super(text);
		this.runnable = runnable;
	}

	public ActionOperation(String text, int keycode, Runnable runnable) {
		this(text, runnable);
		setAccelerator(keycode);
	}

	public ActionOperation(String text, String image, int keycode, Runnable runnable) {
		super(text, ImageDescriptor.createFromImage(ImageUtil.get(image)));
		this.runnable = runnable;
		setAccelerator(keycode);
	}

	public ActionOperation withStatus(IStatusLineManager statusLineManager) {
		this.statusLineManager = statusLineManager;
		return this;
	}

	@Override
	public void run() {
		try {
			runnable.run();
		} catch (Exception e) {
			LoggerSlf4jOptional.logError("Error in " + getText(), e);
			if (statusLineManager == null)
				throw e;
			statusLineManager.setErrorMessage(getText() + ": " + (e.getMessage() != null ? e.getMessage() : e.toString()));
		}
	}
}
