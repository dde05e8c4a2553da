/*
 * Keeps in-memory, per-address records of failed connections and temporary blocks, and reads proxy
 * headers to find the real client. Callers resolve the client with getClientAddress, test
 * isBlocked, and report failures through registerFailure. registerFailure counts failures in a
 * sliding window and moves an address into the blocked map once the limit is reached. The trusted
 * proxy set decides whether X-Forwarded-For and X-Forwarded-Proto are honoured. State lives in one
 * shared instance built on concurrent maps, with each failure deque locked while it is read or
 * changed.
 */
package org.renrovo.server.security;

import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.renrovo.core.log.DcLogManager;
import org.renrovo.core.log.DcLogger;

/**
 * Restricts the number of failed connection attempts from a specific address.
 * Addresses from which too many connection attempts have failed within a predefined 
 * time period, will not be able to perform additional attempts for a limited time. 
 */
public class ConnectionGuard {

    private static final transient DcLogger logger = 
                            DcLogManager.getInstance().getLogger(ConnectionGuard.class.getName());    

    /**
     * Example: failures at minutes 0, 2, 4, 6 and 8 reach the limit of five and block the address
     * until minute 68, while a failure at minute 11 would no longer count the one at minute 0.
     */
    private static final int MAX_FAILURES = 5;
    private static final long FAILURE_WINDOW = 10 * 60 * 1000;   // 10 minutes
    private static final long BLOCK_DURATION = 60 * 60 * 1000;   // 60 minutes

    private static final ConnectionGuard instance = new ConnectionGuard();

    /**
     * The moments of the failed connection attempts, per address.
     */
    private final ConcurrentHashMap<String, Deque<Long>> failures = new ConcurrentHashMap<>();

    /**
     * The addresses that are blocked, with as the value the moment until when they are blocked. 
     */
    private final ConcurrentHashMap<String, Long> blocked = new ConcurrentHashMap<>();

    /**
     * The proxies of which the 'X-Forwarded-For' of a request should be trusted.
     * The values are stored normalized. 
     */
    private final Set<String> trustedProxies = ConcurrentHashMap.newKeySet();

    public static ConnectionGuard getInstance() {
        return instance;
    }

    private ConnectionGuard() {}

    /**
     * Configures the addresses of the (reverse) proxies of which the 'X-Forwarded-For'
     * and 'X-Forwarded-Proto' headers are trusted.
     * Multiple addresses must be comma-separated.
     */
    public void setTrustedProxies(String proxies) {
        Set<String> updated = new HashSet<>();
        if (proxies != null) {
            for (String proxy : proxies.split(",")) {
                if (proxy.trim().length() > 0)
                    updated.add(normalize(proxy.trim()));
            }
        }
        // Adding before retaining keeps the same set instance, and an entry present in both the
        // old and the new configuration is never absent in between.
        this.trustedProxies.addAll(updated);  // So we use the existing collection
        this.trustedProxies.retainAll(updated);

        logger.info("Trusted proxies: " + trustedProxies);
    }

    /**
     * Retrieves the client's addresses from the provided 'X-Forwarded-For' header.
     * When the connection has been received by a trusted proxy, the right-most address 
     * that is not a trusted proxy itself will be returned.
     * Otherwise the direct 'remote address' will be returned.
     */
    public InetAddress getClientAddress(String remoteAddress, String forwardedFor) {
        String client = normalize(remoteAddress);
        // X-Forwarded-For is used only when the direct peer is a trusted proxy; for any other peer
        // the header has no effect.
        if (trustedProxies.contains(client)) {
            if (forwardedFor != null) {

                // From right to left: the right-most address is appended by the last proxy
                // and can therefore be trusted
                String[] hops = forwardedFor.split(",");
                // Example: peer P is trusted and the header reads "C, Q" with Q trusted. Q is
                // taken and passed over, then C is taken and the loop stops. If every hop is
                // trusted, the leftmost non-empty hop is returned.
                for (int i = hops.length - 1; i >= 0; i--) {
                    String hop = normalize(hops[i].trim());
                    if (hop.length() == 0)   // Ignored
                        continue;

                    client = hop;

                    if (!trustedProxies.contains(hop))   // Otherwise more to the left, but irrelevant (and untrusted)
                        break;
                }
            }
        }

        // Returns null when the chosen value is not an IP literal, such as a host name in the
        // header; isBlocked and registerFailure then do nothing.
        return toAddress(client);
    }

    /**
     * Returns a normalized address representation, without the brackets around IPv6.
     */
    private String normalize(String address) {
        if (address == null)
            return "";

        // Removing the brackets and reformatting through InetAddress lets different spellings of
        // one IPv6 address, such as ::1 and its full form, compare equal in the trusted set.
        address = address.trim().replace("[", "").replace("]", "");

        InetAddress ia = toAddress(address);
        return ia != null ? ia.getHostAddress() : address;
    }

    /**
     * @return the provided address, or <code>null</code> when it is not a parseable IP address.
     */
    private InetAddress toAddress(String address) {
        // Strings with characters other than hex digits, colons and dots are refused before
        // InetAddress.getByName, which would otherwise try to resolve them as host names.
        if (address == null || !address.matches("[0-9a-fA-F:.]+"))   // No hostname
            return null;

        try {
            return InetAddress.getByName(address);
        } catch (Exception e) {
            return null;   // Incorrect IP address
        }
    }

    /**
     * Returns whether the provided address is blocked at this moment.
     */
    public boolean isBlocked(InetAddress address) {
        if (address == null)
            return false;

        String key = address.getHostAddress();
        Long until = blocked.get(key);
        if (until == null)
            return false;

        if (until > System.currentTimeMillis())
            return true;

        blocked.remove(key, until);
        return false;
    }

    /**
     * Registers the provided failed connection attempt.
     * The address will be blocked when it has too many failures in a specific period.
     */
    public void registerFailure(InetAddress address, String reason) {
        if (address == null)
            return;

        // Loopback and local network addresses never gather failures, so this class never blocks
        // them.
        if (isExempt(address))
            return;

        String key = address.getHostAddress();
        long now = System.currentTimeMillis();
        Deque<Long> attempts = failures.computeIfAbsent(key, s -> new ArrayDeque<>());
        int count;
        // The deque is shared per address, so appending, pruning and counting happen under its
        // lock; entries older than FAILURE_WINDOW are dropped.
        synchronized (attempts) {
            attempts.addLast(now);
            while (!attempts.isEmpty() && attempts.peekFirst() < now - FAILURE_WINDOW)   // Remove outdated failures
                attempts.pollFirst();

            count = attempts.size();
        }

        logger.debug("Failed connection attempt from " + key + " (" + reason + ")");

        if (count >= MAX_FAILURES) {
            blocked.put(key, now + BLOCK_DURATION);

            // Clearing the history means counting starts from zero once the block ends.
            failures.remove(key);

            logger.warn("Address " + key + " has been blocked for " + (BLOCK_DURATION / (60 * 1000)) + " minutes" + 
                        " after " + count + " failed connection attempts (last: " + reason + ")");
        }

        // Remove expired blocks and stale failure entries
        cleanup(now);
    }

    /**
     * Returns whether the provided local address should be exempted from the security checks.
     */
    private boolean isExempt(InetAddress address) {
        return isLocal(address);
    }

    /**
     * Returns whether the request was sent over a secure connection. 
     * What is seen from the immediate sender may differ when there is a (TLS-terminating) reverse proxy.
     *
     * Therefore, when the request comes from a trusted reverse proxy,
     * the 'X-Forwarded-Proto' header is taken into account,
     * as it tells what was sent by the client.
     */
    public boolean isSecureRequest(boolean secure, String remoteAddress, String forwardedProto) {
        if (secure)
            return true;

        if (forwardedProto != null && 
                trustedProxies.contains(normalize(remoteAddress))) {
            // Only the last value of a comma-separated header counts, as the trusted proxy appends
            // its own: "https, http" gives false.
            return forwardedProto.substring(forwardedProto.lastIndexOf(',') + 1).trim().equalsIgnoreCase("https");
        }

        return false;
    }

    /**
     * Returns whether the provided request originates from the local network.
     */
    public boolean isLocalRequest(String remoteAddress, String forwardedFor) {

        // When the request has been relayed, we can only rely on the host information
        // when the first sender (i.e. the remote address) is a trusted proxy, which can be trusted
        if (forwardedFor != null && forwardedFor.trim().length() > 0 && 
                !trustedProxies.contains(normalize(remoteAddress)))
            return false;

        // With no header, or with a trusted peer, the answer rests on the resolved client address,
        // and an address that cannot be parsed gives false.
        return isLocal(getClientAddress(remoteAddress, forwardedFor));
    }

    /**
     * @return whether the provided address is a loopback or local network address.
     */
    public static boolean isLocal(InetAddress address) {
        if (address == null)
            return false;

        if (address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress())
            return true;

        // Unique local IPv6 addresses (fc00::/7)
        byte[] bytes = address.getAddress();
        // IPv4 addresses have four bytes and skip this test; for IPv6 the mask keeps the top seven
        // bits, so a first byte of 0xFC or 0xFD matches.
        return bytes.length == 16 && (bytes[0] & 0xFE) == 0xFC;
    }

    private void cleanup(long now) {
        // A block ending exactly now is dropped, consistent with isBlocked, which only blocks
        // while the end time is later than now.
        blocked.entrySet().removeIf(e -> e.getValue() <= now);

        // Remove the addresses without recent failures
        failures.entrySet().removeIf(e -> {
            synchronized (e.getValue()) {
                // A failure list is removed once its newest entry falls outside the window, since
                // none of its entries can count any more.
                return e.getValue().isEmpty() || e.getValue().peekLast() < now - FAILURE_WINDOW;
            }
        });
    }
}
