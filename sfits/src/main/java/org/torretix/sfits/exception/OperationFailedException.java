/*
 * Checked exception for a failed operation, carrying a message and optionally an
 * InterruptedException as its cause.
 */
package org.torretix.sfits.exception;

public class OperationFailedException extends Exception {

    private static final long serialVersionUID = 1832831024865999724L;

    public OperationFailedException(String message) {
        super(message);
    }

    public OperationFailedException(String message, InterruptedException e) {
        super(message, e);
    }

}
