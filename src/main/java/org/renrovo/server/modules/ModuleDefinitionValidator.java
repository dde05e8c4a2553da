/*
 * Checks uploaded module definitions (raw XML bytes plus optional 16 and 32 pixel icons) before
 * they are accepted, and reports every problem as a ModuleChangeException. Each public entry point
 * first bounds the XML size. It then reads module-class and object-class from a separate hardened
 * DOM parse and compares them with the static class tables. Only after that does it build an
 * XmlModule and check its names, texts, self reference, fields and icons. New and imported modules
 * are checked as a whole, while validateAlteredModule merges the accepted changes into a given
 * base module and returns it.
 */
package org.renrovo.server.modules;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.renrovo.core.modules.DcAssociateModule;
import org.renrovo.core.modules.DcChildModule;
import org.renrovo.core.modules.DcMediaChildModule;
import org.renrovo.core.modules.DcMediaModule;
import org.renrovo.core.modules.DcMediaParentModule;
import org.renrovo.core.modules.DcModule;
import org.renrovo.core.modules.DcModules;
import org.renrovo.core.modules.DcParentModule;
import org.renrovo.core.modules.DcPropertyModule;
import org.renrovo.core.modules.ModuleSelfReference;
import org.renrovo.core.modules.xml.XmlField;
import org.renrovo.core.modules.xml.XmlModule;
import org.renrovo.core.objects.DcAssociate;
import org.renrovo.core.objects.DcField;
import org.renrovo.core.objects.DcMediaObject;
import org.renrovo.core.objects.DcObject;
import org.renrovo.core.objects.DcProperty;
import org.renrovo.core.utilities.definitions.DcFieldDefinition;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * This class validates uploaded module definitions and icons. 
 */
public class ModuleDefinitionValidator {

    /**
     * Byte limits for the XML (512 KiB) and for each icon (256 KiB); MAX_ICON_DIMENSION bounds
     * width and height separately, in pixels.
     */
    private static final int MAX_XML_SIZE = 512 * 1024;
    private static final int MAX_ICON_SIZE = 256 * 1024;
    private static final int MAX_ICON_DIMENSION = 512;
    /**
     * A definition may hold at most 150 fields with indices up to 10000; MAX_TEXT_LENGTH caps a
     * field's maximum length, though Integer.MAX_VALUE is accepted as well.
     */
    private static final int MAX_FIELDS = 150;
    private static final int MAX_FIELD_INDEX = 10000;
    private static final int MAX_TEXT_LENGTH = 1000000;
    
    // identifier-like strings as they are used for column names
    private static final Pattern COLUMN = Pattern.compile("[A-Za-z][A-Za-z0-9_]{0,59}");
    // Windows reserved filenames
    private static final Pattern RESERVED_FILENAME = Pattern.compile("(?i)(con|prn|aux|nul|com[0-9]|lpt[0-9])(\\..*)?");
    
    /**
     * Keys are exact class names; a module-class missing here yields null, which the non-null
     * object-class can never equal.
     */
    private static final Map<String, String> MODULE_TYPES = new HashMap<String, String>();  // module class --> object class
    /**
     * Consulted only when importing, so parent and child module classes are refused by the other
     * two entry points.
     */
    private static final Map<String, String> RELATED_MODULE_TYPES = new HashMap<String, String>();  // parent/child module class --> object class
    /**
     * Filled by allow(); a field type with no entry accepts no value type at all.
     */
    private static final Map<Integer, Set<Integer>> FIELD_TYPES = new HashMap<Integer, Set<Integer>>();  // field type --> value types
    static {
        // Keys and values are full class names, compared with the trimmed element text read from
        // the XML.
        MODULE_TYPES.put(DcModule.class.getName(), DcObject.class.getName());
        MODULE_TYPES.put(DcMediaModule.class.getName(), DcMediaObject.class.getName());
        MODULE_TYPES.put(DcPropertyModule.class.getName(), DcProperty.class.getName());
        MODULE_TYPES.put(DcAssociateModule.class.getName(), DcAssociate.class.getName());
        
        RELATED_MODULE_TYPES.put(DcParentModule.class.getName(), DcObject.class.getName());
        RELATED_MODULE_TYPES.put(DcChildModule.class.getName(), DcObject.class.getName());
        RELATED_MODULE_TYPES.put(DcMediaParentModule.class.getName(), DcMediaObject.class.getName());
        RELATED_MODULE_TYPES.put(DcMediaChildModule.class.getName(), DcMediaObject.class.getName());

        // field type, value type
        allow(3, 3);
        allow(18, 11);
        allow(12, 0);
        allow(16, 0);
        allow(2, 0);
        allow(4, 1);
        allow(11, 1);
        allow(5, 0);
        allow(6, 0);

        allow(24, 20);
        allow(21, 18);
        allow(20, 8);
    }
    
    /**
     * Adds one permitted pair, creating the value-type set on the first use of a field type; a
     * repeated pair is absorbed by the set.
     */
    private static void allow(int fieldType, int valueType) {
        Set<Integer> valueTypes = FIELD_TYPES.get(fieldType);
        if (valueTypes == null) {
            valueTypes = new HashSet<Integer>();
            FIELD_TYPES.put(fieldType, valueTypes);
        }
        valueTypes.add(valueType);
    }

    /**
     * Validate a new module.
     * @param xml The module definition in XML format
     * @param icon16 The 16 pixel icon, null if no icon is to be set 
     * @param icon32 The 32 pixel icon, null if no icon is to be set
     * @return The module definition as module definition object
     * @throws ModuleChangeException Thrown if the new module definition is not valid
     */
    public static XmlModule validateNewModule(byte[ ] xml, byte[ ] icon16, byte[ ] icon32) throws ModuleChangeException {
        // An empty array counts as missing, and the size test runs before any parsing, so
        // oversized input never reaches a parser.
        if (xml == null || xml.length == 0 || xml.length > MAX_XML_SIZE)
            throw new ModuleChangeException("The module definition is missing or too large");

        // Only allow supported combinations of module and object class.
        checkClasses(xml);
        
        XmlModule module;
        try {
            // Reached only once the class pair is supported; any failure while building the
            // XmlModule, whatever its type, is reported as an invalid definition with the cause
            // kept.
            module = new XmlModule(xml);
        } catch (Exception e) {
            throw new ModuleChangeException("The module definition is not valid", e);
        }
        // checkModule covers name, texts, self reference, parent/child indices and name
        // uniqueness; checkFields then covers every declared field.
        checkModule(module);
        checkFields(module);

        // Icons are checked last, so an XML problem is reported first even when an icon is also
        // bad.
        checkIcon(icon16);
        checkIcon(icon32);

        return module;
    }

    /**
     * Validates the definitions of the fields, required to complete the module definition.
     */
    public static void checkDefinitions(XmlModule module, Map<Integer, DcFieldDefinition> definitions) throws ModuleChangeException {
        // A null map means there are no definitions to check.
        if (definitions == null)
            return;
        
        // Known indices are the module's standard fields plus every index declared by its own XML
        // fields.
        Set<Integer> indices = getStandardFieldIndices(module);
        for (XmlField field : module.getFields()) {
            indices.add(field.getIndex());
        }

        // Each entry must both belong to a known index and hold a non-null definition; either
        // failure ends in the unknown-field exception, which reports the key. The tab text is
        // optional, may have at most 50 characters, and must not contain the sequence /&/.
        for (Map.Entry<Integer, DcFieldDefinition> entry : definitions.entrySet()) {
            if (indices.contains(entry.getKey()) && entry.getValue() != null) {
                checkText(entry.getValue().getTab(), 50, true, "tab");
                if (entry.getValue().getTab() != null && entry.getValue().getTab().contains("/&/")) {
                    throw new ModuleChangeException("The name of a tab contains characters which are not allowed");
                }
            } else {
                throw new ModuleChangeException("A field definition belongs to an unknown field (" + entry.getKey() + ")");
            }
        }
    }
    
    /**
     * Returns the field indices which the module has apart from its own defined fields.
     */
    private static Set<Integer> getStandardFieldIndices(XmlModule module) {
        Set<Integer> indices = new HashSet<Integer>();
        
        // Conversion needs module class, object class and name; without them only the second
        // source below contributes indices.
        if (module.getModuleClass() != null && module.getObjectClass() != null && module.getName() != null) {
            // Get fields from standard module
            Collection<XmlField> own = module.getFields();
            // The own fields are swapped out so the converted module lists only the fields it has
            // without them; finally restores the original collection even when convert throws.
            module.setFields(new ArrayList<XmlField>());
            try {
                DcModule converted = DcModules.convert(module);
                // A failing or null conversion simply adds no indices.
                if (converted != null) {
                    for (DcField field : converted.getFields()) {
                        indices.add(field.getIndex());
                    }
                }
            } catch (Exception e) {
                // ignore this
            } finally {
                module.setFields(own);
            }
        }
        
        // Get fields from known module definition
        DcModule objModule = module.getIndex() > 0 ? DcModules.get(module.getIndex()) : null;
        // When no registered module matches a positive index, a temporary instance of the exact
        // module class is built only to read its built-in fields; equals compares exact classes,
        // so any other module class gets no instance here.
        if (objModule == null && module.getModuleClass() != null) {
            if (module.getModuleClass().equals(DcMediaModule.class)) {
                objModule = new DcMediaModule(10, false, "", "", "", "", "", "");
            } else if (module.getModuleClass().equals(DcPropertyModule.class)) {
                objModule = new DcPropertyModule(10, "", "", "", "", "");
            } else if (module.getModuleClass().equals(DcAssociateModule.class)) {
                objModule = new DcAssociateModule(10, "", "", "", "", "", "");
            }
        }
        
        // With neither source available the result can be empty, and then only the module's own
        // field indices count as known.
        if (objModule != null) {
            for (DcField field : objModule.getFields()) {
                indices.add(field.getIndex());
            }
        }
        
        return indices;
    }
    
    /**
     * New modules pass no expected classes, so only the MODULE_TYPES pairing is checked.
     */
    private static void checkClasses(byte[ ] xml) throws ModuleChangeException { 
        checkClasses(xml, null, null);
    }

    /**
     * Validates a new module which is imported. 
     * The module class and the object class are taken from the module definition. 
     * This method also allows parent and child modules.
     * 
     * @param xml The module definition in XML format
     * @param icon16 The 16 pixel icon, null if no icon is to be set 
     * @param icon32 The 32 pixel icon, null if no icon is to be set
     * @return The module definition as module definition object
     * @throws ModuleChangeException Thrown if the new module definition is not valid
     */
    public static XmlModule validateImportedModule(byte[ ] xml, byte[ ] icon16, byte[ ] icon32) throws ModuleChangeException {
        // The same size rule as for new modules.
        if (xml == null || xml.length == 0 || xml.length > MAX_XML_SIZE)
            throw new ModuleChangeException("The module definition is missing or too large");

        // true also admits the parent and child pairs listed in RELATED_MODULE_TYPES.
        checkClasses(xml, true);
        
        XmlModule module;
        try {
            module = new XmlModule(xml);
        } catch (Exception e) {
            throw new ModuleChangeException("The module definition is not valid", e);
        }
        
        checkFilename(module.getName());  // the module name must be a vaild filename
        
        // other basic module and field properties
        checkText(module.getLabel(), 50, false, "label");
        checkText(module.getObjectName(), 50, false, "item name");
        checkText(module.getObjectNamePlural(), 50, false, "item name (plural)");
        checkText(module.getDescription(), 1000, true, "description");
        // Unlike validateNewModule, no parent/child index test and no name uniqueness test run
        // here.
        checkSelfReference(module);

        checkFields(module);

        checkIcon(icon16);
        checkIcon(icon32);

        return module;
    }

    /**
     * Parses the raw bytes separately, only to read the two class names before any XmlModule is
     * built.
     */
    private static void checkClasses(byte[ ] xml, boolean importedModule) throws ModuleChangeException {
        // Make sure that the module class and the object class have a correct combination
        // according to MODULE_TYPES, or for imported modules also according to RELATED_MODULE_TYPES.
        Document document;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // With these settings a document containing a DOCTYPE fails to parse, and XInclude and
            // entity expansion stay off; any parse failure becomes the not-valid exception below.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dbf.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
            dbf.setXIncludeAware(false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            document = db.parse(new ByteArrayInputStream(xml));
            
            // Get module and object class
            String moduleClass = text(document, "module-class");
            String objectClass = text(document, "object-class");
            
            // Example: DcChildModule with DcObject fails the first test, having no MODULE_TYPES
            // entry, but passes the second when importedModule is true.
            boolean valid = moduleClass != null
                    && objectClass != null
                    && (objectClass.equals(MODULE_TYPES.get(moduleClass))
                            || importedModule
                                && objectClass.equals(RELATED_MODULE_TYPES.get(moduleClass)));
                    
            if (!valid) {
                throw new ModuleChangeException("This type of module is not supported");
            }
        } catch (ModuleChangeException e) {
            // Rethrown unchanged so the specific message is not wrapped in the generic one below.
            throw e;
        } catch (Exception e) {
            throw new ModuleChangeException("The module definition is not valid", e);
        }
    }

    /**
     * Called with both expected names or with neither; when they are given the pair must match
     * exactly, and the supported-type test is skipped.
     */
    private static void checkClasses(byte[] xml, String expectedModuleClass, String expectedObjectClass) throws ModuleChangeException {
        // If expected classes are given (for an altered module), they must match the classes
        // in the module definition.
        // Otherwise we just make sure that the two classes have the correct combination according to MODULE_TYPES
        Document document;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dbf.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
            dbf.setXIncludeAware(false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            document = db.parse(new ByteArrayInputStream(xml));
            
            // Get module and object class
            String moduleClass = text(document, "module-class");
            String objectClass = text(document, "object-class");

            if (expectedModuleClass != null) {
                if (!expectedModuleClass.equals(moduleClass) || !expectedObjectClass.equals(objectClass))
                    throw new ModuleChangeException("The type of a module cannot be changed");
            } else if (moduleClass == null || objectClass == null || !objectClass.equals(MODULE_TYPES.get(moduleClass))) {
                throw new ModuleChangeException("This type of module is not supported");
            }
        } catch (ModuleChangeException e) {
            throw e;
        } catch (Exception e) {
            throw new ModuleChangeException("The module definition is not valid", e);
        }
    }

    /**
     * Uses the first element with this tag anywhere in the document and trims it; returns null
     * when the tag is absent.
     */
    private static String text(Document document, String tag) {
        Node node = document.getElementsByTagName(tag).item(0);
        return node != null && node.getTextContent() != null
                ? node.getTextContent().trim() 
                : null;
    }

    private static void checkModule(XmlModule module) throws ModuleChangeException {
        checkFilename(module.getName());  // the module name must be a vaild filename
        
        // other basic module and field properties
        checkText(module.getLabel(), 50, false, "label");
        checkText(module.getObjectName(), 50, false, "item name");
        checkText(module.getObjectNamePlural(), 50, false, "item name (plural)");
        checkText(module.getDescription(), 1000, true, "description");
        checkSelfReference(module);

        // check that this module is not a child or parent module,
        // and that it doesn't already exist
        if (module.getChildIndex() > 0 || module.getParentIndex() > 0)
            throw new ModuleChangeException("Parent and child modules cannot be created this way");
        // Uniqueness is looked up by name in DcModules; this failure carries a key as well as the
        // message.
        if (DcModules.get(module.getName()) != null)
            throw new ModuleChangeException("msgModuleNameNotUnique", "A module with this name already exists");
    }

    private static void checkSelfReference(XmlModule module) throws ModuleChangeException {
        ModuleSelfReference sr = module.getSelfReference();
        // A definition without a self reference has nothing to check here.
        if (sr == null)
            return;
        
        // self-reference can only be enabled with modules other than property and associate modules
        boolean enabled = sr.isEnabled();
        if (enabled && (DcPropertyModule.class.equals(module.getModuleClass()) || DcAssociateModule.class.equals(module.getModuleClass())))
            throw new ModuleChangeException("This type of module cannot refer to itself");
        
        // The item names are optional while self reference is disabled, and required, up to 50
        // characters, once it is enabled.
        checkText(sr.getItemNameOriginal(), 50, !enabled, "self reference item name");
        checkText(sr.getItemNamePluralOriginal(), 50, !enabled, "self reference item name (plural)");
    }
    
    private static void checkFields(XmlModule module) throws ModuleChangeException {
        
        // The count is checked before any field, so an oversized list fails without per-field
        // messages.
        if (module.getFields().size() > MAX_FIELDS)
            throw new ModuleChangeException("The module has too many fields");
        
        // check column names and field IDs to avoid duplicates
        // and check field type and maximum length
        Set<String> columns = new HashSet<String>();
        // Columns are compared lowercased, so "Title" and "TITLE" clash; indices collects only
        // positive values.
        Set<Integer> indices = new HashSet<Integer>();
        for (XmlField field : module.getFields()) {
            // field name
            checkText(field.getName(), 50, false, "field name");
            
            // column name
            String colName = field.getColumn();
            if (colName == null || !COLUMN.matcher(colName).matches())
                throw new ModuleChangeException("A field has a column name which is not allowed");
            if (!columns.add(colName.toLowerCase(Locale.ENGLISH)))
                throw new ModuleChangeException("msgFieldWithSameNameExists", "Two fields have the same column name");

            // field index
            int index = field.getIndex();
            // Index 0 may repeat, while any positive index up to 10000 may occur only once; with
            // two fields of index 7 the second fails, and two fields of index 0 both pass.
            if (index < 0 || index > MAX_FIELD_INDEX || (index > 0 && !indices.add(index)))
                throw new ModuleChangeException("A field has an index which is not allowed");
            
            // field and value type
            // there is one exception: reference to parent module
            boolean hasParentRef = field.getValueType() == 15 && field.getFieldType() == 5 && module.getParentIndex() > 0 && field.getModuleReference() == module.getParentIndex();
            // The parent reference covers only value type 15 with field type 5 whose module
            // reference equals the module's positive parent index; such a field skips the
            // FIELD_TYPES test and counts as a permitted reference below.
            Set<Integer> valueTypes = FIELD_TYPES.get(field.getFieldType());
            if (!hasParentRef && (valueTypes == null || !valueTypes.contains(field.getValueType())))
                throw new ModuleChangeException("A field has a type which is not allowed");

            // field maximum length
            int len = field.getMaximumLength();
            // Example: 2000000 is rejected, while 0, 1000000 and Integer.MAX_VALUE pass.
            if (len < 0 || (len > MAX_TEXT_LENGTH && len != Integer.MAX_VALUE))
                throw new ModuleChangeException("A field has a maximum length which is not allowed");

            // module reference
            boolean referenceField = hasParentRef || field.getValueType() == 18 || field.getValueType() == 8;
            // Only value type 18 or 8, or the parent reference, may carry a nonzero module
            // reference.
            if (!referenceField && field.getModuleReference() != 0)
                throw new ModuleChangeException("A field refers to a module while it is not a reference field");
        }
    }
    
    private static void checkFilename(String s) throws ModuleChangeException {
        // Reject characters which are not allowed in file names, leading or trailing dots or whitespace,
        // and reserved Windows file names.
        checkText(s, 50, false, "name");
        // checkText has already refused null, blank, control characters and more than 50
        // characters, so s is non-null; the trim comparison catches leading or trailing spaces, as
        // in " Books".
        if (s.matches(".*[\\\\/:*?\"<>|].*") || s.startsWith(".") || s.endsWith(".") || !s.equals(s.trim()) || RESERVED_FILENAME.matcher(s).matches())
            throw new ModuleChangeException("The name of the module contains characters which are not allowed");
    }
    
    private static void checkText(String s, int len, boolean empty, String name) throws ModuleChangeException {
        // Blank means null or only whitespace after trimming; the length limit below counts the
        // untrimmed characters.
        if (s == null || s.trim().length() == 0) {
            if (empty) {
                return;
            } else {
                throw new ModuleChangeException("The " + name + " of the module or field is missing");
            }
        }
        if (s.length() > len)
            throw new ModuleChangeException("The " + name + " of the module or field is too long");

        // control characters (including newline, carriage-return and tab), DEL, '<' and '>' are not allowed
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            // Compares UTF-16 units, so every character at or above 32 passes except DEL, '<' and
            // '>', including non-ASCII ones.
            if (c < 32 || c == 0x7f || c == '<' || c == '>')
                throw new ModuleChangeException("The " + name + " of the module or field contains characters which are not allowed");
        }
    }
    
    private static void checkIcon(byte[ ] icon) throws ModuleChangeException {
        // Null means no icon is set; an empty array is rejected below.
        if (icon == null)
            return;
        
        if (icon.length == 0 || icon.length > MAX_ICON_SIZE)
            throw new ModuleChangeException("An icon of the module is too large");
        
        try {
            // check the image data
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(icon));
            if (img == null || img.getWidth() > MAX_ICON_DIMENSION || img.getHeight() > MAX_ICON_DIMENSION)
                throw new ModuleChangeException("An icon of the module is not valid");
            // The decoded image serves only this check, so its resources are released.
            img.flush();
        } catch (ModuleChangeException e) {
            throw e;
        } catch (Exception e) {
            throw new ModuleChangeException("An icon of the module is not valid", e);
        }
    }
    
    /**
     * Validates an altered module.
     * Alterations can be removal or addition of fields, changing their names, searchability,
     * maximum length and in some cases the field type.
     * The label, item names, description, lending, container and file flags, the self reference
     * and the icons of the module can be changed as well.
     * The module class, the object class and the index of the module must remain the same.
     *  
     * @param base The given module definition. It is taken as base for the resulting module.
     * @param xml The new XML data
     * @param icon16 The 16 pixel icon, null if no icon is to be set
     * @param icon32 The 32 pixel icon, null if no icon is to be set
     * @return The altered base module definition
     * @throws ModuleChangeException Thrown if the new module definition is not valid
     */
    public static XmlModule validateAlteredModule(XmlModule base, byte[ ] xml, byte[ ] icon16, byte[ ] icon32) throws ModuleChangeException {
        if (xml == null || xml.length == 0 || xml.length > MAX_XML_SIZE)
            throw new ModuleChangeException("The module definition is missing or too large");

        // The module and object class must not change.
        checkClasses(xml, base.getModuleClass().getName(), base.getObjectClass().getName());
        
        XmlModule myModule;
        try {
            myModule = new XmlModule(xml);
        } catch (Exception e) {
            throw new ModuleChangeException("The module definition is not valid", e);
        }

        // Index equality ties the XML to base; the name is neither compared nor copied.
        if (myModule.getIndex() != base.getIndex())
            throw new ModuleChangeException("The module definition belongs to another module");
        
        // module label and description
        checkText(myModule.getLabel(), 50, false, "label");
        checkText(myModule.getObjectName(), 50, false, "item name");
        checkText(myModule.getObjectNamePlural(), 50, false, "item name (plural)");
        checkText(myModule.getDescription(), 1000, true, "description");
        base.setLabel(myModule.getLabel());  // those can be easily changed
        base.setObjectName(myModule.getObjectName());
        base.setObjectNamePlural(myModule.getObjectNamePlural());
        base.setDescription(myModule.getDescription());
        
        // certain flags can be altered: canBeLend, containerManaged, isFileBacked, selfReference
        base.setCanBeLend(myModule.canBeLend());
        base.setContainerManaged(myModule.isContainerManaged());
        base.setFileBacked(myModule.isFileBacked());
        // A definition without a self reference leaves the one in base unchanged.
        if (myModule.getSelfReference() != null) {
            checkSelfReference(myModule);
            base.setSelfReference(myModule.getSelfReference());
        }
        
        // icons
        checkIcon(icon16);
        checkIcon(icon32);
        // Null icons keep the icons base already has.
        if (icon16 != null) {
            base.setIcon16(icon16);
        }
        if (icon32 != null) {
            base.setIcon32(icon32);
        }

        // merge the fields specified in the XML data with the existing fields
        if (myModule.getFields().size() > MAX_FIELDS)
            throw new ModuleChangeException("The module has too many fields");
        // oldFields maps each existing index to its field. columns is seeded with every existing
        // column, lowercased (String.valueOf turns a null column into "null"), including fields
        // about to be dropped, so a new field cannot reuse any of them.
        Map<Integer, XmlField> oldFields = new HashMap<Integer, XmlField>();
        Set<String> columns = new HashSet<String>();
        for (XmlField field : base.getFields()) {
            oldFields.put(field.getIndex(), field);
            columns.add(String.valueOf(field.getColumn()).toLowerCase(Locale.ENGLISH));
        }
        // aFields becomes the whole new field list: kept existing fields, updated in place, plus
        // new ones. aFieldIndices catches an existing field listed twice, and newFieldIndices a
        // new index listed twice.
        List<XmlField> aFields = new ArrayList<XmlField>();
        Set<Integer> aFieldIndices = new HashSet<Integer>();
        Set<Integer> newFieldIndices = new HashSet<Integer>();
        for (XmlField field : myModule.getFields()) {
            // A field counts as existing when base already has its index; otherwise it is treated
            // as new.
            XmlField old = oldFields.get(field.getIndex());
            
            // field name
            checkText(field.getName(), 50, false, "field name");
    
            // field and value type
            boolean sameType = old != null && old.getFieldType() == field.getFieldType() && old.getValueType() == field.getValueType(); 
            // An existing field that keeps both types skips the FIELD_TYPES test, so its pair need
            // not be listed there; any other pair must be listed.
            Set<Integer> valueTypes = FIELD_TYPES.get(field.getFieldType());
            if (!sameType && (valueTypes == null || !valueTypes.contains(field.getValueType())))
                throw new ModuleChangeException("A field has a type which is not allowed");
            
            // field maximum length
            int len = field.getMaximumLength();
            if (len < 0 || (len > MAX_TEXT_LENGTH && len != Integer.MAX_VALUE))
                throw new ModuleChangeException("A field has a maximum length which is not allowed");
    
            if (old != null) {
                if (!aFieldIndices.add(old.getIndex()))
                    throw new ModuleChangeException("A field occurs twice");
                
                // column and module reference must remain equal
                // NOTE: this check does not enforce capitalization: different capitalization is allowed
                if (!String.valueOf(old.getColumn()).equalsIgnoreCase(field.getColumn()) || old.getModuleReference() != field.getModuleReference())
                    throw new ModuleChangeException("The column and the reference of an existing field cannot be changed");
                
                // check if any property changes, to avoid the check with isOverwritable in this case
                boolean changeType = old.getFieldType() != field.getFieldType() || old.getValueType() != field.getValueType();
                // modified covers every property this method copies, so a non-overwritable field
                // that is listed unchanged still passes.
                boolean modified = changeType
                        || !String.valueOf(old.getName()).equals(field.getName())
                        || old.isSearchable() != field.isSearchable()
                        || old.getMaximumLength() != field.getMaximumLength();
                if (modified && !old.isOverwritable())
                    throw new ModuleChangeException("msgFieldCannotBeAltered", "A field of the system cannot be changed");
                
                // A type change needs canBeConverted and canConvertTo for the new pair, after the
                // overwritable test. Without a type change the next check refuses, for example,
                // lowering a value type 0 field from 255 to 100.
                if (changeType && (!old.canBeConverted() || !old.canConvertTo(field.getFieldType(), field.getValueType())))
                    throw new ModuleChangeException("msgFieldCannotBeAltered", "The type of a field cannot be changed to this type");
                
                // the maximum length of a text field cannot be reduced if the type stays the same
                if (!changeType && field.getValueType() == 0 && field.getMaximumLength() < old.getMaximumLength())
                    throw new ModuleChangeException("The maximum length of a field cannot be made smaller");

                // change the field properties
                old.setName(field.getName());
                // Only name, searchability, maximum length and the two types are copied; column,
                // reference and other settings stay, and the old object itself goes into the list.
                old.setSearchable(field.isSearchable());
                old.setMaximumLength(field.getMaximumLength());
                old.setFieldType(field.getFieldType());
                old.setValueType(field.getValueType());
                aFields.add(old);
                
            } else {  // add new field
                // column name
                String colName = field.getColumn();
                // New columns use the same pattern and case-insensitive uniqueness as checkFields,
                // but are also checked against all existing columns.
                if (colName == null || !COLUMN.matcher(colName).matches())
                    throw new ModuleChangeException("A field has a column name which is not allowed");
                if (!columns.add(colName.toLowerCase(Locale.ENGLISH)))
                    throw new ModuleChangeException("msgFieldWithSameNameExists", "Two fields have the same column name");
                
                // field index
                if (field.getIndex() < 1 || field.getIndex() > MAX_FIELD_INDEX || !newFieldIndices.add(field.getIndex()))
                    throw new ModuleChangeException("A field has an index which is not allowed");
                
                // check module reference
                boolean referenceField = field.getValueType() == 18 || field.getValueType() == 8;
                // Unlike checkFields, a new field here needs an index from 1 to 10000, with 0
                // refused, and has no parent-reference exception; only value types 18 and 8 may
                // refer to a module.
                if (!referenceField && field.getModuleReference() != 0)
                    throw new ModuleChangeException("A field refers to a module while it is not a reference field");
                
                // set the properties of a new field
                field.setModule(base.getIndex());
                // A new field is bound to base's index and made enabled, writable and
                // overwritable; uiOnly is true exactly for value type 18.
                field.setEnabled(true);
                field.setReadonly(false);
                field.setOverwritable(true);
                field.setUiOnly(field.getValueType() == 18);
                aFields.add(field);
            }
        }
        
        // fields which are not overwritable must not be removed
        for (XmlField field : base.getFields()) {
            // Any base field whose index was not listed is dropped, unless it is not overwritable,
            // which aborts the whole change.
            if (!aFieldIndices.contains(field.getIndex()) && !field.isOverwritable())
                throw new ModuleChangeException("msgFieldCannotBeRemoved", "A field of the system cannot be removed");
        }

        // set the altered fields
        base.setFields(aFields);
        
        // The same base object is returned, now holding the merged field list.
        return base;
    }
}
