/*
 * Declares four status levels; no behaviour is attached to them here.
 */
package org.torretix.sfits.files;

/**
 * Information type
 */
public enum InfoType {
    NONE,
    OK,
    WARN,
    IGNORE
}
