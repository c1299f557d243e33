/*
 * Derives fonts from the JFace default font and registers them in the shared JFace font registry
 * under string keys, so repeated requests return the same registered Font. getDefaultFontInfo
 * reads the default font's first FontData. The getFont overloads scale its height by a percentage,
 * optionally replace the style, and use FontInfo.toString as the key. getBold and getItalic
 * register fixed-key variants on first use.
 */
package cz.cytefen.swt.font;

import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;

public class FontUtil {
	private static final String HEADER_BOLD = "headerBold";
	private static final String HEADER_ITALIC = "headerItalic";
	
	/**
	 * Mutable holder of font name, height in points and SWT style bits; changeHeight alters this
	 * instance and returns it for chaining.
	 */
	public static class FontInfo {
		public String name;
		public int height;
		public int style;
		private FontInfo(String name, int height, int style) {
			this.name = name;
			this.height = height;
			this.style = style;
		}
		public FontInfo changeHeight(int changeValue) {
			height += changeValue;
			return this;
		}
		/**
		 * Used as the registry key in getFont, so requests that resolve to the same name, height
		 * and style share one font, e.g. "name=X-height=14-style=0".
		 */
		public String toString() {
			return "name=" + name + "-height=" + height + "-style=" + style;
		}
	}
	
	public static FontInfo getDefaultFontInfo() {
		FontRegistry fontRegistry = JFaceResources.getFontRegistry();

		FontData[] fontData = fontRegistry.getFontData(JFaceResources.DEFAULT_FONT);
		
		// Only the first FontData entry is used even when the registry returns several.
		return new FontInfo(fontData[0].getName(), fontData[0].getHeight(), fontData[0].getStyle());
	}
	
	@Deprecated
	public static int getScaledHeight(int heightFor9) {
		FontRegistry fontRegistry = JFaceResources.getFontRegistry();

		FontData[] fontData = fontRegistry.getFontData(JFaceResources.DEFAULT_FONT);
		float defaultHeight = fontData[0].height;
		// Scales against a 9-point baseline: a default height of 12 with heightFor9 = 10 gives
		// round(10 * 12 / 9) = round(13.33) = 13.
		return Math.round(heightFor9 * defaultHeight / 9);
	}

	public static Font getFont(double heightInPercent) {
		FontInfo fontInfo = getDefaultFontInfo();
		
		// E.g. a default height of 9 at 150 percent gives round(13.5) = 14.
		fontInfo.height = (int)Math.round(fontInfo.height*heightInPercent/100.0);

		String customFontKey = fontInfo.toString();

		FontRegistry fontRegistry = JFaceResources.getFontRegistry();

		// Registers only when the key is absent, so the first font stored under a key is kept.
		if (!fontRegistry.hasValueFor(customFontKey)) {
			FontData[] fontData = new FontData[] { new FontData(fontInfo.name, fontInfo.height, fontInfo.style)};
			fontRegistry.put(customFontKey, fontData);
		}

		return fontRegistry.get(customFontKey);
	}
	
	public static Font getFont(double heightInPercent, int style) {
		FontInfo fontInfo = getDefaultFontInfo();
		
		fontInfo.height = (int)Math.round(fontInfo.height*heightInPercent/100.0);
		// The given style replaces the default style instead of being combined with it.
		fontInfo.style = style;

		String customFontKey = fontInfo.toString();

		FontRegistry fontRegistry = JFaceResources.getFontRegistry();

		if (!fontRegistry.hasValueFor(customFontKey)) {
			FontData[] fontData = new FontData[] { new FontData(fontInfo.name, fontInfo.height, fontInfo.style)};
			fontRegistry.put(customFontKey, fontData);
		}

		return fontRegistry.get(customFontKey);
	}

	public static Font getBold() {
		FontRegistry fontRegistry = JFaceResources.getFontRegistry();
		// The key is fixed, so the bold font reflects the default font at the time of the first
		// call and is not rebuilt later.
		if (!fontRegistry.hasValueFor(HEADER_BOLD)) {
			FontInfo fontInfo = FontUtil.getDefaultFontInfo();
			fontRegistry.put(HEADER_BOLD,
					new FontData[] { new FontData(fontInfo.name, fontInfo.height, SWT.BOLD) });
		}
		return fontRegistry.get(HEADER_BOLD);
	}

	public static Font getItalic() {
		FontRegistry fontRegistry = JFaceResources.getFontRegistry();
		if (!fontRegistry.hasValueFor(HEADER_ITALIC)) {
			FontInfo fontInfo = FontUtil.getDefaultFontInfo();
			fontRegistry.put(HEADER_ITALIC,
					new FontData[] { new FontData(fontInfo.name, fontInfo.height, SWT.ITALIC) });
		}
		return fontRegistry.get(HEADER_ITALIC);
	}
}
