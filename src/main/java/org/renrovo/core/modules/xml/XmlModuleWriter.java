/*
 * Writes a module definition in the XML form that XmlModule reads (and DcModules loads from the
 * module folder). A field without an index (a new field) gets one as it is written: the next after
 * the highest index of the definition and of the module as it is loaded now (so that no removed
 * field's index is taken), from 1000 on, as the indices below belong to the fields that the kinds
 * of modules have of themselves (ID 0, name 150, modified 206, parent 300, ...).
 */
package org.renrovo.core.modules.xml;

import java.nio.charset.StandardCharsets;

import org.renrovo.core.modules.DcModule;
import org.renrovo.core.modules.DcModules;
import org.renrovo.core.objects.DcField;

public class XmlModuleWriter {

    private final XmlModule module;

    public XmlModuleWriter(XmlModule module) {
        this.module = module;
    }

    public byte[] getXML() {
        int next = 1000;
        for (XmlField field : module.getFields())
            next = Math.max(next, field.getIndex() + 1);
        DcModule loaded = DcModules.get(module.getIndex());
        if (loaded != null)
            for (DcField field : loaded.getFields())
                next = Math.max(next, field.getIndex() + 1);

        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<module");
        attribute(sb, "index", module.getIndex());
        attribute(sb, "name", module.getName());
        attribute(sb, "label", module.getLabel());
        attribute(sb, "description", module.getDescription());
        attribute(sb, "objectName", module.getObjectName());
        attribute(sb, "objectNamePlural", module.getObjectNamePlural());
        attribute(sb, "table", module.getTableName());
        attribute(sb, "tableShort", module.getTableNameShort());
        attribute(sb, "nameField", module.getNameFieldIdx());
        attribute(sb, "sortField", module.getDefaultSortFieldIdx());
        attribute(sb, "parent", module.getParentIndex());
        attribute(sb, "child", module.getChildIndex());
        attribute(sb, "enabled", module.isEnabled());
        if (module.getSelfReference() != null) {
            attribute(sb, "selfReference", module.getSelfReference().isEnabled());
            attribute(sb, "selfReferenceName", module.getSelfReference().getItemNameOriginal());
            attribute(sb, "selfReferenceNamePlural", module.getSelfReference().getItemNamePluralOriginal());
        }
        attribute(sb, "servingMultipleModules", module.isServingMultipleModules());
        attribute(sb, "canBeLend", module.canBeLend());
        attribute(sb, "containerManaged", module.isContainerManaged());
        attribute(sb, "fileBacked", module.isFileBacked());
        attribute(sb, "insertView", module.hasInsertView());
        attribute(sb, "searchView", module.hasSearchView());
        attribute(sb, "productVersion", module.getProductVersion());
        sb.append(">\n  <module-class>").append(module.getModuleClass().getName()).append("</module-class>\n");
        sb.append("  <object-class>").append(module.getObjectClass().getName()).append("</object-class>\n");

        for (XmlField field : module.getFields()) {
            if (field.getIndex() == 0)
                field.setIndex(next++);

            sb.append("  <field");
            attribute(sb, "index", field.getIndex());
            attribute(sb, "name", field.getName());
            attribute(sb, "column", field.getColumn());
            attribute(sb, "valueType", field.getValueType());
            attribute(sb, "fieldType", field.getFieldType());
            attribute(sb, "reference", field.getModuleReference());
            attribute(sb, "maxLength", field.getMaximumLength());
            attribute(sb, "uiOnly", field.isUiOnly());
            attribute(sb, "enabled", field.isEnabled());
            attribute(sb, "searchable", field.isSearchable());
            attribute(sb, "readonly", field.isReadonly());
            attribute(sb, "overwritable", field.isOverwritable());
            sb.append("/>\n");
        }

        return sb.append("</module>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Writes the attribute when it has a value, with the characters that XML gives a meaning
     * escaped.
     */
    private static void attribute(StringBuilder sb, String name, Object value) {
        if (value == null)
            return;

        sb.append(' ').append(name).append("=\"");
        for (char c : value.toString().toCharArray()) {
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            default: sb.append(c < 32 ? "&#" + (int) c + ";" : String.valueOf(c));
            }
        }
        sb.append('"');
    }
}
