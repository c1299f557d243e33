/*
 * Canvas that shows an SWT image through a ZoomPan: the wheel zooms in steps around the pointer,
 * a drag with the left button pans, a double click fits the image to the canvas. Zoom, pan and key
 * presses are reported to the ImageViewerEvent listener; with the Shift key a drag selects a
 * rectangle instead, which goes to the InfoListener.
 */
package cz.cytefen.imageviewer;

import cz.cytefen.imageviewer.util.Rectangle;
import cz.cytefen.pureraster.ZoomPan;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

public class ImageViewer extends Canvas {
    /**
     * Holds the zoom and offset between image and screen coordinates; painting, panning and
     * selection all convert through it.
     */
    private final ZoomPan zoomPan = new ZoomPan();
    private ImageViewerEvent imageViewerEvent;
    private InfoListener infoListener;
    private Image image;
    /**
     * The last pointer position. A pan updates it on every move, so each move pans only by the new
     * delta, while a selection keeps it at the start corner.
     */
    private int dragX, dragY;
    /**
     * At most one of these is set on a left-button press, and both are cleared on any release.
     */
    private boolean dragging, selecting;

    public ImageViewer(Composite parent, int style) {
        // NO_BACKGROUND leaves the painting to the listener, which fills the whole client area
        // before it draws the image.
        super(parent, style | SWT.DOUBLE_BUFFERED | SWT.NO_BACKGROUND);
        addPaintListener(e -> {
            org.eclipse.swt.graphics.Rectangle area = getClientArea();
            e.gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
            e.gc.fillRectangle(area);
            if (image != null && !image.isDisposed()) {
                org.eclipse.swt.graphics.Rectangle b = image.getBounds();
                // The image origin is mapped to the screen, and the drawn size is the image size
                // times the zoom, rounded.
                int x = (int) Math.round(zoomPan.toScreenX(0));
                int y = (int) Math.round(zoomPan.toScreenY(0));
                e.gc.drawImage(image, 0, 0, b.width, b.height, x, y,
                        (int) Math.round(b.width * zoomPan.getZoom()), (int) Math.round(b.height * zoomPan.getZoom()));
            }
        });
        addListener(SWT.MouseVerticalWheel, e -> {
            // Only the sign of the wheel count is used, so each event is a single zoom step around
            // the pointer.
            zoomPan.zoomSteps(e.count > 0 ? 1 : -1, e.x, e.y);
            zoomPanChanged();
        });
        addListener(SWT.MouseDown, e -> {
            if (e.button != 1)
                return;
            dragX = e.x;
            dragY = e.y;
            // Shift at press time turns the drag into a selection instead of a pan.
            selecting = (e.stateMask & SWT.SHIFT) != 0;
            dragging = !selecting;
        });
        addListener(SWT.MouseMove, e -> {
            if (!dragging)
                return;
            zoomPan.panByScreen(e.x - dragX, e.y - dragY);
            dragX = e.x;
            dragY = e.y;
            redraw();
            if (imageViewerEvent != null)
                imageViewerEvent.onPanChanged(this, zoomPan.getCenter(getClientArea().width, getClientArea().height));
        });
        addListener(SWT.MouseUp, e -> {
            if (selecting && infoListener != null) {
                // Flooring the near corner and ceiling the far corner takes in every pixel the
                // drag touches. For example, image x 4.3 to 6.1 gives x 4 and width 3. The size is
                // at least 1, so a click without movement selects one pixel.
                int x1 = (int) Math.floor(zoomPan.toImageX(Math.min(dragX, e.x)));
                int y1 = (int) Math.floor(zoomPan.toImageY(Math.min(dragY, e.y)));
                int x2 = (int) Math.ceil(zoomPan.toImageX(Math.max(dragX, e.x)));
                int y2 = (int) Math.ceil(zoomPan.toImageY(Math.max(dragY, e.y)));
                infoListener.onInfoClickInImageViewer(this, new Rectangle(x1, y1, Math.max(1, x2 - x1), Math.max(1, y2 - y1)));
            }
            dragging = false;
            selecting = false;
        });
        addListener(SWT.MouseDoubleClick, e -> fit());
        addListener(SWT.KeyDown, e -> {
            if (imageViewerEvent != null)
                imageViewerEvent.onRasterKeyPressed(this, e.keyCode, e.stateMask);
        });
        addListener(SWT.Dispose, e -> {
            if (imageViewerEvent != null)
                imageViewerEvent.onImageViewerClose(this);
        });
    }

    /** Shows the image fitted to the canvas; the caller keeps ownership of it. */
    public void setImage(Image image) {
        // A null image is accepted: fit then skips the zoom computation but still redraws and
        // notifies.
        this.image = image;
        fit();
    }

    public void fit() {
        if (image != null) {
            org.eclipse.swt.graphics.Rectangle area = getClientArea();
            // This uses the current client area, so the result depends on the canvas size at the
            // time of the call.
            zoomPan.fit(image.getBounds().width, image.getBounds().height, area.width, area.height);
        }
        zoomPanChanged();
    }

    /** Asks the listener to load the image again. */
    public void reload() {
        if (imageViewerEvent != null)
            imageViewerEvent.onReload(this);
    }

    public ZoomPan getZoomPan() {
        return zoomPan;
    }

    public void setImageViewerEvent(ImageViewerEvent imageViewerEvent) {
        this.imageViewerEvent = imageViewerEvent;
    }

    public void setInfoListener(InfoListener infoListener) {
        this.infoListener = infoListener;
    }

    /**
     * Shared by wheel zoom and fit; a pan notifies onPanChanged instead.
     */
    private void zoomPanChanged() {
        redraw();
        if (imageViewerEvent != null)
            imageViewerEvent.onZoomPanChanged(this, zoomPan);
    }
}
