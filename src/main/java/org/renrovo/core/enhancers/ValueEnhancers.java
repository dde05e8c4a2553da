/*
 * The registered value enhancers by module and kind, stored in enhancers.properties in the
 * application settings folder as "<module>.<field>.<kind>=<settings>".
 */
package org.renrovo.core.enhancers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.renrovo.core.DcConfig;
import org.renrovo.core.log.DcLogManager;
import org.renrovo.core.log.DcLogger;
import org.renrovo.core.modules.DcModule;
import org.renrovo.core.objects.DcField;
import org.renrovo.core.objects.DcObject;

/**
 * The static map is shared by all callers. load, save, getEnhancers, registerEnhancer and
 * unregisterEnhancers lock on the class. apply does not lock and works on the copied lists that
 * getEnhancers returns.
 */
public class ValueEnhancers {

    private static final transient DcLogger logger = DcLogManager.getInstance().getLogger(ValueEnhancers.class.getName());

    /** The enhancers by "<module>.<field>.<kind>". */
    private static final Map<String, IValueEnhancer> enhancers = new LinkedHashMap<>();

    /**
     * The path is built on each call, so it follows a later DcConfig.initialize.
     */
    private static File getFile() {
        return new File(DcConfig.getInstance().getApplicationSettingsDir(), "enhancers.properties");
    }

    /**
     * Reads the stored enhancers.
     */
    public static synchronized void load() {
        // Clearing first makes load a full replace: enhancers that were registered but not saved
        // are dropped.
        enhancers.clear();
        Properties properties = new Properties();
        // Without a file there are no enhancers. A read error is logged, not thrown.
        if (getFile().exists()) {
            try (InputStream is = new FileInputStream(getFile())) {
                properties.load(is);
            } catch (Exception e) {
                logger.error("The value enhancers could not be read", e);
            }
        }

        for (String key : properties.stringPropertyNames()) {
            // k[1] is the field index and k[2] the kind: key 3.7.0 is kind 0 on field 7 of module
            // 3.
            String[] k = key.split("\\.");
            // With the limit of 3, a word list keeps its commas only after its first word. So a
            // title rewriter takes its list whole from the raw text instead: "true,the,a" gives
            // the list "the,a".
            String[] v = properties.getProperty(key).split(",", 3);
            boolean enabled = Boolean.parseBoolean(v[0]);
            int type = Integer.parseInt(k[2]);
            // Kind 0 reads fillGaps and step from v[1] and v[2], and kind 1 takes the text after
            // the first comma. Any other kind becomes a name rewriter with order v[1].
            enhancers.put(key, type == 0 ? new AutoIncrementer(Integer.parseInt(k[1]), enabled, Boolean.parseBoolean(v[1]), Integer.parseInt(v[2]))
                             : type == 1 ? new TitleRewriter(enabled, properties.getProperty(key).substring(v[0].length() + 1))
                             : new AssociateNameRewriter(enabled, Integer.parseInt(v[1])));
        }
    }

    /**
     * The whole file is rewritten from the map, each value being the enhancer's toSetting, which
     * load parses back.
     */
    public static synchronized void save() {
        Properties properties = new Properties();
        for (Map.Entry<String, IValueEnhancer> entry : enhancers.entrySet())
            properties.setProperty(entry.getKey(), entry.getValue().toSetting());

        try (OutputStream os = new FileOutputStream(getFile())) {
            properties.store(os, null);
        } catch (Exception e) {
            logger.error("The value enhancers could not be saved", e);
        }
    }

    public static synchronized List<IValueEnhancer> getEnhancers(int moduleIdx, int type) {
        List<IValueEnhancer> result = new ArrayList<>();
        // The trailing dot in the prefix keeps module 5 from matching keys of module 50, and the
        // kind is checked as the last key part.
        for (Map.Entry<String, IValueEnhancer> entry : enhancers.entrySet())
            if (entry.getKey().startsWith(moduleIdx + ".") && entry.getKey().endsWith("." + type))
                result.add(entry.getValue());
        return result;
    }

    /**
     * The field the enhancer works on.
     */
    public static int getFieldIdx(DcModule module, IValueEnhancer enhancer) {
        if (enhancer instanceof AutoIncrementer)
            return ((AutoIncrementer) enhancer).getField();
        if (enhancer instanceof TitleRewriter)
            return TitleRewriter.getField(module);
        // Any other IValueEnhancer class fails this cast.
        return ((AssociateNameRewriter) enhancer).getField();
    }

    public static synchronized void unregisterEnhancers(int moduleIdx, int type) {
        // The kind is removed for every field of the module. The file changes only when save runs.
        enhancers.keySet().removeIf(key -> key.startsWith(moduleIdx + ".") && key.endsWith("." + type));
    }

    public static synchronized void registerEnhancer(DcField field, IValueEnhancer enhancer) {
        // Registering the same field and kind again replaces the earlier enhancer.
        enhancers.put(field.getModule() + "." + field.getIndex() + "." + enhancer.getIndex(), enhancer);
    }

    /**
     * Applies the enabled enhancers of the item's module before it is saved: numbers for new
     * items, rewritten titles and names for changed ones.
     */
    public static void apply(DcObject dco) {
        // The steps run in order: numbering for new items only, then titles when their field
        // changed, then names.
        DcModule module = dco.getModule();
        for (IValueEnhancer enhancer : getEnhancers(module.getIndex(), 0))
            if (enhancer.isEnabled() && dco.isNew()) {
                DcField field = module.getField(getFieldIdx(module, enhancer));
                dco.setValue(field.getIndex(), enhancer.apply(field, dco.getValue(field.getIndex())));
            }

        for (IValueEnhancer enhancer : getEnhancers(module.getIndex(), 1)) {
            DcField field = module.getField(getFieldIdx(module, enhancer));
            // The field is looked up for each title rewriter, and a rewriter whose field the
            // module lacks is skipped.
            if (enhancer.isEnabled() && field != null && dco.isChanged(field.getIndex()))
                dco.setValue(field.getIndex(), enhancer.apply(field, dco.getValue(field.getIndex())));
        }

        for (IValueEnhancer enhancer : getEnhancers(module.getIndex(), 2)) {
            // The name is written only when fields 5 and 6 both hold a value, field 5 is not
            // UI-only and one of them changed. It goes into the rewriter's field, 150.
            if (enhancer.isEnabled() && !module.getField(5).isUiOnly() && dco.getValue(5) != null && dco.getValue(6) != null
                    && (dco.isChanged(5) || dco.isChanged(6)))
                dco.setValue(getFieldIdx(module, enhancer),
                        ((AssociateNameRewriter) enhancer).getName(dco.getValue(5).toString(), dco.getValue(6).toString()));
        }
    }

    /**
     * Reads the stored enhancers again, after the modules have changed.
     */
    public static void initialize() {
        // Enhancers registered since the last save are discarded.
        load();
    }
}
