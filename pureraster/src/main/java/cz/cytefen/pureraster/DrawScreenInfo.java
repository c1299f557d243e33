/*
 * What a drawing callback needs to paint over the raster: the size of the drawn area in screen
 * pixels and a snapshot of the zoom and pan for turning image coordinates into screen ones.
 */
package cz.cytefen.pureraster;

public class DrawScreenInfo {
    public final int width;
    public final int height;
    private final ZoomPan zoomPan;

    public DrawScreenInfo(ZoomPan zoomPan, int width, int height) {
        this.zoomPan = new ZoomPan(zoomPan.getZoom(), zoomPan.getPanX(), zoomPan.getPanY());
        this.width = width;
        this.height = height;
    }

    public double getZoom() {
        return zoomPan.getZoom();
    }

    /** Screen x of an image x such as a pixel corner, rounded to a whole screen pixel. */
    public int toScreenX(long imageX) {
        return (int) Math.round(zoomPan.toScreenX(imageX));
    }

    public int toScreenY(long imageY) {
        return (int) Math.round(zoomPan.toScreenY(imageY));
    }

    public double toScreenX(double imageX) {
        return zoomPan.toScreenX(imageX);
    }

    public double toScreenY(double imageY) {
        return zoomPan.toScreenY(imageY);
    }

    public double toImageX(double screenX) {
        return zoomPan.toImageX(screenX);
    }

    public double toImageY(double screenY) {
        return zoomPan.toImageY(screenY);
    }
}
