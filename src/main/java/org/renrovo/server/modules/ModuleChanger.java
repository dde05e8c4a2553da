/*
 * Creates, imports, alters and relates data modules on a running server, and lists which modules
 * may be altered or related. The public change methods first validate the input while the server
 * runs normally. They then claim maintenance mode with tryEnter, wait for running requests to
 * drain, take a snapshot, and only then touch disk and registry. Each change writes module jar
 * files, reloads or registers modules in the static DcModules registry, synchronizes the database
 * schema and grants access to modules that were not there before. On failure, undo or restore use
 * sets of module indices, lower-cased table names and column lists captured beforehand to remove
 * exactly what the change added. Create, alter and relate end every session afterwards; import
 * does not.
 */
package org.renrovo.server.modules;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.renrovo.core.DcConfig;
import org.renrovo.core.enhancers.ValueEnhancers;
import org.renrovo.core.log.DcLogManager;
import org.renrovo.core.log.DcLogger;
import org.renrovo.core.modules.DcAssociateModule;
import org.renrovo.core.modules.DcChildModule;
import org.renrovo.core.modules.DcMediaChildModule;
import org.renrovo.core.modules.DcMediaModule;
import org.renrovo.core.modules.DcMediaParentModule;
import org.renrovo.core.modules.DcModule;
import org.renrovo.core.modules.DcModules;
import org.renrovo.core.modules.DcParentModule;
import org.renrovo.core.modules.DcPropertyModule;
import org.renrovo.core.modules.ModuleJar;
import org.renrovo.core.modules.xml.XmlField;
import org.renrovo.core.modules.xml.XmlModule;
import org.renrovo.core.modules.xml.XmlModuleWriter;
import org.renrovo.core.objects.DcField;
import org.renrovo.core.resources.DcLanguageResource;
import org.renrovo.core.resources.DcResources;
import org.renrovo.core.resources.ModuleTranslations;
import org.renrovo.core.security.SecuredUser;
import org.renrovo.core.server.requests.ClientRequestModuleChange;
import org.renrovo.core.server.requests.ModuleDraft;
import org.renrovo.core.server.response.ServerModuleChangeResponse;
import org.renrovo.core.settings.Settings;
import org.renrovo.core.utilities.CoreUtilities;
import org.renrovo.core.utilities.definitions.DcFieldDefinition;
import org.renrovo.core.utilities.definitions.DcFieldDefinitions;
import org.renrovo.core.utilities.definitions.WebFieldDefinitions;
import org.renrovo.server.LocalServerConnector;
import org.renrovo.server.backup.BackupManager;
import org.renrovo.server.db.DatabaseManager;
import org.renrovo.server.maintenance.MaintenanceMode;
import org.renrovo.server.security.SecurityCenter;
import org.renrovo.server.web.api.manager.ModuleManager;

public class ModuleChanger {
    
    private static final transient DcLogger logger = DcLogManager.getInstance().getLogger(ModuleChanger.class.getName());
    
    /**
     * How long, in milliseconds, awaitDrain may wait for running requests before a change is
     * refused: 60000 ms is one minute.
     */
    private static final long DRAIN_TIMEOUT_MS = 60000;
    
    /**
     * Upper bound for one batch in createModules, importModules and the new modules of
     * alterModule; a list of 26 drafts is rejected before anything is validated.
     */
    private static final int MAX_MODULES = 25;
    
    /**
     * One validated module that is still waiting to be created, carried from the validation phase
     * into execute and create. Its fields are final, but the XmlModule itself is still changed
     * later: execute and create set its index, and create also sets its table name.
     */
    private static class Prepared {
        
        private final XmlModule module;
        private final Map<Integer, DcFieldDefinition> definitions;
        /**
         * The index the client asked for. Zero or less means no request, and the server picks the
         * next available index itself.
         */
        private final int requestedIdx;
        
        private Prepared(
                XmlModule module, 
                Map<Integer, DcFieldDefinition> definitions, 
                int requestedIdx) {
            this.module = module;
            this.definitions = definitions;
            this.requestedIdx = requestedIdx;
        }
    }
    
    /**
     * Validation runs before anything is changed, so a bad XML or icon throws
     * ModuleChangeException here and nothing has been written yet.
     */
    private static Prepared prepare(
            byte[] xml, 
            byte[] icon16, 
            byte[] icon32, 
            Map<Integer, DcFieldDefinition> definitions, 
            int requestedIdx) throws ModuleChangeException {
        
        XmlModule module = ModuleDefinitionValidator.validateNewModule(xml, icon16, icon32);
        ModuleDefinitionValidator.checkDefinitions(module, definitions);
        
        // The icons are attached only after the module and its field definitions passed the
        // checks, so a rejected draft never ends up holding them.
        module.setIcon16(icon16);
        module.setIcon32(icon32);
        
        return new Prepared(module, definitions, requestedIdx);
    }
    
    /**
     * Wraps a single module as a batch of one with requested index 0. This means execute assigns
     * an available index, and the first element of the returned array is the index under which the
     * module was registered.
     */
    public static int createModule(
            String user,
            byte[] xml, 
            byte[] icon16, 
            byte[] icon32,
            Map<Integer, DcFieldDefinition> definitions) throws ModuleChangeException {
        
        List<Prepared> prepared = new ArrayList<>();
        prepared.add(prepare(xml, icon16, icon32, definitions, 0));
        return execute(user, prepared)[0];
    }
    
    public static int[] createModules(String user, List<ModuleDraft> drafts) throws ModuleChangeException {
        // A null or empty list and any list longer than MAX_MODULES are refused before any draft
        // is parsed.
        if (drafts == null || drafts.isEmpty() || drafts.size() > MAX_MODULES) {
            throw new ModuleChangeException("The number of modules is not valid");
        }
        
        List<Prepared> prepared = new ArrayList<>();
        Set<String> names = new HashSet<>();
        for (ModuleDraft draft : drafts) {
            Prepared p = prepare(
                    draft.getXml(), 
                    draft.getIcon16(), 
                    draft.getIcon32(), 
                    toDefinitions(draft.getFieldSettings()), 
                    draft.getIndex());
            
            // Names are compared lower-cased with the English locale, so "Books" and "books" count
            // as duplicates on any server locale. This only catches clashes inside the batch; a
            // clash with an existing module is caught in create by the jar file check.
            if (!names.add(p.module.getName().toLowerCase(Locale.ENGLISH))) {
                throw new ModuleChangeException(
                        "msgModuleNameNotUnique", "Two modules have the same name");
            }
            prepared.add(p);
        }
        
        return execute(user, prepared);
    }

    public static int[] importModules(
            String user, 
            List<XmlModule> modules,
            Map<String, byte[]> settings,
            Map<String, byte[]> translations) throws ModuleChangeException {
        
        if (modules == null || modules.isEmpty() || modules.size() > MAX_MODULES) {
            throw new ModuleChangeException("The number of modules is not valid");
        }
        
        // The indices must not clash, not with each other, nor with existing modules.
        Set<Integer> indices = new HashSet<>();
        for (XmlModule module : modules) {
            // Set.add returns false for an index used twice in the batch. The index is also
            // checked against the regular registry and against property base modules, which find
            // also resolves.
            if (!indices.add(module.getIndex()) ||
                DcModules.get(module.getIndex()) != null ||
                DcModules.getPropertyBaseModule(module.getIndex()) != null) {
                
                throw new ModuleChangeException(
                        "The module index " + module.getIndex() + " of module " + 
                        module.getName() + " is in use already");
            }
        }
        
        for (XmlModule module : modules) {
            // The same DcModules.get(String) lookup is applied to both the name and the table
            // name. An existing jar file with the module's file name also blocks the import, so no
            // module file is ever overwritten.
            if (DcModules.get(module.getName()) != null || 
                DcModules.get(module.getTableName()) != null ||
                new File(DcConfig.getInstance().getModuleDir(), module.getJarFilename()).exists()) {
                
                throw new ModuleChangeException(
                        "msgModuleNameNotUnique", "A module with this name already exists");
            }
            // Every index of the batch is passed in, so an imported module may refer to any other
            // module of the same import, also one listed after it.
            checkReferences(module, indices);
        }
        
        String description = modules.size() == 1 ? 
                "module " + modules.get(0).getName() : 
                modules.size() + " modules";
        
        // tryEnter is outside the try block on purpose. When another maintenance action holds the
        // server, this method must not reach the finally block and call exit on a maintenance mode
        // it never entered.
        if (!MaintenanceMode.getInstance().tryEnter("module import", user)) {
            throw new ModuleChangeException(
                    "msgBackupAlreadyRunning", 
                    "A backup or another maintenance action is already running on the server");
        }
        try {
            // If requests are still running after the timeout, the import is refused. The finally
            // block still leaves maintenance mode, because it was entered.
            if (!MaintenanceMode.getInstance().awaitDrain(DRAIN_TIMEOUT_MS, 1)) {
                throw new ModuleChangeException(
                        "msgServerMaintenance", 
                        "There still were requests being processed; " +
                        "the modules have not been imported");
            }
            
            // The snapshot is taken after draining and before any file is written, so it captures
            // a quiet state to fall back on.
            File snapshot = BackupManager.getInstance().snapshot("before importing " + description);
            logger.info("Snapshot " + snapshot.getName() + " made before importing " + description + 
                        " for user [" + user + "]");
            
            return load(modules, settings, translations);
            
        } catch (ModuleChangeException e) {
            throw e;
        } catch (Exception e) {
            logger.error("The modules could not be imported", e);
            throw new ModuleChangeException(null, "The modules could not be imported: " + e.getMessage(), e);
        } finally {
            MaintenanceMode.getInstance().exit();
        }
    }
    
    /**
     * Loads the imported modules into the server, together with their settings files and
     * the translations for existing languages. Everything is rolled back when a module
     * cannot be loaded.
     */
    private static int[] load(
            List<XmlModule> modules, 
            Map<String, byte[]> settings,
            Map<String, byte[]> translations) throws ModuleChangeException {
        // Snapshot of the registry before the import: module indices decide which modules undo
        // removes, and lower-cased table names decide which tables it drops. undo compares
        // lower-cased names as well, so the case must match.
        Set<Integer> modulesBefore = new HashSet<>();
        Set<String> tablesBefore = new HashSet<>();
        for (DcModule m : DcModules.getAllModules()) {
            modulesBefore.add(m.getIndex());
            if (m.getTableName() != null) {
                tablesBefore.add(m.getTableName().toLowerCase(Locale.ENGLISH));
            }
        }
        
        List<File> jars = new ArrayList<>();
        List<File> settingsFiles = new ArrayList<>();
        int[] imported = new int[modules.size()];
        
        try {
            for (XmlModule module : modules) {
                // The settings file name comes from the module name, for example module "Books"
                // gives "books.properties", and it is looked up under that exact key in the
                // settings map.
                String filename = module.getName().toLowerCase(Locale.ENGLISH) + ".properties";
                byte[] content = settings != null ? settings.get(filename) : null;
                File target = new File(DcConfig.getInstance().getModuleSettingsDir(), filename);
                
                // A settings file that already exists is left alone and not recorded. Rollback
                // therefore deletes only the files this import wrote itself.
                if (content != null && !target.exists()) {
                    target.getParentFile().mkdirs();
                    Files.write(target.toPath(), content);
                    settingsFiles.add(target);
                }
            }
            
            // Translations are merged into the existing language files before the jars are
            // written; applyTranslations only fills keys that are empty.
            applyTranslations(translations);
            
            for (XmlModule module : modules) {
                // Each jar is recorded right after it is saved, so undo deletes the files of the
                // modules written so far.
                new ModuleJar(module).save();
                jars.add(new File(DcConfig.getInstance().getModuleDir(), module.getJarFilename()));
            }
            
            // The registry is rebuilt from the module directory, which now holds the new jars. The
            // modules are therefore loaded the same way as at server start, not converted one by
            // one as in create.
            reloadModules();
            
            // Each imported module must be found again under its own index, also when it is served
            // by a property module. The found index is what the caller receives, in the order of
            // the input list.
            for (int i = 0; i < modules.size(); i++) {
                DcModule result = find(modules.get(i).getIndex());
                if (result == null) {
                    throw new ModuleChangeException("The module could not be loaded after the import");
                }
                imported[i] = result.getIndex();
            }
            
            // Tables and columns for the new modules are created only after all of them loaded.
            // Any module index absent before then gets database access, which also covers modules
            // registered alongside the imported ones.
            DatabaseManager.getInstance().synchronizeSchema();
            
            for (DcModule m : DcModules.getAllModules()) {
                if (!modulesBefore.contains(m.getIndex())) {
                    DatabaseManager.getInstance().grantAccess(m);
                }
            }
            
            // The value enhancers and the web module manager are refreshed so they see the new
            // module set.
            ValueEnhancers.initialize();
            ModuleManager.getInstance().reload();
            
            logger.info("Imported " + modules.size() + " module(s)");
            return imported;
            
        } catch (Throwable t) {
            logger.error("Importing the modules failed, undoing the change", t);
            
            // undo removes the new modules from the registry, drops tables that did not exist
            // before and deletes the written jars. The settings files written by this import are
            // deleted afterwards.
            undo(modulesBefore, tablesBefore, jars);
            for (File settingsFile : settingsFiles) {
                settingsFile.delete();
            }
            
            try {
                // Reloading after the jars are gone brings the registry back to what is on disk.
                // Failures here are only logged, so the exception the client sees is the one that
                // caused the rollback.
                reloadModules();
                
                ValueEnhancers.initialize();
                ModuleManager.getInstance().reload();
            } catch (Exception e) {
                logger.error("Could not load the previous modules; " +
                             "restart the server or restore the snapshot", e);
            }
            
            if (t instanceof ModuleChangeException) {
                throw (ModuleChangeException) t;
            } else {
                throw new ModuleChangeException(null, "The modules could not be imported: " + t.getMessage(), t);
            }
        }
    }
    
    /**
     * Adds the translations to the existing language files, only for keys which do not
     * have a value yet.
     */
    private static void applyTranslations(Map<String, byte[]> translations) throws IOException {
        if (translations == null) {
            return;
        }
        
        for (Map.Entry<String, byte[]> entry : translations.entrySet()) {
            String name = entry.getKey();
            // The language is the file name without its "_resources.properties" suffix. For
            // "xx_resources.properties" the length minus 20 minus 1 for the underscore leaves
            // "xx". Names without that suffix get a null language.
            String language = name.endsWith("_resources.properties") ?
                    name.substring(0, name.length() - "resources.properties".length() - 1) : null;
            
            DcLanguageResource resource = language != null ? 
                    DcResources.getLanguageResource(language) : null;
            // An unknown language, or a name without the suffix, is skipped with a warning instead
            // of failing the import.
            if (resource == null) {
                logger.warn("Language [" + language + "] does not exist; " +
                            "the names of this language are not imported");
                continue;
            }
            
            // each line holds a key=value pair
            boolean changed = false;
            // The content is decoded as UTF-8 and split on LF or CRLF line ends.
            for (String line : new String(entry.getValue(), StandardCharsets.UTF_8).split("\r?\n")) {
                int idx = line.indexOf('=');
                // An index above 0 skips lines without '=' and lines that start with '=', which
                // would give an empty key. Splitting at the first '=' lets a value contain further
                // '=' signs.
                if (idx > 0) {
                    String key = line.substring(0, idx);
                    String value = line.substring(idx + 1);
                    String current = resource.get(key);
                    
                    // Only a non-blank value is applied, and only where the key has no value or a
                    // blank one; existing translations are never overwritten.
                    if (value.trim().length() > 0 && 
                        (current == null || current.trim().length() == 0)) {
                        resource.put(key, value);
                        changed = true;
                    }
                }
            }
            
            // A language file is saved only when at least one key was filled.
            if (changed) {
                resource.save();
            }
        }
    }
    
    /**
     * Validates the prepared modules and, when all is well, loads them within maintenance 
     * mode with a snapshot before the change. Everything is rolled back when a module
     * cannot be loaded.
     */
    private static int[] execute(String user, List<Prepared> prepared) throws ModuleChangeException {
        // Register the module indices as they are assigned, so the modules can
        // reference each other
        Set<Integer> indices = new HashSet<>();
        for (Prepared p : prepared) {
            // A requested index is used as-is; otherwise DcModules proposes one. create checks the
            // requested index again inside maintenance mode.
            int index = p.requestedIdx > 0 ? p.requestedIdx : DcModules.getAvailableIdx(p.module);
            
            p.module.setIndex(index);
            // Only the indices of earlier drafts are in the set when a draft is checked. A draft
            // may therefore refer to a module listed before it in the batch, but not to one listed
            // after it.
            checkReferences(p.module, indices);
            indices.add(index);
        }
        
        String description = prepared.size() == 1 ? 
                "module " + prepared.get(0).module.getName() : 
                prepared.size() + " modules";
        
        // As in importModules, tryEnter stays outside the try so a refused entry never calls exit.
        if (!MaintenanceMode.getInstance().tryEnter("module change", user)) {
            throw new ModuleChangeException(
                    "msgBackupAlreadyRunning", 
                    "A backup or another maintenance action is already running on the server");
        }
        try {
            if (!MaintenanceMode.getInstance().awaitDrain(DRAIN_TIMEOUT_MS, 1)) {
                throw new ModuleChangeException(
                        "msgServerMaintenance", 
                        "There still were requests being processed; " +
                        "the modules have not been created");
            }
            
            File snapshot = BackupManager.getInstance().snapshot("before creating " + description);
            logger.info("Snapshot " + snapshot.getName() + " made before creating " + description + 
                        " for user [" + user + "]");
            
            // create undoes its own partial work on failure, so this method only has to report the
            // error and leave maintenance mode.
            int[] created = create(prepared);
            
            // Sessions end only after a successful creation; when create throws, the sessions stay
            // open.
            endAllSessions();
            return created;
            
        } catch (ModuleChangeException e) {
            throw e;
        } catch (Exception e) {
            logger.error("The modules could not be created", e);
            throw new ModuleChangeException(null, "The modules could not be created: " + e.getMessage(), e);
        } finally {
            MaintenanceMode.getInstance().exit();
        }
    }

    /**
     * Ends all sessions, as the modules have changed.
     */
    public static void endAllSessions() {
        // For each session, the key is passed to endSession and the user name from the session
        // value is logged.
        for (Entry<String, SecuredUser> session : SecurityCenter.getInstance().getSessions().entrySet()) {
            SecurityCenter.getInstance().endSession(session.getKey());
            logger.info("The session of user [" + session.getValue().getUsername() + 
                        "] has ended because the modules were changed");
        }
    }

    /**
     * Converts the field settings from the client to module field definitions.
     */
    public static Map<Integer, DcFieldDefinition> toDefinitions(List<ClientRequestModuleChange.FieldSetting> settings) {
        // A LinkedHashMap keeps the client's field order, which applyDefinitions later uses to
        // order the fields. If a field index occurs twice, the later setting wins but keeps the
        // first position.
        Map<Integer, DcFieldDefinition> definitions = new LinkedHashMap<>();
        if (settings != null) {
            for (ClientRequestModuleChange.FieldSetting fs : settings) {
                // Only the field index, the flags and the tab come from the client; the other
                // constructor arguments are fixed.
                definitions.put(fs.getIndex(), 
                        new DcFieldDefinition(
                                0, 
                                fs.getIndex(), 
                                null, 
                                fs.isEnabled(), 
                                fs.isRequired(), 
                                fs.isDescriptive(), 
                                fs.isUnique(), 
                                fs.getTab(), 
                                fs.isTechnical()));
            }
        }
        return definitions;
    }

    /** 
     * Loads the given prepared modules into the server. Everything is rolled back when 
     * a module cannot be loaded. 
     */
    private static int[] create(List<Prepared> prepared) throws ModuleChangeException {
        // Registry state captured before anything is registered, so undo can tell the new modules
        // and tables apart from the existing ones.
        Set<Integer> modulesBefore = new HashSet<>();
        Set<String> tablesBefore = new HashSet<>();
        for (DcModule m : DcModules.getAllModules()) {
            modulesBefore.add(m.getIndex());
            if (m.getTableName() != null) {
                tablesBefore.add(m.getTableName().toLowerCase(Locale.ENGLISH));
            }
        }
        
        List<File> jars = new ArrayList<>();
        int[] created = new int[prepared.size()];
        try {
            for (int i = 0; i < prepared.size(); i++) {
                Prepared p = prepared.get(i);
                XmlModule module = p.module;
                
                // The available index is computed again here, inside maintenance mode. A requested
                // index that no longer matches, for example 30 requested while 31 is now
                // available, aborts the batch. Each module is registered before the next is
                // handled, so later drafts are compared against a registry that already holds the
                // earlier ones.
                int available = DcModules.getAvailableIdx(module);
                if (p.requestedIdx > 0 && p.requestedIdx != available) {
                    throw new ModuleChangeException(
                            "The modules have been changed in the meantime. Please try again.");
                }
                
                // Each new module gets a freshly generated table name, used for both the long and
                // the short table name, so table names in the XML are not used.
                String tableName = CoreUtilities.getDatabaseTableName();
                module.setIndex(available);
                module.setTableName(tableName);
                module.setTableNameShort(tableName);
                module.setProductVersion(DcConfig.getInstance().getVersion().getFullString());
                
                File jarFile = new File(DcConfig.getInstance().getModuleDir(), module.getJarFilename());
                // The jar file name comes from the module. If a file with that name is already
                // present, the name counts as taken and the module is refused before anything is
                // saved for it.
                if (jarFile.exists()) {
                    throw new ModuleChangeException(
                            "msgModuleNameNotUnique", "A module with this name already exists");
                }
                
                // An empty set is enough now, because the earlier modules of the batch are already
                // registered and resolve through DcModules.get.
                checkReferences(module, new HashSet<>());
                
                // Only for property and associate modules is the serving-multiple flag set before
                // saving, so only for those classes is it part of the written jar.
                if (module.getModuleClass().equals(DcPropertyModule.class) ||
                    module.getModuleClass().equals(DcAssociateModule.class)) {
                    
                    module.setServingMultipleModules(true);
                }
                
                new ModuleJar(module).save();
                jars.add(jarFile);
                
                // After saving, the flag is set for every module before conversion, so the
                // in-memory module differs from the saved jar for the other classes.
                module.setServingMultipleModules(true);
                
                DcModule result = DcModules.convert(module);
                if (result == null) {
                    throw new ModuleChangeException("The module could not be created");
                }
                
                // Verifies that every XML field ended up in the converted module under its own
                // index with the requested column. A mismatch means the index or column collided
                // with another field.
                checkFields(module, result);
                
                DcModules.register(result);
                DcModules.registerPropertyModules(result);
                
                ModuleTranslations.apply(result);
                
                // The true flag also switches the module on in its settings, which alter does not
                // do.
                applyDefinitions(module, result, p.definitions, true);
                
                created[i] = result.getIndex();
            }
            
            // The schema is synchronized once for the whole batch, after all modules are
            // registered.
            DatabaseManager.getInstance().synchronizeSchema();
            
            for (DcModule m : DcModules.getAllModules()) {
                if (!modulesBefore.contains(m.getIndex())) {
                    DatabaseManager.getInstance().grantAccess(m);
                }
            }
            
            logger.info("Created " + prepared.size() + " module(s)");
            return created;
            
        } catch (Throwable t) {
            logger.error("Creating the modules failed, undoing the change", t);
            
            undo(modulesBefore, tablesBefore, jars);
            
            if (t instanceof ModuleChangeException) {
                throw (ModuleChangeException) t;
            } else {
                throw new ModuleChangeException(null, "The modules could not be created: " + t.getMessage(), t);
            }
        }
    }
    
    /**
     * Finds the module and checks whether it may be changed.
     */
    private static DcModule checkAlterable(int moduleIdx) throws ModuleChangeException {
        // An unknown index gives null from find, which isAlterable rejects, so callers see "This
        // module cannot be changed" rather than a null error.
        DcModule module = find(moduleIdx);
        
        if (!isAlterable(module)) {
            throw new ModuleChangeException("This module cannot be changed");
        }
        return module;
    }
    
    /**
     * Finds the module, also for modules which are served by a property module.
     */
    private static DcModule find(int moduleIdx) {
        // The regular registry is asked first. The property base modules are only used when it has
        // nothing under that index.
        DcModule module = DcModules.get(moduleIdx);
        return module != null ? module : DcModules.getPropertyBaseModule(moduleIdx);
    }
    
    /**
     * Checks whether the module may be changed.
     */
    private static boolean isAlterable(DcModule module) {
        // A module qualifies only when it has an XML definition, allows customization and is not
        // abstract. Its type must not be 5 or 6, and it must be of type 1, a top module or a child
        // module.
        return module != null &&
               module.getXmlModule() != null &&
               module.isCustomizationAllowed() && 
               !module.isAbstract() &&
               module.getType() != 5 &&
               module.getType() != 6 &&
               (module.getType() == 1 || 
                module.isTopModule() ||
                module.isChildModule());
    }
    
    /**
     * Gets the alterable modules as pairs of the module index and the index of the
     * module representing its module file.
     */
    public static int[] getAlterableModules() {
        // Property base modules are added to the regular modules, so modules served through a
        // property module are listed too.
        Collection<DcModule> candidates = new ArrayList<>(DcModules.getAllModules());
        candidates.addAll(DcModules.getPropertyBaseModules());
        
        // Per module file one module is chosen: the module with the index of its definition,
        // otherwise the module with the lowest index
        Map<String, DcModule> representatives = new LinkedHashMap<>();
        for (DcModule module : candidates) {
            if (!isAlterable(module)) {
                continue;
            }
            
            String key = module.getXmlModule().getJarFilename();
            DcModule current = representatives.get(key);
            // A representative is replaced only while it does not carry its definition's index
            // itself. Example for one jar with definition index 40 and candidates 50, 45, 40 in
            // that order: 50 is taken first, 45 replaces it as lower, 40 replaces it as the
            // definition's own index, and nothing replaces 40 afterwards.
            if (current == null || 
                (current.getIndex() != current.getXmlModule().getIndex() && 
                 (module.getIndex() == module.getXmlModule().getIndex() || module.getIndex() < current.getIndex()))) {
                
                representatives.put(key, module);
            }
        }
        
        // Each alterable module maps to its representative's index. An index met twice keeps only
        // its last value in the map.
        Map<Integer, Integer> pairs = new LinkedHashMap<>();
        for (DcModule module : candidates) {
            if (isAlterable(module)) {
                pairs.put(module.getIndex(), 
                          representatives.get(module.getXmlModule().getJarFilename()).getIndex());
            }
        }
        
        // The result is flat: module index, representative index, and so on. For example, modules
        // 45 and 40 of one jar give [45, 40, 40, 40].
        int[] indices = new int[pairs.size() * 2];
        int i = 0;
        for (Entry<Integer, Integer> pair : pairs.entrySet()) {
            indices[i++] = pair.getKey();
            indices[i++] = pair.getValue();
        }
        
        return indices;
    }
    
    /**
     * Loads the stored module definition from its module file.
     */
    private static XmlModule loadStored(DcModule module) throws ModuleChangeException {
        // The stored jar is read from disk rather than using the in-memory definition, so changes
        // start from what is actually saved. A missing file is reported with its own message
        // before the jar is opened.
        String filename = module.getXmlModule().getJarFilename();
        if (!new File(DcConfig.getInstance().getModuleDir(), filename).exists()) {
            throw new ModuleChangeException("The file of the module could not be found");
        }
        
        try {
            ModuleJar jar = new ModuleJar(filename);
            jar.load();
            return jar.getModule();
        } catch (Exception e) {
            throw new ModuleChangeException("The module could not be read", e);
        }
    }
    
    /**
     * Obtains the XML of the module and its icons.
     */
    public static ServerModuleChangeResponse getDefinition(int moduleIdx) throws ModuleChangeException {
        // The response carries the requested index, even when the module was found as a property
        // base module. The XML is regenerated from the stored module by XmlModuleWriter, together
        // with its stored icons.
        XmlModule module = loadStored(checkAlterable(moduleIdx));
        return new ServerModuleChangeResponse(
                moduleIdx, new XmlModuleWriter(module).getXML(), module.getIcon16(), module.getIcon32());
    }
    
    /**
     * Alters the given module based on the specified XML. The alteration itself is checked
     * upon. Everything is rolled back when the module cannot be loaded.
     */
    public static void alterModule(
            String user, 
            int moduleIdx,
            byte[] xml, 
            byte[] icon16, 
            byte[] icon32,
            Map<Integer, DcFieldDefinition> definitions) throws ModuleChangeException {
        
        // Passing null means no new modules, so the altered module is changed on its own.
        alterModule(user, moduleIdx, xml, icon16, icon32, definitions, null);
    }
    
    /**
     * Alters the given module based on the specified XML and creates the given new modules. 
     * The alteration itself is checked upon. Everything is rolled back when the module 
     * cannot be loaded.
     */
    public static void alterModule(
            String user, 
            int moduleIdx,
            byte[] xml, 
            byte[] icon16, 
            byte[] icon32,
            Map<Integer, DcFieldDefinition> definitions,
            List<ModuleDraft> newModules) throws ModuleChangeException {
        
        // The stored definition is loaded before the draft is validated, because
        // validateAlteredModule builds the altered module from it.
        DcModule existing = checkAlterable(moduleIdx);
        XmlModule module = loadStored(existing);
        
        // The limit applies only when new modules are given; an empty list is allowed and behaves
        // like null.
        if (newModules != null && newModules.size() > MAX_MODULES) {
            throw new ModuleChangeException("The number of modules is not valid");
        }
        
        List<Prepared> created = new ArrayList<>();
        Set<Integer> indices = new HashSet<>();
        Set<String> names = new HashSet<>();
        
        // The new modules are created in addition to the altered module; the altered
        // module may refer to them
        if (newModules != null) {
            for (ModuleDraft draft : newModules) {
                Prepared p = prepare(
                        draft.getXml(), 
                        draft.getIcon16(), 
                        draft.getIcon32(), 
                        toDefinitions(draft.getFieldSettings()), 
                        draft.getIndex());
                
                if (!names.add(p.module.getName().toLowerCase(Locale.ENGLISH))) {
                    throw new ModuleChangeException(
                            "msgModuleNameNotUnique", "Two modules have the same name");
                }
                
                // Index assignment and the reference check match execute: each new module may
                // refer only to new modules listed before it.
                int index = p.requestedIdx > 0 ? p.requestedIdx : DcModules.getAvailableIdx(p.module);
                
                p.module.setIndex(index);
                checkReferences(p.module, indices);
                indices.add(index);
                
                created.add(p);
            }
        }
        
        // The field indices of the stored definition are recorded before validation replaces the
        // module, so the new fields can be found afterwards.
        Set<Integer> fieldsBefore = new HashSet<>();
        for (XmlField field : module.getFields()) {
            fieldsBefore.add(field.getIndex());
        }
        
        module = ModuleDefinitionValidator.validateAlteredModule(module, xml, icon16, icon32);
        ModuleDefinitionValidator.checkDefinitions(module, definitions);
        
        // All indices of the new modules are passed in, so the altered module may refer to any of
        // them. Those modules do not exist yet; they are created in alterWithNewModules before the
        // alteration.
        checkReferences(module, indices);
        
        // the new fields are the fields which did not exist before
        Set<Integer> newFields = new HashSet<>();
        for (XmlField field : module.getFields()) {
            if (!fieldsBefore.contains(field.getIndex())) {
                newFields.add(field.getIndex());
            }
        }
        
        // tryEnter stays outside the try for the same reason as in execute: a refused entry must
        // not call exit.
        if (!MaintenanceMode.getInstance().tryEnter("module change", user)) {
            throw new ModuleChangeException(
                    "msgBackupAlreadyRunning", 
                    "A backup or another maintenance action is already running on the server");
        }
        try {
            if (!MaintenanceMode.getInstance().awaitDrain(DRAIN_TIMEOUT_MS, 1)) {
                throw new ModuleChangeException(
                        "msgServerMaintenance", 
                        "There still were requests being processed; " +
                        "the module has not been changed");
            }
            
            // The snapshot name is handed to alter so a failure message can tell the client which
            // snapshot to use.
            File snapshot = BackupManager.getInstance().snapshot("before changing module " + module.getName());
            logger.info("Snapshot " + snapshot.getName() + " made before changing module [" + 
                        module.getName() + "] for user [" + user + "]");
            
            // Without new modules only the alteration runs. Otherwise the modules are created
            // first, so the references to them resolve when the altered module loads.
            if (created.isEmpty()) {
                alter(existing, module, newFields, definitions, snapshot.getName());
            } else {
                alterWithNewModules(
                        existing, module, newFields, definitions, snapshot.getName(), created);
            }
            
            endAllSessions();
            
        } catch (ModuleChangeException e) {
            throw e;
        } catch (Exception e) {
            logger.error("The module could not be changed", e);
            throw new ModuleChangeException(null, "The module could not be changed: " + e.getMessage(), e);
        } finally {
            MaintenanceMode.getInstance().exit();
        }
    }
    
    /** 
     * Creates the given modules and alters the given module. The new modules are removed 
     * again when the module cannot be changed. 
     */
    private static void alterWithNewModules(
            DcModule existing, 
            XmlModule module, 
            Set<Integer> newFields,
            Map<Integer, DcFieldDefinition> definitions, 
            String snapshot,
            List<Prepared> created) throws ModuleChangeException {
        
        // Registry state before create, so the new modules can be removed again when the
        // alteration fails afterwards.
        Set<Integer> modulesBefore = new HashSet<>();
        Set<String> tablesBefore = new HashSet<>();
        for (DcModule m : DcModules.getAllModules()) {
            modulesBefore.add(m.getIndex());
            if (m.getTableName() != null) {
                tablesBefore.add(m.getTableName().toLowerCase(Locale.ENGLISH));
            }
        }
        
        // If create itself fails, it has already undone its own work and the exception propagates;
        // alter is then never reached.
        create(created);
        try {
            // alter restores the jar and schema of the altered module by itself. The catch below
            // then removes the modules created just before, and deletes their jar files by the
            // names the drafts carry.
            alter(existing, module, newFields, definitions, snapshot);
        } catch (ModuleChangeException e) {
            List<File> jars = new ArrayList<>();
            for (Prepared p : created) {
                jars.add(new File(
                        DcConfig.getInstance().getModuleDir(), p.module.getJarFilename()));
            }
            undo(modulesBefore, tablesBefore, jars);
            
            throw e;
        }
    }
    
    /** 
     * Alters the given module. Everything is rolled back when the module cannot be loaded. 
     */
    private static void alter(
            DcModule existing, 
            XmlModule module,
            Set<Integer> newFields,
            Map<Integer, DcFieldDefinition> definitions, 
            String snapshot) throws ModuleChangeException {
        
        // The index is taken from the loaded module, which may differ from the index the client
        // sent when that index belongs to a module served by a property module.
        int moduleIdx = existing.getIndex();
        File jarFile = new File(DcConfig.getInstance().getModuleDir(), module.getJarFilename());
        
        Set<Integer> modulesBefore = new HashSet<>();
        Set<String> tablesBefore = new HashSet<>();
        for (DcModule m : DcModules.getAllModules()) {
            modulesBefore.add(m.getIndex());
            if (m.getTableName() != null) {
                tablesBefore.add(m.getTableName().toLowerCase(Locale.ENGLISH));
            }
        }
        
        // Column names per table, captured before any change, so restore can drop exactly the
        // columns the change added. Each table is stored once, even when several modules share it,
        // and abstract modules are left out.
        Map<String, Set<String>> columnsBefore = new HashMap<>();
        
        byte[] jarBefore;
        try {
            // The old jar bytes are read before the new jar overwrites the file. If reading fails,
            // nothing has changed yet, so the method throws without restoring.
            jarBefore = Files.readAllBytes(jarFile.toPath());
            for (DcModule m : DcModules.getAllModules()) {
                if (!m.isAbstract() && 
                     m.getTableName() != null && 
                    !columnsBefore.containsKey(m.getTableName())) {
                    columnsBefore.put(
                            m.getTableName(), DatabaseManager.getInstance().getColumns(m.getTableName()));
                }
            }
        } catch (Exception e) {
            throw new ModuleChangeException(null, "The module could not be changed: " + e.getMessage(), e);
        }
        
        try {
            // The jar is saved and the whole registry reloaded, so the altered module is loaded
            // exactly as it would be at server start.
            new ModuleJar(module).save();
            reloadModules();
            
            DcModule result = find(moduleIdx);
            if (result == null) {
                throw new ModuleChangeException("The module could not be loaded after the change");
            }
            
            // The index and the column name may not clash with the fields which
            // already exist
            for (XmlField field : module.getFields()) {
                // Only fields that did not exist before are checked; the existing fields already
                // have their index and column.
                if (!newFields.contains(field.getIndex())) {
                    continue;
                }
                
                DcField dcField = result.getField(field.getIndex());
                // The loaded field must exist and have the requested column, compared
                // case-insensitively. Otherwise another field already held that index or column
                // and the loaded module differs from the XML.
                if (dcField == null || 
                    dcField.getDatabaseFieldName() == null ||
                   !dcField.getDatabaseFieldName().equalsIgnoreCase(field.getColumn())) {
                    
                    throw new ModuleChangeException(
                            "A field has an index or column name which is already used");
                }
            }
            
            // The false flag leaves the module's enabled setting untouched.
            applyDefinitions(module, result, definitions, false);
            
            DatabaseManager.getInstance().synchronizeSchema();
            // Any module index that was absent before the change gets database access.
            for (DcModule m : DcModules.getAllModules()) {
                if (!modulesBefore.contains(m.getIndex())) {
                    DatabaseManager.getInstance().grantAccess(m);
                }
            }
            
            ValueEnhancers.initialize();
            ModuleManager.getInstance().reload();
            
            logger.info("Module [" + module.getName() + "] has been changed");
            
        } catch (Throwable t) {
            logger.error("Changing module [" + module.getName() + "] failed, restoring the previous state", t);
            
            restore(jarFile, jarBefore, columnsBefore, tablesBefore);
            
            String msg = "The module could not be changed: " + t.getMessage() + 
                         ". A snapshot of the data was made before: " + snapshot;
            
            // A ModuleChangeException with a key is rethrown unchanged so the key reaches the
            // client. A keyless one is rewrapped with its own message, which then does not name
            // the snapshot. Any other throwable gets the message with the snapshot name, for
            // example "The module could not be changed: x. A snapshot of the data was made before:
            // s".
            if (t instanceof ModuleChangeException && ((ModuleChangeException) t).getKey() != null) {
                throw (ModuleChangeException) t;
            } else {
                throw new ModuleChangeException(null,  t instanceof ModuleChangeException ? t.getMessage() : msg, t);
            }
        }
    }
    
    /**
     * Checks whether the module may be related to another module. Only alterable top 
     * modules of type 0 or 2 without a parent or child module are allowed.
     */
    private static boolean isRelatable(DcModule module) {
        // Beyond isAlterable, only types 0 and 2 qualify, and only top modules that are neither
        // parent nor child. A module therefore takes part in at most one relation made here.
        return isAlterable(module) &&
              (module.getType() == 0 || module.getType() == 2) &&
               module.isTopModule() &&
               !module.isParentModule() &&
               !module.isChildModule();
    }
    
    /**
     * Gets the modules which may be related to another module.
     */
    public static int[] getRelatableModules() {
        // Only the regular registry is scanned, so modules served through a property module are
        // never offered for relating.
        List<Integer> indices = new ArrayList<>();
        for (DcModule module : DcModules.getAllModules()) {
            if (isRelatable(module)) {
                indices.add(module.getIndex());
            }
        }
        
        int[] result = new int[indices.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = indices.get(i);
        }
        return result;
    }
    
    /**
     * Makes the module with the child index a child module of the module with the parent index.
     */
    public static void relateModules(String user, int parentIdx, int childIdx) throws ModuleChangeException {
        // Relating a module to itself is refused before any lookup.
        if (parentIdx == childIdx) {
            throw new ModuleChangeException("A module cannot be related to itself");
        }
        
        // Only the regular registry is used, so a module known only as a property base module
        // comes back null and is rejected by isRelatable.
        DcModule parent = DcModules.get(parentIdx);
        DcModule child = DcModules.get(childIdx);
        
        if (!isRelatable(parent) || !isRelatable(child)) {
            throw new ModuleChangeException("These modules cannot be related");
        }
        
        XmlModule xmlParent = loadStored(parent);
        XmlModule xmlChild = loadStored(child);
        
        // Two indices served by the same module file cannot be related, because both would be
        // saved into one jar.
        if (xmlParent.getJarFilename().equals(xmlChild.getJarFilename())) {
            throw new ModuleChangeException("These modules cannot be related");
        }
        
        // Only the exact classes DcMediaModule and DcModule are converted, to DcMediaParentModule
        // and DcParentModule. Any other class, including subclasses, is refused. Both class checks
        // run before maintenance mode, so a refusal writes nothing.
        if (xmlParent.getModuleClass().equals(DcMediaModule.class)) {
            xmlParent.setModuleClass(DcMediaParentModule.class);
        } else if (xmlParent.getModuleClass().equals(DcModule.class)) {
            xmlParent.setModuleClass(DcParentModule.class);
        } else {
            throw new ModuleChangeException("This module cannot have a child module");
        }

        if (xmlChild.getModuleClass().equals(DcMediaModule.class)) {
            xmlChild.setModuleClass(DcMediaChildModule.class);
        } else if (xmlChild.getModuleClass().equals(DcModule.class)) {
            xmlChild.setModuleClass(DcChildModule.class);
        } else {
            throw new ModuleChangeException("This module cannot be a child module");
        }

        // The parent records its child's index and the child its parent's index; relate later
        // checks that both loaded as parent and child.
        xmlParent.setChildIndex(childIdx);
        xmlChild.setParentIndex(parentIdx);
        
        // the field of the child module referring to its parent
        XmlField field = new XmlField();
        // The reference column is the parent's table name plus "_ID", for example table "T1" gives
        // column "T1_ID". Its display name is the parent's object name.
        field.setColumn(xmlParent.getTableName() + "_ID");
        field.setName(xmlParent.getObjectName());
        field.setFieldType(5);
        field.setMaximumLength(50);
        // The field references the parent by index. It is read-only, disabled, not searchable and
        // not overwritable, and since it is not UI-only it is stored in the table.
        field.setModuleReference(parentIdx);
        field.setReadonly(true);
        field.setEnabled(false);
        field.setSearchable(false);
        field.setUiOnly(false);
        field.setOverwritable(false);
        field.setValueType(15);
        
        Collection<XmlField> fields = xmlChild.getFields();
        fields.add(field);
        // The list is set back explicitly, so the new field takes effect whether or not getFields
        // hands out the module's own collection.
        xmlChild.setFields(fields);
        
        // tryEnter stays outside the try so a refused entry never calls exit.
        if (!MaintenanceMode.getInstance().tryEnter("module change", user)) {
            throw new ModuleChangeException(
                    "msgBackupAlreadyRunning", 
                    "A backup or another maintenance action is already running on the server");
        }
        try {
            if (!MaintenanceMode.getInstance().awaitDrain(DRAIN_TIMEOUT_MS, 1)) {
                throw new ModuleChangeException(
                        "msgServerMaintenance", 
                        "There still were requests being processed; " +
                        "the modules have not been changed");
            }
            
            File snapshot = BackupManager.getInstance().snapshot(
                    "before relating " + xmlChild.getName() + " to " + xmlParent.getName());
            logger.info("Snapshot " + snapshot.getName() + " made before relating module [" + 
                        xmlChild.getName() + "] to [" + xmlParent.getName() + "] for user [" + user + "]");
            
            // relate saves both jars and rolls both back together if either module fails to load.
            relate(xmlParent, xmlChild, snapshot.getName());
            
            endAllSessions();
            
        } catch (ModuleChangeException e) {
            throw e;
        } catch (Exception e) {
            logger.error("The modules could not be related", e);
            throw new ModuleChangeException(null, "The modules could not be related: " + e.getMessage(), e);
        } finally {
            MaintenanceMode.getInstance().exit();
        }
    }
    
    /** 
     * Saves the related parent and child module. Everything is rolled back when a module cannot be loaded. 
     */
    private static void relate(XmlModule xmlParent, XmlModule xmlChild, String snapshot) throws ModuleChangeException {
        // Both old jar contents are kept in insertion order, parent first, and restore writes them
        // back in that order.
        Map<File, byte[]> jarsBefore = new LinkedHashMap<>();
        File parentJar = new File(DcConfig.getInstance().getModuleDir(), xmlParent.getJarFilename());
        File childJar = new File(DcConfig.getInstance().getModuleDir(), xmlChild.getJarFilename());
        
        Set<Integer> modulesBefore = new HashSet<>();
        Set<String> tablesBefore = new HashSet<>();
        for (DcModule m : DcModules.getAllModules()) {
            modulesBefore.add(m.getIndex());
            if (m.getTableName() != null) {
                tablesBefore.add(m.getTableName().toLowerCase(Locale.ENGLISH));
            }
        }
        
        Map<String, Set<String>> columnsBefore = new HashMap<>();

        try {
            // Both jars are read before either is written. A read failure throws before any change
            // is made.
            jarsBefore.put(parentJar, Files.readAllBytes(parentJar.toPath()));
            jarsBefore.put(childJar, Files.readAllBytes(childJar.toPath()));
            
            for (DcModule m : DcModules.getAllModules()) {
                if (!m.isAbstract() && 
                     m.getTableName() != null && 
                    !columnsBefore.containsKey(m.getTableName())) {
                    columnsBefore.put(
                            m.getTableName(), DatabaseManager.getInstance().getColumns(m.getTableName()));
                }
            }
        } catch (Exception e) {
            throw new ModuleChangeException(null, "The modules could not be related: " + e.getMessage(), e);
        }
        
        try {
            // Both jars are saved before the single reload, so the modules are never loaded with
            // only one side of the relation.
            new ModuleJar(xmlParent).save();
            new ModuleJar(xmlChild).save();

            reloadModules();
            
            DcModule parent = find(xmlParent.getIndex());
            DcModule child = find(xmlChild.getIndex());
            
            // Loading alone is not enough: the reloaded modules must actually be a parent and a
            // child. Otherwise the change did not take and is rolled back.
            if (parent == null || child == null || !parent.isParentModule() || !child.isChildModule()) {
                throw new ModuleChangeException("The modules could not be loaded after the change");
            }
            
            // Schema synchronization adds the child's reference column to its table.
            DatabaseManager.getInstance().synchronizeSchema();
            for (DcModule m : DcModules.getAllModules()) {
                if (!modulesBefore.contains(m.getIndex())) {
                    DatabaseManager.getInstance().grantAccess(m);
                }
            }
            
            ValueEnhancers.initialize();
            ModuleManager.getInstance().reload();
            
            logger.info("Module [" + xmlChild.getName() + "] has been made a child of module [" + xmlParent.getName() + "]");
            
        } catch (Throwable t) {
            logger.error("Relating the modules failed, restoring the previous state", t);
            
            restore(jarsBefore, columnsBefore, tablesBefore);
            
            // Unlike alter, every ModuleChangeException is rethrown unchanged, so only other
            // throwables get the snapshot name in their message.
            if (t instanceof ModuleChangeException) {
                throw (ModuleChangeException) t;
            } else {
                throw new ModuleChangeException(null, 
                        "The modules could not be related: " + t.getMessage() + 
                        ". A snapshot of the data was made before: " + snapshot, t);
            }
        }
    }
    
    /**
     * The connector must be a LocalServerConnector; any other kind throws ClassCastException,
     * which callers catch as an ordinary Exception. The connector's user is cleared while
     * DcModules.load runs, and the finally block puts the same user back even when loading throws.
     */
    private static void reloadModules() throws Exception {
        LocalServerConnector connector = (LocalServerConnector) DcConfig.getInstance().getConnector();

        SecuredUser su = connector.getUser();
        connector.setUser(null);
        
        try {
            DcModules.load();    
        } finally {
            connector.setUser(su);
        }
    }
    
    /**
     * Single-jar form used by alter; it delegates to the map form below.
     */
    private static void restore(
            File jarFile, byte[] jarBefore, Map<String, Set<String>> columnsBefore, Set<String> tablesBefore) {
        
        Map<File, byte[]> files = new LinkedHashMap<>();
        files.put(jarFile, jarBefore);
        restore(files, columnsBefore, tablesBefore);
    }
    
    private static void restore(
            Map<File, byte[]> files, Map<String, Set<String>> columnsBefore, Set<String> tablesBefore) {
        
        // New tables must be collected before the old jars are written back and reloaded. After
        // the reload, the registry no longer knows the modules that own those tables.
        Collection<String> newTables = new ArrayList<>();
        for (DcModule m : DcModules.getAllModules()) {
            if (m.getTableName() != null && !tablesBefore.contains(m.getTableName().toLowerCase(Locale.ENGLISH))) {
                newTables.add(m.getTableName());
            }
        }
        
        // Each failing file is only logged, so the remaining files, the reload and the database
        // cleanup still run.
        for (Entry<File, byte[]> file : files.entrySet()) {
            try {
                Files.write(file.getKey().toPath(), file.getValue());
            } catch (IOException e) {
                logger.error("Could not restore the module file " + file.getKey() + 
                             "; it can be restored from the snapshot", e);
            }
        }
        
        try {
            // A failed reload is logged and not thrown, so the caller's original exception is what
            // reaches the client.
            reloadModules();
        } catch (Exception e) {
            logger.error("Could not load the previous modules; " +
                         "restart the server or restore the snapshot", e);
        }
        
        try {
            DatabaseManager.getInstance().dropTables(newTables);
            
            // remove the columns which were added to the existing tables
            for (Entry<String, Set<String>> entry : columnsBefore.entrySet()) {
                Collection<String> added = new ArrayList<>(DatabaseManager.getInstance().getColumns(entry.getKey()));
                added.removeAll(entry.getValue());
                DatabaseManager.getInstance().dropColumns(entry.getKey(), added);
            }
        } catch (Exception e) {
            logger.error("Could not remove the new tables and columns of the failed module change", e);
        }
        
        try {
            // The refresh runs in its own try, so a failed database cleanup does not keep
            // enhancers and the web module manager from seeing the restored modules.
            ValueEnhancers.initialize();
            ModuleManager.getInstance().reload();
        } catch (Exception e) {
            logger.error("Could not refresh the modules after the failed module change", e);
        }
    }
    
    /**
     * The fields may only refer to existing modules or to the given planned module indices.
     */
    private static void checkReferences(XmlModule module, Set<Integer> indices) throws ModuleChangeException {
        // A reference of 0 means the field does not refer to a module.
        for (XmlField field : module.getFields()) {
            int reference = field.getModuleReference();
            if (reference == 0) {
                continue;
            }
            
            // A reference is accepted when it is a planned index, a registered module, a
            // registered module at the reference plus this module's index, or a property base
            // module. For example, reference 7 in module 10000 is also satisfied by module 10007.
            boolean exists = indices.contains(reference) ||
                             DcModules.get(reference) != null ||
                             DcModules.get(reference + module.getIndex()) != null ||
                             DcModules.getPropertyBaseModule(reference) != null;
            if (!exists) {
                throw new ModuleChangeException(
                        "The field [" + field.getName() + "] of module [" + module.getName() +
                        "] refers to a module which does not exist (index " + reference + ")");
            }
        }
    }
    
    /**
     * Unlike the check in alter, every XML field is checked here, not only new ones, and columns
     * are compared case-insensitively, so "title" matches "TITLE".
     */
    private static void checkFields(XmlModule module, DcModule result) throws ModuleChangeException {
        for (XmlField xmlField : module.getFields()) {
            DcField field = result.getField(xmlField.getIndex());
            if (field == null || 
                field.getDatabaseFieldName() == null ||
               !field.getDatabaseFieldName().equalsIgnoreCase(xmlField.getColumn())) {
                
                throw new ModuleChangeException(
                        "A field has an index or column name which is already used");
            }
        }
    }
    
    private static void applyDefinitions(
            XmlModule module, 
            DcModule result,
            Map<Integer, DcFieldDefinition> definitions,
            boolean enable) {
        
        // The settings of the loaded module are changed, not the XML, so the result takes effect
        // once settings.save runs at the end.
        Settings settings = result.getSettings();
        DcFieldDefinitions fieldDefinitions = (DcFieldDefinitions) 
                settings.getDefinitions("field_definitions");
        
        List<Integer> order = new ArrayList<>();
        Set<Integer> moduleFields = new HashSet<>();
        for (XmlField field : module.getFields()) {
            moduleFields.add(field.getIndex());
        }
        
        if (definitions != null) {
            for (Entry<Integer, DcFieldDefinition> entry : definitions.entrySet()) {
                DcFieldDefinition source = entry.getValue();
                DcFieldDefinition definition = fieldDefinitions.get(entry.getKey());
                // A client setting for a field the module has no definition for is skipped, and
                // that field is left out of the ordering.
                if (source == null || definition == null) {
                    continue;
                }
                
                // The label is cleared only for fields declared in the module XML; other fields
                // keep their stored label.
                if (moduleFields.contains(entry.getKey())) {
                    definition.setLabel("");
                }
                
                boolean enabled = source.isEnabled();
                definition.setEnabled(enabled);
                
                DcField field = result.getField(entry.getKey());
                // Operator precedence makes this "no field, or a field that is neither UI-only nor
                // read-only". A field that exists only in the UI or is read-only cannot be
                // required.
                boolean requiredAllowed = field == null || !field.isUiOnly() && !field.isReadOnly();
                
                definition.setTab(source.getTab());
                // Unique, descriptive and required only survive on enabled fields, and unique also
                // not on UI-only fields. Tab and technical are copied regardless. For example, a
                // disabled field sent as required ends up not required.
                definition.setUnique(enabled && source.isUnique() && (field == null || !field.isUiOnly()));
                definition.setDescriptive(enabled && source.isDescriptive());
                definition.setRequired(enabled && source.isRequired() && requiredAllowed);
                definition.setTechnical(source.isTechnical());
                
                // The order list follows the map's iteration order, which toDefinitions keeps
                // equal to the client's order.
                order.add(entry.getKey());
            }
        }
        
        // The fields the client sent are passed to moveToEnd in client order; with no definitions
        // the list is empty.
        fieldDefinitions.moveToEnd(order);
        
        WebFieldDefinitions webDefinitions =
                (WebFieldDefinitions) settings.getDefinitions("web_view_field_definitions");
        // The web view ordering is optional and is only touched when at least one field was
        // applied.
        if (webDefinitions != null && !order.isEmpty()) {
            webDefinitions.moveToStart(order);
        }
        
        // Only newly created modules are switched on; altered modules keep their enabled setting.
        if (enable) {
            settings.set("enabled", Boolean.TRUE);
        }
        
        settings.save();
    }
    
    /**
     * Single-jar form of undo; a null file is not added, so only the registry and tables are
     * rolled back.
     */
    static void undo(Set<Integer> modulesBefore, Set<String> tablesBefore, File jarFile) {
        List<File> jars = new ArrayList<>();
        if (jarFile != null) {
            jars.add(jarFile);
        }
        undo(modulesBefore, tablesBefore, jars);
    }
    
    static void undo(Set<Integer> modulesBefore, Set<String> tablesBefore, List<File> jarFiles) {
        Collection<String> tables = new ArrayList<>();
        // The loop runs over a copy, so it does not depend on the removals DcModules.remove makes
        // to the registry.
        for (DcModule m : new ArrayList<>(DcModules.getAllModules())) {
            if (modulesBefore.contains(m.getIndex())) {
                continue;
            }
            
            try {
                // Settings files of new modules are deleted; a failure is logged at debug level
                // and does not stop the rollback.
                if (m.getSettings() != null && m.getSettings().getSettingsFile() != null) {
                    m.getSettings().getSettingsFile().delete();
                }
            } catch (Exception e) {
                logger.debug("Could not remove the settings file of module " + m.getName(), e);
            }
            DcModules.remove(m.getIndex());
            
            // A table is dropped only if it did not exist before the change, so a new module on an
            // existing table never removes that table.
            if (m.getTableName() != null && !tablesBefore.contains(m.getTableName().toLowerCase(Locale.ENGLISH))) {
                tables.add(m.getTableName());
            }
        }
        
        try {
            // All new tables are dropped together; a failure is logged so the jar files are still
            // deleted.
            DatabaseManager.getInstance().dropTables(tables);
        } catch (Exception e) {
            logger.error("Could not remove the tables of the failed module change", e);
        }
        
        for (File jarFile : jarFiles) {
            // Files that are already gone are skipped; a file that cannot be deleted is logged,
            // and the next file is still tried.
            if (jarFile.exists() && !jarFile.delete()) {
                logger.error("Could not remove the module file " + jarFile);
            }
        }
    }
}
