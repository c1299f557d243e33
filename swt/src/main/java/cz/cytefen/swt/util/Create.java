/*
 * One-line factories for common widgets: the optional setup consumer runs on the new widget, and
 * the Runnable or Consumer action runs on selection.
 */
package cz.cytefen.swt.util;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Shorter overloads delegate to the fullest one, passing a no-op lambda for a missing setup or
 * action, so a widget is always built in one order: style, content, setup, then the selection
 * listener.
 */
public class Create {

    public static Label label(Composite parent) {
        return label(parent, "");
    }

    public static Label label(Composite parent, String text) {
        return label(parent, text, l -> {});
    }

    public static Label label(Composite parent, String text, Consumer<Label> setup) {
        Label label = new Label(parent, SWT.NONE);
        label.setText(text);
        // Setup runs after the text is set, so it may overwrite it; setup must not be null, so
        // pass l -> {} when nothing is needed.
        setup.accept(label);
        return label;
    }

    /** Read-only text without border: looks like a label, but its value can be selected and copied. */
    public static Text labelText(Composite parent, String text) {
        // Unlike text(...), this adds no SWT.BORDER and takes no setup; READ_ONLY keeps the value
        // from being edited while it stays selectable.
        Text t = new Text(parent, SWT.READ_ONLY);
        t.setText(text);
        return t;
    }

    public static Text text(Composite parent, String text, Consumer<Text> setup) {
        return text(parent, SWT.NONE, text, setup);
    }

    /** @param style added to SWT.BORDER */
    public static Text text(Composite parent, int style, String text, Consumer<Text> setup) {
        // The border is always on: style can only add flags, e.g. SWT.MULTI | SWT.WRAP gives a
        // bordered multi-line field, because OR-ing cannot remove SWT.BORDER.
        Text t = new Text(parent, SWT.BORDER | style);
        t.setText(text);
        setup.accept(t);
        return t;
    }

    public static Combo combo(Composite parent) {
        // With READ_ONLY the user can only pick one of the items, not type a value; no items are
        // added here.
        return new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
    }

    /** Creates GridData, lets setup change it and sets it on the control. */
    public static GridData gridData(Control control, Consumer<GridData> setup) {
        // Starts from default GridData, with no fill and no grab, so setup must state each choice
        // it needs.
        GridData gridData = new GridData();
        setup.accept(gridData);
        control.setLayoutData(gridData);
        return gridData;
    }

    public static Button button(Composite parent, String text, Runnable action) {
        return button(parent, text, b -> {}, action);
    }

    public static Button button(Composite parent, String text, Consumer<Button> setup, Runnable action) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(text);
        setup.accept(button);
        // The listener ignores the event and only runs the action; it is added after setup, so a
        // listener added in setup is registered first.
        button.addListener(SWT.Selection, e -> action.run());
        return button;
    }

    public static Button checkButton(Composite parent, boolean selected) {
        return checkButton(parent, selected, b -> {}, b -> {});
    }

    public static Button checkButton(Composite parent, boolean selected, Consumer<Button> onSelection) {
        return checkButton(parent, selected, b -> {}, onSelection);
    }

    public static Button checkButton(Composite parent, boolean selected, Consumer<Button> setup, Consumer<Button> onSelection) {
        Button button = new Button(parent, SWT.CHECK);
        // Set before the listener is attached; setSelection fires no SWT.Selection, so onSelection
        // runs only on user clicks.
        button.setSelection(selected);
        setup.accept(button);
        // The consumer gets the button itself and reads the new state with getSelection().
        button.addListener(SWT.Selection, e -> onSelection.accept(button));
        return button;
    }

    public static Button imageButton(Composite parent, Image image, String toolTip, Runnable action) {
        return imageButton(parent, SWT.PUSH, image, toolTip, action);
    }

    /** @param style button style such as SWT.PUSH or SWT.FLAT | SWT.TOGGLE */
    public static Button imageButton(Composite parent, int style, Image image, String toolTip, Runnable action) {
        // No text is set, so the image and tooltip identify the button; with SWT.TOGGLE the action
        // runs on every click, both on and off.
        Button button = new Button(parent, style);
        button.setImage(image);
        button.setToolTipText(toolTip);
        button.addListener(SWT.Selection, e -> action.run());
        return button;
    }
}
