/*
 * Streams bytes to a ClamAV daemon over TCP and turns its text reply into a ScanResult. scan
 * writes the command, the length-prefixed chunks and a zero terminator. readResponse then collects
 * the null-terminated reply, and parse classifies it as clean, infected, or an IOException for
 * anything else.
 */
package org.renrovo.server.security;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Scans data with a remote ClamAV daemon using the INSTREAM protocol:
 * the data is streamed over the connection, so no access to the file's
 * location is required.
 */
public class ClamAvScanner {

    private static final int CONNECT_TIMEOUT_MS = 5000;
    /**
     * The read timeout is set after connecting and limits each wait for the reply, which arrives
     * only after the whole stream has been sent.
     */
    private static final int READ_TIMEOUT_MS = 120000;

    /**
     * The size of the chunks in which the data is sent.
     */
    private static final int CHUNK_SIZE = 65536;

    public static class ScanResult {

        private final boolean clean;
        private final String signature;

        private ScanResult(boolean clean, String signature) {
            this.clean = clean;
            this.signature = signature;
        }

        public boolean isClean() {
            return clean;
        }

        public String getSignature() {
            return signature;
        }
    }

    /**
     * Scans the contents of the provided stream with the ClamAV instance at the specified location.
     * @throws IOException when the connection could not be established, could not be used, or the data could not be scanned
     */
    public static ScanResult scan(String host, int port, InputStream is) throws IOException {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            socket.setSoTimeout(READ_TIMEOUT_MS);

            DataOutputStream os = new DataOutputStream(socket.getOutputStream());
            // The z prefix selects the null-terminated command form, and DataOutputStream.writeInt
            // below writes each chunk length as four big-endian bytes.
            os.write("zINSTREAM\0".getBytes(StandardCharsets.US_ASCII));

            byte[] buffer = new byte[CHUNK_SIZE];
            int read;
            while ((read = is.read(buffer)) != -1) {
                // A zero-length chunk would tell the daemon that the data has ended, so empty
                // reads are skipped.
                if (read == 0)
                    continue;

                os.writeInt(read);
                os.write(buffer, 0, read);
            }

            // A chunk of size 0 tells the ClamAV instance that we are done sending data
            os.writeInt(0);
            os.flush();

            // The supplied stream is read to its end but not closed here; the socket and its
            // streams close with the try block.
            return parse(readResponse(socket.getInputStream()));
        }
    }

    /**
     * Parses a response of the ClamAV instance. 
     * @throws IOException when the response could not be interpreted (empty, an 'ERROR', inconclusive, ...)
     */
    static ScanResult parse(String response) throws IOException {
        String r = response == null ? "" : response.trim();

        // Example: "stream: OK" is clean, while "stream: Some.Sig FOUND" yields the signature
        // "Some.Sig" once the text up to the first colon is dropped.
        if (r.endsWith("OK"))
            return new ScanResult(true, null);

        if (r.endsWith("FOUND")) {
            String signature = r.substring(0, r.length() - "FOUND".length()).trim();
            
            int idx = signature.indexOf(':');
            if (idx >= 0)
                signature = signature.substring(idx + 1).trim();

            return new ScanResult(false, signature);
        }

        // Empty, 'ERROR' or an unexpected response: considered to be not performed
        throw new IOException("ClamAV could not scan the file: " + (r.isEmpty() ? "no response" : r));
    }

    /**
     * Reads up to the null byte, which terminates the response. 
     */
    private static String readResponse(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();

        int b;
        // The reply is capped at 1024 characters, and each byte is taken as one character, which
        // suits the ASCII replies that parse expects.
        while ((b = is.read()) != -1 && b != 0 && sb.length() < 1024) {
            sb.append((char) b);
        }

        return sb.toString();
    }
}
