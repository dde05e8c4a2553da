/*
 * The module wizard through the started server, as an administrator: its options, the standard
 * fields, creating a module (its table, its items and its file as the next start reads it),
 * altering it (the columns follow), copying and relating modules, a definition that is refused,
 * and a normal user refused. The modules made here are named "Wzd ...".
 */
package org.renrovo.server.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.renrovo.server.TestServer.adminToken;
import static org.renrovo.server.TestServer.call;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.renrovo.core.DcConfig;
import org.renrovo.core.modules.DcModule;
import org.renrovo.core.modules.DcModules;
import org.renrovo.core.modules.xml.XmlModule;
import org.renrovo.core.objects.DcField;
import org.renrovo.core.objects.DcObject;
import org.renrovo.server.TestServer;
import org.renrovo.server.db.DatabaseManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Each test drives the /modulewizard endpoints over HTTP and then checks the result in this same
 * process, through the DcModules registry, DatabaseManager's column sets and the module files on
 * disk. Tests share one started server and one registry, so each test creates its modules under
 * names of its own.
 */
class ModuleWizardTest {

    /**
     * Runs once before any test of the class, so that every request below has a running server and
     * an administrator token.
     */
    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    /**
     * Every wizard request carries the administrator token; GET callers pass null as the body. The
     * raw response is returned so that refusals can be checked by status and body.
     */
    static HttpResponse<String> wizard(String method, String path, String json) throws Exception {
        return call(method, "/modulewizard" + path, adminToken(), json);
    }

    /**
     * Any status other than 200 fails the test before the body is parsed. The failure message
     * holds the path and the server's answer, so a refused call shows its reason.
     */
    static JsonElement ok(String method, String path, String json) throws Exception {
        HttpResponse<String> response = wizard(method, path, json);
        assertEquals(200, response.statusCode(), path + ": " + response.body());
        return JsonParser.parseString(response.body());
    }

    /** Creates a media module with the fields and answers its index. */
    static int create(String name, String fields) throws Exception {
        // The request is built by joining strings, so the name and the field list must already be
        // valid JSON text with nothing to escape. The body is an array holding one definition of
        // type 1, and the answer is an array whose first element is the new module's index.
        return ok("POST", "/create", "[{\"type\":1,\"name\":\"" + name + "\",\"objectName\":\"Item\",\"objectNamePlural\":\"Items\","
                + "\"fields\":[" + fields + "]}]").getAsJsonArray().get(0).getAsInt();
    }

    /**
     * Labels are compared exactly and the first match wins. Null means no such field, and
     * alteredModuleAddsAndDropsColumns relies on that to show that a field is gone.
     */
    static DcField field(DcModule module, String name) {
        for (DcField field : module.getFields())
            if (field.getLabel().equals(name))
                return field;
        return null;
    }

    /**
     * Keeps the order of the array. An element that is not an object, or that has no "name"
     * member, throws instead of being skipped.
     */
    static List<String> names(JsonArray list) {
        List<String> names = new ArrayList<>();
        for (JsonElement e : list)
            names.add(e.getAsJsonObject().get("name").getAsString());
        return names;
    }

    @Test
    void optionsAndStandardFields() throws Exception {
        JsonObject options = ok("GET", "/options", null).getAsJsonObject();
        // Exactly four module types are offered.
        assertEquals(4, options.getAsJsonArray("types").size());
        // Uses containsAll rather than equality, so further reference modules in the list do not
        // fail the check. The whole options object is shown on failure.
        assertTrue(names(options.getAsJsonArray("references")).containsAll(List.of("Book", "Genre", "Tag")), options.toString());
        // Compared as raw JSON text, so the three tab names must also come in this order.
        assertEquals("[\"Summary\",\"Information\",\"Technical information\"]", options.get("tabs").toString());

        // For type 1 the only standard field is Title. For type 2 the test expects three standard
        // fields, named in this order.
        assertEquals(List.of("Title"), names(ok("POST", "/standardfields", "{\"type\":1}").getAsJsonArray()));
        assertEquals(List.of("Alternative names", "Icon", "Name"), names(ok("POST", "/standardfields", "{\"type\":2}").getAsJsonArray()));
        // the book's fields are all its own
        assertEquals(0, ok("POST", "/standardfields", "{\"type\":0,\"index\":51}").getAsJsonArray().size());
    }

    @Test
    void createdModuleHasItsTableItsItemsAndItsFile() throws Exception {
        // The first entry names no field: it gives index 150 with standard set to true. The checks
        // below expect a TITLE column for it, and the value stored at index 150 is the title later
        // found in the item list. Genre has field type 20 and refers to module 16000.
        int index = create("Wzd Films", "{\"index\":150,\"standard\":true,\"required\":true,\"tab\":\"Main/Extra\"},"
                + "{\"name\":\"Director\",\"fieldType\":5,\"maxLength\":80,\"descriptive\":true},"
                + "{\"name\":\"Length\",\"fieldType\":4},{\"name\":\"Genre\",\"fieldType\":20,\"reference\":16000}");
        // The server runs in this process, so the registry shows the created module at once, with
        // no further request.
        DcModule module = DcModules.get(index);
        assertEquals(80, field(module, "Director").getMaximumLength());
        assertEquals(16000, field(module, "Genre").getReferenceIdx());
        // The database field name is upper-cased before the check because the column set is
        // compared against upper-case names such as TITLE.
        assertTrue(DatabaseManager.getInstance().getColumns(module.getTableName())
                .containsAll(Set.of("TITLE", field(module, "Director").getDatabaseFieldName().toUpperCase())));
        // the field settings are kept, the tab with its "/"
        assertTrue(module.getFieldDefinitions().get(150).isRequired());
        assertEquals("Main/Extra", module.getFieldDefinitions().get(150).getTab());

        // The item is saved directly through the connector, not through the API. setNew(true)
        // comes before saveItem so that the item is saved as a new one.
        DcObject film = module.getItem();
        film.setValue(150, "Wzd Alien");
        film.setValue(field(module, "Director").getIndex(), "Scott");
        film.setNew(true);
        DcConfig.getInstance().getConnector().saveItem(film);
        // An empty search body lists the module's items over HTTP. The saved title must appear
        // among them.
        HttpResponse<String> items = call("POST", "/items/" + index, adminToken(), "{}");
        assertEquals(200, items.statusCode());
        assertTrue(items.body().contains("Wzd Alien"), items.body());

        // the file from which the next start loads the module
        XmlModule stored = new XmlModule(Files.readAllBytes(Path.of(DcConfig.getInstance().getModuleDir(), "wzd films.xml")));
        // The stored file is converted back into a module. Its table name, its Director field
        // index and its number of fields must match the live module.
        DcModule loaded = DcModules.convert(stored);
        assertEquals(module.getTableName(), loaded.getTableName());
        assertEquals(field(module, "Director").getIndex(), field(loaded, "Director").getIndex());
        assertEquals(module.getFields().size(), loaded.getFields().size());
    }

    @Test
    void alteredModuleAddsAndDropsColumns() throws Exception {
        int index = create("Wzd Series", "{\"name\":\"Seasons\",\"fieldType\":4},{\"name\":\"Network\",\"fieldType\":5}");
        // The column name of Seasons is taken before the alteration, because afterwards field()
        // returns null for it and the name could no longer be looked up.
        String dropped = field(DcModules.get(index), "Seasons").getDatabaseFieldName().toUpperCase();

        // The current definition comes from GET /alter and is edited as JSON before being posted
        // back, so every setting the test does not touch goes back unchanged.
        JsonObject spec = ok("GET", "/alter/" + index, null).getAsJsonObject();
        JsonArray fields = new JsonArray();
        for (JsonElement f : spec.getAsJsonArray("fields"))
            if (!f.getAsJsonObject().get("name").getAsString().equals("Seasons"))
                fields.add(f);
        // The new field gives no index, so the server assigns one.
        fields.add(JsonParser.parseString("{\"name\":\"Country\",\"fieldType\":5,\"maxLength\":60}"));
        spec.add("fields", fields);
        spec.addProperty("description", "Altered");
        // A successful alteration answers with the module's unchanged index.
        assertEquals(index, ok("POST", "/alter/" + index, spec.toString()).getAsInt());

        DcModule module = DcModules.get(index);
        assertNull(field(module, "Seasons"));
        assertEquals(60, field(module, "Country").getMaximumLength());
        Set<String> columns = DatabaseManager.getInstance().getColumns(module.getTableName());
        assertTrue(columns.contains(field(module, "Country").getDatabaseFieldName().toUpperCase()), columns.toString());
        // The dropped field's column must be gone from the table, not merely from the module.
        assertFalse(columns.contains(dropped), columns.toString());
        // The description set in the posted spec is kept in the module's XML definition.
        assertEquals("Altered", module.getXmlModule().getDescription());

        // the last field (the highest index) goes and a new one comes: the new field takes no removed index
        String country = field(module, "Country").getDatabaseFieldName().toUpperCase();
        spec = ok("GET", "/alter/" + index, null).getAsJsonObject();
        fields = new JsonArray();
        for (JsonElement f : spec.getAsJsonArray("fields"))
            if (!f.getAsJsonObject().get("name").getAsString().equals("Country"))
                fields.add(f);
        fields.add(JsonParser.parseString("{\"name\":\"Episodes\",\"fieldType\":4}"));
        spec.add("fields", fields);
        assertEquals(index, ok("POST", "/alter/" + index, spec.toString()).getAsInt());
        // The alter spec now lists exactly two fields, Network kept from the start and Episodes
        // last.
        assertEquals(List.of("Network", "Episodes"), names(ok("GET", "/alter/" + index, null).getAsJsonObject().getAsJsonArray("fields")));
        columns = DatabaseManager.getInstance().getColumns(DcModules.get(index).getTableName());
        assertTrue(columns.contains(field(DcModules.get(index), "Episodes").getDatabaseFieldName().toUpperCase()), columns.toString());
        // The column of the removed Country field is gone from the table.
        assertFalse(columns.contains(country), columns.toString());
    }

    @Test
    void copiedModuleIsCreatedWithTheFieldsOfTheOriginal() throws Exception {
        int original = create("Wzd Games", "{\"name\":\"Platform\",\"fieldType\":5},{\"name\":\"Players\",\"fieldType\":4}");
        // GET /copy lists the modules that can be copied, and the new module must be among them.
        assertTrue(names(ok("GET", "/copy", null).getAsJsonArray()).contains("Wzd Games"));

        // The copy answer is a create definition carrying index 0 and the key from the query
        // parameter. Its name is changed before it is posted, so the copy does not reuse the
        // original's name.
        JsonObject copy = ok("GET", "/copy/" + original + "?key=games", null).getAsJsonObject();
        assertEquals(0, copy.get("index").getAsInt());
        assertEquals("games", copy.get("key").getAsString());
        copy.addProperty("name", "Wzd Board games");
        // The copied definition is wrapped in an array because /create takes a list of
        // definitions.
        int index = ok("POST", "/create", "[" + copy + "]").getAsJsonArray().get(0).getAsInt();

        DcModule module = DcModules.get(index);
        assertEquals("Wzd Board games", module.getName());
        // The field types of the original, 5 and 4, carry over to the copy.
        assertEquals(5, field(module, "Platform").getFieldType());
        assertEquals(4, field(module, "Players").getFieldType());
        // The copy gets a table of its own.
        assertFalse(module.getTableName().equals(DcModules.get(original).getTableName()));
    }

    @Test
    void relatedModulesBecomeParentAndChild() throws Exception {
        int parent = create("Wzd Albums", "{\"name\":\"Artist\",\"fieldType\":5}");
        int child = create("Wzd Tracks", "{\"name\":\"Duration\",\"fieldType\":4}");
        // GET /relate lists the modules that may be related, and both new modules must be among
        // them.
        List<String> relatable = names(ok("GET", "/relate", null).getAsJsonArray());
        assertTrue(relatable.containsAll(List.of("Wzd Albums", "Wzd Tracks")), relatable.toString());

        // A successful relation answers with the child's index. Both modules then point at each
        // other through getChild and getParent.
        assertEquals(child, ok("POST", "/relate", "{\"parent\":" + parent + ",\"child\":" + child + "}").getAsInt());
        assertEquals(child, DcModules.get(parent).getChild().getIndex());
        assertEquals(parent, DcModules.get(child).getParent().getIndex());
        // The child's table gains a column named after the parent's table plus "_ID", upper-cased.
        // A parent table named ALBUMS, for example, would give ALBUMS_ID.
        String column = (DcModules.get(parent).getTableName() + "_ID").toUpperCase();
        assertTrue(DatabaseManager.getInstance().getColumns(DcModules.get(child).getTableName()).contains(column));
        // a related module is not related again
        assertEquals("These modules cannot be related", wizard("POST", "/relate", "{\"parent\":" + child + ",\"child\":51}").body());
    }

    @Test
    void refusedDefinitionsAndUsers() throws Exception {
        // The module count is taken first, to show below that the refused definitions add nothing.
        int modules = DcModules.getModules().size();
        // The only field has an empty name, so the whole definition is refused with status 400 and
        // a readable reason.
        HttpResponse<String> noName = wizard("POST", "/create", "[{\"type\":0,\"name\":\"Wzd Boats\",\"objectName\":\"Boat\","
                + "\"objectNamePlural\":\"Boats\",\"fields\":[{\"name\":\"\",\"fieldType\":5}]}]");
        assertEquals(400, noName.statusCode());
        assertEquals("The field name of the module or field is missing", noName.body());
        // "BOOK" differs only in case from an existing module name and is refused. Only the body,
        // a message key, is checked here.
        assertEquals("msgModuleNameNotUnique", wizard("POST", "/create", "[{\"type\":0,\"name\":\"BOOK\",\"objectName\":\"B\","
                + "\"objectNamePlural\":\"Bs\",\"fields\":[]}]").body());
        assertEquals(modules, DcModules.getModules().size());
        // A refused definition leaves neither a registered module nor a module file behind.
        assertFalse(Files.exists(Path.of(DcConfig.getInstance().getModuleDir(), "wzd boats.xml")));

        // This user is not an administrator, and no rights are passed.
        TestServer.createUser("wzdreader", "Wzd-Reader-2026x", false, null);
        String reader = TestServer.login("wzdreader", "Wzd-Reader-2026x");
        // A logged-in user who is not an administrator gets 403 on both reading and changing. A
        // request with no token at all gets 401 instead.
        assertEquals(403, call("GET", "/modulewizard/options", reader, null).statusCode());
        assertEquals(403, call("POST", "/modulewizard/relate", reader, "{\"parent\":51,\"child\":16000}").statusCode());
        assertEquals(401, call("GET", "/modulewizard/options", null, null).statusCode());
    }
}
