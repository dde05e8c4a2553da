/*
 * A refused log-in or a refused action of a user.
 */
package org.renrovo.core.security;

public class SecurityException extends Exception {

    private static final long serialVersionUID = 1L;

    public SecurityException(String message) {
        super(message);
    }
}
