/*
 * Guards server uploads against oversized content: copy streams data to a file while counting
 * bytes, and the checkPicture overloads test a picture's byte size and then the width and height
 * its header reports, without decoding pixels. Limit breaches surface as UploadTooLargeException,
 * an IOException, so existing IOException handling catches them. The attachment limit comes from
 * settings; the picture limits are constants.
 */
package org.renrovo.server.security;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.renrovo.core.settings.DcSettings;

/**
 * Limits on uploads to the server, to contain the damage from huge files.
 */
public class UploadLimits {

    /**
     * Maximum number of bytes of a picture.
     */
    public final static long MAX_PICTURE_BYTES = 50 * 1024 * 1024;

    /**
     * Maximum number of pixels (width x height) of a picture, because images might 
     * declare enormous sizes in a few bytes.
     */
    public final static long MAX_PICTURE_PIXELS = 50_000_000;

    /**
     * Exception for data over the upload limits.
     */
    public static class UploadTooLargeException extends IOException {
        
        private static final long serialVersionUID = 1L;

        public UploadTooLargeException(String message) {
            super(message);
        }
    }

    /**
     * Checks that an identifier only contains letters, digits, underscores and dashes.
     */
    public static boolean isValidID(String id) {
        // Matches one or more ASCII letters, digits, underscores or dashes over the whole string,
        // so "a_1-B" passes while "", "a.b" and "../x" fail.
        return id != null && id.matches("[A-Za-z0-9_-]+");
    }

    /**
     * Returns the maximum size of attachments in bytes.
     * <br>
     * The settings value is in kB, based on 1000. 
     * A value of 0 or less means that there is no limit.
     */
    public static long getMaxAttachmentBytes() {
        long kb = DcSettings.getLong("max_attachment_file_size");
        // For example a setting of 2048 gives 2,048,000 bytes, while 0 or a negative value gives
        // Long.MAX_VALUE, so copy is in effect unlimited.
        return kb > 0 ? kb * 1000 : Long.MAX_VALUE;
    }

    /**
     * Saves incoming file contents to the given file with a size limit.
     * 
     * @param is The input stream to copy to the file.
     * @param file The destination file.
     * @param maxBytes The maximum number of bytes.
     * @throws IOException UploadTooLargeException when the content exceeds the limit, IOException on read or write errors.
     */
    public static void copy(InputStream is, File file, long maxBytes) throws IOException {
        
        byte[] buffer = new byte[64 * 1024];

        long total = 0;
        int read;
        
        // FileOutputStream creates or truncates the file; on an exception the bytes already
        // written stay in it, and the input stream is left for the caller to close.
        try (OutputStream os = new FileOutputStream(file)) {

            while ((read = is.read(buffer)) != -1) {
                // The count is checked before writing: with maxBytes 100,000 and two full
                // 65,536-byte reads, the second read throws and only the first chunk is in the
                // file.
                total += read;
                if (total > maxBytes)
                    throw new UploadTooLargeException("Upload exceeds the maximum size of " + maxBytes + " bytes");

                os.write(buffer, 0, read);
            }
        }
    }

    /**
     * Checks a stored picture for its size and reported dimensions before it gets fully decoded.
     * 
     * @param file The picture file.
     * @throws IOException UploadTooLargeException when the content exceeds the limits, IOException on read or data errors.
     */
    public static void checkPicture(File file) throws IOException {
        
        // The cheap byte-size test runs before any image reader is looked up.
        if (file.length() > MAX_PICTURE_BYTES)
            throw new UploadTooLargeException("Picture exceeds the maximum size of " + MAX_PICTURE_BYTES + " bytes");
            
        try (ImageInputStream iis = ImageIO.createImageInputStream(file)) {
            checkDimensions(iis);
        }
    }

    /**
     * @see #checkPicture(File) 
     */
    public static void checkPicture(byte[] bytes) throws IOException {
        
        // Null bytes are accepted without any check.
        if (bytes == null)
            return;
        
        if (bytes.length > MAX_PICTURE_BYTES)
            throw new UploadTooLargeException("Picture exceeds the maximum size of " + MAX_PICTURE_BYTES + " bytes");
            
        try (ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            checkDimensions(iis);
        }
    }

    /**
     * Checks whether the image dimensions are reported to be larger than allowed,
     * without fully decoding the image.
     */
    private static void checkDimensions(ImageInputStream iis) throws IOException {

        // ImageIO.createImageInputStream returns null when no stream provider fits, and such input
        // passes unchecked.
        if (iis == null)
            return;
        
        // Only the first reader ImageIO offers for the detected format is used.
        Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
        if (!readers.hasNext())
            throw new IOException("Unsupported image format");
            
        ImageReader reader = readers.next();
        
        try {
            // Seek-forward-only with metadata ignored; getWidth and getHeight of image 0 then read
            // just the header.
            reader.setInput(iis, true, true);
            // The cast to long before multiplying avoids int overflow: 100,000 × 100,000 is
            // 10,000,000,000 pixels, far over the 50,000,000 limit.
            long pixels = (long) reader.getWidth(0) * reader.getHeight(0);

            if (pixels > MAX_PICTURE_PIXELS)
                throw new UploadTooLargeException("Picture of " + reader.getWidth(0) + "x" + reader.getHeight(0) +
                		" pixels exceeds the maximum of " + MAX_PICTURE_PIXELS + " pixels");
                
        } finally {
            // Disposed in every case, including after the too-large exception.
            reader.dispose();
        }
    }
}
