/*
 * Custom-painted push button showing only a label, which reports clicks to registered listeners.
 * Its selected look is set only through setSelected and is never changed by a click. Hover,
 * selection and enabled flags feed the paint routine, and dispose releases the hand cursor and
 * bold font the widget creates.
 */
package org.torretix.sfits.composite;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class PushSegmentButtonComposite extends Composite {
    private final String text;
    /**
     * Set while the pointer is over the enabled widget; it selects the hover colour.
     */
    private boolean hover = false;
    private boolean selected = false;
    /**
     * The widget's own enabled flag, read by the mouse handlers and draw. setEnabled below writes
     * only this field.
     */
    private boolean enabled = true;

    private final Cursor handCursor;
    private final Cursor defaultCursor;

    private final List<Listener> selectionListeners = new ArrayList<>();

    private Font boldFont;

    public PushSegmentButtonComposite(Composite parent, int style, String text) {
        super(parent, style);
        this.text = text;

        handCursor = new Cursor(getDisplay(), SWT.CURSOR_HAND);
        // The existing cursor is remembered so it can be restored on exit. It is not created here,
        // so dispose leaves it alone.
        defaultCursor = getCursor();
        setCursor(defaultCursor);

        createFonts();
        // A parent's disposal releases this widget without calling dispose(), so the cursor and
        // font are freed here too.
        addDisposeListener(e -> {
            handCursor.dispose();
            boldFont.dispose();
        });

        addPaintListener(e -> draw(e.gc));

        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                if (!enabled) {
                    return;
                }
                // Fires on press rather than release, so a press followed by dragging away still
                // counts as a click.
                fireSelection();
            }
        });

        addMouseTrackListener(new MouseTrackAdapter() {
            @Override
            public void mouseEnter(MouseEvent e) {
                if (!enabled) {
                    return;
                }
                hover = true;
                setCursor(handCursor);
                redraw();
            }

            @Override
            public void mouseExit(MouseEvent e) {
                // Exit is handled even when disabled, so hover and the cursor reset if the widget
                // was disabled while under the pointer.
                hover = false;
                setCursor(defaultCursor);
                redraw();
            }
        });
    }

    private void createFonts() {
        // Switches each FontData of the current font to bold and builds a new Font from them, used
        // only while selected.
        FontData[] fd = getFont().getFontData();
        for (FontData f : fd) {
            f.setStyle(SWT.BOLD);
        }

        boldFont = new Font(getDisplay(), fd);
    }

    private void fireSelection() {
        Event event = new Event();
        event.widget = this;
        // data carries the button itself, so a listener shared by several segments can tell which
        // one was pressed.
        event.data = this;

        for (Listener l : selectionListeners) {
            l.handleEvent(event);
        }
    }

    private void draw(GC gc) {

        Color bg;
        Color fg;

        // Colour priority is disabled, then selected, then hover, then normal, so a selected
        // button keeps its colour under the pointer.
        if (!enabled) {
            bg = getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
            fg = getDisplay().getSystemColor(SWT.COLOR_WIDGET_DISABLED_FOREGROUND);
        } else if (selected) {
            bg = getDisplay().getSystemColor(SWT.COLOR_WIDGET_HIGHLIGHT_SHADOW);
            fg = getDisplay().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND);
        } else if (hover) {
            bg = getDisplay().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW);
            fg = getDisplay().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND);
        } else {
            bg = getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND);
            fg = getDisplay().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND);
        }

        gc.setBackground(bg);
        gc.setForeground(fg);
        gc.fillRectangle(getClientArea());

        gc.setFont(selected ? boldFont : getFont());

        Point extent = gc.textExtent(text);
        // Centres the label; for example, a 100-pixel-wide area and 60-pixel text give x = 20.
        int x = (getClientArea().width - extent.x) / 2;
        int y = (getClientArea().height - extent.y) / 2;

        gc.drawText(text, x, y, true);
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        GC gc = new GC(this);
        try {
            Point p = gc.textExtent(text);
            return new Point(p.x + 20, p.y + 10);
        } finally {
            gc.dispose();
        }
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        redraw();
    }

    public boolean isSelected() {
        return selected;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        redraw();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void addSelectionListener(Listener listener) {
        selectionListeners.add(listener);
    }

    @Override
    public void dispose() {
        if (handCursor != null && !handCursor.isDisposed()) {
            handCursor.dispose();
        }
        if (boldFont != null && !boldFont.isDisposed()) {
            boldFont.dispose();
        }
        super.dispose();
    }
}
