/*
 * The texts of the server's messages by their keys, from messages.properties. A text may hold
 * the placeholders {0}, {1}, ... for its arguments; a key without a text is returned as it is.
 * The names of the modules and fields per language are DcLanguageResources.
 */
package org.renrovo.core.resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

public class DcResources {

    private static final Properties texts = new Properties();

    static {
        try (InputStream is = DcResources.class.getResourceAsStream("messages.properties")) {
            texts.load(new InputStreamReader(is, StandardCharsets.UTF_8));
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("The message texts could not be read", e);
        }
    }

    public static String getText(String key) {
        return texts.getProperty(key, key);
    }

    public static String getText(String key, String[] arguments) {
        return MessageFormat.format(getText(key).replace("'", "''"), (Object[]) arguments);
    }

    /**
     * The texts of the language; null for a language the server does not have. The server has
     * English, its current language.
     */
    public static DcLanguageResource getLanguageResource(String language) {
        return "English".equalsIgnoreCase(language) ? new DcLanguageResource("English") : null;
    }

    public static DcLanguageResource getCurrent() {
        return getLanguageResource("English");
    }

    private static final ThreadLocal<String> threadLanguage = new ThreadLocal<>();

    /**
     * The language of the texts of the current thread (null: the default). The server ships its
     * texts in one language, so it is the same for each.
     */
    public static void setThreadLanguage(String language) {
        threadLanguage.set(language);
    }
}
