/*
 * The property lists (genres 16000, tags 16001) through the started server: their modules and
 * values, create, delete and merge, and the rights they are refused without.
 */
package org.renrovo.server.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.renrovo.server.TestServer.call;
import static org.renrovo.server.items.Books.book;
import static org.renrovo.server.items.Books.names;
import static org.renrovo.server.items.Books.property;
import static org.renrovo.server.items.Books.status;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.renrovo.core.objects.DcObject;
import org.renrovo.server.TestServer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The tests share the genres and tags made in books(), and each test checks the counts those
 * values reach at that point.
 */
class PropertiesTest {

    /** Rights on the books: the fields of the genres may not be seen. */
    static final String BOOKS = "[{\"moduleIdx\":51,\"fields\":[{\"fieldIdx\":150,\"edit\":true}]},"
            + "{\"moduleIdx\":16000,\"fields\":[{\"fieldIdx\":150},{\"fieldIdx\":151},{\"fieldIdx\":152},{\"fieldIdx\":206}]}]";

    /**
     * Dune holds sf with both tags, Messiah holds scienceFiction with desert, and Emma holds novel
     * with classic.
     */
    static DcObject sf;
    static DcObject scienceFiction;
    static DcObject novel;
    static DcObject classic;
    static DcObject desert;

    @BeforeAll
    static void books() throws Exception {
        TestServer.start();
        sf = property(16000, "Prp SF");
        scienceFiction = property(16000, "Prp Science Fiction");
        novel = property(16000, "Prp Novel");
        classic = property(16001, "Prp Classic");
        desert = property(16001, "Prp Desert");
        book("Prp Dune", null, null, sf, List.of(classic, desert), null);
        book("Prp Messiah", null, null, scienceFiction, List.of(desert), null);
        book("Prp Emma", null, null, novel, List.of(classic), null);
    }

    /** The values of a property list by name. */
    static Map<String, JsonObject> values(int moduleIdx) throws Exception {
        // Values are keyed by name, so a name that is gone reads as null.
        Map<String, JsonObject> values = new HashMap<>();
        for (JsonElement value : Books.call("GET", "/properties/" + moduleIdx, null).getAsJsonArray())
            values.put(value.getAsJsonObject().get("name").getAsString(), value.getAsJsonObject());
        return values;
    }

    static List<String> books(int fieldIdx, DcObject value) throws Exception {
        // The tags (field 6) are matched with operator 3 and the genre with operator 1, the same
        // pairs the item tests use.
        return names(Books.call("POST", "/items/51", "{\"query\":\"prp \",\"advanced\":{\"conditions\":[{\"fieldIdx\":" + fieldIdx
                + ",\"operator\":" + (fieldIdx == 6 ? 3 : 1) + ",\"value\":\"" + value.getID() + "\"}]}}"));
    }

    @Test
    void propertiesAreListedCreatedDeletedAndMerged() throws Exception {
        String modules = Books.call("GET", "/properties/modules/51", null).toString();
        assertTrue(modules.contains("\"index\":16000") && modules.contains("\"index\":16001"), modules);
        // Only Dune holds Prp SF, so its usage is 1.
        assertEquals(1, values(16000).get("Prp SF").get("usage").getAsInt());

        // Of three names only Prp Poetry is made: the trimmed lower-case repeat in the same
        // request makes no second value and is not reported, and the case-changed name of an
        // existing genre is listed as skipped.
        JsonObject created = Books.call("POST", "/properties/16000/create", "{\"names\":[\"Prp Poetry\",\" prp poetry \",\"PRP SCIENCE FICTION\"]}").getAsJsonObject();
        assertEquals(1, created.get("count").getAsInt());
        assertEquals("[\"PRP SCIENCE FICTION\"]", created.get("skipped").toString());
        // an empty name makes no value
        assertEquals(0, Books.call("POST", "/properties/16000/create", "{\"names\":[\" \"]}").getAsJsonObject().get("count").getAsInt());

        String poetry = values(16000).get("Prp Poetry").get("id").getAsString();
        // A value made just now is held by no book, which allows the plain delete below.
        assertEquals(0, values(16000).get("Prp Poetry").get("usage").getAsInt());
        assertEquals(1, Books.call("POST", "/properties/16000/delete", "{\"ids\":[\"" + poetry + "\"]}").getAsJsonObject().get("count").getAsInt());

        // Merging moves the books of Prp SF to Prp Science Fiction and removes Prp SF.
        Books.call("POST", "/properties/16000/merge", "{\"ids\":[\"" + sf.getID() + "\"],\"targetId\":\"" + scienceFiction.getID() + "\"}");
        Map<String, JsonObject> genres = values(16000);
        assertEquals(null, genres.get("Prp SF"));
        assertEquals(2, genres.get("Prp Science Fiction").get("usage").getAsInt());
        // The merged name is kept as an alternative name, set between semicolons.
        assertEquals(";Prp SF;", genres.get("Prp Science Fiction").get("alternativeNames").getAsString());
        assertEquals(List.of("Prp Dune", "Prp Messiah"), books(5, scienceFiction));
    }

    @Test
    void mergeAndDeleteKeepTheReferencesRight() throws Exception {
        // a book that held both tags holds the target once
        Books.call("POST", "/properties/16001/merge", "{\"ids\":[\"" + desert.getID() + "\"],\"targetId\":\"" + classic.getID() + "\"}");
        // Desert was held by Dune and Messiah and classic by Dune and Emma; after the merge Dune
        // counts once, giving three books.
        assertEquals(3, values(16001).get("Prp Classic").get("usage").getAsInt());
        assertEquals(List.of("Prp Dune", "Prp Emma", "Prp Messiah"), books(6, classic));

        // An empty target, a target that is also one of the merged values, and module 51, which is
        // no property list, are each refused with 400.
        assertEquals(400, status("POST", "/properties/16001/merge", "{\"ids\":[\"" + classic.getID() + "\"],\"targetId\":\"\"}"));
        assertEquals(400, status("POST", "/properties/16001/merge", "{\"ids\":[\"" + classic.getID() + "\"],\"targetId\":\"" + classic.getID() + "\"}"));
        assertEquals(400, status("GET", "/properties/51", null));

        var inUse = call("POST", "/properties/16000/delete", TestServer.adminToken(), "{\"ids\":[\"" + novel.getID() + "\"]}");
        assertEquals(409, inUse.statusCode());
        // Only Emma holds the novel genre, and the refusal answers 409 with 1 as its body.
        assertEquals("1", inUse.body());
        // With cascade the genre is deleted anyway, and Emma's genre field then reads as an empty
        // string.
        Books.call("POST", "/properties/16000/delete", "{\"ids\":[\"" + novel.getID() + "\"],\"cascade\":true}");
        assertEquals("", Books.call("POST", "/items/51", "{\"query\":\"prp emma\"}").getAsJsonArray().get(0).getAsJsonObject()
                .getAsJsonObject("values").get("5").getAsString());
    }

    @Test
    void theListsAreRefusedWithoutTheirRights() throws Exception {
        // The BOOKS rights give the user the title of the books and fields of the genres, but no
        // permission to manage the lists.
        TestServer.createUser("prpreader", "Reader-2026", false, BOOKS);
        String token = TestServer.login("prpreader", "Reader-2026");

        // without the ManageItem permission no list is offered
        assertEquals("[]", call("GET", "/properties/modules/51", token, null).body());
        assertEquals(403, call("GET", "/properties/16000", token, null).statusCode());
        assertEquals(403, call("POST", "/properties/16000/create", token, "{\"names\":[\"Prp X\"]}").statusCode());
        // The placeholder IDs get 403 rather than an answer about the IDs themselves.
        assertEquals(403, call("POST", "/properties/16000/merge", token, "{\"ids\":[\"a\"],\"targetId\":\"b\"}").statusCode());
        assertEquals(403, call("POST", "/properties/16000/delete", token, "{\"ids\":[\"a\"]}").statusCode());
    }
}
