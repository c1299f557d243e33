/*
 * Checked exception with only the implicit constructor, so it carries no message.
 */
package org.torretix.sfits.exception;

public class UnableLaunchSirilException extends Exception {

    private static final long serialVersionUID = -8967771848576025908L;

}
