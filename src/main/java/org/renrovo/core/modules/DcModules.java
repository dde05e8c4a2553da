/*
 * The registry of the modules, loaded at start from the definitions (*.xml) in the module folder.
 * Each multiple reference field (value type 18) gets a mapping module (type 5) whose field 1 holds
 * the ID of the item and field 2 the ID of the referenced item.
 */
package org.renrovo.core.modules;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.renrovo.core.DcConfig;
import org.renrovo.core.log.DcLogManager;
import org.renrovo.core.log.DcLogger;
import org.renrovo.core.modules.xml.XmlField;
import org.renrovo.core.modules.xml.XmlModule;
import org.renrovo.core.objects.DcField;

public class DcModules {

    private static final transient DcLogger logger = DcLogManager.getInstance().getLogger(DcModules.class.getName());

    private static final Map<Integer, DcModule> modules = new TreeMap<>();

    /**
     * Reads every module definition of the module folder and registers the modules.
     */
    public static synchronized void load() {
        modules.clear();
        File[] files = new File(DcConfig.getInstance().getModuleDir()).listFiles((dir, name) -> name.endsWith(".xml"));
        for (File file : files == null ? new File[0] : files) {
            try {
                register(convert(new XmlModule(Files.readAllBytes(file.toPath()))));
            } catch (Exception e) {
                logger.error("The module definition " + file + " could not be loaded", e);
            }
        }
    }

    /**
     * Makes the module of the kind its definition names; null when it cannot be made.
     */
    public static DcModule convert(XmlModule xml) {
        try {
            return (DcModule) xml.getModuleClass().getConstructor(XmlModule.class).newInstance(xml);
        } catch (ReflectiveOperationException | RuntimeException e) {
            logger.error("The module " + xml.getName() + " could not be made of its definition", e);
            return null;
        }
    }

    public static synchronized void register(DcModule module) {
        modules.put(module.getIndex(), module);
        module.applyFieldDefinitions();
        for (DcField field : module.getFields()) {
            if (field.getValueType() == 18)
                registerMapping(module, field);
        }
    }

    private static void registerMapping(DcModule module, DcField field) {
        XmlModule xml = new XmlModule();
        xml.setIndex(getMappingModIdx(module.getIndex(), field.getReferenceIdx(), field.getIndex()));
        xml.setName(module.getName() + "_" + field.getDatabaseFieldName().toLowerCase());
        xml.setTableName("x_" + module.getTableName() + "_" + field.getDatabaseFieldName().toLowerCase());
        xml.setNameFieldIdx(2);
        xml.getFields().add(mappingField(1, "OBJECTID", module.getIndex()));
        xml.getFields().add(mappingField(2, "REFERENCEDID", field.getReferenceIdx()));
        modules.put(xml.getIndex(), new DcModule(xml) {
            @Override
            public int getType() {
                return 5;
            }
        });
    }

    private static XmlField mappingField(int index, String column, int reference) {
        XmlField field = new XmlField();
        field.setIndex(index);
        field.setName(column);
        field.setColumn(column);
        field.setValueType(8);
        field.setModuleReference(reference);
        return field;
    }

    /**
     * The index of the mapping module of a multiple reference field; mapping modules have
     * negative indices, apart from the modules of the definitions.
     */
    public static int getMappingModIdx(int moduleIdx, int referenceIdx, int fieldIdx) {
        return -(moduleIdx * 10000 + fieldIdx);
    }

    public static synchronized void remove(int index) {
        modules.remove(index);
    }

    public static synchronized DcModule get(int index) {
        return modules.get(index);
    }

    public static synchronized DcModule get(String name) {
        for (DcModule module : modules.values())
            if (module.getName().equalsIgnoreCase(name))
                return module;
        return null;
    }

    /**
     * All modules, the mapping modules included.
     */
    public static synchronized Collection<DcModule> getAllModules() {
        return new ArrayList<>(modules.values());
    }

    /**
     * The modules of the definitions, without the mapping modules.
     */
    public static synchronized List<DcModule> getModules() {
        List<DcModule> result = new ArrayList<>();
        for (DcModule module : modules.values())
            if (module.getIndex() > 0)
                result.add(module);
        return result;
    }

    /**
     * The modules that have a field referencing the given module.
     */
    public static synchronized List<DcModule> getActualReferencingModules(int moduleIdx) {
        List<DcModule> result = new ArrayList<>();
        for (DcModule module : getModules()) {
            for (DcField field : module.getFields()) {
                if (field.getReferenceIdx() == moduleIdx && (field.getValueType() == 8 || field.getValueType() == 18) && field.getIndex() != 300) {
                    result.add(module);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * The modules on which users get rights: all modules of the definitions but those of the
     * users (62) and their permissions (63).
     */
    public static synchronized List<DcModule> getSecuredModules() {
        List<DcModule> result = getModules();
        result.removeIf(module -> module.getIndex() == 62 || module.getIndex() == 63);
        return result;
    }

    /**
     * Whether the module is a main module: a plain or media module that is no other's child.
     */
    public static synchronized boolean isTopModule(int index) {
        DcModule module = modules.get(index);
        return module != null && module.isTopModule() && (module.getType() == 0 || module.getType() == 2);
    }

    /**
     * The property lists that the fields of the module reference.
     */
    public static synchronized List<DcPropertyModule> getPropertyModules(DcModule module) {
        List<DcPropertyModule> result = new ArrayList<>();
        for (DcField field : module.getFields()) {
            DcModule reference = modules.get(field.getReferenceIdx());
            if ((field.getValueType() == 8 || field.getValueType() == 18) && reference instanceof DcPropertyModule && !result.contains(reference))
                result.add((DcPropertyModule) reference);
        }
        return result;
    }

    /**
     * Every property module is loaded and registered under its own index, so no module is served
     * by a property base module apart from the registry.
     */
    public static List<DcModule> getPropertyBaseModules() {
        return new ArrayList<>();
    }

    public static DcModule getPropertyBaseModule(int index) {
        return null;
    }

    /**
     * The property modules that the fields of a module refer to are modules of their own
     * (register), so nothing is registered for them here.
     */
    public static void registerPropertyModules(DcModule module) {}

    /**
     * The first free index for a new module of the definition's kind: property modules from
     * 10000000 on in steps of 1000, the others from 1 on.
     */
    public static synchronized int getAvailableIdx(XmlModule module) {
        boolean property = DcPropertyModule.class.equals(module.getModuleClass());
        int index = property ? 10000000 : 1;
        while (modules.containsKey(index))
            index += property ? 1000 : 1;
        return index;
    }
}
