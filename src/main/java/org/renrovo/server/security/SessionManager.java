/*
 * Combines the application connections held by DcServer and the web tokens held by SecurityCenter
 * into one list, sorted by activity, and closes either kind by a public id. list() keeps one
 * application entry per user object and skips web tokens of those users, invalid tokens and the
 * internal account. Web entries get an id hashed from the token by getWebId, so the id does not
 * contain the token itself. close() picks the kind by the "app-" prefix, and closeAll() closes
 * everything that list() returns before logging off any tokens that remain.
 */
package org.renrovo.server.security;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.renrovo.core.log.DcLogManager;
import org.renrovo.core.log.DcLogger;
import org.renrovo.core.security.SecuredUser;
import org.renrovo.core.server.ServerSessionInfo;
import org.renrovo.server.DcServer;
import org.renrovo.server.DcServerSession;

/**
 * Read access to all current sessions (application and web) for the server
 * session overview, plus closing the concerning connections (application
 * sessions) or tokens (web sessions), single or bulk.
 * 
 * When an application session is closed, the token of its user is logged off
 * and all other connections of that same user are closed as well.
 */
public class SessionManager {

    // server-internal account; never listed and never logged off in bulk
    private static final String INTERNAL_ADMIN = "DC_ADMIN";
    
    private static final transient DcLogger logger = DcLogManager.getInstance().getLogger(SessionManager.class.getName());

    /**
     * Read access to all current sessions (application connections and web
     * tokens), newest activity on top.
     */
    public static List<ServerSessionInfo> list() {
        List<ServerSessionInfo> result = new ArrayList<ServerSessionInfo>();

        // users that already have an application connection; their tokens are
        // not listed again as web sessions
        Set<SecuredUser> applicationUsers = Collections.newSetFromMap(new IdentityHashMap<SecuredUser, Boolean>());

        // Without a server instance only web tokens are listed.
        DcServer server = DcServer.getInstance();
        if (server != null) {
            for (DcServerSession session : server.getSessions()) {
                // one entry per user, the internal account left out; sessions without a user are
                // each listed
                SecuredUser su = session.getUser();
                if (su != null && (!applicationUsers.add(su) || INTERNAL_ADMIN.equalsIgnoreCase(su.getUsername())))
                    continue;

                // Last activity is the token's last use when a user is attached, otherwise the
                // connection's start time.
                result.add(new ServerSessionInfo(session.getId(), "application", 
                        su != null ? su.getUsername() : null, session.getAddress(), 
                        session.getStarted(), su != null ? su.getSecurityToken().getLastUsed() : session.getStarted()));
            }
        }

        Map<String, SecuredUser> webSessions = SecurityCenter.getInstance().getSessions();
        // A user already added to applicationUsers above shows up only as the application entry;
        // the internal account is matched case-insensitively.
        for (SecuredUser su : webSessions.values()) {
            // only valid web tokens of users without an application connection
            if (applicationUsers.contains(su) || !su.getSecurityToken().isValid() || INTERNAL_ADMIN.equalsIgnoreCase(su.getUsername()))
                continue;

            result.add(new ServerSessionInfo(
                    getWebId(su.getSecurityToken().getToken()), 
                    "web", 
                    su.getUsername(), 
                    null, 
                    su.getSecurityToken().getCreatedAt(), 
                    su.getSecurityToken().getLastUsed()));
        }

        // Comparing y to x sorts in descending order, so activities 500 and 200 come out as 500
        // first. Long.compare avoids the overflow a subtraction of two longs could cause.
        Collections.sort(result, new Comparator<ServerSessionInfo>() {
            @Override
            public int compare(ServerSessionInfo x, ServerSessionInfo y) {
                return Long.compare(y.getLastActivity(), x.getLastActivity());
            }
        });

        return result;
    }

    /**
     * Closes one session, identified by its public id (@see ServerSessionInfo).
     * Returns true when a matching session existed.
     */
    public static boolean close(String id, String closedBy) {
        if (id == null)
            return false;

        DcServer server = DcServer.getInstance();
        // Ids without the "app-" prefix, or any id when no server exists, go on to the web loop;
        // an "app-" id can never match there because every web id starts with "web-".
        if (server != null && id.startsWith("app-")) {
            List<DcServerSession> sessions = server.getSessions(); 
            for (DcServerSession session : sessions) {
                if (id.equals(session.getId())) {
                    // invalidate the token of the user as well
                    SecuredUser su = session.getUser();
                    
                    logger.warn("The connection of user [" + (su != null ? su.getUsername() : "unknown") + "] (" + session.getAddress() +
                        ") is closed by [" + closedBy + "]");
                    // The user's token is logged off before any connection is closed, so the close
                    // also ends that token's web access.
                    if (su != null)
                        SecurityCenter.getInstance().logoff(su.getSecurityToken().getToken());

                    // also close the other connections of the same user
                    for (DcServerSession otherSession : sessions) {
                        // Closes the matched session and every session whose user is the same
                        // object. With a null user, only the matched session is closed.
                        if (otherSession == session || (su != null && otherSession.getUser() == su))
                            otherSession.closeSession();
                    }
                    return true;
                }
            }
            return false;
        }

        // The public id never holds the raw token, so each token key is hashed and compared in
        // turn.
        for (Map.Entry<String, SecuredUser> entry : SecurityCenter.getInstance().getSessions().entrySet()) {
            if (id.equals(getWebId(entry.getKey()))) {
                logger.warn("The web session of user [" + entry.getValue().getUsername() + "] is closed by [" + closedBy + "]");
                SecurityCenter.getInstance().logoff(entry.getKey());
                return true;
            }
        }
        return false;
    }

    /**
     * Terminates all sessions (except the server-internal account).
     */
    public static void closeAll(String closedBy) {
        // first close all listed sessions
        for (ServerSessionInfo session : list())
            close(session.getId(), closedBy);

        // then log off the remaining tokens
        for (Map.Entry<String, SecuredUser> entry : SecurityCenter.getInstance().getSessions().entrySet()) {
            // This catches tokens that list() left out, such as invalid ones, while still sparing
            // the internal account.
            if (!INTERNAL_ADMIN.equalsIgnoreCase(entry.getValue().getUsername()))
                SecurityCenter.getInstance().logoff(entry.getKey());
        }
    }

    // public id of a web session: "web-" followed by the first 8 bytes of the SHA-256 of the token, in hex
    private static String getWebId(String token) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(token.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder("web-");
            // Eight bytes at two hex digits each give 16 characters, so every id is "web-" plus 16
            // lowercase hex digits.
            for (int i = 0; i < 8; i++)
                sb.append(String.format("%02x", digest[i]));
            return sb.toString();
        } catch (Exception e) {
            // Checked exceptions from getInstance and getBytes are rethrown unchecked, so list()
            // and close() fail rather than skip the entry.
            throw new IllegalStateException(e);
        }
    }
}
