/*
 * Small helpers shared by the server's classes.
 */
package org.renrovo.core.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class CoreUtilities {

    public static boolean isEmpty(Object o) {
        return o == null || o.toString().trim().isEmpty();
    }

    public static String readInputStream(InputStream is) throws IOException {
        return new String(is.readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * A new, unique name for the table of a new module.
     */
    public static String getDatabaseTableName() {
        return "T" + UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }

    /**
     * A new, unique name for the column of a new field.
     */
    public static String getDatabaseColumnName() {
        return "C" + UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }
}
