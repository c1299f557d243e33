/*
 * defBLOBVector: a device announces a BLOB property (e.g. a camera's CCD1 image).
 */
package org.torretix.sfits.indi.client.model;

public class DefBLOBVector extends IndiResponse {
}
