/*
 * Checked exception for a rejected module change, carrying a message, an optional cause and an
 * optional key. The key is null unless one of the constructors that take it is used.
 */
package org.renrovo.server.modules;

/**
 * The exception thrown when a module change is not accepted.
 * The key of the message can be null.
 */
public class ModuleChangeException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Callers can read it through getKey(); the validator sets keys such as
     * msgFieldCannotBeAltered.
     */
    private final String key;
    
    public ModuleChangeException(String message) {
        this(null, message, null);
    }

    public ModuleChangeException(String message, Throwable cause) {
        this(null, message, cause);
    }

    public ModuleChangeException(String key, String message) {
        this(key, message, null);
    }

    public ModuleChangeException(String key, String message, Throwable cause) {
        super(message, cause);
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
