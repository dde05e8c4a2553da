/*
 * A field of a module. The value type says what the field holds: 0 text, 1 and 16 numbers,
 * 20 decimals, 3 yes/no, 11 dates, 22 date and time, 8 a reference to one item of the referenced
 * module (its ID), 18 references to several items (kept in a mapping module, not in a column).
 */
package org.renrovo.core.objects;

import org.renrovo.core.modules.xml.XmlField;
import org.renrovo.core.resources.DcLanguageResource;

public class DcField {

    private final int module;
    private final XmlField definition;

    public DcField(int module, XmlField definition) {
        this.module = module;
        this.definition = definition;
    }

    public int getModule() { return module; }
    public int getIndex() { return definition.getIndex(); }
    public String getLabel() { return definition.getName(); }
    public String getResourceKey() { return definition.getName(); }
    public int getValueType() { return definition.getValueType(); }
    public int getFieldType() { return definition.getFieldType(); }
    public int getReferenceIdx() { return definition.getModuleReference(); }
    public int getMaximumLength() { return definition.getMaximumLength(); }
    public boolean isUiOnly() { return definition.isUiOnly() || getValueType() == 18; }
    public boolean isSearchable() { return definition.isSearchable(); }
    public boolean isReadOnly() { return definition.isReadonly(); }
    public boolean isEnabled() { return definition.isEnabled(); }
    public void setEnabled(boolean enabled) { definition.setEnabled(enabled); }
    public String getDatabaseFieldName() { return definition.getColumn(); }

    /**
     * The SQL type of the field's column.
     */
    public String getDatabaseType() {
        switch (getValueType()) {
        case 1: case 16: return "BIGINT";
        case 20: return "DOUBLE";
        case 3: return "BOOLEAN";
        case 11: case 22: return "TIMESTAMP";
        case 8: case 15: return "VARCHAR(36)";
        default: return "VARCHAR(" + (getMaximumLength() > 0 ? getMaximumLength() : 4000) + ")";
        }
    }

    @Override
    public String toString() {
        return getLabel();
    }

    /**
     * The fields that every module has: the ID 0, the modified date 206 and the parent 300.
     */
    public boolean isSystemField() {
        return getIndex() == 0 || getIndex() == 206 || getIndex() == 300;
    }

    /**
     * The label of the field in the language; its own label where the language has none.
     */
    public String getSystemLabel(DcLanguageResource resource) {
        String label = resource.get(getResourceKey());
        return label == null || label.isBlank() ? getLabel() : label;
    }

    /**
     * A field that is never shown: disabled and read-only in its definition, as the reference of a
     * child module to its parent.
     */
    public boolean isHiddenField() {
        return !definition.isEnabled() && definition.isReadonly();
    }

    /**
     * The loans of an item are kept as items of their own, so no field of an item is a loan field.
     */
    public boolean isLoanField() {
        return false;
    }
}
