/*
 * Custom-painted push button that clicks on release: a press arms it, and the release fires the
 * registered listeners only if the pointer is still over the widget. Hover, pressed, enabled and
 * bold flags drive painting and sizing. The widget builds two fonts of its own and releases them
 * in dispose.
 */
package org.torretix.sfits.composite;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class SimpleButtonComposite extends Composite {

    private final String text;
    private boolean hover = false;
    private boolean pressed = false;
    private boolean enabled = true;
    private boolean bold = false;

    private Font normalFont;
    private Font boldFont;

    private final List<Listener> selectionListeners = new ArrayList<>();

    public SimpleButtonComposite(Composite parent, int style, String text) {
        super(parent, style);
        this.text = text;

        // Create fonts
        Font base = getFont();
        FontData[] fd = base.getFontData();

        // A new Font built from the base font's data, so this widget owns it and disposes it.
        normalFont = new Font(getDisplay(), fd);

        FontData[] boldFd = new FontData[fd.length];
        for (int i = 0; i < fd.length; i++) {
            // Keeps each entry's name and height but forces bold style.
            boldFd[i] = new FontData(fd[i].getName(), fd[i].getHeight(), SWT.BOLD);
        }
        boldFont = new Font(getDisplay(), boldFd);
        // A parent's disposal releases this widget without calling dispose(), so both fonts are
        // freed here too.
        addDisposeListener(e -> {
            normalFont.dispose();
            boldFont.dispose();
        });

        addPaintListener(e -> draw(e.gc));

        addMouseTrackListener(new MouseTrackAdapter() {
            @Override
            public void mouseEnter(MouseEvent e) {
                if (!enabled) return;
                hover = true;
                redraw();
            }

            @Override
            public void mouseExit(MouseEvent e) {
                // Leaving clears pressed, so pressing, dragging out and releasing outside fires
                // nothing. Coming back in sets hover again but not pressed.
                hover = false;
                pressed = false;
                redraw();
            }
        });

        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                if (!enabled) return;
                pressed = true;
                redraw();
            }

            @Override
            public void mouseUp(MouseEvent e) {
                if (!enabled) return;
                // Both flags are needed: pressed shows the press started here, and hover shows the
                // release is still inside.
                if (pressed && hover) {
                    fireSelectionEvent();
                }
                pressed = false;
                redraw();
            }
        });
    }

    private void fireSelectionEvent() {
        Event event = new Event();
        event.widget = this;
        for (Listener l : selectionListeners) {
            l.handleEvent(event);
        }
    }

    public void addSelectionListener(Listener listener) {
        selectionListeners.add(listener);
    }

    /**
     * List.remove drops only the first entry equal to the listener.
     */
    public void removeSelectionListener(Listener listener) {
        selectionListeners.remove(listener);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Disabling clears hover and pressed, so after re-enabling the widget neither paints as
        // pressed nor fires on the next release.
        if (!enabled) {
            hover = false;
            pressed = false;
        }
        redraw();
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
        redraw();
    }

    public boolean isBold() {
        return bold;
    }

    private void draw(GC gc) {
        Display display = getDisplay();

        // Background color based on state
        if (!enabled) {
            gc.setBackground(display.getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND));
        } else if (pressed) {
            gc.setBackground(display.getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
        } else if (hover) {
            gc.setBackground(display.getSystemColor(SWT.COLOR_WIDGET_HIGHLIGHT_SHADOW));
        } else {
            gc.setBackground(display.getSystemColor(SWT.COLOR_LIST_BACKGROUND));
        }

        gc.fillRectangle(getClientArea());

        // Draw text
        gc.setFont(bold ? boldFont : normalFont);
        if (!enabled) {
            gc.setForeground(display.getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
        } else {
            gc.setForeground(display.getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
        }

        Point extent = gc.textExtent(text);
        // Centres the text; for a 100×30 client area and 60×15 text, integer division gives x = 20
        // and y = 7.
        int x = (getClientArea().width - extent.x) / 2;
        int y = (getClientArea().height - extent.y) / 2;
        gc.drawText(text, x, y, true);
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        GC gc = new GC(this);
        try {
            // Measures with the same font draw will use; for example, a 60×15 extent gives a
            // preferred size of 84×27. The hints are ignored.
            gc.setFont(bold ? boldFont : normalFont);
            Point extent = gc.textExtent(text);
            return new Point(extent.x + 24, extent.y + 12);
        } finally {
            gc.dispose();
        }
    }

    @Override
    public void dispose() {
        if (normalFont != null && !normalFont.isDisposed())
            normalFont.dispose();
        
        if (boldFont != null && !boldFont.isDisposed())
            boldFont.dispose();
        
        super.dispose();
    }
}
