/*
 * Holds the logged-in users by their security token.
 */
package org.renrovo.server.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.renrovo.core.security.SecuredUser;

public class SecurityCenter {

    private static final SecurityCenter instance = new SecurityCenter();

    private final Map<String, SecuredUser> sessions = new ConcurrentHashMap<>();

    public static SecurityCenter getInstance() {
        return instance;
    }

    private SecurityCenter() {}

    /**
     * The logged-in users by their token.
     */
    public Map<String, SecuredUser> getSessions() {
        return sessions;
    }

    /**
     * The user of a valid token, or null. Each use keeps the token alive.
     */
    public SecuredUser getUser(String token) {
        SecuredUser su = token == null ? null : sessions.get(token);
        if (su == null || !su.getSecurityToken().isValid())
            return null;

        su.getSecurityToken().used();
        return su;
    }

    public boolean isLoggedIn(String token) {
        return getUser(token) != null;
    }

    public void logoff(String token) {
        SecuredUser su = token == null ? null : sessions.remove(token);
        if (su != null)
            su.getSecurityToken().logoff();
    }
}
