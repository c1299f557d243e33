/*
 * Gives each of five frame groups (light, dark, bias, flat, dark flat) two SWT system color
 * constants: a darker variant 1 and a lighter variant 2.
 */
package org.torretix.sfits.files;

import org.eclipse.swt.SWT;

public enum GroupDistinguisher {
    LIGHT1(SWT.COLOR_DARK_MAGENTA),
    LIGHT2(SWT.COLOR_MAGENTA),
    DARK1(SWT.COLOR_DARK_GRAY),
    DARK2(SWT.COLOR_GRAY),
    BIAS1(SWT.COLOR_DARK_GREEN),
    BIAS2(SWT.COLOR_GREEN),
    FLAT1(SWT.COLOR_DARK_YELLOW),
    FLAT2(SWT.COLOR_YELLOW),
    DARKFLAT1(SWT.COLOR_DARK_CYAN),
    DARKFLAT2(SWT.COLOR_CYAN),
    ;

    /**
     * Holds an SWT.COLOR_* constant, not a Color; Display.getSystemColor turns it into a color.
     */
    private int color;

    GroupDistinguisher(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
