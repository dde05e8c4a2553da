/*
 * Thrown when an item cannot be saved or deleted.
 */
package org.renrovo.core.objects;

public class ValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ValidationException(String message) {
        super(message);
    }
}
