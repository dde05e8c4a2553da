/*
 * The token a logged-in user passes on every call. It stays valid until it is logged off or
 * has not been used for the idle time.
 */
package org.renrovo.core.security;

import java.security.SecureRandom;
import java.util.Base64;

public class SecurityToken {

    /** A token that has not been used for eight hours is no longer valid. */
    private static final long IDLE_MS = 8 * 60 * 60 * 1000L;

    private final String token;
    private final long createdAt = System.currentTimeMillis();
    private volatile long lastUsed = createdAt;
    private volatile boolean loggedOff;

    public SecurityToken() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    public String getToken() {
        return token;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getLastUsed() {
        return lastUsed;
    }

    public void used() {
        lastUsed = System.currentTimeMillis();
    }

    public void logoff() {
        loggedOff = true;
    }

    public boolean isValid() {
        return !loggedOff && System.currentTimeMillis() - lastUsed < IDLE_MS;
    }
}
