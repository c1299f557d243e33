/*
 * A JFace action that, when run, hands itself to a consumer, so one handler shared by several
 * actions can tell them apart by the type string given at construction or by their text. The
 * constructors differ only in whether they set a keyboard accelerator and whether they add an icon
 * loaded through ImageUtil.get.
 */
package cz.cytefen.swt.action;

import cz.cytefen.logging.LoggerSlf4jOptional;
import cz.cytefen.swt.image.ImageUtil;

import java.util.function.Consumer;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

public class ActionOperationWithType extends Action {
	private String type;
	private Consumer<ActionOperationWithType> consumer;

	public ActionOperationWithType(String text, int keycode, Consumer<ActionOperationWithType> consumer, String type) {
		super(text);
		this.consumer = consumer;
		setAccelerator(keycode);
		this.type = type;
	}

	public ActionOperationWithType(String text, Consumer<ActionOperationWithType> consumer, String type) {
		super(text);
		this.consumer = consumer;
		this.type = type;
	}

	public ActionOperationWithType(String text, String image, int keycode, Consumer<ActionOperationWithType> consumer,
			String type) {
		super(text, ImageDescriptor.createFromImage(ImageUtil.get(image)));
		this.consumer = consumer;
		setAccelerator(keycode);
		this.type = type;
	}

	public ActionOperationWithType(String text, String image, Consumer<ActionOperationWithType> consumer,
			String type) {
		super(text, ImageDescriptor.createFromImage(ImageUtil.get(image)));
		this.consumer = consumer;
		this.type = type;
	}

	public String getType() {
		return type;
	}

	@Override
	public void run() {
		try {
			// Passing this lets the consumer call getType and getText on the action that fired.
			consumer.accept(this);
		} catch (Exception e) {
			// Failures are logged with the action label and then rethrown unchanged, so callers
			// still see them.
			LoggerSlf4jOptional.logError("Error in " + getText(), e);
			throw e;
		}
	}

}
