/*
 * Time-based one-time passwords (RFC 6238): 6 digits from HMAC-SHA1 over 30-second time steps,
 * with the secret in Base32 as authenticator apps read it.
 */
package org.renrovo.server.security;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Totp {

    private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    private static final long STEP_SECONDS = 30;
    /** The steps before and after the current one that are accepted, for clocks that differ. */
    private static final int WINDOW = 1;

    /**
     * A new random secret of 20 bytes, Base32 encoded (32 characters).
     */
    public static String generateSecret() {
        byte[] bytes = new byte[20];
        new SecureRandom().nextBytes(bytes);

        StringBuilder sb = new StringBuilder();
        int buffer = 0, bits = 0;
        for (byte b : bytes) {
            buffer = (buffer << 8) | (b & 0xFF);
            bits += 8;
            while (bits >= 5) {
                sb.append(BASE32.charAt((buffer >> (bits - 5)) & 31));
                bits -= 5;
            }
        }
        return sb.toString();
    }

    /**
     * Returns the time step of the window around now at which the code is valid, or -1 when it
     * is not valid or belongs to a step at or before the last accepted one (a replay).
     */
    public static long findStep(String secret, String code, long lastStep) {
        if (secret == null || code == null || !code.matches("[0-9]{6}"))
            return -1;

        long now = System.currentTimeMillis() / 1000 / STEP_SECONDS;
        for (long step = now - WINDOW; step <= now + WINDOW; step++) {
            if (step > lastStep && code.equals(getCode(secret, step)))
                return step;
        }
        return -1;
    }

    /**
     * The code of the provided time step.
     */
    public static String getCode(String secret, long step) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(decode(secret), "HmacSHA1"));
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());

            int offset = hash[hash.length - 1] & 0x0F;
            int value = ((hash[offset] & 0x7F) << 24) | ((hash[offset + 1] & 0xFF) << 16)
                      | ((hash[offset + 2] & 0xFF) << 8) | (hash[offset + 3] & 0xFF);
            return String.format("%06d", value % 1_000_000);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] decode(String secret) {
        ByteBuffer out = ByteBuffer.allocate(secret.length() * 5 / 8 + 1);
        int buffer = 0, bits = 0;
        for (char c : secret.toUpperCase().toCharArray()) {
            int value = BASE32.indexOf(c);
            if (value < 0)
                continue;
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                out.put((byte) (buffer >> (bits - 8)));
                bits -= 8;
            }
        }
        byte[] bytes = new byte[out.position()];
        out.flip().get(bytes);
        return bytes;
    }
}
