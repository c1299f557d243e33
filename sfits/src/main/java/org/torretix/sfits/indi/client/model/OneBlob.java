/*
 * Member of a setBLOBVector: the base64 text of the element is the value, size and format
 * (e.g. ".fits") come from its attributes.
 */
package org.torretix.sfits.indi.client.model;

import java.util.Base64;

public class OneBlob extends IndiMember {
    private String size;

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    /**
     * Decodes the base64 value; line breaks inside it are allowed.
     */
    public byte[] getBinaryContent() {
        return getValue() == null ? new byte[0] : Base64.getMimeDecoder().decode(getValue());
    }
}
