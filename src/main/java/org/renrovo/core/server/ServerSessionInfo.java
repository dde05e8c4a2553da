/*
 * One entry of the server's session overview: an application connection or a web token.
 */
package org.renrovo.core.server;

/**
 * Holds a fixed record of one session. Every value is set by the constructor and only read
 * afterwards, so the entry does not follow later changes to the session it describes.
 */
public class ServerSessionInfo {

    private final String id;
    private final String type;
    private final String username;
    private final String address;
    private final long started;
    private final long lastActivity;

    /**
     * Stores the values exactly as passed, with no checks, so null strings stay null.
     */
    public ServerSessionInfo(String id, String type, String username, String address, long started, long lastActivity) {
        this.id = id;
        this.type = type;
        this.username = username;
        this.address = address;
        this.started = started;
        this.lastActivity = lastActivity;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getUsername() {
        return username;
    }

    public String getAddress() {
        return address;
    }

    public long getStarted() {
        return started;
    }

    public long getLastActivity() {
        return lastActivity;
    }
}
