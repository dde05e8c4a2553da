/*
 * A module definition as read from its XML file: the module's attributes on the root element and
 * one <field> element per field, for example
 *   <module index="1" name="Book" class="org.renrovo.core.modules.DcModule" object="org.renrovo.core.objects.DcObject" table="book" nameField="150">
 *     <field index="150" name="Title" column="TITLE" valueType="0" fieldType="5" maxLength="255"/>
 *   </module>
 */
package org.renrovo.core.modules.xml;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.renrovo.core.modules.DcModule;
import org.renrovo.core.modules.ModuleSelfReference;
import org.renrovo.core.objects.DcObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XmlModule {

    private int index;
    private String name;
    private String label;
    private String description;
    private String objectName;
    private String objectNamePlural;
    private String tableName;
    private Class<?> moduleClass = DcModule.class;
    private Class<?> objectClass = DcObject.class;
    private int nameFieldIdx = 150;
    private int defaultSortFieldIdx = 150;
    private int parentIndex;
    private int childIndex;
    private boolean enabled = true;
    private ModuleSelfReference selfReference;
    private List<XmlField> fields = new ArrayList<>();

    public XmlModule() {}

    public XmlModule(byte[] xml) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml)).getDocumentElement();

        index = Integer.parseInt(root.getAttribute("index"));
        name = root.getAttribute("name");
        label = attribute(root, "label", name);
        description = attribute(root, "description", "");
        objectName = attribute(root, "objectName", name);
        objectNamePlural = attribute(root, "objectNamePlural", name);
        tableName = attribute(root, "table", name.toLowerCase());
        moduleClass = Class.forName(attribute(root, "class", DcModule.class.getName()));
        objectClass = Class.forName(attribute(root, "object", DcObject.class.getName()));
        nameFieldIdx = Integer.parseInt(attribute(root, "nameField", "150"));
        defaultSortFieldIdx = Integer.parseInt(attribute(root, "sortField", String.valueOf(nameFieldIdx)));
        parentIndex = Integer.parseInt(attribute(root, "parent", "0"));
        childIndex = Integer.parseInt(attribute(root, "child", "0"));
        enabled = Boolean.parseBoolean(attribute(root, "enabled", "true"));
        if (root.hasAttribute("selfReference"))
            selfReference = new ModuleSelfReference(attribute(root, "selfReferenceName", null),
                    attribute(root, "selfReferenceNamePlural", null), Boolean.parseBoolean(root.getAttribute("selfReference")));

        NodeList nodes = root.getElementsByTagName("field");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            XmlField field = new XmlField();
            field.setIndex(Integer.parseInt(e.getAttribute("index")));
            field.setName(e.getAttribute("name"));
            field.setColumn(attribute(e, "column", field.getName().toUpperCase().replaceAll("[^A-Z0-9]", "")));
            field.setValueType(Integer.parseInt(attribute(e, "valueType", "0")));
            field.setFieldType(Integer.parseInt(attribute(e, "fieldType", "0")));
            field.setModuleReference(Integer.parseInt(attribute(e, "reference", "0")));
            field.setMaximumLength(Integer.parseInt(attribute(e, "maxLength", "0")));
            field.setUiOnly(Boolean.parseBoolean(attribute(e, "uiOnly", "false")));
            field.setEnabled(Boolean.parseBoolean(attribute(e, "enabled", "true")));
            field.setSearchable(Boolean.parseBoolean(attribute(e, "searchable", "true")));
            field.setReadonly(Boolean.parseBoolean(attribute(e, "readonly", "false")));
            field.setOverwritable(Boolean.parseBoolean(attribute(e, "overwritable", "true")));
            fields.add(field);
        }
    }

    private static String attribute(Element e, String name, String defaultValue) {
        return e.hasAttribute(name) ? e.getAttribute(name) : defaultValue;
    }

    public int getIndex() { return index; }
    public void setIndex(int index) { this.index = index; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getObjectName() { return objectName; }
    public void setObjectName(String objectName) { this.objectName = objectName; }
    public String getObjectNamePlural() { return objectNamePlural; }
    public void setObjectNamePlural(String objectNamePlural) { this.objectNamePlural = objectNamePlural; }
    public String getTableName() { return tableName; }
    public void setTableName(String tableName) { this.tableName = tableName; }
    public Class<?> getModuleClass() { return moduleClass; }
    public void setModuleClass(Class<?> moduleClass) { this.moduleClass = moduleClass; }
    public int getNameFieldIdx() { return nameFieldIdx; }
    public void setNameFieldIdx(int nameFieldIdx) { this.nameFieldIdx = nameFieldIdx; }
    public int getDefaultSortFieldIdx() { return defaultSortFieldIdx; }
    public void setDefaultSortFieldIdx(int defaultSortFieldIdx) { this.defaultSortFieldIdx = defaultSortFieldIdx; }
    public int getParentIndex() { return parentIndex; }
    public void setParentIndex(int parentIndex) { this.parentIndex = parentIndex; }
    public int getChildIndex() { return childIndex; }
    public void setChildIndex(int childIndex) { this.childIndex = childIndex; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public ModuleSelfReference getSelfReference() { return selfReference; }
    public void setSelfReference(ModuleSelfReference selfReference) { this.selfReference = selfReference; }
    public List<XmlField> getFields() { return fields; }
    public void setFields(List<XmlField> fields) { this.fields = fields; }
    public Class<?> getObjectClass() { return objectClass; }
    public void setObject(Class<?> objectClass) { this.objectClass = objectClass; }
}
