/*
 * Checked exception carrying the message shown when an SNR calculation is rejected.
 */
package org.torretix.sfits.dataAnalysis;

public class SnrException extends Exception {
    private static final long serialVersionUID = 3962034876935153233L;

    public SnrException(String message) {
        super(message);
    }
}
