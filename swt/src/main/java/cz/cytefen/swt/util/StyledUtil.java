/*
 * Appends styled pieces to a StyledText.
 */
package cz.cytefen.swt.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;

public class StyledUtil {

    public static void addBoldText(StyledText styledText, String text) {
        // The old character count is where the new text begins: after 12 chars, appending "Total"
        // gives a bold range with start 12 and length 5.
        int start = styledText.getCharCount();
        styledText.append(text);
        styledText.setStyleRange(new StyleRange(start, text.length(), null, null, SWT.BOLD));
    }

    public static void addLF(StyledText styledText) {
        styledText.append("\n");
    }
}
