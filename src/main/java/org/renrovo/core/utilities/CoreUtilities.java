/*
 * Small helpers shared by the server's classes.
 */
package org.renrovo.core.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class CoreUtilities {

    public static boolean isEmpty(Object o) {
        return o == null || o.toString().trim().isEmpty();
    }

    public static String readInputStream(InputStream is) throws IOException {
        return new String(is.readAllBytes(), StandardCharsets.UTF_8);
    }
}
