/*
 * enableBLOB request sent by the client: the text is Never, Also or Only, device and name are
 * attributes.
 */
package org.torretix.sfits.indi.client.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText;

/**
 * Jackson XML writes an instance as a single enableBLOB element. With NON_NULL, a field left null
 * is omitted, so the element carries only the attributes that were set.
 */
@JacksonXmlRootElement(localName = "enableBLOB")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class EnableBLOB {
    /**
     * Written as an attribute of the element, device="...", not as a child element.
     */
    @JacksonXmlProperty(isAttribute = true)
    private String device;
    @JacksonXmlProperty(isAttribute = true)
    private String name;
    /**
     * Becomes the text content between the start and end tags, for example Also.
     */
    @JacksonXmlText
    private String value;

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
