/*
 * Returns a font two points smaller than the JFace default font. The font is re-registered under a
 * fixed key on every call, and the registry owns the returned Font.
 */
package org.torretix.sfits.util;

import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;

public class FontHelper {

	public static synchronized Font getSmallerFont() {
		FontRegistry fontRegistry = JFaceResources.getFontRegistry();
		Font defaultFont = fontRegistry.defaultFont();
		// The height comes from the default font's first FontData, so for example 10 becomes 8.
		fontRegistry.put("FontHelper.smaller", new FontData[] {new FontData(defaultFont.getFontData()[0].getName(), defaultFont.getFontData()[0].getHeight() - 2, SWT.NORMAL)});
		return fontRegistry.get("FontHelper.smaller");
	}

}
