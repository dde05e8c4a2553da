/*
 * The upload checks as their caller uses them, on files made here: size and picture limits, the
 * attachment type policy, the content check, the virus scan against the ClamAV stand-in
 * (stubs/clamd, started as a process), the stream budget and the connection guard.
 */
package org.renrovo.server.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.renrovo.core.settings.DcSettings;
import org.renrovo.server.LimitedInputStream;
import org.renrovo.server.TestServer;
import org.renrovo.server.security.AttachmentPolicy.RejectedException;
import org.renrovo.server.security.UploadLimits.UploadTooLargeException;

/**
 * Calls the security classes directly rather than through HTTP, and changes settings through
 * DcSettings. defaults() clears those settings after every test.
 */
class UploadsTest {

    /**
     * The scanner test writes this after a "head " prefix, so the stub must find it inside a file
     * rather than only at its start.
     */
    static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$" + "EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

    /**
     * One temporary directory shared by every test of the class.
     */
    @TempDir
    static Path dir;
    /**
     * The stub process and its port. The scanner test points the antivirus port setting at this
     * port.
     */
    static Process clamd;
    static int clamdPort;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        clamdPort = TestServer.freePort();
        // Launches the stub source as a separate process listening on the chosen port.
        clamd = TestServer.startStub("stubs/clamd/ClamdStub.java", clamdPort);
    }

    @AfterAll
    static void stop() {
        // Ends the stub process so it does not outlive the test run.
        clamd.destroy();
    }

    @AfterEach
    void defaults() {
        // Clears each key the tests set, so one test's values do not carry into the next.
        for (String key : new String[] {"max_attachment_file_size", "security_attachment_type_mode",
                "security_attachment_content_check", "security_antivirus_enabled",
                "security_antivirus_port", "security_antivirus_unavailable"})
            DcSettings.set(key, null);
    }

    /**
     * Writes the content under that name in the shared directory, replacing any earlier file with
     * the same name.
     */
    static File file(String name, byte[] content) throws IOException {
        return Files.write(dir.resolve(name), content).toFile();
    }

    /**
     * Expects the check to throw RejectedException and returns its message key for comparison.
     */
    static String rejection(String name, File file) {
        return assertThrows(RejectedException.class, () -> AttachmentPolicy.check(name, file)).getKey();
    }

    @Test
    void sizeAndPictureLimits() throws Exception {
        // A setting of 1 admits exactly 1000 bytes, and 1001 is refused, so each unit of this
        // setting counts as 1000 bytes.
        DcSettings.set("max_attachment_file_size", "1");
        File target = dir.resolve("copy.bin").toFile();
        UploadLimits.copy(new ByteArrayInputStream(new byte[1000]), target, UploadLimits.getMaxAttachmentBytes());
        assertEquals(1000, target.length());
        assertThrows(UploadTooLargeException.class, () ->
                UploadLimits.copy(new ByteArrayInputStream(new byte[1001]), target, UploadLimits.getMaxAttachmentBytes()));

        File small = dir.resolve("small.png").toFile();
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", small);
        // A 4 x 3 picture passes the picture check.
        UploadLimits.checkPicture(small);

        // A PNG signature and header that claim 10000 x 10000 pixels
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Builds only the 8-byte signature and a valid IHDR chunk: length 13, type, width, height,
        // bit depth 8 and colour type 2. The last three of the 17 buffer bytes stay zero.
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        out.writeInt(13);
        byte[] header = ByteBuffer.allocate(17).put("IHDR".getBytes()).putInt(10000).putInt(10000).put((byte) 8).put((byte) 2).array();
        out.write(header);
        // The CRC covers the chunk type and data, as PNG requires, so the header reads as valid
        // even though no pixel data follows.
        CRC32 crc = new CRC32();
        crc.update(header);
        out.writeInt((int) crc.getValue());
        // 10000 x 10000 means 100 million pixels, which the byte-array overload refuses from the
        // header alone.
        assertThrows(UploadTooLargeException.class, () -> UploadLimits.checkPicture(png.toByteArray()));
    }

    @Test
    void typePolicyInBothModes() throws Exception {
        // The same text file passes or fails by its name alone. The default mode lets .txt and
        // .rtf through but refuses .exe, while the allow-listed mode also refuses .rtf.
        File text = file("note.txt", "hello".getBytes());
        AttachmentPolicy.check("note.txt", text);
        AttachmentPolicy.check("notes.rtf", text);
        assertEquals("msgAttachmentTypeNotAllowed", rejection("tool.exe", text));

        DcSettings.set("security_attachment_type_mode", String.valueOf(AttachmentPolicy._MODE_ALLOW_LISTED));
        AttachmentPolicy.check("note.txt", text);
        assertEquals("msgAttachmentTypeNotAllowed", rejection("notes.rtf", text));
    }

    @Test
    void contentCheck() throws Exception {
        File executable = file("report.pdf", new byte[] {'M', 'Z', 0, 0});
        File zip = dir.resolve("docs.zip").toFile();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("Evil.class"));
            z.write(new byte[] {(byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE});
        }
        // The content check looks at the bytes behind a document name and at the entries inside an
        // archive. A .png name over plain text is reported as a mismatch, not as rejected content.
        assertEquals("msgAttachmentContentRejected", rejection("report.pdf", executable));
        assertEquals("msgAttachmentContentRejected", rejection("docs.zip", zip));
        assertEquals("msgAttachmentContentMismatch", rejection("photo.png", file("photo.png", "text".getBytes())));

        // With the content check off, the same file passes.
        DcSettings.set("security_attachment_content_check", "false");
        AttachmentPolicy.check("report.pdf", executable);
    }

    @Test
    void scannerFoundCleanAndUnreachable() throws Exception {
        // Turns scanning on and points it at the stub.
        DcSettings.set("security_antivirus_enabled", "true");
        DcSettings.set("security_antivirus_port", String.valueOf(clamdPort));
        File clean = file("clean.txt", "nothing to see".getBytes());

        AttachmentPolicy.check("clean.txt", clean);
        assertEquals("msgAttachmentVirusFound", rejection("eicar.txt", file("eicar.txt", ("head " + EICAR).getBytes())));
        // The byte-array overload scans as well.
        assertThrows(RejectedException.class, () -> AttachmentPolicy.check("eicar.txt", EICAR.getBytes()));

        // A free port has no listener, so the scanner cannot be reached. That refuses the file
        // until the unavailable setting is set to allow.
        DcSettings.set("security_antivirus_port", String.valueOf(TestServer.freePort()));
        assertEquals("msgAttachmentScanUnavailable", rejection("clean.txt", clean));
        DcSettings.set("security_antivirus_unavailable", String.valueOf(AttachmentPolicy._UNAVAILABLE_ALLOW));
        AttachmentPolicy.check("clean.txt", clean);
    }

    @Test
    void streamBudget() throws Exception {
        // With a budget of 10, a 64-byte read returns 10 and the next read throws. After unlimit,
        // the 90 bytes left come back as 64 and then 26.
        LimitedInputStream in = new LimitedInputStream(new ByteArrayInputStream(new byte[100]), 10);
        assertEquals(10, in.read(new byte[64]));
        assertThrows(IOException.class, in::read);

        in.unlimit();
        assertEquals(64, in.read(new byte[64]));
        assertEquals(26, in.read(new byte[64]));
    }

    @Test
    @SuppressWarnings("unchecked")
    void guardWindowAndForwardedAddress() throws Exception {
        // The guard is a single instance shared with the server. Four failures leave the address
        // open and the fifth blocks it.
        ConnectionGuard guard = ConnectionGuard.getInstance();
        InetAddress client = guard.getClientAddress("203.0.113.25", null);
        for (int i = 1; i < 5; i++) {
            guard.registerFailure(client, "test");
            assertFalse(guard.isBlocked(client));
        }
        guard.registerFailure(client, "test");
        assertTrue(guard.isBlocked(client));

        // The block ends when its time has passed
        var field = ConnectionGuard.class.getDeclaredField("blocked");
        // Moves the block's expiry, stored under the host address string, one millisecond into the
        // past so the expiry check lifts it without waiting.
        field.setAccessible(true);
        ((Map<String, Long>) field.get(guard)).put(client.getHostAddress(), System.currentTimeMillis() - 1);
        assertFalse(guard.isBlocked(client));

        // Six failures from loopback still do not block it.
        InetAddress local = guard.getClientAddress("127.0.0.1", null);
        for (int i = 0; i < 6; i++)
            guard.registerFailure(local, "test");
        assertFalse(guard.isBlocked(local));

        // With no trusted proxies the forwarded header is ignored.
        assertEquals("127.0.0.1", guard.getClientAddress("127.0.0.1", "203.0.113.9").getHostAddress());
        try {
            guard.setTrustedProxies("127.0.0.1, 10.0.0.2");
            assertEquals("203.0.113.9", guard.getClientAddress("127.0.0.1", "198.51.100.1, 203.0.113.9, 10.0.0.2").getHostAddress());
            assertTrue(guard.isSecureRequest(false, "127.0.0.1", "https"));
            assertFalse(guard.isSecureRequest(false, "127.0.0.1", "https, http"));
            assertFalse(guard.isLocalRequest("127.0.0.1", "203.0.113.9"));
        } finally {
            // Clears the proxies in finally, because the instance outlives this test.
            guard.setTrustedProxies(null);
        }
    }
}
