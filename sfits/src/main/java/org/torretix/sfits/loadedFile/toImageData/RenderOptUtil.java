/*
 * Mirrors a rectangle top to bottom: with height 100, y1=10 and y2=30 become 70 and 90.
 */
package org.torretix.sfits.loadedFile.toImageData;

import org.torretix.sfits.loadedFile.selection.RectangleDto;

public class RenderOptUtil {
    public static RectangleDto flipRows(RectangleDto rectangle, int height) {
        return new RectangleDto(rectangle.x1, height - rectangle.y2, rectangle.x2, height - rectangle.y1);
    }
}
