/*
 * Describes a device by name plus an ordered, duplicate-free set of property names. Equality and
 * hashing use only the name, so two definitions with different properties are treated as the same
 * device in sets and maps.
 */
package org.torretix.sfits.indi.def;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

public class DeviceDef {
	private String deviceName;
	private LinkedHashSet<String> properties = new LinkedHashSet<String>();

	public DeviceDef() {
		
	}
	
	/**
	 * Keeps the given set itself rather than a copy, so later changes to either are shared.
	 */
	public DeviceDef(String deviceName, LinkedHashSet<String> properties) {
		this.deviceName = deviceName;
		this.properties = properties;
	}
	
	/**
	 * Copies into the field's own set, so duplicates collapse: ["A","B","A"] gives {A, B} in that
	 * order.
	 */
	public DeviceDef(String deviceName, List<String> properties) {
		this.deviceName = deviceName;
		this.properties.addAll(properties);
	}
	
	public DeviceDef(String deviceName) {
		this.deviceName = deviceName;
	}
	
	public String getDeviceName() {
		return deviceName;
	}
	public void setDeviceName(String device) {
		this.deviceName = device;
	}
	public LinkedHashSet<String> getProperties() {
		return properties;
	}
	public void setProperties(LinkedHashSet<String> properties) {
		this.properties = properties;
	}
	public void addProperty(String property) {
		properties.add(property);
	}
	
	@Override
	public String toString() {
		return "DeviceDef [deviceName=" + deviceName + "]";
	}
	@Override
	public int hashCode() {
		return Objects.hash(deviceName);
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DeviceDef other = (DeviceDef) obj;
		return Objects.equals(deviceName, other.deviceName);
	}
}
