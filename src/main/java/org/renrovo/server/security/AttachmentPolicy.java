/*
 * Decides whether an uploaded attachment may be accepted, and throws a RejectedException carrying
 * a resource key when it may not. Both check entry points run the same sequence. First the
 * extension is tested against an allow or block list from the settings. Then an optional content
 * test looks at the first 16 bytes and, for ZIP data, walks the entry names. Last comes an
 * optional virus scan through ClamAvScanner. Content is reached through StreamSource, so a file
 * and an in-memory array can both be reopened for each pass. Every switch, list and scanner
 * setting is read from DcSettings on each call.
 */
package org.renrovo.server.security;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.renrovo.core.log.DcLogManager;
import org.renrovo.core.log.DcLogger;
import org.renrovo.core.resources.DcResources;
import org.renrovo.core.settings.DcSettings;
import org.renrovo.core.utilities.CoreUtilities;

public class AttachmentPolicy {

    private static final transient DcLogger logger = 
                            DcLogManager.getInstance().getLogger(AttachmentPolicy.class.getName());    

    /**
     * Values of the security_attachment_type_mode setting; checkExtension only tests for
     * _MODE_ALLOW_LISTED, so any other stored value behaves as block-listed.
     */
    public static final long _MODE_BLOCK_LISTED = 0;
    public static final long _MODE_ALLOW_LISTED = 1;

    /**
     * Values of the security_antivirus_unavailable setting; scan lets an unscanned attachment
     * through only for _UNAVAILABLE_ALLOW, and any other value refuses it.
     */
    public static final long _UNAVAILABLE_ALLOW = 0;
    public static final long _UNAVAILABLE_REFUSE = 1;

    /**
     * Upper bound on the ZIP entries containsClasses inspects before it stops and reports that no
     * code was found.
     */
    private static final int MAX_ZIP_ENTRIES = 5000;

    /**
     * Extends IOException so it travels through the same throws clauses; callers read getKey for
     * the resource key, while the message already holds the resolved text.
     */
    public static class RejectedException extends IOException {

        private static final long serialVersionUID = 1L;

        private final String key;

        public RejectedException(String key, String message) {
            super(message);
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * Opens a new stream over the attachment on each call, so containsClasses can read the whole
     * content after the head was read separately.
     */
    private interface StreamSource {
        
        InputStream open() throws IOException;
    }

    /**
     * Checks the provided file. The file will be checked on its name, its contents and its viruses.
     * @throws RejectedException
     * @throws IOException
     */
    public static void check(String fileName, File file) throws IOException {
        // The name test needs no content, so a disallowed name is refused before the file is
        // opened.
        checkExtension(fileName);
        // The file is opened once by readHead for the head and again through the lambda only if
        // the head marks a ZIP archive.
        checkContent(fileName, readHead(file), () -> new FileInputStream(file));

        if (isAntivirusEnabled()) {
            // A separate stream feeds the scanner; this try block closes it, which
            // ClamAvScanner.scan does not do.
            try (InputStream is = new BufferedInputStream(new FileInputStream(file))) {
                scan(is);
            }
        }
    }

    /**
     * Checks the provided file. The file will be checked for its name, its contents and its viruses.
     * @throws RejectedException
     * @throws IOException
     */
    public static void check(String fileName, byte[] data) throws IOException {
        checkExtension(fileName);

        // With null data only the name is checked; the content and virus checks are skipped.
        if (data == null)
            return;

        // The head is a copy of at most the first 16 bytes; an empty array gives an empty head,
        // which checkContent treats as nothing to inspect.
        checkContent(fileName, 
                     Arrays.copyOf(data, Math.min(data.length, 16)), 
                     () -> new ByteArrayInputStream(data));

        if (isAntivirusEnabled())
            scan(new ByteArrayInputStream(data));
    }

    /**
     * Checks the extension of the provided file name against the applicable list. 
     * @throws RejectedException
     */
    static void checkExtension(String fileName) throws RejectedException {
        // Example: "Scan.PDF " gives "pdf". A name without a dot gives "", which is never in a
        // list because getList drops empty entries, so that name is refused in allow-listed mode
        // and passes in block-listed mode.
        String ext = getExtension(fileName);

        if (DcSettings.getLong("security_attachment_type_mode") == _MODE_ALLOW_LISTED) {
            if (!getList("security_attachment_allowed_types").contains(ext))
                throw rejected("msgAttachmentTypeNotAllowed", ext);
        } else {
            if (getList("security_attachment_blocked_types").contains(ext))
                throw rejected("msgAttachmentTypeNotAllowed", ext);
        }
    }

    /**
     * Reads the first 16 bytes of the provided file.
     * @throws IOException 
     */
    private static byte[] readHead(File file) throws IOException {
        try (InputStream is = new FileInputStream(file)) {
            byte[] head = new byte[16];
            // A single read call fills the head, so it may hold fewer than 16 bytes even for a
            // longer file; the -1 returned for an empty file becomes an empty head.
            int length = is.read(head);
            return length < 0 ? new byte[0] : Arrays.copyOf(head, length);
        }
    }

    /**
     * Assesses the contents of the provided attachment.
     * 
     * @param fileName the file name of the attachment
     * @param head the first 16 bytes of the attachment
     * @param source the contents of the file
     * @throws RejectedException 
     */
    private static void checkContent(String fileName, byte[] head, StreamSource source) throws IOException {
        // Everything is skipped when the content check is switched off or the head is empty, so an
        // empty attachment passes this step.
        if (!DcSettings.getBoolean("security_attachment_content_check") || 
                head.length == 0)
            return;

        String ext = getExtension(fileName);

        if (isExecutable(head))
            throw rejected("msgAttachmentContentRejected", ext);

        // The flag is reused by matchesExtension, where it is the only requirement for the
        // archive-based document types.
        boolean zip = startsWith(head, 0x50, 0x4B, 0x03, 0x04);
        if (zip && containsClasses(source))
            throw rejected("msgAttachmentContentRejected", ext);

        // Runs last, so a file that is both executable and misnamed is reported as rejected
        // content rather than as a mismatch.
        if (!matchesExtension(ext, head, zip))
            throw rejected("msgAttachmentContentMismatch", ext);
    }

    /**
     * Detects whether the contents represent a Windows, Unix, Mach-O or shebang executable.
     */
    static boolean isExecutable(byte[] head) {
        return startsWith(head, 0x4D, 0x5A)                       // MZ - Windows
            || startsWith(head, 0x7F, 0x45, 0x4C, 0x46)           // ELF - Unix
            || startsWith(head, 0xCA, 0xFE, 0xBA, 0xBE)           // Mach-O / Java class
            || startsWith(head, 0xFE, 0xED, 0xFA, 0xCE)           // Mach-O
            || startsWith(head, 0xFE, 0xED, 0xFA, 0xCF)           // Mach-O
            || startsWith(head, 0xCE, 0xFA, 0xED, 0xFE)           // Mach-O (swapped)
            || startsWith(head, 0xCF, 0xFA, 0xED, 0xFE)           // Mach-O (swapped)
            || startsWith(head, 0x23, 0x21);                      // shebang
    }

    /**
     * Verifies whether the extension of the provided file name matches its contents.
     * This does not apply to all the file types that can be handled. 
     */
    static boolean matchesExtension(String ext, byte[] head, boolean zip) {
        // Each listed extension must start with its own signature; for example, a file named x.png
        // whose head starts 0xFF 0xD8 0xFF fails the png case.
        switch (ext) {
            case "pdf":
                return startsWith(head, 0x25, 0x50, 0x44, 0x46);
            case "png":
                return startsWith(head, 0x89, 0x50, 0x4E, 0x47);
            case "jpg":
            case "jpeg":
                return startsWith(head, 0xFF, 0xD8, 0xFF);
            case "gif":
                return startsWith(head, 0x47, 0x49, 0x46, 0x38);
            case "zip":
            case "docx":
            case "xlsx":
            case "pptx":
            case "odt":
            case "ods":
            case "odp":
                return zip;
        }
        // Extensions without a case, including the empty one, are accepted without any comparison.
        return true;
    }

    /**
     * Determines whether the provided ZIP archive contains code.
     */
    private static boolean containsClasses(StreamSource source) {
        try (ZipInputStream zis = new ZipInputStream(
                new BufferedInputStream(source.open()))) {
            ZipEntry entry;
            int count = 0;
            // count++ runs only after getNextEntry returns an entry, so at most MAX_ZIP_ENTRIES
            // entries are examined and anything beyond that is treated as free of class files.
            while ((entry = zis.getNextEntry()) != null && count++ < MAX_ZIP_ENTRIES) {

                // Could be extended to identify hidden code in other (binary) files
                if (entry.getName().toLowerCase(Locale.ROOT).endsWith(".class"))
                    return true;
            }
        } catch (IOException ie) {
            // Not a readable archive. Nothing can be derived.
            logger.debug("The archive could not be inspected", ie);
        }

        // Reached when the walk ends or fails, so an unreadable archive passes this test and is
        // judged only by the extension and scan checks.
        return false;
    }

    /**
     * Scans the provided stream for viruses.
     * When {@link #_UNAVAILABLE_REFUSE} has been configured, and the ClamAV server
     * could not be reached for whatever reason, the attachment will be rejected.
     * 
     * @throws RejectedException
     */
    private static void scan(InputStream is) throws IOException {
        String host = DcSettings.getString("security_antivirus_host");
        int port = (int) DcSettings.getLong("security_antivirus_port");

        try {
            // RejectedException is itself an IOException, so it is caught and rethrown first;
            // otherwise a virus finding would fall into the unavailable branch below.
            ClamAvScanner.ScanResult result = ClamAvScanner.scan(host, port, is);
            if (!result.isClean()) {
                logger.warn("Attachment refused: ClamAV detected " + result.getSignature());
                throw rejected("msgAttachmentVirusFound", result.getSignature());
            }
        } catch (RejectedException re) {
            // Already refused above
            throw re;
        } catch (IOException ie) {
            // Any scanner failure reaches here, including an ERROR or unreadable reply that
            // ClamAvScanner.parse turns into an IOException.
            if (DcSettings.getLong("security_antivirus_unavailable") != _UNAVAILABLE_ALLOW) {
                logger.warn("Attachment refused; ClamAV on " + host + ":" + port + 
                            " could not be used: " + ie.getMessage());
                throw new RejectedException("msgAttachmentScanUnavailable",
                                            DcResources.getText("msgAttachmentScanUnavailable"));
            }
            logger.warn("ClamAV on " + host + ":" + port + 
                        " could not be used; the attachment has not been scanned: " + ie.getMessage());
        }
    }

    private static boolean isAntivirusEnabled() {
        return DcSettings.getBoolean("security_antivirus_enabled");
    }

    private static RejectedException rejected(String key, String argument) {
        // The argument, such as the extension or the virus signature, is filled into the resource
        // text, and the key is kept for callers.
        return new RejectedException(key, DcResources.getText(key, new String[] {argument}));
    }

    /**
     * Splits the provided setting on ';', ',' and spaces, 
     * and returns a {@link Set} of normalized extensions (e.g. txt).
     */
    private static Set<String> getList(String setting) {
        Set<String> list = new HashSet<>();
        String value = DcSettings.getString(setting);

        if (!CoreUtilities.isEmpty(value)) {
            // Example: ".PDF; txt,,doc" splits into ".PDF", "txt" and "doc" and yields pdf, txt
            // and doc; a leading separator produces an empty piece that the isEmpty test drops.
            for (String s : value.split("[,; ]+")) {
                String ext = s.trim().toLowerCase(Locale.ROOT);
                if (ext.startsWith(".")) {
                    ext = ext.substring(1);
                }
                if (!ext.isEmpty()) {
                    list.add(ext);
                }
            }
        }

        return list;
    }

    /**
     * Returns the normalized extension of the provided file name (e.g. txt).
     */
    static String getExtension(String fileName) {
        if (fileName == null)
            return "";

        int idx = fileName.lastIndexOf('.');
        // Only the final suffix counts: "backup.tar.gz" gives "gz", and a trailing dot gives "".
        return idx < 0 ? "" : fileName.substring(idx + 1).trim().toLowerCase(Locale.ROOT);
    }

    /**
     * @return whether the provided data starts with the provided byte sequence.
     */
    private static boolean startsWith(byte[] data, int... signature) {
        // A head shorter than the signature never matches, which covers heads cut short by
        // readHead.
        if (data.length < signature.length)
            return false;

        for (int i = 0; i < signature.length; i++) {
            // Java bytes are signed, so masking with 0xFF turns a byte such as -54 into 202 before
            // it is compared with the int signature values.
            if ((data[i] & 0xFF) != signature[i])
                return false;
        }

        return true;
    }
}
