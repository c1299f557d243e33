/*
 * A JFace radio-button action that, when run, passes its current checked state to a consumer and
 * logs any failure with its label before rethrowing it; constructors optionally add an accelerator
 * and an initial checked state.
 */
package cz.cytefen.swt.action;

import cz.cytefen.logging.LoggerSlf4jOptional;

import java.util.function.Consumer;

import org.eclipse.jface.action.Action;

public class RadioOperation extends Action {
	private Consumer<Boolean> consumer;

	public RadioOperation(String text, Consumer<Boolean> consumer) {
		super(text, AS_RADIO_BUTTON);
		this.consumer = consumer;
	}

	public RadioOperation(String text, int keycode, Consumer<Boolean> consumer) {
		super(text, AS_RADIO_BUTTON);
		this.consumer = consumer;
		setAccelerator(keycode);
	}

	public RadioOperation(String text, int keycode, Consumer<Boolean> consumer, boolean checked) {
		super(text, AS_RADIO_BUTTON);
		this.consumer = consumer;
		setAccelerator(keycode);
		setChecked(checked);
	}
	@Override
	public void run() {
		try {
			// The state is read at the moment run is called rather than stored at construction.
			consumer.accept(isChecked());
		} catch (Exception e) {
			LoggerSlf4jOptional.logError("Error in " + getText(), e);
			throw e;
		}
	}

}
