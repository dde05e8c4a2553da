/*
 * Signed, expiring links to images: the signature is an HMAC-SHA256 of the path and the expiry
 * time, made with a key that lives as long as the server runs.
 */
package org.renrovo.core.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ImageAccess {

    private static final byte[] key = new byte[32];

    static {
        new SecureRandom().nextBytes(key);
    }

    /**
     * Returns the query that makes the path accessible until the expiry (epoch milliseconds):
     * exp=...&amp;sig=...
     */
    public static String sign(String path, long expires) {
        return "exp=" + expires + "&sig=" + signature(path, String.valueOf(expires));
    }

    /**
     * Whether the signature belongs to the path and the expiry, and the expiry lies in the future.
     */
    public static boolean isValid(String path, String expires, String signature) {
        if (path == null || expires == null || signature == null)
            return false;

        try {
            if (Long.parseLong(expires) < System.currentTimeMillis())
                return false;
        } catch (NumberFormatException e) {
            return false;
        }

        return MessageDigest.isEqual(signature(path, expires).getBytes(StandardCharsets.US_ASCII),
                                     signature.getBytes(StandardCharsets.US_ASCII));
    }

    private static String signature(String path, String expires) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            byte[] hash = mac.doFinal((path + "|" + expires).getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
