/*
 * The self references of the books (field 300, the book they belong to) through the started
 * server: a book's parts, paged and filtered, and the columns of their list.
 */
package org.renrovo.server.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.renrovo.server.items.Books.book;
import static org.renrovo.server.items.Books.call;
import static org.renrovo.server.items.Books.names;
import static org.renrovo.server.items.Books.property;
import static org.renrovo.server.items.Books.status;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.renrovo.core.objects.DcObject;
import org.renrovo.server.TestServer;

import com.google.gson.JsonObject;

/**
 * Every book is made once for the class by the started server; the two made with the first book as
 * their parent are the parts that the listing below returns.
 */
class SelfReferencesTest {

    /**
     * The parent book, kept so that each test can build paths from its ID.
     */
    static DcObject dune;

    @BeforeAll
    static void books() throws Exception {
        TestServer.start();
        // The last argument is the parent; this book has none, so it heads the two parts made
        // next.
        dune = book("Srf Dune", 1965L, null, null, List.of(), null);
        // The only part with a tag, so a filter on that tag's text can find it alone.
        book("Srf Messiah", 1969L, null, null, List.of(property(16001, "Srf Desert")), dune);
        book("Srf Children", 1976L, null, null, List.of(), dune);
        // A book with no parent, which must not show up among the parts.
        book("Srf Emma", 1815L, null, null, List.of(), null);
    }

    @Test
    void partsAreListedPagedAndFilteredWithTheirColumns() throws Exception {
        call("POST", "/selfreferences/settings/51", "[{\"fieldIdx\":150,\"line\":1},{\"fieldIdx\":2,\"line\":1},{\"fieldIdx\":6,\"line\":2}]");
        String settings = call("GET", "/selfreferences/settings/51", null).toString();
        // The GET lists the saved columns first, each with its label, and then more entries
        // starting with field 1; the substring cuts the response at that entry, so only the saved
        // part is compared.
        assertEquals("[{\"fieldIdx\":150,\"label\":\"Title\",\"line\":1},{\"fieldIdx\":2,\"label\":\"Year\",\"line\":1},{\"fieldIdx\":6,\"label\":\"Tags\",\"line\":2},",
                settings.substring(0, settings.indexOf("{\"fieldIdx\":1,")));

        // The parts come sorted by name, so "Children" comes before "Messiah".
        JsonObject page = call("GET", "/selfreferences/51/" + dune.getID(), null).getAsJsonObject();
        assertEquals(List.of("Srf Children", "Srf Messiah"), names(page));
        assertEquals("[\"Srf Messiah 1969\",\"Srf Desert\"]", page.getAsJsonArray("items").get(1).getAsJsonObject().get("lines").toString());

        // the filter searches the lines, the referenced tags included
        assertEquals(List.of("Srf Messiah"), names(call("GET", "/selfreferences/51/" + dune.getID() + "?filter=desert", null)));
        // With start 1 and count 1 the page skips the first part and returns the second, while
        // total still counts both parts.
        page = call("GET", "/selfreferences/51/" + dune.getID() + "?start=1&count=1", null).getAsJsonObject();
        assertEquals(2, page.get("total").getAsInt());
        assertEquals(List.of("Srf Messiah"), names(page));
    }

    @Test
    void partsAreRefusedOutsideTheirModuleAndTheSettingsToUsers() throws Exception {
        // A module other than 51, or an ID that no book has, gives 404 instead of an empty list.
        assertEquals(404, status("GET", "/selfreferences/16000/" + dune.getID(), null));
        assertEquals(404, status("GET", "/selfreferences/51/no-such-book", null));

        // A plain user may read the column settings but gets 403 on changing them, even with an
        // empty list.
        TestServer.createUser("srfreader", "Reader-2026", false, null);
        String token = TestServer.login("srfreader", "Reader-2026");
        assertEquals(200, TestServer.call("GET", "/selfreferences/settings/51", token, null).statusCode());
        assertEquals(403, TestServer.call("POST", "/selfreferences/settings/51", token, "[]").statusCode());
    }
}
