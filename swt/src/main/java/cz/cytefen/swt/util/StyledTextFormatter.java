/*
 * Turns text marked with simple tags into plain text in a StyledText, with fonts applied to the
 * tagged spans, and registers fonts sized relative to the default font.
 * applyFormattingAndRemoveTags looks each tag's font up in the JFace font registry under the name
 * the map gives for it, so that font has to be registered beforehand, for example through the
 * getFont methods, which store a font under a key and return it.
 */
package cz.cytefen.swt.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;

public class StyledTextFormatter {

    /**
     * setText comes first because the style ranges refer to offsets in the new plain text.
     */
    public static void applyFormattingAndRemoveTags(StyledText styledText, String textWithTags, Map<String, String> tagToFontNameMap) {
    	FontRegistry fontRegistry = JFaceResources.getFontRegistry();
        Result result = stripTagsAndComputeStyles(textWithTags, tagToFontNameMap, fontRegistry);
        styledText.setText(result.plainText);
        for (StyleRange sr : result.styles) {
            styledText.setStyleRange(sr);
        }
    }
    
    private static class Result {
        final String plainText;
        final List<StyleRange> styles;

        Result(String plainText, List<StyleRange> styles) {
            this.plainText = plainText;
            this.styles = styles;
        }
    }

    private static Result stripTagsAndComputeStyles(String input, Map<String, String> tagToFontNameMap, FontRegistry fontRegistry) {
        StringBuilder out = new StringBuilder();
        List<StyleRange> styles = new ArrayList<>();

        // build tag pattern from map keys
        String joinedTags = String.join("|", tagToFontNameMap.keySet());
        // Keys go into the pattern unescaped as alternatives. The backreference requires a
        // matching closing tag, the lazy group stops at the first such tag, and DOTALL lets a span
        // cross line breaks; tags nested inside a span are copied as plain text.
        Pattern pattern = Pattern.compile("<(" + joinedTags + ")>(.*?)</\\1>", Pattern.DOTALL);

        Matcher m = pattern.matcher(input);

        int cursor = 0;   // read position
        // outOffset always equals out.length(), so it gives each style its start position in the
        // plain text.
        int outOffset = 0; // write position

        while (m.find()) {
            // copy text before tag
            if (cursor < m.start()) {
                String chunk = input.substring(cursor, m.start());
                out.append(chunk);
                outOffset += chunk.length();
            }

            String tagName = m.group(1);
            String content = m.group(2);

            // Example: "a<b>bold</b>c" gives the plain text "aboldc" and a range starting at 1
            // with length 4.
            int styleStart = outOffset;

            // add formatted text without tags
            out.append(content);

            outOffset += content.length();

            String fontName = tagToFontNameMap.get(tagName);
            Font font = fontRegistry.get(fontName);
            // A tag whose font is not in the registry is still removed, just left unstyled.
            if (font != null) {
                StyleRange sr = new StyleRange();
                sr.start = styleStart;
                sr.length = content.length();
                sr.font = font;
                styles.add(sr);
            }

            cursor = m.end();
        }

        // copy remaining tail
        if (cursor < input.length()) {
            String tail = input.substring(cursor);
            out.append(tail);
        }

        return new Result(out.toString(), styles);
    }
	

    /**
     * Each call re-registers key with a font two points below the default height, using key as the
     * font face name too; a default of 9 gives 7. Putting the same key again replaces its registry
     * entry.
     */
    public synchronized static Font getSmallerFont(String key) {
    	FontRegistry fontRegistry = JFaceResources.getFontRegistry();
    	Font defaultFont = fontRegistry.defaultFont();
    	fontRegistry.put(key,
                new FontData[] { new FontData(key, defaultFont.getFontData()[0].getHeight() - 2, SWT.NORMAL) });
    	return fontRegistry.get(key);
    }
    
    /**
     * Same as getSmallerFont but two points above the default, so 9 gives 11.
     */
    public synchronized static Font getLargerFont(String key) {
    	FontRegistry fontRegistry = JFaceResources.getFontRegistry();
    	Font defaultFont = fontRegistry.defaultFont();
    	fontRegistry.put(key,
                new FontData[] { new FontData(key, defaultFont.getFontData()[0].getHeight() + 2, SWT.NORMAL) });
    	return fontRegistry.get(key);
    }

	/**
	 * relativeSize is added to the default height, so -2 and +2 reproduce getSmallerFont and
	 * getLargerFont.
	 */
	public synchronized static Font getFont(String key, int relativeSize) {
		FontRegistry fontRegistry = JFaceResources.getFontRegistry();
    	Font defaultFont = fontRegistry.defaultFont();
    	fontRegistry.put(key,
                new FontData[] { new FontData(key, defaultFont.getFontData()[0].getHeight() + relativeSize, SWT.NORMAL) });
    	return fontRegistry.get(key);
	}
	
    public static synchronized Font getFont(String key, int relativeSize, int style) {
        FontRegistry fontRegistry = JFaceResources.getFontRegistry();
        Font defaultFont = fontRegistry.defaultFont();
        fontRegistry.put(key,
                new FontData[] { new FontData(key, defaultFont.getFontData()[0].getHeight() + relativeSize, style) });
        return fontRegistry.get(key);
    }
    
    /**
     * This is the only variant that takes the face name separately from the registry key.
     */
    public static synchronized Font getFont(String key, String name, int relativeSize, int style) {
		FontRegistry fontRegistry = JFaceResources.getFontRegistry();
    	Font defaultFont = fontRegistry.defaultFont();
    	fontRegistry.put(key,
                new FontData[] { new FontData(name, defaultFont.getFontData()[0].getHeight() + relativeSize, style) });
    	return fontRegistry.get(key);
    }
}
