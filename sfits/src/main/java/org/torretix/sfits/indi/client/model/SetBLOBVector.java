/*
 * setBLOBVector: BLOB data sent by a device, its members are OneBlob.
 */
package org.torretix.sfits.indi.client.model;

public class SetBLOBVector extends IndiResponse {
}
