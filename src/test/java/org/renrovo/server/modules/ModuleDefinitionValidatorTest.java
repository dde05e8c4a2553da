/*
 * The rules by which ModuleDefinitionValidator accepts or refuses a module definition: the kinds
 * of modules, the names, the fields, the changes of an existing module, the field settings and
 * the icons. The names of module 51 (Book) are taken on the started server.
 */
package org.renrovo.server.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.renrovo.core.modules.xml.XmlModule;
import org.renrovo.core.utilities.definitions.DcFieldDefinition;
import org.renrovo.server.TestServer;

/**
 * Uses the module 900 "Vld Cars"; it is never written, only validated, so each test can build its
 * XML again.
 */
class ModuleDefinitionValidatorTest {

    /**
     * These two classes form the accepted plain kind of module; the tests swap in other classes to
     * check the refusals.
     */
    static final String MODULE = "org.renrovo.core.modules.DcModule";
    static final String OBJECT = "org.renrovo.core.objects.DcObject";
    /**
     * A valid text field, index 1000 with column MAKER, that the new and altered modules build on.
     */
    static final String FIELD = "<field index=\"1000\" name=\"Maker\" column=\"MAKER\" valueType=\"0\" fieldType=\"5\" maxLength=\"100\"/>";

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    /**
     * Puts the module class, the object class, any extra module attributes and the field elements
     * into one UTF-8 definition.
     */
    static byte[] xml(String moduleClass, String objectClass, String attributes, String fields) {
        return ("<module index=\"900\" name=\"Vld Cars\" objectName=\"Car\" objectNamePlural=\"Cars\" " + attributes + ">"
                + "<module-class>" + moduleClass + "</module-class><object-class>" + objectClass + "</object-class>"
                + fields + "</module>").getBytes(StandardCharsets.UTF_8);
    }

    /** A module without fields under the name (escaped for XML). */
    static byte[] named(String name) {
        // Only "<" is escaped, so the name reaches the validator with that character intact while
        // the XML stays well formed.
        return new String(xml(MODULE, OBJECT, "", ""), StandardCharsets.UTF_8).replace("Vld Cars", name.replace("<", "&lt;")).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Validates as a new module with no icons and returns the message of the refusal; the test
     * fails if nothing is thrown.
     */
    static String refused(byte[] xml) {
        return assertThrows(ModuleChangeException.class, () -> ModuleDefinitionValidator.validateNewModule(xml, null, null)).getMessage();
    }

    /**
     * A second field, index 1001 named "Other", whose column, types and length each test supplies.
     */
    static String field(String attributes) {
        return "<field index=\"1001\" name=\"Other\" " + attributes + "/>";
    }

    @Test
    void kindsAndNamesOfNewModules() throws Exception {
        // A valid new module comes back parsed with its name.
        assertEquals("Vld Cars", ModuleDefinitionValidator.validateNewModule(xml(MODULE, OBJECT, "", FIELD), null, null).getName());
        // A plain module class with a property object class is a kind that cannot be created.
        assertEquals("This type of module is not supported", refused(xml(MODULE, "org.renrovo.core.objects.DcProperty", "", "")));
        // parent and child modules are only imported
        byte[] child = xml("org.renrovo.core.modules.DcChildModule", OBJECT, "", "");
        assertEquals("This type of module is not supported", refused(child));
        // The same child definition is accepted when it is imported.
        assertEquals("Vld Cars", ModuleDefinitionValidator.validateImportedModule(child, null, null).getName());
        assertEquals("Parent and child modules cannot be created this way", refused(xml(MODULE, OBJECT, "parent=\"51\"", "")));
        // A DOCTYPE that declares an entity makes the whole definition invalid.
        assertEquals("The module definition is not valid",
                refused(("<!DOCTYPE module [<!ENTITY x \"y\">]>" + new String(xml(MODULE, OBJECT, "", ""), StandardCharsets.UTF_8)).getBytes()));

        // Refused names: reserved device names, even with an extension and in any case, a trailing
        // dot, a slash, a leading space and "<".
        for (String name : new String[] {"con", "Lpt1.txt", "Cars.", "Ca/rs", " Cars", "Ca<rs"})
            assertTrue(refused(named(name)).contains("name of the module"), name);
        // A name of 51 characters is too long.
        assertEquals("The name of the module or field is too long", refused(named("x".repeat(51))));
        // "book" clashes with the existing module named Book even though the case differs, and the
        // refusal carries a message key rather than text.
        ModuleChangeException taken = assertThrows(ModuleChangeException.class, () -> ModuleDefinitionValidator.validateNewModule(named("book"), null, null));
        assertEquals("msgModuleNameNotUnique", taken.getKey());
        // A property module cannot be a self reference.
        assertEquals("This type of module cannot refer to itself", refused(xml("org.renrovo.core.modules.DcPropertyModule",
                "org.renrovo.core.objects.DcProperty", "selfReference=\"true\" selfReferenceName=\"Part\" selfReferenceNamePlural=\"Parts\"", "")));
    }

    @Test
    void fieldsOfNewModules() throws Exception {
        // The column "maker" clashes with MAKER although the field names differ, so columns are
        // compared without regard to case.
        ModuleChangeException same = assertThrows(ModuleChangeException.class, () -> ModuleDefinitionValidator.validateNewModule(
                xml(MODULE, OBJECT, "", FIELD + field("column=\"maker\" valueType=\"0\" fieldType=\"5\"")), null, null));
        assertEquals("msgFieldWithSameNameExists", same.getKey());
        // A column that starts with a digit is refused.
        assertEquals("A field has a column name which is not allowed", refused(xml(MODULE, OBJECT, "", field("column=\"1ST\" fieldType=\"5\""))));
        // Two fields with index 1000 are refused.
        assertEquals("A field has an index which is not allowed",
                refused(xml(MODULE, OBJECT, "", FIELD + field("column=\"B\" fieldType=\"5\"").replace("1001", "1000"))));
        // new fields without an index get theirs when the module is written
        ModuleDefinitionValidator.validateNewModule(xml(MODULE, OBJECT, "", field("column=\"A\" fieldType=\"5\"").replace("1001", "0")
                + field("column=\"B\" fieldType=\"5\"").replace("1001", "0")), null, null);
        // Value type 1 does not fit field type 5.
        assertEquals("A field has a type which is not allowed", refused(xml(MODULE, OBJECT, "", field("column=\"A\" valueType=\"1\" fieldType=\"5\""))));
        // Field type 5 refuses a maximum length of 1000001, while field type 2 accepts any int, up
        // to Integer.MAX_VALUE.
        assertEquals("A field has a maximum length which is not allowed",
                refused(xml(MODULE, OBJECT, "", field("column=\"A\" fieldType=\"5\" maxLength=\"1000001\""))));
        ModuleDefinitionValidator.validateNewModule(xml(MODULE, OBJECT, "", field("column=\"A\" fieldType=\"2\" maxLength=\"" + Integer.MAX_VALUE + "\"")), null, null);
        // A reference is only allowed on a reference field, which the next line accepts with value
        // type 8 and field type 20.
        assertEquals("A field refers to a module while it is not a reference field",
                refused(xml(MODULE, OBJECT, "", field("column=\"A\" fieldType=\"5\" reference=\"16000\""))));
        ModuleDefinitionValidator.validateNewModule(xml(MODULE, OBJECT, "", field("column=\"A\" valueType=\"8\" fieldType=\"20\" reference=\"16000\"")), null, null);
        // An empty field name counts as missing.
        assertEquals("The field name of the module or field is missing", refused(xml(MODULE, OBJECT, "", field("column=\"A\" fieldType=\"5\"").replace("Other", ""))));
        StringBuilder many = new StringBuilder();
        // 151 fields are one too many, so the next check refuses the module.
        for (int i = 1; i <= 151; i++)
            many.append("<field index=\"").append(i).append("\" name=\"F").append(i).append("\" column=\"F").append(i).append("\" fieldType=\"5\"/>");
        assertEquals("The module has too many fields", refused(xml(MODULE, OBJECT, "", many.toString())));
    }

    static XmlModule base() throws Exception {
        // Maker plus a field that is not overwritable, which the validator treats as a field of
        // the system.
        return new XmlModule(xml(MODULE, OBJECT, "", FIELD + "<field index=\"1001\" name=\"Fixed\" column=\"FIXED\" valueType=\"1\" fieldType=\"4\" overwritable=\"false\"/>"));
    }

    /**
     * Checks a new version against the base module and returns the message of its refusal.
     */
    static String alterRefused(String attributes, String fields) {
        return assertThrows(ModuleChangeException.class, () ->
                ModuleDefinitionValidator.validateAlteredModule(base(), xml(MODULE, OBJECT, attributes, fields), null, null)).getMessage();
    }

    /**
     * The system field as in the base but without the overwritable attribute; the changes below
     * keep it so that only the change under test is refused.
     */
    static final String FIXED = "<field index=\"1001\" name=\"Fixed\" column=\"FIXED\" valueType=\"1\" fieldType=\"4\"/>";

    @Test
    void changesOfExistingModules() throws Exception {
        // Allowed changes: the label, the field's name, its type from 5 to 6, a larger maximum
        // length, and a new field.
        XmlModule altered = ModuleDefinitionValidator.validateAlteredModule(base(), xml(MODULE, OBJECT, "label=\"Autos\"",
                FIELD.replace("Maker", "Brand").replace("fieldType=\"5\"", "fieldType=\"6\"").replace("maxLength=\"100\"", "maxLength=\"200\"") + FIXED
                + "<field index=\"1002\" name=\"Color\" column=\"COLOR\" fieldType=\"5\" enabled=\"false\" overwritable=\"false\"/>"), null, null);
        assertEquals("Autos", altered.getLabel());
        assertEquals("Brand", altered.getFields().get(0).getName());
        assertEquals(6, altered.getFields().get(0).getFieldType());
        // The new field was sent with enabled and overwritable false, yet it comes out with both
        // true.
        assertTrue(altered.getFields().get(2).isEnabled() && altered.getFields().get(2).isOverwritable());

        // Swapping to media classes changes the module's type, which is refused.
        assertEquals("The type of a module cannot be changed", assertThrows(ModuleChangeException.class, () ->
                ModuleDefinitionValidator.validateAlteredModule(base(), xml("org.renrovo.core.modules.DcMediaModule",
                        "org.renrovo.core.objects.DcMediaObject", "", FIELD + FIXED), null, null)).getMessage());
        // Index 901 does not match the base's 900.
        assertEquals("The module definition belongs to another module", assertThrows(ModuleChangeException.class, () ->
                ModuleDefinitionValidator.validateAlteredModule(base(), new String(xml(MODULE, OBJECT, "", FIELD + FIXED),
                        StandardCharsets.UTF_8).replace("900", "901").getBytes(StandardCharsets.UTF_8), null, null)).getMessage());
        // The column of an existing field is fixed.
        assertEquals("The column and the reference of an existing field cannot be changed", alterRefused("", FIELD.replace("MAKER", "BRAND") + FIXED));
        // The system field cannot be renamed or dropped.
        assertEquals("A field of the system cannot be changed", alterRefused("", FIELD + FIXED.replace("Fixed", "Loose")));
        assertEquals("A field of the system cannot be removed", alterRefused("", FIELD));
        // Changing text type 5 to type 4 with value type 1 is not an allowed change.
        assertEquals("The type of a field cannot be changed to this type",
                alterRefused("", FIELD.replace("valueType=\"0\" fieldType=\"5\"", "valueType=\"1\" fieldType=\"4\"") + FIXED));
        // Going from 100 to 50 would shorten stored values, and that is refused.
        assertEquals("The maximum length of a field cannot be made smaller", alterRefused("", FIELD.replace("maxLength=\"100\"", "maxLength=\"50\"") + FIXED));
        // Unlike a new module, an altered module refuses a new field with index 0.
        assertEquals("A field has an index which is not allowed",
                alterRefused("", FIELD + FIXED + "<field index=\"0\" name=\"New\" column=\"NEW\" fieldType=\"5\"/>"));
        // A new field whose column matches MAKER, ignoring case, clashes with the existing field.
        assertEquals("msgFieldWithSameNameExists", assertThrows(ModuleChangeException.class, () -> ModuleDefinitionValidator.validateAlteredModule(
                base(), xml(MODULE, OBJECT, "", FIELD + FIXED + "<field index=\"1003\" name=\"New\" column=\"Maker\" fieldType=\"5\"/>"), null, null)).getKey());
    }

    static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank ARGB image of the given size, encoded as PNG.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }

    @Test
    void fieldSettingsAndIcons() throws Exception {
        XmlModule module = base();
        // The tab path "Main/Extra" is accepted, as is index 206, though it is not among the
        // definition's fields.
        ModuleDefinitionValidator.checkDefinitions(module, Map.of(1000, definition(1000, "Main/Extra"), 206, definition(206, null)));
        // An index outside the module is refused, with the index in the message.
        assertEquals("A field definition belongs to an unknown field (77)", assertThrows(ModuleChangeException.class, () ->
                ModuleDefinitionValidator.checkDefinitions(module, Map.of(77, definition(77, null)))).getMessage());
        // "&" is not allowed in a tab name.
        assertEquals("The name of a tab contains characters which are not allowed", assertThrows(ModuleChangeException.class, () ->
                ModuleDefinitionValidator.checkDefinitions(module, Map.of(1000, definition(1000, "Main/&/Extra")))).getMessage());

        // Icons of 16 by 16 and 32 by 32 pixels are accepted.
        ModuleDefinitionValidator.validateNewModule(xml(MODULE, OBJECT, "", ""), png(16, 16), png(32, 32));
        // Bytes that are not an image are refused, as is a PNG 513 pixels wide.
        assertEquals("An icon of the module is not valid", assertThrows(ModuleChangeException.class, () ->
                ModuleDefinitionValidator.validateNewModule(xml(MODULE, OBJECT, "", ""), "no image".getBytes(), null)).getMessage());
        assertEquals("An icon of the module is not valid", assertThrows(ModuleChangeException.class, () ->
                ModuleDefinitionValidator.validateNewModule(xml(MODULE, OBJECT, "", ""), png(513, 16), null)).getMessage());
        assertEquals("An icon of the module is too large", assertThrows(ModuleChangeException.class, () ->
                ModuleDefinitionValidator.validateNewModule(xml(MODULE, OBJECT, "", ""), new byte[0], null)).getMessage());
    }

    /**
     * A field definition that differs only in index and tab.
     */
    static DcFieldDefinition definition(int index, String tab) {
        return new DcFieldDefinition(0, index, null, true, false, false, false, tab, false);
    }
}
