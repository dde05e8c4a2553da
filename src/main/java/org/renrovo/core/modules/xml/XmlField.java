/*
 * One field of a module definition as it is written in the module's XML file. While a module is
 * changed, a field also carries its module and its definition (how it is used, which is kept in
 * the module settings, not in the file).
 */
package org.renrovo.core.modules.xml;

import org.renrovo.core.utilities.definitions.DcFieldDefinition;

public class XmlField {

    private int index;
    private String name;
    private String column;
    private int valueType;
    private int fieldType;
    private int moduleReference;
    private int maximumLength;
    private boolean uiOnly;
    private boolean enabled = true;
    private boolean searchable = true;
    private boolean readonly;
    private boolean overwritable = true;
    private int module;
    private DcFieldDefinition definition;

    public int getIndex() { return index; }
    public void setIndex(int index) { this.index = index; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getColumn() { return column; }
    public void setColumn(String column) { this.column = column; }
    public int getValueType() { return valueType; }
    public void setValueType(int valueType) { this.valueType = valueType; }
    public int getFieldType() { return fieldType; }
    public void setFieldType(int fieldType) { this.fieldType = fieldType; }
    public int getModuleReference() { return moduleReference; }
    public void setModuleReference(int moduleReference) { this.moduleReference = moduleReference; }
    public int getMaximumLength() { return maximumLength; }
    public void setMaximumLength(int maximumLength) { this.maximumLength = maximumLength; }
    public boolean isUiOnly() { return uiOnly; }
    public void setUiOnly(boolean uiOnly) { this.uiOnly = uiOnly; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isSearchable() { return searchable; }
    public void setSearchable(boolean searchable) { this.searchable = searchable; }
    public boolean isReadonly() { return readonly; }
    public void setReadonly(boolean readonly) { this.readonly = readonly; }
    public boolean isOverwritable() { return overwritable; }
    public void setOverwritable(boolean overwritable) { this.overwritable = overwritable; }
    public void setModule(int module) { this.module = module; }
    public DcFieldDefinition getDefinition() { return definition; }
    public void setDefinition(DcFieldDefinition definition) { this.definition = definition; }

    /**
     * Whether the type of the field may be changed: for fields that may be changed at all.
     */
    public boolean canBeConverted() {
        return overwritable;
    }

    /**
     * A field keeps its value type when its type changes, so that its column and its values stay
     * as they are (short text to long text or to a URL, a number to a rating).
     */
    public boolean canConvertTo(int fieldType, int valueType) {
        return canBeConverted() && valueType == this.valueType;
    }
}
