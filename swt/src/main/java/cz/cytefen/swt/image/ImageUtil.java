/*
 * Registry of named images of the default display. put loads a class-path resource such as
 * "/image/folder.png" once under a name, get returns it (null for a name never put).
 */
package cz.cytefen.swt.image;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;

public class ImageUtil {
    private static final Map<String, Image> IMAGES = new HashMap<>();
    private static final Map<Integer, Image> SYSTEM_IMAGES_16 = new HashMap<>();

    public static synchronized void put(String name, String resourcePath) {
        if (IMAGES.containsKey(name))
            return;
        try (InputStream is = ImageUtil.class.getResourceAsStream(resourcePath)) {
            if (is == null)
                throw new IllegalArgumentException("Image resource not found: " + resourcePath);
            IMAGES.put(name, new Image(Display.getDefault(), new ImageData(is)));
        } catch (IOException e) {
            throw new IllegalStateException("Unable to read " + resourcePath, e);
        }
    }

    public static synchronized Image get(String name) {
        return IMAGES.get(name);
    }

    /** @param systemImageId e.g. SWT.ICON_WARNING; the display's system image scaled to 16x16 */
    public static synchronized Image getSystemImage16(int systemImageId) {
        return SYSTEM_IMAGES_16.computeIfAbsent(systemImageId, id -> {
            Display display = Display.getDefault();
            ImageData data = display.getSystemImage(id).getImageData().scaledTo(16, 16);
            return new Image(display, data);
        });
    }

}
