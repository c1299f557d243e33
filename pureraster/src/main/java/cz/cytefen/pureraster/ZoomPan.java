/*
 * Zoom and pan state of a raster view: zoom is screen pixels per image pixel, and the pan is the
 * image coordinate shown at the screen's top-left corner. Converts between screen and image
 * coordinates, fits an image to a window, centers on a point and zooms in steps around a fixed
 * screen point.
 */
package cz.cytefen.pureraster;

public class ZoomPan {
    /** Factor of one zoom step. */
    public static final double ZOOM_STEP = Math.sqrt(2);
    public static final double MIN_ZOOM = 1.0 / 64;
    public static final double MAX_ZOOM = 64;

    private double zoom = 1;
    private double panX;
    private double panY;

    public ZoomPan() {
    }

    public ZoomPan(double zoom, double panX, double panY) {
        this.zoom = zoom;
        this.panX = panX;
        this.panY = panY;
    }

    public double getZoom() {
        return zoom;
    }

    public double getPanX() {
        return panX;
    }

    public double getPanY() {
        return panY;
    }

    public void setPan(double panX, double panY) {
        this.panX = panX;
        this.panY = panY;
    }

    public double toScreenX(double imageX) {
        return (imageX - panX) * zoom;
    }

    public double toScreenY(double imageY) {
        return (imageY - panY) * zoom;
    }

    public double toImageX(double screenX) {
        return screenX / zoom + panX;
    }

    public double toImageY(double screenY) {
        return screenY / zoom + panY;
    }

    /** Largest zoom that shows the whole image in the window, with the image centered. */
    public void fit(int imageWidth, int imageHeight, int screenWidth, int screenHeight) {
        if (imageWidth <= 0 || imageHeight <= 0 || screenWidth <= 0 || screenHeight <= 0)
            return;
        zoom = Math.min((double) screenWidth / imageWidth, (double) screenHeight / imageHeight);
        centerTo(imageWidth / 2.0, imageHeight / 2.0, screenWidth, screenHeight);
    }

    /** Pans so that the image point lands in the middle of the window. */
    public void centerTo(double imageX, double imageY, int screenWidth, int screenHeight) {
        panX = imageX - screenWidth / 2.0 / zoom;
        panY = imageY - screenHeight / 2.0 / zoom;
    }

    /** Image point shown in the middle of the window. */
    public ImageCoordinate getCenter(int screenWidth, int screenHeight) {
        return new ImageCoordinate(toImageX(screenWidth / 2.0), toImageY(screenHeight / 2.0));
    }

    /** Multiplies the zoom by factor (kept within MIN_ZOOM..MAX_ZOOM); the image point under the screen point stays there. */
    public void zoomAt(double factor, double screenX, double screenY) {
        double imageX = toImageX(screenX);
        double imageY = toImageY(screenY);
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom * factor));
        panX = imageX - screenX / zoom;
        panY = imageY - screenY / zoom;
    }

    /** One step in (steps > 0) or out (steps < 0) around the screen point. */
    public void zoomSteps(int steps, double screenX, double screenY) {
        zoomAt(Math.pow(ZOOM_STEP, steps), screenX, screenY);
    }

    /** Moves the image with a drag of dx, dy screen pixels. */
    public void panByScreen(double dx, double dy) {
        panX -= dx / zoom;
        panY -= dy / zoom;
    }

    public DrawScreenInfo getDrawScreenInfo(int screenWidth, int screenHeight) {
        return new DrawScreenInfo(this, screenWidth, screenHeight);
    }

    @Override
    public String toString() {
        return "ZoomPan{zoom=" + zoom + ", panX=" + panX + ", panY=" + panY + '}';
    }
}
