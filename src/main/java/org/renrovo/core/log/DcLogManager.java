/*
 * Hands out the named loggers of the server.
 */
package org.renrovo.core.log;

public class DcLogManager {

    private static final DcLogManager instance = new DcLogManager();

    public static DcLogManager getInstance() {
        return instance;
    }

    private DcLogManager() {}

    public DcLogger getLogger(String name) {
        return new DcLogger(name);
    }
}
