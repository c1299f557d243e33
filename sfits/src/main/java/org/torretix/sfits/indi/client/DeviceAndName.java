/*
 * Value pair whose record equality lets IndiClient keep it in a set without duplicates.
 */
package org.torretix.sfits.indi.client;

public record DeviceAndName(String deviceName, String name) 
{}
