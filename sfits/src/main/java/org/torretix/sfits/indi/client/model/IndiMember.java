/*
 * One member element of an INDI vector (defNumber, oneSwitch, defText...): its name, label,
 * printf-style format and the element text as value.
 */
package org.torretix.sfits.indi.client.model;

public class IndiMember {
    private String name;
    private String label;
    private String format;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [name=" + name + ", value=" + (value != null && value.length() > 40 ? value.substring(0, 40) + "..." : value) + "]";
    }
}
