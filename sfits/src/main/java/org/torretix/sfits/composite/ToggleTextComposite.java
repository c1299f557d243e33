/*
 * Clickable label that alternates between two texts. Each mouse press flips state between 0 and 1
 * and repaints, and getState and setState let the owner read or force the state. It has no
 * listener list, so owners read the state through getState. A hover flag and hand cursor give
 * pointer feedback, and disposal frees the cursor created here.
 */
package org.torretix.sfits.composite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

public class ToggleTextComposite extends Composite {

    private final String text0;
    private final String text1;

    /**
     * Chooses the label: 0 shows text0, and any other value shows text1. setState keeps it at 0 or
     * 1.
     */
    private int state = 0; // 0 or 1
    private boolean hover = false;

    private static final int PADDING_X = 12;
    private static final int PADDING_Y = 6;

    private final Cursor handCursor;
    private final Cursor defaultCursor;

    public ToggleTextComposite(Composite parent, int style, String text0, String text1) {
        super(parent, style);

        this.text0 = text0;
        this.text1 = text1;

        handCursor = new Cursor(getDisplay(), SWT.CURSOR_HAND);
        // Disposing the parent does not call dispose on this child, so the cursor is freed here.
        addDisposeListener(e -> handCursor.dispose());
        // Remembered so it can be restored on exit. It is not created here, so dispose does not
        // free it.
        defaultCursor = getCursor();
        setCursor(defaultCursor);

        addPaintListener(e -> draw(e.gc));

        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                // Toggles on every press; there is no enabled check.
                toggle();
            }
        });

        addMouseTrackListener(new MouseTrackAdapter() {
            @Override
            public void mouseEnter(MouseEvent e) {
                hover = true;
                setCursor(handCursor);
                redraw();
            }

            @Override
            public void mouseExit(MouseEvent e) {
                hover = false;
                setCursor(defaultCursor);
                redraw();
            }
        });
    }

    private void toggle() {
        state = (state == 0) ? 1 : 0;
        redraw();
    }

    private void draw(GC gc) {
        String text = (state == 0) ? text0 : text1;

        // Background based on hover
        if (hover) {
            // Hover changes only the background, and the text colour is the same in both states.
            gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_HIGHLIGHT_SHADOW));
        } else {
            gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
        }
        gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));

        gc.fillRectangle(getClientArea());

        // Draw text centered
        Point extent = gc.textExtent(text);
        int x = (getClientArea().width - extent.x) / 2;
        int y = (getClientArea().height - extent.y) / 2;
        gc.drawText(text, x, y, true);
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        GC gc = new GC(this);
        try {
            int w0 = gc.textExtent(text0).x;
            int w1 = gc.textExtent(text1).x;

            // Width uses the wider label, so toggling never changes the preferred size; for
            // example, widths 40 and 55 give 55 + 24 = 79.
            int width = Math.max(w0, w1) + PADDING_X * 2;
            // Height comes from text0 alone, plus 12 pixels of padding.
            int height = gc.textExtent(text0).y + PADDING_Y * 2;

            return new Point(width, height);
        } finally {
            gc.dispose();
        }
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        // Only 0 and 1 are accepted, one for each label.
        if (state != 0 && state != 1) {
            throw new IllegalArgumentException("State must be 0 or 1");
        }
        this.state = state;
        redraw();
    }
    
    @Override
    public void dispose() {
        if (handCursor != null && !handCursor.isDisposed()) {
            handCursor.dispose();
        }
        super.dispose();
    }

}
