/*
 * An application connection to the server, with the user that logged in on it.
 */
package org.renrovo.server;

import java.io.IOException;
import java.net.Socket;

import org.renrovo.core.security.SecuredUser;

public class DcServerSession {

    private final String id;
    private final Socket socket;
    private final long started = System.currentTimeMillis();
    private volatile SecuredUser user;

    public DcServerSession(String id, Socket socket) {
        this.id = id;
        this.socket = socket;
    }

    /** The public id, "app-" followed by a number. */
    public String getId() {
        return id;
    }

    public SecuredUser getUser() {
        return user;
    }

    public void setUser(SecuredUser user) {
        this.user = user;
    }

    public String getAddress() {
        return socket.getInetAddress().getHostAddress();
    }

    public long getStarted() {
        return started;
    }

    public void closeSession() {
        try {
            socket.close();
        } catch (IOException ignore) {}
        DcServer.getInstance().getSessions().remove(this);
    }
}
