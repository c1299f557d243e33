/*
 * Lists the ways newly detected bad pixels combine with the existing set.
 */
package org.torretix.sfits.badPixels;

public enum MergeOperation {
    REPLACE,
    ADD,
    SUBTRACT,
    INTERSECTION
}
