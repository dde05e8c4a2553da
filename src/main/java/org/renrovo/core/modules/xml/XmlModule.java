/*
 * A module definition as read from its XML file: the module's attributes on the root element, its
 * module and object class in the elements module-class and object-class (DcModule and DcObject
 * when absent) and one <field> element per field, for example
 *   <module index="1" name="Book" table="book" nameField="150">
 *     <module-class>org.renrovo.core.modules.DcModule</module-class>
 *     <object-class>org.renrovo.core.objects.DcObject</object-class>
 *     <field index="150" name="Title" column="TITLE" valueType="0" fieldType="5" maxLength="255"/>
 *   </module>
 * XmlModuleWriter writes this form. The module's file in the module folder is getJarFilename;
 * its icons are kept beside it (ModuleJar).
 */
package org.renrovo.core.modules.xml;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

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
    /**
     * These defaults match those read() uses when module-class or object-class is absent, so a
     * definition made in code behaves like a file without them.
     */
    private Class<?> moduleClass = DcModule.class;
    private Class<?> objectClass = DcObject.class;
    private int nameFieldIdx = 150;
    private int defaultSortFieldIdx = 150;
    private int parentIndex;
    private int childIndex;
    private boolean enabled = true;
    private ModuleSelfReference selfReference;
    /**
     * getFields hands out this list itself; DcModules adds the mapping fields to it directly.
     * DcModule copies it only in its constructor, so later additions don't reach a module already
     * built.
     */
    private List<XmlField> fields = new ArrayList<>();
    private String tableNameShort;
    private String productVersion;
    private boolean servingMultipleModules;
    private boolean canBeLend;
    private boolean containerManaged;
    private boolean fileBacked;
    private boolean hasInsertView = true;
    private boolean hasSearchView = true;
    private byte[] icon16;
    private byte[] icon32;

    public XmlModule() {}

    /**
     * Parse and number errors propagate; DcModules.load logs them and skips the file.
     */
    public XmlModule(byte[] xml) throws Exception {
        read(xml);
    }

    /**
     * A copy of the definition, with its icons.
     */
    public XmlModule(XmlModule module) {
        try {
            // Copies by writing the XML and reading it back, so only what XmlModuleWriter writes
            // and read() parses survives. The icons are not in the XML and are assigned
            // afterwards, and the copy shares the same byte arrays.
            read(new XmlModuleWriter(module).getXML());
        } catch (Exception e) {
            throw new IllegalArgumentException("The module " + module.getName() + " cannot be copied", e);
        }
        icon16 = module.getIcon16();
        icon32 = module.getIcon32();
    }

    private void read(byte[] xml) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml)).getDocumentElement();

        // Index is required. A missing attribute yields an empty string, and parseInt then throws
        // NumberFormatException.
        index = Integer.parseInt(root.getAttribute("index"));
        name = root.getAttribute("name");
        // Label, object names and table all fall back to the name, so they are read after it. For
        // example, name "Book" without a table attribute gives the table "book".
        label = attribute(root, "label", name);
        description = attribute(root, "description", "");
        objectName = attribute(root, "objectName", name);
        objectNamePlural = attribute(root, "objectNamePlural", name);
        tableName = attribute(root, "table", name.toLowerCase());
        // Class.forName throws when the class is not on the class path. DcModules.convert needs a
        // constructor taking XmlModule, and DcModule.getItem needs one taking int.
        moduleClass = Class.forName(element(root, "module-class", DcModule.class.getName()));
        objectClass = Class.forName(element(root, "object-class", DcObject.class.getName()));
        nameFieldIdx = Integer.parseInt(attribute(root, "nameField", "150"));
        // The sort field defaults to the name field just read, so nameField="1" without sortField
        // gives sort field 1.
        defaultSortFieldIdx = Integer.parseInt(attribute(root, "sortField", String.valueOf(nameFieldIdx)));
        parentIndex = Integer.parseInt(attribute(root, "parent", "0"));
        childIndex = Integer.parseInt(attribute(root, "child", "0"));
        enabled = Boolean.parseBoolean(attribute(root, "enabled", "true"));
        // A self reference exists only when the attribute is present, and it is enabled only when
        // the attribute is "true". Its names stay null when absent, and ModuleSelfReference then
        // shows null.
        if (root.hasAttribute("selfReference"))
            selfReference = new ModuleSelfReference(attribute(root, "selfReferenceName", null),
                    attribute(root, "selfReferenceNamePlural", null), Boolean.parseBoolean(root.getAttribute("selfReference")));
        // Depends on tableName, read above, so this line must stay after it.
        tableNameShort = attribute(root, "tableShort", tableName);
        productVersion = attribute(root, "productVersion", null);
        // Boolean.parseBoolean gives true only for "true" in any case; any other value, for
        // example "yes", reads as false.
        servingMultipleModules = Boolean.parseBoolean(attribute(root, "servingMultipleModules", "false"));
        canBeLend = Boolean.parseBoolean(attribute(root, "canBeLend", "false"));
        containerManaged = Boolean.parseBoolean(attribute(root, "containerManaged", "false"));
        fileBacked = Boolean.parseBoolean(attribute(root, "fileBacked", "false"));
        hasInsertView = Boolean.parseBoolean(attribute(root, "insertView", "true"));
        hasSearchView = Boolean.parseBoolean(attribute(root, "searchView", "true"));

        // getElementsByTagName matches <field> elements at any depth, in document order, not only
        // direct children.
        NodeList nodes = root.getElementsByTagName("field");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            XmlField field = new XmlField();
            field.setIndex(Integer.parseInt(e.getAttribute("index")));
            field.setName(e.getAttribute("name"));
            // The default column is the upper-cased name with everything but A-Z and 0-9 removed.
            // For example, "First name" becomes "FIRST NAME" and then "FIRSTNAME".
            field.setColumn(attribute(e, "column", field.getName().toUpperCase().replaceAll("[^A-Z0-9]", "")));
            // Missing numeric attributes default to 0; a non-numeric value throws.
            field.setValueType(Integer.parseInt(attribute(e, "valueType", "0")));
            field.setFieldType(Integer.parseInt(attribute(e, "fieldType", "0")));
            field.setModuleReference(Integer.parseInt(attribute(e, "reference", "0")));
            field.setMaximumLength(Integer.parseInt(attribute(e, "maxLength", "0")));
            field.setUiOnly(Boolean.parseBoolean(attribute(e, "uiOnly", "false")));
            field.setEnabled(Boolean.parseBoolean(attribute(e, "enabled", "true")));
            field.setSearchable(Boolean.parseBoolean(attribute(e, "searchable", "true")));
            field.setReadonly(Boolean.parseBoolean(attribute(e, "readonly", "false")));
            field.setOverwritable(Boolean.parseBoolean(attribute(e, "overwritable", "true")));
            // Document order is kept. DcModule stores the fields in a LinkedHashMap by index, so a
            // repeated index replaces the earlier field's value but keeps the earlier position.
            fields.add(field);
        }
    }

    private static String attribute(Element e, String name, String defaultValue) {
        // This tells an absent attribute from an empty one. For example, label="" stays empty
        // rather than falling back to the name.
        return e.hasAttribute(name) ? e.getAttribute(name) : defaultValue;
    }

    private static String element(Element e, String name, String defaultValue) {
        NodeList nodes = e.getElementsByTagName(name);
        // Takes the first matching element anywhere below e and trims its text, so whitespace
        // around a class name is harmless.
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : defaultValue;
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
    /**
     * Unlike getFields, stores a new list, so later changes to the given collection don't show
     * here.
     */
    public void setFields(Collection<XmlField> fields) { this.fields = new ArrayList<>(fields); }
    public Class<?> getObjectClass() { return objectClass; }
    public void setObject(Class<?> objectClass) { this.objectClass = objectClass; }
    public String getTableNameShort() { return tableNameShort; }
    public void setTableNameShort(String tableNameShort) { this.tableNameShort = tableNameShort; }
    public String getProductVersion() { return productVersion; }
    public void setProductVersion(String productVersion) { this.productVersion = productVersion; }
    public boolean isServingMultipleModules() { return servingMultipleModules; }
    public void setServingMultipleModules(boolean servingMultipleModules) { this.servingMultipleModules = servingMultipleModules; }
    public boolean canBeLend() { return canBeLend; }
    public void setCanBeLend(boolean canBeLend) { this.canBeLend = canBeLend; }
    public boolean isContainerManaged() { return containerManaged; }
    public void setContainerManaged(boolean containerManaged) { this.containerManaged = containerManaged; }
    public boolean isFileBacked() { return fileBacked; }
    public void setFileBacked(boolean fileBacked) { this.fileBacked = fileBacked; }
    public boolean hasInsertView() { return hasInsertView; }
    public void setHasInsertView(boolean hasInsertView) { this.hasInsertView = hasInsertView; }
    public boolean hasSearchView() { return hasSearchView; }
    public void setHasSearchView(boolean hasSearchView) { this.hasSearchView = hasSearchView; }
    /**
     * Icons are not parsed from the XML; ModuleJar.load and the copy constructor set them.
     */
    public byte[] getIcon16() { return icon16; }
    public void setIcon16(byte[] icon16) { this.icon16 = icon16; }
    public byte[] getIcon32() { return icon32; }
    public void setIcon32(byte[] icon32) { this.icon32 = icon32; }

    /**
     * The name of the module's file in the module folder: its name in lower case, as .xml.
     */
    public String getJarFilename() {
        // Locale.ENGLISH keeps the file name the same under any default locale, for example with a
        // Turkish dotless i. A null name throws.
        return name.toLowerCase(Locale.ENGLISH) + ".xml";
    }
}
