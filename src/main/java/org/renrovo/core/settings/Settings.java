/*
 * A set of settings: the defaults that ship with the server, overlaid with the values stored in
 * a properties file. Only values that differ from their defaults are written back by save.
 */
package org.renrovo.core.settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.Properties;

import org.renrovo.core.utilities.definitions.DcFieldDefinitions;
import org.renrovo.core.utilities.definitions.ListFieldDefinitions;
import org.renrovo.core.utilities.definitions.WebFieldDefinitions;

import org.renrovo.core.log.DcLogManager;
import org.renrovo.core.log.DcLogger;

public class Settings {

    private static final transient DcLogger logger = DcLogManager.getInstance().getLogger(Settings.class.getName());

    private final Properties defaults = new Properties();
    private final Properties values = new Properties();
    private final File file;
    private final Map<String, Setting> settings = new LinkedHashMap<>();
    private final List<SettingsGroup> groups = new ArrayList<>();
    private final Map<String, Object> definitions = new ConcurrentHashMap<>();

    public Settings(String defaultsResource, File file) {
        this.file = file;
        try (InputStream is = Settings.class.getResourceAsStream(defaultsResource)) {
            defaults.load(is);
        } catch (IOException | NullPointerException e) {
            logger.error("The default settings " + defaultsResource + " could not be read", e);
        }

        if (file.exists()) {
            try (InputStream is = new FileInputStream(file)) {
                values.load(is);
            } catch (IOException e) {
                logger.error("The settings file " + file + " could not be read", e);
            }
        }
    }

    public String getString(String key) {
        String value = values.getProperty(key);
        return value != null ? value : defaults.getProperty(key);
    }

    public void setString(String key, String value) {
        definitions.remove(key);
        if (value == null || value.equals(defaults.getProperty(key)))
            values.remove(key);
        else
            values.setProperty(key, value);
    }

    /**
     * Stores a value as text: definitions by their storage string, numbers separated by commas.
     */
    public void set(String key, Object value) {
        setString(key, value == null ? null : value instanceof int[] ? toText((int[]) value) : value.toString());
    }

    /**
     * The definitions stored under the key: the module's field definitions (field_definitions),
     * the order of its fields in the web client (web_view_field_definitions) or list fields. The
     * same object is handed out until the key is set, and save stores it as it was changed.
     */
    public Object getDefinitions(String key) {
        return definitions.computeIfAbsent(key, k -> k.equals("field_definitions") ? new DcFieldDefinitions(-1, getString(k)) :
                                                     k.equals("web_view_field_definitions") ? new WebFieldDefinitions(getString(k)) :
                                                     new ListFieldDefinitions(-1, getString(k)));
    }

    public synchronized void save() {
        for (Map.Entry<String, Object> entry : new ArrayList<>(definitions.entrySet()))
            set(entry.getKey(), entry.getValue());
        file.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(file)) {
            values.store(os, null);
        } catch (IOException e) {
            logger.error("The settings could not be saved to " + file, e);
        }
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(getString(key));
    }

    /**
     * The numbers stored under the key, separated by commas; null when none are stored.
     */
    public int[] getIntArray(String key) {
        String value = getString(key);
        return value == null || value.isBlank() ? null :
               Arrays.stream(value.split(",")).mapToInt(s -> Integer.parseInt(s.trim())).toArray();
    }

    private static String toText(int[] values) {
        return Arrays.stream(values).mapToObj(String::valueOf).collect(Collectors.joining(","));
    }

    /**
     * The setting defined under the key; null when none is.
     */
    public Setting getSetting(String key) {
        return settings.get(key);
    }

    void define(Setting setting) {
        settings.put(setting.getKey(), setting);
    }

    /**
     * The groups of the settings that are shown together.
     */
    public List<SettingsGroup> getGroups() {
        return groups;
    }

    void addGroup(SettingsGroup group) {
        groups.add(group);
    }

    public File getSettingsFile() {
        return file;
    }
}
