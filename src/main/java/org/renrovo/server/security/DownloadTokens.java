/*
 * Issues random, short-lived, single-use tokens that map to a file name and a user. There are
 * three independent stores, reached through backups, files and reports. create records a Grant
 * under a new token and consume removes it, so a token from one store is unknown to the others and
 * works at most once.
 */
package org.renrovo.server.security;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handles the generation and consumption of (one-time) download tokens.
 * A separate token store exists per download type (backups, files and reports).
 */
public class DownloadTokens {

    /**
     * A token is valid for one minute.
     */
    private static final long VALID_FOR_MS = 60 * 1000;

    private static final DownloadTokens backups = new DownloadTokens();
    private static final DownloadTokens files = new DownloadTokens();
    private static final DownloadTokens reports = new DownloadTokens();

    public static class Grant {

        private final String name;
        private final String user;
        private final long expires;

        private Grant(String name, String user, long expires) {
            this.name = name;
            this.user = user;
            this.expires = expires;
        }

        public String getName() {
            return name;
        }

        public String getUser() {
            return user;
        }
    }

    public static DownloadTokens backups() {
        return backups;
    }

    public static DownloadTokens files() {
        return files;
    }

    public static DownloadTokens reports() {
        return reports;
    }

    private final SecureRandom random = new SecureRandom();

    private final Map<String, Grant> tokens = new ConcurrentHashMap<>();

    private DownloadTokens() {}

    /**
     * Creates a one-time download token on behalf of the provided user for the file with the provided name.
     * Tokens will be valid for {@link #VALID_FOR_MS} only.
     */
    public String create(String name, String user) {
        removeExpired();

        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        // 32 random bytes encode to 43 URL-safe characters without padding, so the token can be
        // placed in a URL as it is.
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        // The expiry is fixed one minute after creation; expired grants are swept only when
        // another token is created in this store, or when they are consumed.
        tokens.put(token, new Grant(name, user, System.currentTimeMillis() + VALID_FOR_MS));
        return token;
    }

    /**
     * Consumes the provided token. 
     * @return the related {@link Grant}
     */
    public Grant consume(String token) {
        if (token == null)
            return null;

        Grant grant = tokens.remove(token);  // Removal enforces that the token can be used only once
        // An expired grant has already been removed by the call above, so it cannot be retried.
        return grant == null || grant.expires < System.currentTimeMillis() ? null : grant;
    }

    /**
     * Consumes the provided token, which must be usable for the provided file name.
     * @return the name of the user that generated the token
     */
    public String consume(String token, String name) {
        if (name == null)   // A missing name never matches
            return null;

        // The token is consumed before the name is compared, so a call with the wrong name also
        // uses the token up.
        Grant grant = this.consume(token);
        return grant == null || !grant.name.equals(name) ? null : grant.user;
    }

    private void removeExpired() {
        long now = System.currentTimeMillis();
        Iterator<Grant> it = tokens.values().iterator();
        while (it.hasNext()) {
            // Removing through the iterator is allowed on the concurrent map's values view while
            // other threads add or consume tokens.
            if (it.next().expires < now)
                it.remove();
        }
    }
}
