/*
 * A module: a kind of item with its fields and its table, made from its definition. Every module
 * has the ID field 0 and the modified date 206; a self referencing module also has field 300,
 * the ID of the item it belongs to.
 */
package org.renrovo.core.modules;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.renrovo.core.DcConfig;
import org.renrovo.core.modules.xml.XmlField;
import org.renrovo.core.modules.xml.XmlModule;
import org.renrovo.core.objects.DcField;
import org.renrovo.core.objects.DcObject;
import org.renrovo.core.settings.Settings;
import org.renrovo.core.utilities.definitions.DcFieldDefinition;
import org.renrovo.core.utilities.definitions.DcFieldDefinitions;

public class DcModule {

    private final XmlModule xmlModule;
    private final Map<Integer, DcField> fields = new LinkedHashMap<>();
    private Settings settings;

    public DcModule(XmlModule xmlModule) {
        this.xmlModule = xmlModule;

        addSystemField(0, "ID", "ID", 0, 0, 36);
        for (XmlField field : xmlModule.getFields())
            fields.put(field.getIndex(), new DcField(getIndex(), field));
        addSystemField(206, "Modified", "MODIFIED", 22, 0, 0);
        if (isSelfReferencing())
            addSystemField(300, "Parent", "PARENTID", 8, getIndex(), 0);
    }

    private void addSystemField(int index, String name, String column, int valueType, int reference, int length) {
        XmlField field = addStandardField(index, name, column, valueType, 0, length);
        if (field != null) {
            field.setModuleReference(reference);
            field.setReadonly(true);
        }
    }

    public XmlModule getXmlModule() { return xmlModule; }
    public int getIndex() { return xmlModule.getIndex(); }
    public String getName() { return xmlModule.getName(); }
    public String getLabel() { return xmlModule.getLabel(); }
    public String getTableName() { return xmlModule.getTableName(); }
    public String getModuleResourceKey() { return xmlModule.getName().toLowerCase(); }
    public String getItemResourceKey() { return xmlModule.getObjectName(); }
    public String getItemPluralResourceKey() { return xmlModule.getObjectNamePlural(); }

    /**
     * 0 for plain modules; the kinds of modules answer their own type.
     */
    public int getType() { return 0; }

    public boolean isAbstract() { return false; }
    public boolean isEnabled() { return xmlModule.isEnabled() && getSettings().getBoolean("enabled"); }
    public boolean isTopModule() { return xmlModule.getParentIndex() <= 0; }
    public boolean isChildModule() { return xmlModule.getParentIndex() > 0; }
    public boolean isParentModule() { return xmlModule.getChildIndex() > 0; }
    public DcModule getChild() { return isParentModule() ? DcModules.get(xmlModule.getChildIndex()) : null; }
    public DcModule getParent() { return isChildModule() ? DcModules.get(xmlModule.getParentIndex()) : null; }

    public boolean isSelfReferencing() {
        return xmlModule.getSelfReference() != null && xmlModule.getSelfReference().isEnabled();
    }

    public DcField getField(int index) { return fields.get(index); }
    public Collection<DcField> getFields() { return fields.values(); }

    public DcField[] getDescriptiveFields() {
        DcField field = getField(xmlModule.getNameFieldIdx());
        return field == null ? new DcField[0] : new DcField[] {field};
    }

    public int getNameFieldIdx() { return xmlModule.getNameFieldIdx(); }

    /**
     * The fields to load for showing the given fields: the ID, the name and the given fields.
     */
    public List<Integer> getMinimalFields(List<Integer> include) {
        List<Integer> result = new ArrayList<>();
        result.add(0);
        if (getField(getNameFieldIdx()) != null && !result.contains(getNameFieldIdx()))
            result.add(getNameFieldIdx());
        for (Integer idx : include)
            if (getField(idx) != null && !result.contains(idx))
                result.add(idx);
        return result;
    }

    /**
     * A new item, of the object class of the module's definition.
     */
    public DcObject getItem() {
        try {
            return (DcObject) xmlModule.getObjectClass().getConstructor(int.class).newInstance(getIndex());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("The items of module " + getIndex() + " cannot be made", e);
        }
    }

    public synchronized Settings getSettings() {
        if (settings == null)
            settings = new Settings("/org/renrovo/core/settings/module-settings.properties",
                    new File(DcConfig.getInstance().getModuleSettingsDir(), getName().toLowerCase() + ".properties"));
        return settings;
    }

    /**
     * The field definitions stored in the module settings ("field_definitions"), and a default
     * one for each field that has a column where none is stored; the settings hand out the same
     * object until they are set or saved (ModuleChanger changes it in place).
     */
    public DcFieldDefinitions getFieldDefinitions() {
        DcFieldDefinitions definitions = (DcFieldDefinitions) getSettings().getDefinitions("field_definitions");
        for (DcField field : getFields()) {
            if (definitions.get(field.getIndex()) == null && !field.isUiOnly() && field.getIndex() != 0)
                definitions.add(new DcFieldDefinition(getIndex(), field.getIndex(), field.getLabel(), field.isEnabled(),
                        false, field.getIndex() == getNameFieldIdx(), false, null));
        }
        return definitions;
    }

    /**
     * Enables and disables the fields as their stored definitions say.
     */
    public void applyFieldDefinitions() {
        for (DcFieldDefinition definition : getFieldDefinitions().getDefinitions()) {
            if (getField(definition.getIndex()) != null)
                getField(definition.getIndex()).setEnabled(definition.isEnabled());
        }
    }

    @Override
    public String toString() {
        return getLabel();
    }

    /**
     * Whether the users choose the module to work with its items: a main module, not the users.
     */
    public boolean isSelectableInUI() {
        return DcModules.isTopModule(getIndex()) && getIndex() != 62;
    }

    /**
     * Whether the items of the module can be lent (the definition's attribute canBeLend).
     */
    public boolean canBeLend() { return xmlModule.canBeLend(); }

    /**
     * A definition of a module made in code, without fields of its own.
     */
    protected static XmlModule definition(int index, String name, String description, String objectName,
                                          String objectNamePlural, String tableName, String tableNameShort) {
        XmlModule xml = new XmlModule();
        xml.setIndex(index);
        xml.setName(name);
        xml.setLabel(name);
        xml.setDescription(description);
        xml.setObjectName(objectName);
        xml.setObjectNamePlural(objectNamePlural);
        xml.setTableName(tableName);
        xml.setTableNameShort(tableNameShort);
        return xml;
    }

    /**
     * Adds a field that the kind of module has of itself, where its definition does not hold it.
     *
     * @return the added field; null when the definition holds it
     */
    protected XmlField addStandardField(int index, String name, String column, int valueType, int fieldType, int length) {
        if (fields.containsKey(index))
            return null;

        XmlField field = new XmlField();
        field.setIndex(index);
        field.setName(name);
        field.setColumn(column);
        field.setValueType(valueType);
        field.setFieldType(fieldType);
        field.setMaximumLength(length);
        fields.put(index, new DcField(getIndex(), field));
        return field;
    }

    /**
     * Whether other modules may refer to this module from their fields alongside the modules that
     * already do.
     */
    public boolean isServingMultipleModules() { return xmlModule.isServingMultipleModules(); }

    /**
     * Whether other modules refer to this module from their fields.
     */
    public boolean hasDependingModules() {
        return !DcModules.getActualReferencingModules(getIndex()).isEmpty();
    }

    /**
     * Whether the module wizard may change the module: all but the users and their permissions.
     */
    public boolean isCustomizationAllowed() {
        return getIndex() != 62 && getIndex() != 63;
    }
}
