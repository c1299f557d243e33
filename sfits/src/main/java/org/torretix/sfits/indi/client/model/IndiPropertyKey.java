/*
 * Identifies an INDI property by device and property name; used as a map key by the control panel.
 */
package org.torretix.sfits.indi.client.model;

public record IndiPropertyKey(String deviceName, String propertyName) {

    public IndiMemberKey toIndiMemberKey(String memberName) {
        return new IndiMemberKey(deviceName, propertyName, memberName);
    }
}
