/*
 * A JFace check-box action with an icon from ImageUtil and an accelerator; when run it passes its
 * current checked state to a consumer.
 */
package cz.cytefen.swt.action;

import cz.cytefen.logging.LoggerSlf4jOptional;
import cz.cytefen.swt.image.ImageUtil;

import java.util.function.Consumer;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

public class SwitchOperation extends Action {
	private final Consumer<Boolean> consumer;

	public SwitchOperation(String text, String image, int keycode, Consumer<Boolean> consumer) {
		super(text, AS_CHECK_BOX);
		setImageDescriptor(ImageDescriptor.createFromImage(ImageUtil.get(image)));
		setAccelerator(keycode);
		this.consumer = consumer;
	}

	@Override
	public void run() {
		try {
			consumer.accept(isChecked());
		} catch (Exception e) {
			LoggerSlf4jOptional.logError("Error in " + getText(), e);
			throw e;
		}
	}
}
