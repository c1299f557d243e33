/*
 * Identifies one member of an INDI property by device, property and member name.
 */
package org.torretix.sfits.indi.client.model;

public record IndiMemberKey(String deviceName, String propertyName, String memberName) {
}
