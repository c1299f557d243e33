/*
 * Standalone resizable window that shows an image in a RasterComposite and overlays markers for a
 * list of stars. The constructor takes the SWT ImageData. createContents turns that data into an
 * Image, fits it to the view, and registers drawStars as the overlay painter. setStars swaps the
 * list that is read on each paint. close disposes the Image it created.
 */
package org.torretix.sfits.experimental;

import cz.cytefen.pureraster.DrawScreenInfo;
import cz.cytefen.pureraster.PositionData;
import cz.cytefen.rastercomposite.RGBLValues;
import cz.cytefen.rastercomposite.RasterComposite;
import cz.cytefen.swt.color.ColorUtil;

import java.util.List;

import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.torretix.sfits.util.BRoundUtil;

public class ImageLab extends ApplicationWindow {

    private final ImageData imageData;
    
    private RasterComposite rasterComposite;
    
    private Image swtImage;
    
    /**
     * Starts as an empty immutable list, so painting before setStars draws nothing.
     */
    private List<Star> stars = List.of();
    
    private static final Color STAR_COLOR = ColorUtil.getColor("#F4A305");

    public ImageLab(ImageData imageData) {
        super(null);
        this.imageData = imageData;
        setShellStyle(getShellStyle() | SWT.MAX | SWT.MIN | SWT.CLOSE | SWT.TITLE | SWT.RESIZE);
    }

    @Override
    protected Control createContents(Composite parent) {
        GridLayout gl = new GridLayout();
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        parent.setLayout(gl);
        GridData parentGD = new GridData(SWT.FILL, SWT.FILL, true, true);
        parent.setLayoutData(parentGD);

        int features = 11;
        rasterComposite = new RasterComposite(parent, SWT.NONE, features) {
            @Override
            protected RGBLValues getColorOnCoords(PositionData positionData) {
                return null;
            }
        };
        rasterComposite.setDragButton(1);

        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        rasterComposite.setLayoutData(gd);

        // A null imageData is allowed. The view then stays empty and close has nothing to dispose.
        if (imageData != null) {
            swtImage = new Image(Display.getDefault(), imageData);
            rasterComposite.setImageAndCenterFitRedraw(swtImage);
        }
        
        rasterComposite.setDrawObjectsListener((gc, drawScreenInfo) -> {
            // Passing 1 as fromMiddleZoom means labels appear from 1:1 zoom upward, and below that
            // each star is a single point.
            drawStars(gc, drawScreenInfo, 1d);
        });

        return parent;
    }
    
    public void drawStars(GC gc, DrawScreenInfo drawScreenInfo, double fromMiddleZoom) {
        Color foreground = gc.getForeground();
        int width = drawScreenInfo.width;
        int height = drawScreenInfo.height;
        double zoom = drawScreenInfo.getZoom();
        gc.setForeground(STAR_COLOR);
        for (Star star : stars) {
            // Adding 0.5 places the marker at the centre of the star's pixel rather than at its
            // top-left corner.
            double imgX = star.x + 0.5;
            double imgY = star.y + 0.5;
            int screenX = (int)Math.round(drawScreenInfo.toScreenX(imgX));
            int screenY = (int)Math.round(drawScreenInfo.toScreenY(imgY));
            // Stars that map outside the visible drawing area are skipped.
            if (screenX >= 0 && screenY >= 0 && screenX < width && screenY < height) {
                // Marker size depends on zoom. Above 4 the box is 5px wide. At or above
                // fromMiddleZoom, zoom at most 1 gives a 2px box, exactly 2 gives a 3px box, and
                // any other value (e.g. 2.5 or 4) gives a 4px box. The label reads
                // hfr/fwhm/ellipticity/snr, and the ellipticity is blank when fwhmResult is null.
                if (zoom > 4) {
                    gc.drawRectangle(screenX - 3, screenY - 3, 5, 5);
                    gc.drawText(BRoundUtil.round1(star.hfr) + "/" + BRoundUtil.round1(star.fwhmOverall) + "/" + (star.fwhmResult != null ? BRoundUtil.roundToSignificant(star.fwhmResult.getEllipticity(), 2) : "") + "/" + BRoundUtil.roundToSignificant(star.snr, 3), screenX + 4, screenY + 4, true);
                }
                else if (zoom >= fromMiddleZoom) {
                    if (zoom <= 1) {
                        gc.drawRectangle(screenX - 1, screenY - 1, 2, 2);
                    }
                    else if (zoom == 2) {
                        gc.drawRectangle(screenX - 2, screenY - 2, 3, 3);
                    }
                    else {
                        gc.drawRectangle(screenX - 2, screenY - 2, 4, 4);
                    }
                    gc.drawText(BRoundUtil.round1(star.hfr) + "/" + BRoundUtil.round1(star.fwhmOverall) + "/" + (star.fwhmResult != null ? BRoundUtil.roundToSignificant(star.fwhmResult.getEllipticity(), 2) : "") + "/" + BRoundUtil.roundToSignificant(star.snr, 3), screenX + 4, screenY + 4, true);
                }
                else {
                    gc.drawPoint(screenX, screenY);
                }
            }
        }
        // The caller's foreground colour is restored so later drawing on the same GC is
        // unaffected.
        gc.setForeground(foreground);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("ImageLab");
        shell.setSize(800, 600);
    }

    @Override
    public boolean close() {
        // dispose image
        if (swtImage != null && !swtImage.isDisposed()) {
            swtImage.dispose();
            swtImage = null;
        }
        return super.close();
    }

    /**
     * The list is stored as given, not copied, and no redraw is requested. It takes effect at the
     * next paint.
     */
    public void setStars(List<Star> stars) {
        this.stars = stars;
        
    }
}
