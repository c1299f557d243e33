/*
 * Square canvas that works as a two-state icon button. Each mouse press flips the selected flag,
 * repaints, and calls widgetSelected on every registered listener. Painting fills the background
 * gray when selected, centers the icon, and outlines the border. setSelected changes the state and
 * repaints without notifying anyone.
 */
package cz.cytefen.imageviewer.util;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

public class ToggleIconButton extends Canvas {

	private boolean selected = false;

    private final List<SelectionListener> selectionListeners = new ArrayList<>();

    /**
     * Side length in pixels that computeSize reports for both dimensions, whatever the hints are.
     */
    private int dim;

    public ToggleIconButton(Composite parent, int style, Image icon, int dim) {
        super(parent, SWT.NONE);
        this.dim = dim;

        addPaintListener(e -> {
        	GC gc = e.gc;
       		org.eclipse.swt.graphics.Rectangle bounds = getBounds();
       		if (selected) {
				gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_GRAY));
	            gc.fillRectangle(0, 0, bounds.width, bounds.height);
       		}
       		
            
            if (icon != null && !icon.isDisposed()) {
            	// Centering offset: 24 px bounds with a 16 px icon draw it at 4, 4. A larger icon
            	// gets negative offsets and is cut equally on both sides.
            	int x = (bounds.width - icon.getBounds().width) / 2;
                int y = (bounds.height - icon.getBounds().height) / 2;
            	gc.drawImage(icon, x, y);
            }

            gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_DISABLED_FOREGROUND));
            // Width and height minus one keep the outline inside the canvas, because drawRectangle
            // covers width plus one pixels.
            gc.drawRectangle(0, 0, bounds.width - 1, bounds.height - 1);
        });

        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                // The state flips on press, not release, and the repaint is requested before
                // listeners run.
                selected = !selected;
                redraw();
                notifySelectionListeners();
            }
        });
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        redraw();
    }

    public boolean isSelected() {
        return selected;
    }

    public void addSelectionListener(SelectionListener listener) {
        selectionListeners.add(listener);
    }

    public void removeSelectionListener(SelectionListener listener) {
        selectionListeners.remove(listener);
    }

    private void notifySelectionListeners() {
        Event event = new Event();
        event.widget = this;
        SelectionEvent selectionEvent = new SelectionEvent(event);
        // Listeners run in registration order. A listener added twice is called twice, and remove
        // drops only its first occurrence.
        for (SelectionListener listener : selectionListeners) {
            listener.widgetSelected(selectionEvent);
        }
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        return new Point(dim, dim);
    }
}
