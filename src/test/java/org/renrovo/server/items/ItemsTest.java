/*
 * The items of a module through the started server: list, page, sync window and count, with a
 * search text, quick filters and advanced filters.
 */
package org.renrovo.server.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.renrovo.server.items.Books.book;
import static org.renrovo.server.items.Books.call;
import static org.renrovo.server.items.Books.names;
import static org.renrovo.server.items.Books.property;
import static org.renrovo.server.items.Books.status;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.renrovo.core.DcConfig;
import org.renrovo.core.objects.DcObject;
import org.renrovo.core.security.SecuredUser;
import org.renrovo.server.TestServer;
import org.renrovo.server.web.api.manager.AdvancedFilters;
import org.renrovo.server.web.api.model.AdvancedFilter;

import com.google.gson.JsonParser;

/**
 * Each test reads the books saved once in books(), filtered by the "itm " search text so items
 * saved by other test classes stay out.
 */
class ItemsTest {

    static long since;
    static DcObject scifi;
    static DcObject classic;
    static DcObject desert;

    @BeforeAll
    static void books() throws Exception {
        TestServer.start();
        // the items saved before lie a second back, as the sync compares whole seconds
        Thread.sleep(1100);
        // Taken after the pause, so the sync and count below see only what books() saves from here
        // on.
        since = System.currentTimeMillis();
        scifi = property(16000, "Itm Science Fiction");
        classic = property(16001, "Itm Classic");
        desert = property(16001, "Itm Desert");
        book("Itm Dune", 1965L, "2019-03-01", scifi, List.of(classic, desert), null);
        book("Itm Messiah", 1969L, "2019-05-02", scifi, List.of(desert), null);
        book("Itm Emma", 1815L, "2021-07-07", null, List.of(classic), null);
        // Ulysses has no year and no purchase date, and a genre but an empty tag list, which the
        // filters on empty values rely on.
        book("Itm Ulysses", null, null, property(16000, "Itm Novel"), List.of(), null);
    }

    static List<String> search(String advanced) throws Exception {
        return names(call("POST", "/items/51", "{\"query\":\"itm \",\"advanced\":{\"conditions\":[" + advanced + "]}}"));
    }

    @Test
    void itemsAreListedPagedSyncedAndCounted() throws Exception {
        assertEquals(List.of("Itm Dune", "Itm Emma", "Itm Messiah", "Itm Ulysses"), names(call("POST", "/items/51", "{\"query\":\"itm \"}")));
        // Operator 12 with 1900 keeps the years 1969 and 1965 and drops 1815 and the empty year;
        // sorting field 2 descending puts 1969 first.
        assertEquals(List.of("Itm Messiah", "Itm Dune"), names(call("POST", "/items/51",
                "{\"query\":\"itm \",\"advanced\":{\"conditions\":[{\"fieldIdx\":2,\"operator\":12,\"value\":\"1900\"}],\"sortFieldIdx\":\"2\",\"sortDirection\":\"desc\"}}")));

        // In name order Dune, Emma, Messiah, Ulysses, a start of 1 skips Dune and a limit of 2
        // stops after Messiah, while total still counts all four.
        var page = call("POST", "/items/51/page", "{\"query\":\"itm \",\"start\":1,\"limit\":2}").getAsJsonObject();
        assertEquals(4, page.get("total").getAsInt());
        assertEquals(List.of("Itm Emma", "Itm Messiah"), names(page));
        page = call("POST", "/items/51/page", "{\"query\":\"itm \",\"advanced\":{\"conditions\":[{\"fieldIdx\":6,\"operator\":3,\"value\":\""
                + desert.getID() + "\"}]}}").getAsJsonObject();
        assertEquals(List.of("Itm Dune", "Itm Messiah"), names(page));

        // The three genres and tags saved after since are not books, so module 51 gives four; the
        // sync window starting at 1 leaves three.
        assertEquals(4, names(call("POST", "/items/51/sync/0/10?modifiedAfter=" + since, "{}")).size());
        assertEquals(3, names(call("POST", "/items/51/sync/1/10?modifiedAfter=" + since, "{}")).size());
        assertEquals(4, call("POST", "/items/51/count?modifiedAfter=" + since, "{}").getAsInt());
        // A modifiedAfter two seconds in the future leaves nothing to count.
        assertEquals(0, call("POST", "/items/51/count?modifiedAfter=" + (System.currentTimeMillis() + 2000), "{}").getAsInt());

        // Module 99 answers 404 for both the list and the count.
        assertEquals(404, status("POST", "/items/99", "{}"));
        assertEquals(404, status("POST", "/items/99/count", "{}"));
    }

    @Test
    void fieldsTheUserMayNotViewAreLeftOut() throws Exception {
        // The user's rights hide field 2 of the books, so its answers carry no year while the
        // title stays.
        TestServer.createUser("noyear", "Noyear-2026", false, "[{\"moduleIdx\":51,\"fields\":[{\"fieldIdx\":2,\"view\":false}]}]");
        String body = TestServer.call("POST", "/items/51", TestServer.login("noyear", "Noyear-2026"), "{\"query\":\"itm dune\"}").body();
        var values = JsonParser.parseString(body).getAsJsonArray().get(0).getAsJsonObject().getAsJsonObject("values");
        assertEquals("Itm Dune", values.get("150").getAsString());
        assertFalse(values.has("2"));
        // The administrator's answer for the same book still holds the year, sent as the string
        // "1965".
        assertEquals("1965", call("POST", "/items/51", "{\"query\":\"itm dune\"}").getAsJsonArray().get(0)
                .getAsJsonObject().getAsJsonObject("values").get("2").getAsString());
    }

    @Test
    void advancedFilterOperatorsSelectTheirItems() throws Exception {
        assertEquals(List.of("Itm Dune"), search("{\"fieldIdx\":4,\"operator\":1,\"value\":\"2019-03-01\"}"));
        // The three books with a purchase date are selected and Ulysses, which has none, is not.
        assertEquals(List.of("Itm Dune", "Itm Emma", "Itm Messiah"), search("{\"fieldIdx\":4,\"operator\":10,\"value\":\"3\"}"));
        assertEquals(List.of("Itm Dune", "Itm Messiah"), search("{\"fieldIdx\":5,\"operator\":1,\"value\":\"" + scifi.getID() + "\"}"));
        // Operator 5 on the tags keeps only Ulysses, the one book saved with an empty tag list.
        assertEquals(List.of("Itm Ulysses"), search("{\"fieldIdx\":6,\"operator\":5}"));
        // a quick filter on a multiple reference selects the items that hold the value
        assertEquals(List.of("Itm Dune", "Itm Emma"), names(call("POST", "/items/51",
                "{\"query\":\"itm \",\"filters\":[{\"fieldIdx\":6,\"value\":\"" + classic.getID() + "\"}]}")));
    }

    @Test
    void advancedFiltersWithBadValuesAreRefused() throws Exception {
        // Each condition is refused with 400: a year that is not a number, an impossible date, an
        // unknown genre ID, a blank title value and field 0; the condition is the failure message.
        for (String condition : new String[] {
                "{\"fieldIdx\":2,\"operator\":12,\"value\":\"abc\"}",
                "{\"fieldIdx\":4,\"operator\":11,\"value\":\"2019-13-45\"}",
                "{\"fieldIdx\":5,\"operator\":1,\"value\":\"no-such-genre\"}",
                "{\"fieldIdx\":150,\"operator\":3,\"value\":\" \"}",
                "{\"fieldIdx\":0,\"operator\":1,\"value\":\"x\"}"})
            assertEquals(400, status("POST", "/items/51", "{\"advanced\":{\"conditions\":[" + condition + "]}}"), condition);
    }

    /**
     * The or flag joins a condition to the result of those before it, as the comment in the test
     * below traces.
     */
    static AdvancedFilter.Condition condition(int fieldIdx, int operator, String value, boolean or) {
        AdvancedFilter.Condition condition = new AdvancedFilter.Condition();
        condition.fieldIdx = fieldIdx;
        condition.operator = operator;
        condition.value = value;
        condition.or = or;
        return condition;
    }

    static List<String> titles(SecuredUser su, AdvancedFilter filter) {
        return DcConfig.getInstance().getConnector().getItems(AdvancedFilters.toDataFilter(su, 51, filter, true), null)
                .stream().map(dco -> (String) dco.getValue(150)).toList();
    }

    @Test
    void advancedFiltersSelectItemsAndAreSavedPerUser() throws Exception {
        // A user built directly, not through the web API; its name also names the file the filters
        // are saved in.
        SecuredUser su = new SecuredUser("itmreader", true);

        AdvancedFilter filter = new AdvancedFilter();
        filter.conditions.add(condition(2, 11, "1966", false));
        filter.conditions.add(condition(150, 3, "itm", false));
        // The year condition drops Messiah (1969) and the empty year of Ulysses, leaving Dune and
        // Emma.
        assertEquals(List.of("Itm Dune", "Itm Emma"), titles(su, filter));

        // the conditions are joined from left to right: ((before 1966 or empty) and a genre) and "itm"
        filter.conditions.add(1, condition(2, 5, null, true));
        filter.conditions.add(2, condition(5, 6, null, false));
        filter.sortDirection = "desc";
        filter.sortFieldIdx = "150";
        // Emma falls out as it has no genre, Messiah as 1969 is not before 1966, and sorting by
        // title descending puts Ulysses before Dune.
        assertEquals(List.of("Itm Ulysses", "Itm Dune"), titles(su, filter));

        filter.conditions.add(condition(2, 3, "1900", false));
        // Operator 3, accepted on the tags and the title, is refused on the year, and the method
        // throws rather than answering a filter.
        assertThrows(IllegalArgumentException.class, () -> AdvancedFilters.toDataFilter(su, 51, filter, true));
        // Removes that fifth condition again so the filter can be saved.
        filter.conditions.remove(4);

        filter.conditions.add(condition(206, 12, "2001-02-03T10:30", false));
        filter.name = "<u> & empty";
        AdvancedFilters.save(su, 51, filter);
        AdvancedFilter saved = AdvancedFilters.getSaved("itmreader", 51).get(0);
        // The angle brackets are dropped from the saved name, while the date-time value comes back
        // exactly as given.
        assertEquals("u & empty", saved.name);
        assertEquals("2001-02-03T10:30", saved.conditions.get(4).value);

        // a filter file cut off in a filter is not written over, which would lose the filters in it
        Path file = Path.of(DcConfig.getInstance().getApplicationSettingsDir(), "web_filters", "itmreader.xml");
        Files.writeString(file, Files.readString(file) + "<FILTER>");
        filter.name = "other";
        // A filter file that ends inside an unclosed element makes the save throw, so the file is
        // left as it is.
        assertThrows(IllegalStateException.class, () -> AdvancedFilters.save(su, 51, filter));
        // The filter read back before still turns into the same query and selects the same two
        // books.
        assertEquals(List.of("Itm Ulysses", "Itm Dune"), titles(su, saved));
    }
}
