/*
 * A def*Vector or set*Vector message from an INDI server: the element name, the vector's
 * attributes and its members in document order.
 */
package org.torretix.sfits.indi.client.model;

import java.util.ArrayList;
import java.util.List;

/**
 * IndiXmlParser fills this object: element holds the tag name, and each attribute field stays null
 * when that attribute is absent from the message.
 */
public class IndiResponse {
    private String element;
    private String device;
    private String name;
    private String label;
    private String state;
    private String message;
    /**
     * There is no setter; the parser appends members through getMembers, and callers get this same
     * mutable list, not a copy.
     */
    private List<IndiMember> members = new ArrayList<>();

    public String getElement() {
        return element;
    }

    public void setElement(String element) {
        this.element = element;
    }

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

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<IndiMember> getMembers() {
        return members;
    }

    /**
     * A new key is built on each call. As a record it compares by value, so a def message and a
     * later set message for the same device and property give equal keys and find the same map
     * entry.
     */
    public IndiPropertyKey getPropertyKey() {
        return new IndiPropertyKey(device, name);
    }

    /**
     * True for definitions (defNumberVector, defSwitchVector...), false for set*Vector updates.
     */
    public boolean isDefVector() {
        // Only the prefix is checked, and a null element, as before setElement is called, counts
        // as not a definition.
        return element != null && element.startsWith("def");
    }

    @Override
    public String toString() {
        // Members are printed through IndiMember.toString, which cuts values longer than 40
        // characters, so BLOB payloads stay short here.
        return element + " [device=" + device + ", name=" + name + ", state=" + state + ", members=" + members + "]";
    }
}
