/*
 * One FITS header card as text: keyword name, value and comment. Value and comment may be null.
 */
package cz.cytefen.fits.util;

public class FitsHeaderItem {
    private String name;
    private String value;
    private String comment;

    public FitsHeaderItem(String name, String value, String comment) {
        this.name = name;
        this.value = value;
        this.comment = comment;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getComment() {
        return comment;
    }
}
