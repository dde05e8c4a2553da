/*
 * A server update action that can't be done, such as an install without a downloaded update.
 */
package org.renrovo.core.update;

public class UpdateException extends Exception {

    private static final long serialVersionUID = 1L;

    public UpdateException(String message) {
        super(message);
    }
}
