/*
 * A small borderless text field shown over the image where the cursor is. Enter hands the typed
 * text on and refreshes the view; Escape or leaving the field closes it without a change.
 */
package org.torretix.sfits.util;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import cz.cytefen.pureraster.PositionData;

public class CanvasTextInput {
	public static Shell showInlineTextInput(Shell parent, Runnable refresh, PositionData positionData, Consumer<String> onText) {
		Shell popup = new Shell(parent, SWT.NO_TRIM | SWT.ON_TOP);
		popup.setLayout(new FillLayout());
		Text text = new Text(popup, SWT.BORDER | SWT.SINGLE);
		text.setMessage("name");
		Point location = positionData.displayX != null && positionData.displayY != null
				? new Point(positionData.displayX, positionData.displayY)
				: Display.getCurrent().getCursorLocation();
		popup.setBounds(location.x, location.y, 160, text.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
		text.addListener(SWT.Traverse, e -> {
			if (e.detail == SWT.TRAVERSE_RETURN) {
				onText.accept(text.getText());
				popup.dispose();
				refresh.run();
			} else if (e.detail == SWT.TRAVERSE_ESCAPE) {
				popup.dispose();
			}
			e.doit = false;
		});
		text.addListener(SWT.FocusOut, e -> popup.getDisplay().asyncExec(() -> {
			if (!popup.isDisposed()) {
				popup.dispose();
			}
		}));
		popup.open();
		text.setFocus();
		return popup;
	}
}
