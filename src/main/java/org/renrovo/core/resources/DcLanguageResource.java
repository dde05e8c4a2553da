/*
 * The texts of one language for the names of the modules and their fields, by resource key, kept
 * in <data folder>/resources/<language>_resources.properties.
 */
package org.renrovo.core.resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.renrovo.core.DcConfig;
import org.renrovo.core.log.DcLogManager;
import org.renrovo.core.log.DcLogger;

/**
 * Keeps one language's texts in memory. The constructor loads them from the language's properties
 * file, get and put work on that in-memory copy, and only save writes every text back, replacing
 * the file. Read and write errors are logged, never thrown, so callers carry on with the texts
 * they have.
 */
public class DcLanguageResource {

    private static final transient DcLogger logger = DcLogManager.getInstance().getLogger(DcLanguageResource.class.getName());

    private final String language;
    private final Properties texts = new Properties();

    public DcLanguageResource(String language) {
        this.language = language;
        // A missing file is not an error: the language starts with no texts, and save creates the
        // file later.
        if (getFile().exists()) {
            try (InputStream is = new FileInputStream(getFile())) {
                texts.load(is);
            } catch (IOException e) {
                logger.error("The texts of language " + language + " could not be read", e);
            }
        }
    }

    private File getFile() {
        // Resolved from the configured data folder on each call, so load and save use the folder
        // set at that moment.
        return new File(new File(DcConfig.getInstance().getDataDir(), "resources"), language + "_resources.properties");
    }

    public String getLanguage() {
        return language;
    }

    /**
     * The text of the key; null when the language has none.
     */
    public String get(String key) {
        return texts.getProperty(key);
    }

    public void put(String key, String value) {
        texts.setProperty(key, value);
    }

    public void save() {
        // Creates the resources folder first, since a language loaded without a file may not have
        // one yet.
        getFile().getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(getFile())) {
            texts.store(os, "The texts of language " + language);
        } catch (IOException e) {
            logger.error("The texts of language " + language + " could not be saved", e);
        }
    }
}
