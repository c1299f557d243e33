/*
 * Tests ZoomPan conversions between image and screen coordinates, fitting an image to a window,
 * and zooming around a point. It also checks that a DrawScreenInfo keeps the zoom and pan it was
 * created with. Each expected number follows from screen = (image - pan) * zoom.
 */
package cz.cytefen.pureraster;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ZoomPanTest {

    @Test
    void screenAndImageCoordinatesRoundTrip() {
        ZoomPan zp = new ZoomPan(2.5, 10, -4);
        // (20 - 10) * 2.5 = 25, and (0 - -4) * 2.5 = 10 on the next line.
        assertEquals(25, zp.toScreenX(20), 1e-9);
        assertEquals(10, zp.toScreenY(0), 1e-9);
        assertEquals(13.3, zp.toImageX(zp.toScreenX(13.3)), 1e-9);
        assertEquals(-7.1, zp.toImageY(zp.toScreenY(-7.1)), 1e-9);
        DrawScreenInfo dsi = zp.getDrawScreenInfo(800, 600);
        // Math.round of a float returns an int, which selects the long overload that rounds to a
        // whole screen pixel.
        assertEquals(25, dsi.toScreenX(Math.round(20.4f)));
        // (1 + 4) * 2.5 = 12.5, which Math.round takes up to 13.
        assertEquals(13, dsi.toScreenY(1L));
        zp.setPan(0, 0);
        assertEquals(25, dsi.toScreenX(20.0), 1e-9, "DrawScreenInfo keeps the zoom and pan it was made with");
    }

    @Test
    void fitShowsWholeImageCentered() {
        ZoomPan zp = new ZoomPan();
        // The zoom is min(200/400, 200/100) = 0.5, so the image shows as 200x50 and is centered
        // vertically between screen y 75 and 125.
        zp.fit(400, 100, 200, 200);
        assertEquals(0.5, zp.getZoom(), 1e-9);
        assertEquals(0, zp.toScreenX(0), 1e-9);
        assertEquals(200, zp.toScreenX(400), 1e-9);
        assertEquals(75, zp.toScreenY(0), 1e-9);
        assertEquals(125, zp.toScreenY(100), 1e-9);
        ImageCoordinate center = zp.getCenter(200, 200);
        assertEquals(200, center.x, 1e-9);
        assertEquals(50, center.y, 1e-9);
    }

    @Test
    void zoomStepsKeepPointUnderCursorAndLimits() {
        ZoomPan zp = new ZoomPan(1, 5, 5);
        double imageX = zp.toImageX(30), imageY = zp.toImageY(40);
        // Two steps of sqrt(2) double the zoom to 2.
        zp.zoomSteps(2, 30, 40);
        assertEquals(2, zp.getZoom(), 1e-9);
        assertEquals(30, zp.toScreenX(imageX), 1e-9);
        assertEquals(40, zp.toScreenY(imageY), 1e-9);
        // One hundred steps would overshoot, so the zoom is clamped to MAX_ZOOM.
        zp.zoomSteps(100, 0, 0);
        assertEquals(ZoomPan.MAX_ZOOM, zp.getZoom());
        double leftX = zp.toImageX(0);
        // At zoom 64, a drag of 64 screen pixels moves the pan by exactly one image pixel.
        zp.panByScreen(64, 0);
        assertEquals(leftX - 1, zp.toImageX(0), 1e-9);
    }
}
