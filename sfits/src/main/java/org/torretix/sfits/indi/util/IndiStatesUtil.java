/*
 * Turns state strings into a glyph, foreground colour and tooltip on a Label, matching
 * case-insensitively. Host states and property states use separate vocabularies. Null resets the
 * label to a default-coloured dot with an empty tooltip, while an unrecognised string leaves the
 * label as it was.
 */
package org.torretix.sfits.indi.util;

import cz.cytefen.swt.color.ColorUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.torretix.sfits.indi.IndiConstants;

public class IndiStatesUtil {
    /**
     * A single orange colour kept in a static field and shared by every synchronizing label.
     */
    private static final Color COLOR_ORANGE = ColorUtil.getColor(new RGB(255,140,0)); 

    /**
     * Also forces the label visible. "error" uses a cross glyph, while every other recognised
     * state is a coloured dot.
     */
    public static void setHostState(Label stateLabel, String state) {
        stateLabel.setVisible(true);
        Display display = stateLabel.getDisplay();
        if (state == null) {
            stateLabel.setText(IndiConstants.CHAR_BULLET);
            stateLabel.setForeground(null);
            stateLabel.setToolTipText("");
        }
        else if (state.toLowerCase().equals("connected")) {
            stateLabel.setText(IndiConstants.CHAR_BULLET);
            stateLabel.setForeground(display.getSystemColor(SWT.COLOR_DARK_GREEN));
            stateLabel.setToolTipText("Connected");
        }
        else if (state.toLowerCase().equals("error")) {
            stateLabel.setText(IndiConstants.CHAR_FALSE);
            stateLabel.setForeground(display.getSystemColor(SWT.COLOR_RED));
            stateLabel.setToolTipText("Error");
        }
        else if (state.toLowerCase().equals("disconnected")) {
            stateLabel.setText(IndiConstants.CHAR_BULLET);
            stateLabel.setForeground(display.getSystemColor(SWT.COLOR_RED));
            stateLabel.setToolTipText("Disconnected");
        }
        else if (state.toLowerCase().equals("synchronizing")) {
            stateLabel.setText(IndiConstants.CHAR_BULLET);
            stateLabel.setForeground(COLOR_ORANGE);
            stateLabel.setToolTipText("Synchronizing");
        }
    }

    /**
     * Unlike setHostState this never changes visibility. "idle" looks like null, a dot in the
     * default colour, but gets an "Idle" tooltip.
     */
    public static void setPropertyState(Label stateLabel, String state) {
        Display display = stateLabel.getDisplay();
        if (state == null) {
            stateLabel.setText(IndiConstants.CHAR_BULLET);
            stateLabel.setForeground(null);
            stateLabel.setToolTipText("");
        }
        else if (state.toLowerCase().equals("ok")) {
            stateLabel.setText(IndiConstants.CHAR_BULLET);
            stateLabel.setForeground(display.getSystemColor(SWT.COLOR_DARK_GREEN));
            stateLabel.setToolTipText("OK");
        }
        else if (state.toLowerCase().equals("alert")) {
            stateLabel.setText(IndiConstants.CHAR_BULLET);
            stateLabel.setForeground(display.getSystemColor(SWT.COLOR_RED));
            stateLabel.setToolTipText("Alert");
        }
        else if (state.toLowerCase().equals("busy")) {
            stateLabel.setText(IndiConstants.CHAR_BULLET);
            stateLabel.setForeground(display.getSystemColor(SWT.COLOR_DARK_YELLOW));
            stateLabel.setToolTipText("Busy");
        }
        else if (state.toLowerCase().equals("idle")) {
            stateLabel.setText(IndiConstants.CHAR_BULLET);
            stateLabel.setForeground(null);
            stateLabel.setToolTipText("Idle");
        }
    }
    
}
