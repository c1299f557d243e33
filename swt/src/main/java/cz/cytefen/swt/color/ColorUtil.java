/*
 * Shared colors of the default display, created once for each RGB value.
 */
package cz.cytefen.swt.color;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class ColorUtil {
    private static final Map<RGB, Color> COLORS = new HashMap<>();

    public static synchronized Color getColor(RGB rgb) {
        return COLORS.computeIfAbsent(rgb, c -> new Color(Display.getDefault(), c));
    }

    /** @param hex color as "#RRGGBB" */
    public static Color getColor(String hex) {
        int value = Integer.parseInt(hex.substring(1), 16);
        return getColor(new RGB((value >> 16) & 0xFF, (value >> 8) & 0xFF, value & 0xFF));
    }
}
