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
        if (settings == null) {
            settings = new Settings("/org/renrovo/core/settings/default-settings.properties",
                                    new File(DcConfig.getInstance().getApplicationSettingsDir(), "server.properties"));
            define(settings);
        }
        return settings;
    }

    /**
     * The settings that the administrator changes, in their groups: data type 0 text, 1 number
     * (between the bounds when they differ), 2 true or false; shown as text (1), check box (3),
     * number (4) or the options of the attachment type mode (49) and of an unavailable virus
     * scanner (50).
     */
    private static void define(Settings s) {
        s.addGroup(new SettingsGroup("lblBackup",
                number(s, "backup_schedule_mode", 0, 2), number(s, "backup_schedule_day", 1, 7),
                number(s, "backup_schedule_hour", 0, 23), number(s, "backup_schedule_minute", 0, 59),
                setting(s, 0, "backup_schedule_zone", 1, 0, 0), number(s, "backup_schedule_keep", 1, 1000)));
        s.addGroup(new SettingsGroup("lblAttachments",
                number(s, "max_attachment_file_size", 0, Integer.MAX_VALUE), setting(s, 1, "security_attachment_type_mode", 49, 0, 1),
                setting(s, 0, "security_attachment_allowed_types", 1, 0, 0), setting(s, 0, "security_attachment_blocked_types", 1, 0, 0),
                setting(s, 2, "security_attachment_content_check", 3, 0, 0)));
        s.addGroup(new SettingsGroup("lblSecurity",
                setting(s, 2, "security_antivirus_enabled", 3, 0, 0), setting(s, 0, "security_antivirus_host", 1, 0, 0),
                number(s, "security_antivirus_port", 1, 65535), setting(s, 1, "security_antivirus_unavailable", 50, 0, 1),
                setting(s, 0, "security_trusted_proxies", 1, 0, 0),
                number(s, "password_min_length", 1, 255), number(s, "password_max_age_days", 0, 36500)));
    }

    private static Setting number(Settings s, String key, int minimum, int maximum) {
        return setting(s, 1, key, 4, minimum, maximum);
    }

    private static Setting setting(Settings s, int dataType, String key, int componentType, int minimum, int maximum) {
        return new Setting(s, dataType, key, componentType, "lbl_" + key, "tp_" + key, true, true, minimum, maximum);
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
        return getSettings().getBoolean(key);
    }

    public static void set(String key, String value) {
        getSettings().setString(key, value);
    }
}
