/*
 * Static access to the server's application settings, stored in server.properties in the
 * application settings folder. A key without a stored value reads its shipped default.
 */
package org.renrovo.core.settings;

import java.io.File;

import org.renrovo.core.DcConfig;

public class DcSettings {

    private static Settings settings;

    public static synchronized Settings getSettings() {
        if (settings == null)
            settings = new Settings("/org/renrovo/core/settings/default-settings.properties",
                                    new File(DcConfig.getInstance().getApplicationSettingsDir(), "server.properties"));
        return settings;
    }

    /**
     * Reads the settings anew from the application settings folder.
     */
    public static synchronized void reload() {
        settings = null;
    }

    public static String getString(String key) {
        return getSettings().getString(key);
    }

    public static int getInt(String key) {
        return (int) getLong(key);
    }

    public static long getLong(String key) {
        String value = getString(key);
        try {
            return value == null || value.isBlank() ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean getBoolean(String key) {
        return Boolean.parseBoolean(getString(key));
    }

    public static void set(String key, String value) {
        getSettings().setString(key, value);
    }
}
