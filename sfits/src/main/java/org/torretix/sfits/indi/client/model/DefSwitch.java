/*
 * Member of a defSwitchVector; its value is "On" or "Off".
 */
package org.torretix.sfits.indi.client.model;

public class DefSwitch extends IndiMember {
}
